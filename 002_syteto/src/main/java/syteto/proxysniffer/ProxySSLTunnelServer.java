/*
 * Intercepts HTTPS for recording. The accept loop in run starts a TunnelThread for each browser
 * connection. That thread reads the CONNECT line, finds or starts the target's LocalServerThread
 * through getLocalServerPort, answers 200 and copies raw bytes in both directions. The local
 * server decrypts with the key from makeServerSocketFactory and gives each connection to an
 * SSLClientThread, which forwards one request through the tunnel socket pool, records it while
 * recording is started and writes the response back. The port map and the next port to try are
 * shared by all tunnels and guarded by getLocalServerPort's lock.
 */
package syteto.proxysniffer;

import syteto.utils.HttpSocketPool;
import syteto.utils.HttpSocketPoolItem;
import syteto.utils.Lib;
import syteto.utils.NextProxyConfig;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * The HTTPS proxy on port 7997. The browser asks for a tunnel with "CONNECT host:port"; the tunnel
 * is answered with 200 and joined to a local SSL server of that target (one per target, on
 * 127.0.0.1 from port 15000 up), whose key and certificate chain come from SSLKeyStore. The local
 * server decrypts the browser's requests, sends them on to the target through the proxy's tunnel
 * socket pool (SSL, through the next proxy if one is set) and records them as ProxyClientThread
 * records HTTP.
 *
 * The tunnel timeout (-ssltunneltimeout, the time to wait for an HTTPS response) is set on the
 * tunnel's sockets as the SSL tunnel option says: 'n' on none, 's' on the server side only, else on
 * both sides.
 */
class ProxySSLTunnelServer extends Thread
{
    /** The key store file of the local SSL servers. */
    static String keyStoreFile = SSLKeyStore.DEFAULT_FILENAME;

    private ProxySnifferListenerHandler listenerHandler = null;
    private boolean enableHttp11 = false;
    private ServerSocket tunnelSocket = null;
    /**
     * Made in run before the accept loop starts, so it is set before any tunnel can call
     * getLocalServerPort.
     */
    private SSLServerSocketFactory serverSocketFactory = null;

    // target "host:port" -> port of its local SSL server
    private HashMap localServerPorts = new HashMap();
    /**
     * It only rises, even past a port that was just bound, so a port is not tried twice.
     */
    private int nextLocalServerPort = ProxySnifferSettings.proxySSLSeverPortStartRange;

    ProxySSLTunnelServer(ProxySnifferListenerHandler listenerHandler, boolean enableHttp11)
    {
	this.listenerHandler = listenerHandler;
	this.enableHttp11 = enableHttp11;
    }

    public void interrupt()
    {
	// The flag is set first, so run takes the exception from the blocked accept as shutdown and
	// stops without logging it.
	super.interrupt();
	try
	{
	    if (tunnelSocket != null) tunnelSocket.close();
	}
	catch (IOException ignore) {}
    }

    public void run()
    {
	Thread.currentThread().setName("ssl tunnel");
	try
	{
	    // The key is loaded before the port is bound, so a missing key store also stops the proxy
	    // with the start error.
	    serverSocketFactory = makeServerSocketFactory();
	    tunnelSocket = new ServerSocket(ProxySnifferSettings.proxySocksServerPort, 50, ProxySnifferSettings.bindAddress);
	}
	catch (Exception e)
	{
	    Stdout.log("*** error: unable to start https proxy on port " + ProxySnifferSettings.proxySocksServerPort);
	    Stdout.log(e);
	    return;
	}
	Stdout.log("https proxy ready on port " + ProxySnifferSettings.proxySocksServerPort);

	while (!isInterrupted())
	{
	    try
	    {
		Socket browserSocket = tunnelSocket.accept();
		Thread tunnelThread = new TunnelThread(browserSocket);
		tunnelThread.setDaemon(true);
		tunnelThread.start();
	    }
	    catch (IOException ioe)
	    {
		if (!isInterrupted())
		{
		    Stdout.log("*** error: unable to accept https proxy client");
		    Stdout.log(ioe);
		}
	    }
	}
    }

