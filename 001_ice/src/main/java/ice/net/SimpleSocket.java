/*
 * Narrows a socket to the address, port, streams and close a Connection uses, so
 * HttpURLConnectionCallback.createSimpleSocket can return any implementation.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * The socket a Connection talks through.
 *
 * @see ClientSocket
 */
public interface SimpleSocket {

    public void close() throws IOException;

    public InetAddress getInetAddress();

    public InputStream getInputStream() throws IOException;

    public OutputStream getOutputStream() throws IOException;

    public int getPort();
}
