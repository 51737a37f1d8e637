package ice.net;

import java.io.Serializable;
import java.net.URL;

/**
 * The way a request reaches its server: directly (Direct) or through an intermediary
 * (Indirect). HttpURLConnection marks a route used (2) once it connects, or failed (3) when it
 * cannot connect.
 */
public abstract class ConnectionRoute implements Serializable {

    private URL requestedUrl;

    /**
     * 0 as built. HttpURLConnection sets 2 once the route is used and 3 when it failed. PacManager
     * skips routes at 3.
     */
    private int status;

    protected ConnectionRoute(URL requestedUrl) {
        this.requestedUrl = requestedUrl;
    }

    /**
     * The URL the route was found for, or null when the route is not tied to one.
     */
    public URL getRequestedUrl() {
        return requestedUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