    private static SSLServerSocketFactory makeServerSocketFactory() throws Exception
    {
	// Puts the first RSA entry into an empty in-memory PKCS12 store under the alias server;
	// load(null, null) must run before setEntry. The same password protects the entry and is given
	// to the key manager so it can recover the key. Default trust managers and randomness are
	// used.
	KeyStore.PrivateKeyEntry credentials = new SSLKeyStore().getCredentials(SSLKeyStore.TYPE_RSA, 0, keyStoreFile);
	if (credentials == null) throw new IOException("no RSA server key in " + keyStoreFile);
	char[] password = SSLKeyStore.PASSWORD.toCharArray();
	KeyStore keyStore = KeyStore.getInstance("PKCS12");
	keyStore.load(null, null);
	keyStore.setEntry("server", credentials, new KeyStore.PasswordProtection(password));
	KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	keyManagerFactory.init(keyStore, password);
	SSLContext serverContext = SSLContext.getInstance("TLS");
	serverContext.init(keyManagerFactory.getKeyManagers(), null, null);
	return serverContext.getServerSocketFactory();
    }

    /**
     * The port of the local SSL server of the target; the server is started on first use, on the
     * next free port from 15000 up.
     */
    private synchronized int getLocalServerPort(String host, int port) throws IOException
    {
	// The lowercased host plus the port forms the key, so Example.org and 443 give
	// example.org:443, shared with any other case spelling.
	String target = host.toLowerCase() + ":" + port;
	Integer localPort = (Integer) localServerPorts.get(target);
	if (localPort != null) return localPort.intValue();

	ServerSocket serverSocket = null;
	while (serverSocket == null)
	{
	    try
	    {
		// Only a BindException moves on to the next port; at 65535 it is passed on. Example: with
		// 15000 taken, the counter becomes 15001, that bind succeeds, and the counter ends at
		// 15002.
		serverSocket = serverSocketFactory.createServerSocket(nextLocalServerPort, 50,
			                                              InetAddress.getLoopbackAddress());
	    }
	    catch (BindException be)
	    {
		if (nextLocalServerPort >= 65535) throw be;
	    }
	    nextLocalServerPort++;
	}
	if (ProxySnifferSettings.debugSSLTunnel)
	    Stdout.log("ssl tunnel: local ssl server for " + target + " on port " + serverSocket.getLocalPort());
	Thread localServer = new LocalServerThread(serverSocket, host, port);
	localServer.setDaemon(true);
	localServer.start();
	// Stored inside the lock, so a second call for the same target waits and then finds this port.
	localServerPorts.put(target, new Integer(serverSocket.getLocalPort()));
	return serverSocket.getLocalPort();
    }

    private static int getTunnelTimeoutMillis()
    {
	// The setting is in seconds and is read for each tunnel; 60 gives 60000 ms.
	return ProxySniffer.getProxyRecoderSettings().getSslTunnelTimeout() * 1000;
    }

    /**
     * One browser tunnel: reads the CONNECT request, answers it, and relays the bytes between the
     * browser and the local SSL server of the target until either side closes.
     */
    private class TunnelThread extends Thread
    {
	private Socket browserSocket;

	TunnelThread(Socket browserSocket)
	{
	    this.browserSocket = browserSocket;
	}

