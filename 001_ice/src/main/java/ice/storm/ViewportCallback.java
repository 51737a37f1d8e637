package ice.storm;

import java.awt.Container;

/**
 * Lets the host program make a top-level container for each top-level viewport, and hear every
 * viewport message.
 */
public interface ViewportCallback {

    public void init(StormBase base);

    /**
     * Returns the container the viewport shows its content in, or null to refuse the viewport.
     */
    public Container createTopLevelContainer(Viewport viewport);

    /**
     * The counterpart of createTopLevelContainer, called when the viewport's container goes away.
     */
    public void disposeTopLevelContainer(Viewport viewport);

    /**
     * Called for every viewport message. oldValue and newValue hold the change.
     */
    public void processViewportMessage(Viewport viewport, String name, Object oldValue,
                                       Object newValue);
}
