package syteto.femtowebserver.httpd;

/**
 * Accepts the connections of the web server (a plain server socket by default).
 * The class is named by Httpd.setConnectionAdapterClass.
 */
public interface HttpdConnectionAdapterInterface {

	public void init(HttpdProperties properties) throws Exception;

	/**
	 * Returns the next accepted client connection, with its streams, protocol and client address.
	 */
	public HttpdConnection getNextConnection(HttpdProperties properties) throws Exception;

	public void shutdown(HttpdProperties properties) throws Exception;
}
