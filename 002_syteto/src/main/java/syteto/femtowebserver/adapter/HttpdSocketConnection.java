package syteto.femtowebserver.adapter;

import syteto.femtowebserver.httpd.HttpdConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A connection on an accepted socket (plain or SSL).
 */
public class HttpdSocketConnection implements HttpdConnection {

	private Socket socket;
	private String protocol;

	/**
	 * @param socket the accepted socket
	 * @param protocol "http" or "https"
	 */
	public HttpdSocketConnection(Socket socket, String protocol) {
		this.socket = socket;
		this.protocol = protocol;
	}

	public InputStream getInputStream() throws IOException {
		return (socket.getInputStream());
	}

	public OutputStream getOutputStream() throws IOException {
		return (socket.getOutputStream());
	}

	public String getProtocol() {
		return (protocol);
	}

	public String getClientAddress() {
		// On an accepted socket this is the peer, i.e. the client address.
		return (socket.getInetAddress().getHostAddress());
	}

	public void close() {
		try {
			// Closing the socket also closes its input and output streams.
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
