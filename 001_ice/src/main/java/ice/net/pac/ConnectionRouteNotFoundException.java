package ice.net.pac;

import java.io.IOException;

/**
 * No route that has not failed is left for a URL.
 */
public class ConnectionRouteNotFoundException extends IOException {

    /**
     * Thrown by PacManager once it has forgotten the failed routes of the URL.
     */
    public ConnectionRouteNotFoundException(String message) {
        super(message);
    }
}
