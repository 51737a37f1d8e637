/*
 * Runs the recording proxy on free loopback ports in front of two local servers: a plain
 * HttpServer that echoes method, URI and body and runs an NTLM login under /ntlm, and an
 * HttpsServer that serves credentials from the same SSLKeyStore path the tunnel server is given.
 * start() builds both servers, resets the next proxy, sets the static ports, creates the socket
 * pool and, by reflection, the tunnel pool, then starts ProxyMainThread and ProxySSLTunnelServer.
 * Each test clears the record vector, which is global to ProxySniffer, turns recording on, sends
 * requests through the proxy with call() or a raw socket and checks the records. stop() interrupts
 * the threads, stops the servers and deletes the key store and NTLM files.
 */
package syteto.proxysniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import syteto.utils.HttpSocketPool;
import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;

/**
 * The recording proxy, started behind the key check as ProxySniffer.main starts it: ProxyMainThread
 * and ProxySSLTunnelServer, set to free ports of 127.0.0.1, in front of servers on 127.0.0.1.
 */
public class ProxyRecordingTest {

	/**
	 * Fixed server challenge: the /ntlm handler puts it into its Type2 message and recomputes the
	 * expected NT response from it and "secret", so a Type3 answer passes only if it was built
	 * from this challenge and that password.
	 */
	static final byte[] CHALLENGE = { 1, 2, 3, 4, 5, 6, 7, 8 };

	static HttpServer server;
	static HttpsServer sslServer;
	static ProxyMainThread mainThread;
	static ProxySSLTunnelServer tunnelServer;
	static File keyStoreFile;

