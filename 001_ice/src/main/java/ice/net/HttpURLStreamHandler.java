/*
 * Hands each URL this handler serves to a new ice.net.HttpURLConnection and reports 80 as the http
 * default port.
 */
package ice.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The http: handler that ice.util.net.URLStreamHandlerFactory installs.
 */
public class HttpURLStreamHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL url) throws IOException {
        return new HttpURLConnection(url);
    }

    /**
     * URL.getDefaultPort reports this for URLs using this handler.
     */
    protected int getDefaultPort() {
        return 80;
    }
}
