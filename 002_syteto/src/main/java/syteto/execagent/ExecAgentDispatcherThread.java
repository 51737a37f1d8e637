package syteto.execagent;

import syteto.proxysniffer.Stdout;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * The plain protocol server of the exec agent: accepts the connections on the agent port and
 * serves each one in its own ExecAgentClientThread. When the list of allowed hosts is not empty,
 * connections from other client ip addresses are closed at once.
 */
public class ExecAgentDispatcherThread extends Thread {

	private ServerSocket serverSocket = null;
	private Vector allowedHosts = null;

	/**
	 * Binds the server port; a port in use or an unknown bind address throws here.
	 * @param bind the local address to bind to, or null for all local addresses
	 */
	public ExecAgentDispatcherThread(int port, String bind, Vector allowedHosts) throws IOException {
		super("ExecAgentDispatcher");
		InetAddress bindAddress = null;
		if (bind != null) bindAddress = InetAddress.getByName(bind);
		// The backlog is 50 pending connections.
		serverSocket = new ServerSocket(port, 50, bindAddress);
		// The caller's Vector is kept, not copied. Null or empty lets every client in.
		this.allowedHosts = (allowedHosts == null) ? new Vector() : allowedHosts;
	}

	public void run() {
		while (true) {
			Socket clientSocket;
			try {
				clientSocket = serverSocket.accept();
			} catch (IOException e) {
				Stdout.log(e);
				// Only a closed server socket ends the thread; any other accept error is logged
				// and accepting goes on.
				if (serverSocket.isClosed()) return;
				continue;
			}
			String remoteAddress = clientSocket.getInetAddress().getHostAddress();
			if (allowedHosts.size() > 0 && !isAllowed(remoteAddress)) {
				Stdout.log("*** connection from " + remoteAddress + " refused - not in list of allowed hosts ***");
				try { clientSocket.close(); } catch (IOException e) {}
				continue;
			}
			new ExecAgentClientThread(clientSocket).start();
		}
	}

	private boolean isAllowed(String remoteAddress) {
		for (int i = 0; i < allowedHosts.size(); i++) {
			// Entries must be ip addresses written as getHostAddress writes them; a host name
			// never matches.
			if (((String) allowedHosts.elementAt(i)).equalsIgnoreCase(remoteAddress)) return true;
		}
		return false;
	}
}
