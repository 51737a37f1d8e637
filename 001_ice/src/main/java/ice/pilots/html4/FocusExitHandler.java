package ice.pilots.html4;

/**
 * Told when focus is about to leave the document, by tab (9), shift-tab (411) or an arrow key (the
 * AWT key code). Returning true keeps the focus where it is.
 */
public interface FocusExitHandler {
    boolean focusExit(int key);
}
