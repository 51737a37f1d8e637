package ice.storm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The connection of an ImageCache "image:N" URL. It connects to the real URL that ImageCache
 * gives for it, and lets ImageCache stop the load.
 */
public class ImageConnection extends URLConnection {
    private URLConnection real;
    private volatile InputStream in;
    private volatile boolean stopped;

    public ImageConnection(URL url) {
        super(url);
    }

    public synchronized void connect() throws IOException {
        // Connecting twice would open a second real connection.
        if (connected) {
            return;
        }
        // Registers this connection with ImageCache so that reqToStop can reach it. A null URL
        // ends the load just as a stop does.
        final URL realUrl = ImageCache.setImageConnection(url, this);
        if (realUrl == null || stopped) {
            throw new IOException("Image load stopped: " + url);
        }
        real = realUrl.openConnection();
        real.connect();
        connected = true;
    }

    public synchronized InputStream getInputStream() throws IOException {
        connect();
        // The stream is opened once and kept, so reqToStop can close it from another thread.
        if (in == null) {
            in = real.getInputStream();
        }
        return in;
    }

    public String getContentType() {
        // Before connect there is no real connection, so these return null.
        return real != null ? real.getContentType() : null;
    }

    public String getHeaderField(String name) {
        return real != null ? real.getHeaderField(name) : null;
    }

    /**
     * Stops the load; returns true when data was already read, so the partly loaded image must
     * be flushed before it is used again.
     */
    boolean reqToStop() {
        stopped = true;
        // Read once into a local, because this method is not synchronized and can run while
        // connect or a read is in progress.
        final InputStream s = in;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
                // the load ends either way
            }
            return true;
        }
        return false;
    }
}
