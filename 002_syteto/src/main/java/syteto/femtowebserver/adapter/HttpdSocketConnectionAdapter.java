package syteto.femtowebserver.adapter;

import syteto.femtowebserver.httpd.HttpdConnection;
import syteto.femtowebserver.httpd.HttpdConnectionAdapterInterface;
import syteto.femtowebserver.httpd.HttpdProperties;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * The default connection adapter of Httpd: a plain server socket on the server port and bind
 * address; each accepted socket is a HttpdSocketConnection of protocol "http".
 */
public class HttpdSocketConnectionAdapter implements HttpdConnectionAdapterInterface {

	private ServerSocket serverSocket = null;

	public HttpdSocketConnectionAdapter() {
	}

	public void init(HttpdProperties ctx) throws Exception {
		// Up to 50 pending connections are queued. A null bind address listens on all local
		// addresses.
		serverSocket = new ServerSocket(ctx.getServerPort(), 50, ctx.getBindAddress());
	}

	public HttpdConnection getNextConnection(HttpdProperties ctx) throws Exception {
		Socket clientSocket = serverSocket.accept();
		// The timeout is in seconds and setSoTimeout takes milliseconds, so 30 becomes 30000. Zero
		// means reads never time out.
		clientSocket.setSoTimeout(ctx.getRequestTimeout() * 1000);
		return (new HttpdSocketConnection(clientSocket, "http"));
	}

	public void shutdown(HttpdProperties ctx) throws Exception {
		serverSocket.close();
	}
}
