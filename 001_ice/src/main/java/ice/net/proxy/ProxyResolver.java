package ice.net.proxy;

import ice.net.ConnectionRoute;

import java.io.IOException;
import java.net.URL;

/**
 * Finds the route to take for a URL. A null route means: go direct to the URL's host.
 */
public interface ProxyResolver {

    /**
     * PacManager throws ConnectionRouteNotFoundException here once every route of the URL has
     * failed.
     */
    public ConnectionRoute findProxyForUrl(URL url) throws IOException;
}
