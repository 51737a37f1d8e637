package ice.pilots.html4;

import org.w3c.dom.events.EventListener;

/**
 * Runs the default actions of the DOM events of a document (links, focus, keys, scrolling) once
 * the event has passed the document's listeners.
 */
public interface DefaultEventHandler extends EventListener {
    /**
     * The host's chance to keep the focus inside when it would leave; see FocusExitHandler.
     */
    FocusExitHandler getFocusExitHandler();

    void setFocusExitHandler(FocusExitHandler handler);
}
