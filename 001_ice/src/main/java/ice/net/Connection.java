package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One HTTP connection to a server: it sends the request of an HttpURLConnection and hands back
 * the response body.
 *
 * @see BasicConnection
 * @see PersistentConnection
 */
public interface Connection {

    /**
     * Sends the request of the given connection and returns the body of the response, or null
     * when no response came.
     */
    public InputStream getInputStream(HttpURLConnection urlConnection) throws IOException;

    public OutputStream getOutputStream();

    /**
     * Takes the arguments of InputStream.read: at most len bytes go into b, starting at off.
     */
    public int read(byte[] b, int off, int len) throws IOException;

    public void close() throws IOException;

    public void disconnect() throws IOException;
}
