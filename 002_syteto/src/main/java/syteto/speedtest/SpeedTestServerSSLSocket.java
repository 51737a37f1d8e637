package syteto.speedtest;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Opens the listening socket of the speed test server in SSL mode. The server key comes the
 * standard JSSE way, from the key store given by -Djavax.net.ssl.keyStore and
 * -Djavax.net.ssl.keyStorePassword.
 */
public class SpeedTestServerSSLSocket {

	public SSLServerSocket getSSLServerSocket(int port, int backlog, String bindIp) throws IOException {
		// The default factory takes the key store system properties only when it is first used.
		SSLServerSocketFactory factory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
		// With no bind address, the socket listens on all local addresses.
		if (bindIp == null) return((SSLServerSocket)factory.createServerSocket(port, backlog));
		return((SSLServerSocket)factory.createServerSocket(port, backlog, InetAddress.getByName(bindIp)));
	}

}