	public void run()
	{
	    Socket localSocket = null;
	    try
	    {
		InputStream browserIn = browserSocket.getInputStream();
		OutputStream browserOut = browserSocket.getOutputStream();
		String requestLine = readHeader(browserIn);
		StringTokenizer st = new StringTokenizer(requestLine, " \t");
		String method = st.hasMoreTokens() ? st.nextToken() : "";
		String target = st.hasMoreTokens() ? st.nextToken() : "";
		if (!method.equalsIgnoreCase("CONNECT") || target.length() == 0)
		{
		    Stdout.log("*** error: https proxy: not a CONNECT request: " + requestLine);
		    browserOut.write("HTTP/1.0 400 Bad Request\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
		    browserOut.flush();
		    return;
		}
		// Splits at the last colon: example.org:8443 gives example.org and 8443, no colon keeps
		// 443. A non-numeric port throws and the browser socket is closed with no reply.
		String host = target;
		int port = 443;
		int pos = target.lastIndexOf(':');
		if (pos > 0)
		{
		    host = target.substring(0, pos);
		    port = Integer.parseInt(target.substring(pos + 1));
		}
		if (ProxySnifferSettings.debugSSLTunnel) Stdout.log("ssl tunnel: " + requestLine);

		// The local server is reached before the 200 is sent, so a failure here closes the browser
		// socket unanswered.
		localSocket = new Socket(InetAddress.getLoopbackAddress(), getLocalServerPort(host, port));
		int timeout = getTunnelTimeoutMillis();
		if (ProxySnifferSettings.sslTunnelOption != 'n') localSocket.setSoTimeout(timeout);
		if (ProxySnifferSettings.sslTunnelOption != 'n' && ProxySnifferSettings.sslTunnelOption != 's')
		    browserSocket.setSoTimeout(timeout);

		// After this reply the browser's TLS handshake is copied unchanged to the local SSL
		// server.
		browserOut.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
		browserOut.flush();

		Thread serverToBrowser = new RelayThread(localSocket.getInputStream(), browserOut, browserSocket);
		serverToBrowser.setDaemon(true);
		serverToBrowser.start();
		// When the browser closes, closing localSocket ends the other copy, which closes the
		// browser socket; join waits for it. If the server side ends first, the relay thread
		// closes the browser socket, this read fails and finally ends the tunnel.
		relay(browserIn, localSocket.getOutputStream());
		close(localSocket);
		serverToBrowser.join();
		if (ProxySnifferSettings.debugSSLTunnel) Stdout.log("ssl tunnel closed: " + target);
	    }
	    catch (Exception e)
	    {
		// Errors, timeouts included, are logged only in SSL tunnel debug mode.
		if (ProxySnifferSettings.debugSSLTunnel) Stdout.log(e);
	    }
	    finally
	    {
		close(localSocket);
		close(browserSocket);
	    }
	}
    }

    /** Copies one direction of a tunnel; at its end the other side's socket is closed. */
    private static class RelayThread extends Thread
    {
	private InputStream in;
	private OutputStream out;
	private Socket outSocket;

	RelayThread(InputStream in, OutputStream out, Socket outSocket)
	{
	    this.in = in;
	    this.out = out;
	    this.outSocket = outSocket;
	}

	public void run()
	{
	    try
	    {
		relay(in, out);
	    }
	    catch (IOException ignore) {}
	    // An IOException ends the copy like end of stream; either way outSocket is closed so the
	    // other direction stops.
	    close(outSocket);
	}
    }

    private static void relay(InputStream in, OutputStream out) throws IOException
    {
	byte[] buffer = new byte[8192];
	int num;
	while ((num = in.read(buffer)) != -1)
	{
	    out.write(buffer, 0, num);
	    out.flush();
	}
    }

    /** Reads the header up to its empty line and returns the first line. */
    private static String readHeader(InputStream in) throws IOException
    {
	ByteArrayOutputStream line = new ByteArrayOutputStream();
	String firstLine = null;
	int ch;
	// Reads byte by byte with no buffer, so no byte after the empty line is taken before the relay
	// starts. CR is dropped and LF ends a line; end of stream after the first line still returns
	// it.
	while ((ch = in.read()) != -1)
	{
	    if (ch == '\r') continue;
	    if (ch != '\n')
	    {
		line.write(ch);
		continue;
	    }
	    if (line.size() == 0) break;
	    if (firstLine == null) firstLine = line.toString("ISO-8859-1");
	    line.reset();
	}
	if (firstLine == null) throw new IOException("no request from https proxy client");
	return firstLine;
    }

    private static void close(Socket socket)
    {
	if (socket != null) try { socket.close(); } catch (IOException ignore) {}
    }

    /**
     * The local SSL server of one target: each decrypted browser connection is served by an
     * SSLClientThread.
     */
    private class LocalServerThread extends Thread
    {
	private ServerSocket serverSocket;
	private String host;
	private int port;

