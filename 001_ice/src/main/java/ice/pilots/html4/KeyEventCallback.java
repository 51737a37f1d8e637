package ice.pilots.html4;

import java.awt.event.KeyEvent;

/**
 * Sees the key events of a document pane before the DOM does. Returning false keeps the event
 * from the DOM.
 */
public interface KeyEventCallback {
    /**
     * Each of the three kinds of key event is decided on its own.
     */
    boolean onKeyPressed(KeyEvent e);

    boolean onKeyReleased(KeyEvent e);

    boolean onKeyTyped(KeyEvent e);
}
