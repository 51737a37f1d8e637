package ice.storm;

/**
 * One location in the history of a viewport.
 */
public class HistoryEntry {
    private String url;

    public HistoryEntry(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    /**
     * This is package-private, so only ice.storm classes can change an entry, as
     * PseudoHistoryManager does on a location message.
     */
    void setURL(String url) {
        this.url = url;
    }
}