	LocalServerThread(ServerSocket serverSocket, String host, int port)
	{
	    this.serverSocket = serverSocket;
	    this.host = host;
	    this.port = port;
	    setName("ssl " + serverSocket.getLocalPort());
	}

	public void run()
	{
	    // The outer thread's interrupt flag is checked only between accepts; an accept failure
	    // logs and ends this target's server.
	    while (!ProxySSLTunnelServer.this.isInterrupted())
	    {
		try
		{
		    Socket clientSocket = serverSocket.accept();
		    Thread clientThread = new SSLClientThread(clientSocket, host, port);
		    clientThread.setDaemon(true);
		    clientThread.start();
		}
		catch (IOException ioe)
		{
		    Stdout.log("*** error: unable to accept ssl tunnel client of " + host + ":" + port);
		    Stdout.log(ioe);
		    return;
		}
	    }
	}
    }

    /**
     * One decrypted browser connection: reads a request, forwards it to the target over SSL,
     * records it and relays the response back, as ProxyClientThread does for HTTP.
     */
    private class SSLClientThread extends Thread
    {
	private Socket clientSocket;
	private String host;
	private int port;

	SSLClientThread(Socket clientSocket, String host, int port)
	{
	    this.clientSocket = clientSocket;
	    this.host = host;
	    this.port = port;
	}

