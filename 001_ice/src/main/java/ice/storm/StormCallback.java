package ice.storm;

import java.awt.Container;

/**
 * The older form of ViewportCallback; StormBase.setCallback adapts it through
 * CallbackAdapter.OldCallbackWrap.
 */
public interface StormCallback {

    public void init(StormBase base);

    public Container createTopLevelContainer(Viewport viewport);

    public void disposeTopLevelContainer(Viewport viewport);

    /**
     * Plays the part of ViewportCallback.processViewportMessage in this older form.
     */
    public void message(Viewport viewport, String name, Object oldValue, Object newValue);
}
