package ice.net;

import java.io.IOException;

/**
 * The server answered 404 Not Found with no HTML page to show.
 */
public class URLNotFoundException extends IOException {

    /**
     * The message is passed to IOException and comes back from getMessage.
     */
    public URLNotFoundException(String message) {
        super(message);
    }
}
