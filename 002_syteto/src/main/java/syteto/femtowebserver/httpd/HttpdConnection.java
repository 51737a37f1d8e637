package syteto.femtowebserver.httpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An accepted client connection: its streams, its protocol ("http" or "https") and the client address.
 */
public interface HttpdConnection {

	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	/**
	 * The protocol of this connection, either "http" or "https".
	 */
	public String getProtocol();

	public String getClientAddress();

	/**
	 * Unlike the stream getters, closing declares no exception.
	 */
	public void close();
}