	@BeforeClass
	public static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		// Answers "METHOD URI BODY" with 201 for POST and 200 for any other method, which lets the
		// tests tell the two calls apart in the records.
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					byte[] body = readAll(exchange.getRequestBody());
					String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(body, "ISO-8859-1");
					reply(exchange, exchange.getRequestMethod().equals("POST") ? 201 : 200, answer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// HttpServer picks the longest matching context path, so /ntlm requests come here and not
		// to the "/" handler.
		server.createContext("/ntlm", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					String auth = exchange.getRequestHeaders().getFirst("Authorization");
					// No Authorization header: a 401 with a bare "WWW-Authenticate: NTLM" starts
					// the handshake.
					if (auth == null) {
						exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
						reply(exchange, 401, "");
						return;
					}
					// substring(5) drops the "NTLM " prefix; byte 8 of an NTLM message holds its
					// type, and type 1 gets the Type2 challenge while any other message is parsed
					// as the Type3 answer.
					byte[] message = Base64.decode(auth.substring(5));
					if (message[8] == 1) {
						Type2Message type2 = new Type2Message(0x201, CHALLENGE, "DOMAIN");
						exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM " + Base64.encode(type2.toByteArray()));
						reply(exchange, 401, "");
						return;
					}
					Type3Message type3 = new Type3Message(message);
					// Both the NT response and the user "tester" must match; success gives 200
					// with "welcome tester", anything else 403 "denied".
					boolean ok = Arrays.equals(NtlmPasswordAuthentication.getNTLMResponse("secret", CHALLENGE), type3.getNTResponse())
							&& "tester".equals(type3.getUser());
					reply(exchange, ok ? 200 : 403, ok ? "welcome " + type3.getUser() : "denied");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.start();

		// The temp file is deleted right after it is created, so only a fresh, unused path is
		// handed to the tunnel server and SSLKeyStore.
		keyStoreFile = File.createTempFile("proxytest", ".p12");
		keyStoreFile.delete();
		ProxySSLTunnelServer.keyStoreFile = keyStoreFile.getPath();
		// The HTTPS server serves the credentials SSLKeyStore returns for this path; the HTTPS
		// test later trusts the issuer from the same store.
		KeyStore.PrivateKeyEntry credentials = new SSLKeyStore().getCredentials(SSLKeyStore.TYPE_RSA, 0, keyStoreFile.getPath());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		// Put into an in-memory PKCS12 store under password "test" so the KeyManagerFactory can be
		// initialised with the same password.
		keyStore.setEntry("server", credentials, new KeyStore.PasswordProtection("test".toCharArray()));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "test".toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);
		sslServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		sslServer.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		sslServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					reply(exchange, 200, "secure " + exchange.getRequestURI());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		sslServer.start();

		// no next proxy (other tests in this VM may have set one)
		ProxySniffer.getProxyRecoderSettings().setNextProxyConfig(new NextProxyConfig());
		ProxySnifferSettings.bindAddress = InetAddress.getByName("127.0.0.1");
		// freePort releases each port again, so a port stays free only until something else binds
		// it before the proxy threads do.
		ProxySnifferSettings.proxyServerPort = freePort();
		ProxySnifferSettings.proxySocksServerPort = freePort();
		ProxySnifferSettings.proxySSLSeverPortStartRange = freePort();
		// as main does after its key check
		ProxySniffer.makeNewSocketPool();
		mainThread = new ProxyMainThread(new ProxySnifferListenerHandler(), true);
		mainThread.setDaemon(true);
		mainThread.start();

		// the tunnel pool as makeNewTunnelSocketPool builds it after its key line
		ProxyRecoderSettings settings = ProxySniffer.getProxyRecoderSettings();
		// tunnelSocketPool is a private static field of ProxySniffer, so it is set by reflection
		// with a null target, before the tunnel server starts.
		Field tunnelPool = ProxySniffer.class.getDeclaredField("tunnelSocketPool");
		tunnelPool.setAccessible(true);
		tunnelPool.set(null, new HttpSocketPool(settings.getSslProtocolVersion(), settings.getSslApplyCompatibilityBugfix()));
		tunnelServer = new ProxySSLTunnelServer(new ProxySnifferListenerHandler(), true);
		tunnelServer.setDaemon(true);
		tunnelServer.start();
		// Waits up to about 10 seconds for the HTTP and CONNECT ports to accept connections; it
		// asserts nothing, so a slow start shows up as failing tests.
		for (int i = 0; i < 100 && !(listening(ProxySnifferSettings.proxyServerPort) && listening(ProxySnifferSettings.proxySocksServerPort)); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() {
		// Interrupting only asks the threads to end; as daemons they cannot keep the VM running
		// either way.
		mainThread.interrupt();
		tunnelServer.interrupt();
		server.stop(0);
		sslServer.stop(0);
		keyStoreFile.delete();
		// File.delete returns false and does nothing when the file is absent, so this also runs
		// when the NTLM test did not.
		new File("prxsniff.ntlmauth").delete();
	}

	/**
	 * Binding port 0 on loopback lets the system pick a free port; getLocalPort still reports that
	 * port after close.
	 */
	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * True if a TCP connection to the loopback port succeeds; any exception counts as not
	 * listening.
	 */
	static boolean listening(int port) {
		try {
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A length of -1 tells HttpServer there is no body, while 0 would mean a chunked one, so empty
	 * bodies use -1 and skip the write; close ends the exchange.
	 */
	static void reply(HttpExchange exchange, int status, String body) throws Exception {
		byte[] bytes = body.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * Reads to end of stream in 4096-byte chunks, so it returns only once the other side closes.
	 */
	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int num;
		while ((num = in.read(buffer)) != -1)
			out.write(buffer, 0, num);
		return out.toByteArray();
	}

	/**
	 * Sends through the proxy's HTTP port and returns "status body", e.g. "200 GET /page?x=1 "
	 * with a trailing space for the empty GET body; statuses of 400 and above read the error
	 * stream, which may be null.
	 */
	static String call(String method, String path, String body) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ProxySnifferSettings.proxyServerPort)));
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes("ISO-8859-1"));
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return connection.getResponseCode() + " " + (in == null ? "" : new String(readAll(in), "ISO-8859-1"));
	}

	/**
	 * Index into the global record vector, where index 0 is the page break that recording opens
	 * with.
	 */
	static ProxyDataRecord record(int idx) {
		return (ProxyDataRecord) ProxySniffer.getRecordVector().elementAt(idx);
	}

	@Test
	public void httpRequestsAreForwardedAndRecordedWhileRecordingIsOn() throws Exception {
		ProxySniffer.clearRecord();
		ProxySniffer.startRecord();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		assertEquals("200 GET /page?x=1 ", call("GET", "/page?x=1", null));
		assertEquals("201 POST /form name=value", call("POST", "/form", "name=value"));

		Vector records = ProxySniffer.getRecordVector();
		// Recording opens with a "Start Page" break, so two calls give three records.
		assertEquals(3, records.size());
		assertTrue(record(0).isDataTypePageBreak());
		assertEquals("Start Page", record(0).getHttpPageBreak().getComment());
		assertEquals(base + "/page?x=1", record(1).getHttpRequest().getUrl());
		assertEquals(200, record(1).getHttpResponse().getStatus());
		assertEquals("POST", record(2).getHttpRequest().getHttpMethod());
		assertEquals("name=value", record(2).getHttpRequest().getContentString());
		assertEquals(201, record(2).getHttpResponse().getStatus());

		// Requests after stopRecord are still forwarded but not recorded, so the count stays at 3.
		ProxySniffer.stopRecord();
		assertEquals("200 GET /later ", call("GET", "/later", null));
		assertEquals(3, ProxySniffer.getRecordVector().size());
	}

	@Test
	public void mainPageOfTheWebAdminStartsAndStopsRecording() throws Exception {
		WebAdminRecordViewTest.startRecorderAndWebAdmin();
		ProxySniffer.clearRecord();
		String page = WebAdminRecordViewTest.get("/syteto/webadmininterface/htdocs/index.html");
		// The main page shows the current state with a link to switch it; the switch answers with
		// a 302 back to "/".
		assertTrue(page, page.indexOf("Recording stopped: <A HREF=\"/syteto/webadmininterface/SetRecordStateWeblet?recordState=started\">Start Recording</A>") > 0);
		String answer = WebAdminRecordViewTest.get("/syteto/webadmininterface/SetRecordStateWeblet?recordState=started");
		assertTrue(answer, answer.startsWith("HTTP/1.1 302") && answer.indexOf("Location: /\r\n") > 0);
		page = WebAdminRecordViewTest.get("/syteto/webadmininterface/htdocs/index.html");
		assertTrue(page, page.indexOf("Recording started: <A HREF=\"/syteto/webadmininterface/SetRecordStateWeblet?recordState=stopped\">Stop Recording</A>") > 0);
		assertEquals("200 GET /page?x=1 ", call("GET", "/page?x=1", null));
		assertEquals("201 POST /form name=value", call("POST", "/form", "name=value"));
		WebAdminRecordViewTest.get("/syteto/webadmininterface/SetRecordStateWeblet?recordState=stopped");
		assertTrue(WebAdminRecordViewTest.get("/syteto/webadmininterface/htdocs/index.html").indexOf("Recording stopped") > 0);
		assertEquals("200 GET /later ", call("GET", "/later", null));

		// The recorder list escapes "/" as "&#047;"; only the two calls made while recording may
		// appear in it.
		String list = WebAdminRecordViewTest.list("recorder", 0);
		assertTrue(list, list.indexOf("&#047;page?x=1") > 0);
		assertTrue(list, list.indexOf("&#047;form") > 0);
		assertEquals(list, -1, list.indexOf("&#047;later"));
	}

	@Test
	public void ntlmChallengeOfTheServerIsAnsweredWithProtocol1() throws Exception {
		// NTLM v1 with the domain, user and password the /ntlm handler expects.
		ProxySniffer.setNtlmAuthentication(new NtlmConfig(NtlmConfig.NTLM_V1, "DOMAIN", "tester", "secret", true).getObjectString());
		ProxySniffer.clearRecord();
		ProxySniffer.startRecord();
		// "welcome tester" comes only from a Type3 answer with user tester and the right NT
		// response; record 1, after the start break, holds that final 200.
		assertEquals("200 welcome tester", call("GET", "/ntlm", null));
		assertEquals(200, record(1).getHttpResponse().getStatus());
		ProxySniffer.stopRecord();
	}

	@Test
	public void httpsThroughTheTunnelIsDecryptedAndRecorded() throws Exception {
		ProxySniffer.clearRecord();
		ProxySniffer.startRecord();
		int port = sslServer.getAddress().getPort();

		// CONNECT goes to proxySocksServerPort, not the HTTP port; the reply is read byte by byte
		// up to the empty line so the socket is left exactly at the start of the tunnel.
		Socket socket = new Socket("127.0.0.1", ProxySnifferSettings.proxySocksServerPort);
		OutputStream out = socket.getOutputStream();
		out.write(("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n").getBytes("ISO-8859-1"));
		out.flush();
		InputStream in = socket.getInputStream();
		StringBuffer answer = new StringBuffer();
		while (!answer.toString().endsWith("\r\n\r\n"))
			answer.append((char) in.read());
		assertTrue(answer.toString(), answer.toString().startsWith("HTTP/1.0 200"));

		// the client trusts the issuer of the store's certificate
		X509Certificate[] chain = new SSLKeyStore().getCertificateChain(SSLKeyStore.TYPE_RSA, 0, keyStoreFile.getPath());
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("issuer", chain[1]);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, tmf.getTrustManagers(), null);
		// TLS is layered over the already connected tunnel socket; the true flag closes that
		// socket together with the SSL socket.
		SSLSocket sslSocket = (SSLSocket) clientContext.getSocketFactory().createSocket(socket, "127.0.0.1", port, true);
		sslSocket.getOutputStream().write(("GET /secure?a=b HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n").getBytes("ISO-8859-1"));
		sslSocket.getOutputStream().flush();
		// readAll returns at end of stream, so this depends on the connection being closed after
		// the one response.
		String response = new String(readAll(sslSocket.getInputStream()), "ISO-8859-1");
		sslSocket.close();
		assertTrue(response, response.startsWith("HTTP/1.0 200"));
		assertTrue(response, response.endsWith("secure /secure?a=b"));

		// Two records: the start break and the decrypted request, recorded with an https URL and
		// useSSL true.
		assertEquals(2, ProxySniffer.getRecordVector().size());
		assertEquals("https://127.0.0.1:" + port + "/secure?a=b", record(1).getHttpRequest().getUrl());
		assertTrue(record(1).getHttpRequest().useSSL());
		assertEquals(200, record(1).getHttpResponse().getStatus());
		ProxySniffer.stopRecord();
	}
}
