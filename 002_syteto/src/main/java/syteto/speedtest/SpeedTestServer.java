/*
 * Serves the same fixed HTTP response to every incoming connection, over plain TCP or TLS, with
 * one thread per connection. main builds the response header and content once into static arrays,
 * then loops accepting sockets and starts a SpeedTestServer thread for each. run reads and
 * discards the request header up to the blank line, writes the header and the content, and closes
 * the connection. The static fields are written in main before the accept loop, so the worker
 * threads only read them. The request's method and path are never examined.
 */
package syteto.speedtest;

import syteto.utils.ParseArgs;

import javax.net.ssl.SSLServerSocket;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SpeedTestServer extends Thread {

	
	/**
	 * Default body size of 1 MiB.
	 */
	private static final int DEFAULT_RESPONSE_CONTENT_SIZE = 1048576;
	private static final int DEFAULT_RESPONSE_BUFFER_SIZE = 65536;

	
	/**
	 * Set from -ssl; it also decides whether an EOFException in a worker is printed.
	 */
	private static boolean isSSL = false;
	private static boolean isStopped = false;

	private static int responseBufferSize = DEFAULT_RESPONSE_BUFFER_SIZE;
	private static byte[] responseHeader;
	private static byte[] responseContent;
	
	/**
	 * Owned by this worker; it is set to null once it has been closed on the success path.
	 */
	private Socket clientSocket = null;
	

	public SpeedTestServer(Socket clientSocket) {
		this.clientSocket = clientSocket;
	}
			
	
	/**
	 * Handles exactly one request per connection and then closes it.
	 */
	public void run() {

		BufferedReader httpHeaderInput = null;
		BufferedOutputStream output = null;
		
		try {
			
			// Decoded with the default charset; only the line boundaries matter, since the content
			// is discarded.
			httpHeaderInput = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

			// skip the request header up to the empty line
			String httpLine = httpHeaderInput.readLine();
			while (httpLine != null && httpLine.length() != 0) httpLine = httpHeaderInput.readLine();

			// If the stream ends before the blank line, the request was incomplete and no response
			// is sent.
			if (httpLine==null) throw new RuntimeException("invalid HTTP header received");

			// Sized by -buffer; a body larger than the buffer goes out in buffer-sized chunks as
			// it is written.
			output = new BufferedOutputStream(clientSocket.getOutputStream(), responseBufferSize);
			output.write(responseHeader, 0, responseHeader.length);
			output.write(responseContent, 0, responseContent.length);
			output.flush();

			httpHeaderInput.close();
			httpHeaderInput = null;

			output.close();
			output = null;

			clientSocket.close();
			clientSocket = null;

		} catch (EOFException e) {
			// With TLS an EOFException is dropped silently; on plain connections it is printed
			// like any other error.
			if (isSSL==false) e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {

			if (httpHeaderInput != null) {
				try {httpHeaderInput.close();} catch (Exception e2) {}
			}

			if (output != null) {
				try {output.close();} catch (Exception e2) {}
			}

			if (clientSocket != null) {
				try {clientSocket.close();} catch (Exception e) {}
			}
		}

	}

	
	public static void main(String[] args) {

		String productName = "Proxy Sniffer V4.1-C";
		
		
		// --- user interface...
		if (ParseArgs.hasIgnoreCaseOption(args, "-nowelcome") == false) {
			System.out.println("");
			System.out.println("+----------------------------------------------------------------+");
			System.out.print("| " + productName);
			for (int n=0; n<63-productName.length(); n++) System.out.print(" "); System.out.println("|");
			System.out.println("| Welcome to the Speed Test Server                               |");
			System.out.println("| Copyright by Example Engineering GmbH, Switzerland             |");
			System.out.println("| http://www.vendor.example   E-Mail: info@vendor.example        |");
			System.out.println("| All Rights Reserved                                            |");
			System.out.println("+----------------------------------------------------------------+");
			System.out.println("");
		}
		// --- end of user interface

		
		if (ParseArgs.hasOption(args, "-h")==true || ParseArgs.hasOption(args, "-help")==true) {
			
			System.out.println("Help:");
			System.out.println("");
			System.out.println("-port <TCP/IP port number>   ->> set the TCP/IP server port (default = 80)");
			System.out.println("-bind <IP address>           ->> bind the server to a specific local network interface (default = all network interfaces)");
			System.out.println("");
			System.out.println("-size <bytes>                ->> set the size of the response data (default = " + DEFAULT_RESPONSE_CONTENT_SIZE + ")");
			System.out.println("-buffer <bytes>              ->> set the size of the response buffer (default = " + DEFAULT_RESPONSE_BUFFER_SIZE + ")");
			System.out.println("");
			System.out.println("-h                           ->> display this help text");
			System.out.println("-help                        ->> display this help text");
			System.out.println("");
			
		} else {
			
			// Defaults are port 80 and an accept backlog of 128.
			int port = 80;
			int backlog = 128;
			
			Integer sizeI = ParseArgs.getInteger(args, "-size");
			// -size sets the exact body length; 0 gives an empty body, and a negative value throws
			// NegativeArraySizeException before the server starts.
			if (sizeI != null) responseContent = new byte[sizeI]; else responseContent = new byte[DEFAULT_RESPONSE_CONTENT_SIZE];
			for (int c=0; c<responseContent.length; c++) {
				// Body bytes cycle through 64 values starting at 48 ('0'). For example, byte 0 is
				// 48, byte 63 is 111, and byte 64 wraps back to 48.
				responseContent[c] = (byte)( 48+ c%64 );
			}
			
			Integer responseBufferSizeI = ParseArgs.getInteger(args, "-buffer");
			if (responseBufferSizeI != null) responseBufferSize = responseBufferSizeI; else responseBufferSize = DEFAULT_RESPONSE_BUFFER_SIZE;
			
			isSSL = ParseArgs.hasIgnoreCaseOption(args, "-ssl");

			
			// Content-Length equals the body array length exactly, so the client can tell where
			// the body ends.
			String header = "HTTP/1.1 200 OK\r\nContent-Type: " + "application/octet-stream" + "\r\n";
				   header += "Content-Length: " + responseContent.length + "\r\n";
				   header += "Expires: 0\r\n";
			header += "\r\n";
			// Encoded with the default charset and reused unchanged for every connection.
			responseHeader = header.getBytes();
			
			

			// Null when -bind is absent, which binds to all interfaces.
			String bindIP = ParseArgs.getString(args, "-bind");
			
			// standard server port (applies also to SSL!)
			Integer portI = ParseArgs.getInteger(args, "-port");
			if (portI != null) port = portI.intValue();

			isSSL = ParseArgs.hasIgnoreCaseOption(args, "-ssl");

			
			System.out.println("### [startup settings]");
			System.out.println("### port = " + port);
			System.out.print("### bind address = "); if (bindIP==null) System.out.println("[all]"); else System.out.println(bindIP);
			System.out.println("### response size = " + responseContent.length + " bytes");
			System.out.println("### response buffer = " + responseBufferSize + " bytes");
			System.out.println("### [end of startup settings]");
			System.out.println("");

			
			ServerSocket server = null;
			SSLServerSocket sslServer = null;
			
			try {
				
				// Both branches run the same accept loop; they differ only in how the listening
				// socket is created.
				if (isSSL==false) {
					
					if (bindIP==null) {
						server = new ServerSocket(port, backlog);
					} else {
						server = new ServerSocket(port, backlog, InetAddress.getByName(bindIP));
					}

					System.out.println("OK - Speed Test Server ready");

					while (isStopped==false) {
						// accept blocks until a client connects. Each connection gets its own
						// thread, with no limit on how many run at once.
						Socket clientSocket = server.accept();
						SpeedTestServer worker = new SpeedTestServer(clientSocket);
						worker.start();
					}

				} else {
					
					// Creation of the TLS listening socket is delegated, using the same port,
					// backlog and bind address as the plain case.
					sslServer = new SpeedTestServerSSLSocket().getSSLServerSocket(port, backlog, bindIP);
					
					System.out.println("OK - Speed Test Server ready");

					while (isStopped==false) {
						Socket clientSocket = sslServer.accept();
						SpeedTestServer worker = new SpeedTestServer(clientSocket);
						worker.start();
					}
					
				}
				
			} catch (Exception e) {
				// Reached when binding fails or when any accept throws, which also ends the accept
				// loop.
				System.out.println("NOK - start of Speed Test Server failed");
				System.out.println("");
				e.printStackTrace();
				System.out.println("");
				System.out.println("Hint: call this program with the argument -h to display a list of all options");
				System.out.println("");
			
			} finally {

				// Closes whichever listening socket was opened; at most one of the two is
				// non-null.
				if (server != null) {
					try {server.close();} catch (Exception e2) {};
				}

				if (sslServer != null) {
					try {sslServer.close();} catch (Exception e2) {};
				}

			}
			
		} // if

	}
	
	
}
