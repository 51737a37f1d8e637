package ice.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The https: handler that ice.util.net.URLStreamHandlerFactory installs.
 */
public class HttpsURLStreamHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL url) throws IOException {
        return new HttpsURLConnection(url);
    }

    protected int getDefaultPort() {
        return 443;
    }
}
