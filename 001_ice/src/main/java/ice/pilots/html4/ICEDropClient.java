package ice.pilots.html4;

/**
 * Receives the text (a location or a selection) dropped on a document view.
 */
public interface ICEDropClient {
    /**
     * text holds the dropped location or selection as one string.
     */
    void packageDropped(String text);
}
