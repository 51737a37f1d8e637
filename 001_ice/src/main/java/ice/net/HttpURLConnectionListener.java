package ice.net;

import java.util.EventListener;

/**
 * Told of the requests and responses of every HttpURLConnection of a ConnectionManager.
 *
 * @see ConnectionManager#addHttpURLConnectionListener
 */
public interface HttpURLConnectionListener extends EventListener {

    /**
     * Called for each event id, 1 to 3, of each connection.
     */
    public void onHttpURLConnectionEvent(HttpURLConnectionEvent event);
}