	public void run()
	{
	    HttpSocketPool socketPool = ProxySniffer.getTunnelSocketPool();
	    NextProxyConfig nextProxyConfig = ProxySniffer.getProxyRecoderSettings().getNextProxyConfig();
	    HttpSocketPoolItem item = null;
	    HttpRequest httpRequest = null;
	    HttpResponse httpResponse = null;
	    ProxyDataRecord proxyDataRecord = null;
	    Vector receiveRequestLog = new Vector();
	    Vector receiveResponseLog = new Vector();
	    boolean isLog = true;
	    try
	    {
		httpRequest = new HttpRequest(clientSocket.getInputStream(), new ProxySSLServerData(host, port),
			                      receiveRequestLog);
		// Requests to hosts starting with this name are forwarded and recorded, but neither they
		// nor their errors are logged.
		if (host.toLowerCase().trim().startsWith("www.vendor.example")) isLog = false;
		if (isLog)
		{
		    if (ProxySnifferSettings.debugLog) Stdout.log(httpRequest.getReceiveLog());
		    else
		    {
			Stdout.log(httpRequest.getShortLog());
			if (httpRequest.getContentLength() > 0)
			    Stdout.log("   >>> " + Lib.toAsciiString(httpRequest.getContentString(), true));
		    }
		}

		// The listeners get the request after this removal but before the Connection and Host
		// changes below.
		httpRequest.stripHeaderField("Proxy-Connection");

		int requestId = listenerHandler.getNextRequestId();
		listenerHandler.callRequestListeners(httpRequest, requestId);

		String connection = enableHttp11 ? "Keep-Alive" : "close";
		if (!httpRequest.replaceHeaderField("Connection", connection))
		    httpRequest.appendHeaderField("Connection", connection);
		if (!httpRequest.hasHeaderField("host"))
		{
		    String hostField = host;
		    // Host is added only when absent; the port is appended unless it is 443, so 8443 gives
		    // host:8443.
		    if (port != 443) hostField += ":" + port;
		    httpRequest.appendHeaderField("Host", hostField);
		}
		httpRequest.setSSL(true);

		long currentTime = System.currentTimeMillis();
		// A reused keep-alive socket can make the measured open time near zero.
		if (enableHttp11) item = socketPool.getSocketFromPool(host, port, true, nextProxyConfig);
		else item = socketPool.getNewSocket(host, port, true, nextProxyConfig);
		httpRequest.setSocketOpenTime(System.currentTimeMillis() - currentTime);

		if (ProxySniffer.getRecordState() == ProxySniffer.RECORD_STATE_STARTED)
		{
		    proxyDataRecord = new ProxyDataRecord(httpRequest);
		    synchronized (ProxySniffer.recordVector)
		    {
			// The lock keeps two threads from both finding the session empty and adding two Start
			// Page breaks. The record is added before the response arrives, so records follow
			// request order.
			if (ProxySniffer.recordVector.size() == 0)
			{
			    HttpPageBreak httpPageBreak = new HttpPageBreak("Start Page", 0, null, 0);
			    ProxySniffer.recordVector.addElement(new ProxyDataRecord(httpPageBreak));
			}
			ProxySniffer.recordVector.addElement(proxyDataRecord);
		    }
		}

		// Copied before the first send, so a retry transmits a fresh request and not the one
		// already sent.
		HttpRequest templateRequest = new HttpRequest(httpRequest);
		for (int j = 0; j < 2; j++)
		{
		    try
		    {
			BufferedOutputStream sOut = item.getBufferedOutputStream();
			httpRequest.transmitRequest(sOut, false, enableHttp11);
			sOut.flush();
			if (ProxySnifferSettings.debugLog) Stdout.log(httpRequest.getTransmitLog());
			httpResponse = new HttpResponse(item.getBufferedInputStream(), httpRequest, receiveResponseLog);
			break;
		    }
		    catch (IOException ioe)
		    {
			// a pooled keep-alive connection may have been closed by the server: retry once
			// on a new connection
			socketPool.returnSocketToPool(item, true);
			// Clearing item keeps the outer catch from returning this socket again. Only a first
			// failure with HTTP/1.1 is retried.
			item = null;
			if (j > 0 || !enableHttp11) throw ioe;
			socketPool.markFailedReuse();
			item = socketPool.getNewSocket(host, port, true, nextProxyConfig);
			httpRequest = new HttpRequest(templateRequest);
			Stdout.log("########## dead network connection - retry to open socket / https 1.1");
		    }
		}
		if (proxyDataRecord != null) proxyDataRecord.setHttpResponse(httpResponse);
		if (isLog)
		{
		    if (ProxySnifferSettings.debugLog) Stdout.log(httpResponse.getReceiveLog());
		    else Stdout.log("   " + httpResponse.getShortLog());
		}
		if (ProxySnifferSettings.debugContent)
		{
		    if (httpResponse.isAsciiContent()) Stdout.log(httpResponse.getContentString());
		    else Stdout.log("[binary content]");
		}

		listenerHandler.callResponseListeners(httpResponse, requestId);

		boolean close11 = true;
		String httpVersion = httpResponse.getHttpProtocolVersion();
		String responseConnection = httpResponse.getHeaderField("Connection");
		// HTTP/1.1 keeps the target connection open unless Connection is close; other versions
		// close it unless Connection is keep-alive, so HTTP/1.0 with Keep-Alive stays open.
		// Without HTTP/1.1 enabled or without a version it closes.
		if (enableHttp11 && httpVersion != null)
		{
		    if (httpVersion.endsWith("1.1"))
			close11 = responseConnection != null && responseConnection.equalsIgnoreCase("close");
		    else
			close11 = !(responseConnection != null && responseConnection.equalsIgnoreCase("keep-alive"));
		}

		BufferedOutputStream bOut = new BufferedOutputStream(clientSocket.getOutputStream());
		httpResponse.transmitResponse(bOut);
		bOut.flush();
		if (ProxySnifferSettings.debugLog) Stdout.log(httpResponse.getTransmitLog());
		socketPool.returnSocketToPool(item, close11 || !enableHttp11);
		item = null;
	    }
	    catch (Exception e)
	    {
		if (isLog)
		{
		    Stdout.log(e);
		    Stdout.log(receiveRequestLog);
		    Stdout.log(receiveResponseLog);
		}
		if (item != null) socketPool.returnSocketToPool(item, true);
	    }
	    finally
	    {
		if (httpRequest != null) try { httpRequest.closeReader(); } catch (Exception ignore) {}
		// Closing the local connection ends the tunnel's relay toward the browser, so each tunnel
		// carries one request.
		close(clientSocket);
	    }
	}
    }
}
