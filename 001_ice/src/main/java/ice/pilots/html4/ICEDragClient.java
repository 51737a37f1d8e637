package ice.pilots.html4;

/**
 * A component that drags can start from: it says whether a drag gesture is to be followed at the
 * moment and gives the text to drag.
 */
public interface ICEDragClient {
    /**
     * The answer may differ from one gesture to the next.
     */
    boolean isGestureListeningEnabled();

    String getDragPayload();
}
