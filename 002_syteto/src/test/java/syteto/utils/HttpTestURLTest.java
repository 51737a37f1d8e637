package syteto.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import syteto.proxysniffer.PKCS12Container;
import syteto.proxysniffer.PKCS12ContainerItem;

/**
 * HttpTestURL against small servers on 127.0.0.1: plain sockets, a JSSE SSL server with a
 * keystore made by keytool, and a CONNECT proxy.
 */
public class HttpTestURLTest {

	/** answers one request; the request is given as header text and content */
	interface Handler {
		/**
		 * Returns the complete raw response bytes; null writes nothing and waits for the next
		 * request, and an IOException ends the connection without an answer.
		 */
		byte[] answer(String header, byte[] content) throws IOException;
	}

	/** a keep-alive HTTP server; it records each request header */
	static class TestServer extends Thread {
		final ServerSocket serverSocket;
		final Handler handler;
		/**
		 * Copy-on-write lists, because the connection threads add entries while the test thread
		 * reads them.
		 */
		final List<String> requests = new CopyOnWriteArrayList<String>();
		final List<byte[]> contents = new CopyOnWriteArrayList<byte[]>();
		/**
		 * Volatile for the same reason; it stays null until a client presents a certificate.
		 */
		volatile Object clientCertificateSubject = null;

		/**
		 * Starts accepting at once from the constructor; daemon, so a server left open does not
		 * keep the JVM alive.
		 */
		TestServer(ServerSocket serverSocket, Handler handler) {
			this.serverSocket = serverSocket;
			this.handler = handler;
			setDaemon(true);
			start();
		}

		TestServer(Handler handler) throws IOException {
			// Port 0 on loopback with a backlog of 50 lets the system choose the port, which
			// port() then reports.
			this(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")), handler);
		}

		int port() {
			return serverSocket.getLocalPort();
		}

		/**
		 * accept throws once close() shuts the server socket, and that ends the loop; a thread per
		 * connection keeps an idle keep-alive connection from blocking new ones.
		 */
		public void run() {
			while (true) {
				final Socket socket;
				try {
					socket = serverSocket.accept();
				} catch (IOException e) {
					return;
				}
				new Thread() {
					public void run() {
						serve(socket);
					}
				}.start();
			}
		}

		/**
		 * Any IOException, including one thrown by the handler, ends the request loop, and the
		 * socket is closed either way.
		 */
		void serve(Socket socket) {
			try {
				serveRequests(socket);
			} catch (IOException e) {
				// client gone, or the handler ends the connection
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		void serveRequests(Socket socket) throws IOException {
			{
				InputStream in = new BufferedInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				while (true) {
					// readHeader returns null when the client closes before a full header arrives,
					// which ends the connection normally.
					String header = readHeader(in);
					if (header == null)
						break;
					if (socket instanceof SSLSocket) {
						try {
							// getPeerCertificates throws SSLPeerUnverifiedException, an
							// IOException, when the client sent no certificate, so the field keeps
							// its value.
							clientCertificateSubject = ((X509Certificate) ((SSLSocket) socket).getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
						} catch (IOException e) {
							// no client certificate
						}
					}
					// Content-Length decides how much body to read; without it the length is 0, so
					// a GET reads nothing.
					byte[] content = new byte[contentLength(header)];
					for (int n = 0; n < content.length;)
						n += in.read(content, n, content.length - n);
					// Recorded before the handler runs, so a request is kept even when the handler
					// aborts the connection.
					requests.add(header);
					contents.add(content);
					byte[] answer = handler.answer(header, content);
					// Leaves the client waiting with no answer, which the timeout tests depend on.
					if (answer == null)
						continue;
					out.write(answer);
					out.flush();
					// a request for /close ends its connection after the answer
					if (header.startsWith("GET /close "))
						return;
				}
			}
		}

		void close() throws IOException {
			serverSocket.close();
		}
	}

	/**
	 * Reads one byte at a time so nothing past the blank line is consumed; the proxy relies on
	 * this when it pipes the TLS bytes that follow the CONNECT header.
	 */
	static String readHeader(InputStream in) throws IOException {
		StringBuilder header = new StringBuilder();
		int b;
		while ((b = in.read()) != -1) {
			header.append((char) b);
			if (header.toString().endsWith("\r\n\r\n"))
				return header.toString();
		}
		return null;
	}

	/**
	 * The name match ignores case and 15 is the length of "content-length:", so "Content-Length:
	 * 7" gives 7; 0 if the field is missing.
	 */
	static int contentLength(String header) {
		for (String line : header.split("\r\n"))
			if (line.toLowerCase().startsWith("content-length:"))
				return Integer.parseInt(line.substring(15).trim());
		return 0;
	}

	/**
	 * The first field whose name matches, ignoring case, gives its trimmed value: "Cookie:
	 * SID=abc123" gives "SID=abc123"; null if there is none.
	 */
	static String field(String header, String name) {
		for (String line : header.split("\r\n"))
			if (line.toLowerCase().startsWith(name.toLowerCase() + ":"))
				return line.substring(name.length() + 1).trim();
		return null;
	}

	/**
	 * The caller ends every status and field line with CRLF; this adds Content-Length from the
	 * real body size and the blank line.
	 */
	static byte[] response(String statusLineAndFields, byte[] content) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write((statusLineAndFields + "Content-Length: " + content.length + "\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(content);
		return out.toByteArray();
	}

	static File tempDir;
	static File serverKeyStore;
	static File clientKeyStore;

	@BeforeClass
	public static void makeKeyStores() throws Exception {
		// The temp file is created only to reserve a unique name, then replaced by a directory of
		// that name.
		tempDir = File.createTempFile("httptesturl", "");
		tempDir.delete();
		tempDir.mkdir();
		serverKeyStore = keytool("server", "CN=127.0.0.1");
		clientKeyStore = keytool("client", "CN=Load Test User");
	}

	/**
	 * Runs the keytool of the running JDK to make a 2048-bit RSA key pair in a PKCS12 file, under
	 * the given name as alias.
	 */
	static File keytool(String name, String dname) throws Exception {
		File file = new File(tempDir, name + ".p12");
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", name,
				"-dname", dname, "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
				"-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
		// Errors are merged into standard output and the output is drained before waitFor, so the
		// process cannot stall on a full pipe.
		process.getInputStream().readAllBytes();
		assertEquals(0, process.waitFor());
		return file;
	}

	@AfterClass
	public static void removeKeyStores() {
		// The files go first, since File.delete does not remove a directory that still has
		// entries.
		serverKeyStore.delete();
		clientKeyStore.delete();
		tempDir.delete();
	}

	/**
	 * Serves with the generated server key; the trust manager accepts any client chain, so the
	 * self-signed client certificate passes.
	 */
	static TestServer sslServer(Handler handler, boolean wantClientAuth) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(serverKeyStore), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "secret".toCharArray());
		TrustManager acceptAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), new TrustManager[] { acceptAll }, null);
		SSLServerSocket serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// "want" asks for a client certificate but does not require one, so clients without a
		// certificate still complete the handshake.
		serverSocket.setWantClientAuth(wantClientAuth);
		return new TestServer(serverSocket, handler);
	}

	/**
	 * A fixed 200 answer with a charset parameter, an extra X-Test field and an 18-byte HTML body.
	 */
	static final Handler HELLO = new Handler() {
		public byte[] answer(String header, byte[] content) throws IOException {
			return response("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nX-Test: yes\r\n", "<html>hello</html>".getBytes());
		}
	};

	@Test
	public void getReturnsStatusHeadersAndContent() throws Exception {
		TestServer server = new TestServer(HELLO);
		try {
			HttpTestURL url = new HttpTestURL("http", "127.0.0.1", server.port(), "GET /page?x=1 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", null, 10, new HttpSocketPool(), null, null);
			assertEquals(200, url.execute());
			assertEquals(1, url.getStatusType());
			// The media type is expected in upper case, with its parameter split off into its own
			// accessor.
			assertEquals("TEXT/HTML", url.getContentType());
			assertEquals("charset=UTF-8", url.getContentTypeParameter());
			// The field name is looked up without regard to case.
			assertEquals("yes", url.getHeaderField("x-test"));
			assertEquals("HTTP/1.1 200 OK", url.getHeader().elementAt(0));
			assertEquals("<html>hello</html>", url.getContentString());
			assertEquals(18, url.getContentLength());
			assertTrue(url.isAsciiContent());
			assertTrue(url.getNetworkEstablishTime() >= 0);
			assertTrue(url.getTotalSize() > url.getRequestSize());
			// The info text joins the method with an absolute URL rebuilt from scheme, host, port
			// and path.
			assertEquals("GET http://127.0.0.1:" + server.port() + "/page?x=1", url.getRequestInfoText());
			assertTrue(server.requests.get(0).startsWith("GET /page?x=1 HTTP/1.1\r\n"));
		} finally {
			server.close();
		}
	}

	@Test
	public void keepAliveConnectionIsReusedAndReplacedWhenClosed() throws Exception {
		// All requests share one pool, so its create and reuse counters show how connections were
		// handled.
		TestServer server = new TestServer(HELLO);
		try {
			HttpSocketPool pool = new HttpSocketPool();
			String request = "GET / HTTP/1.1\r\nHost: a\r\n\r\n";
			new HttpTestURL("http", "127.0.0.1", server.port(), request, null, 10, pool, null, null).execute();
			HttpTestURL second = new HttpTestURL("http", "127.0.0.1", server.port(), request, null, 10, pool, null, null);
			assertEquals(200, second.execute());
			// -1 means no connection was established for this request, because the pooled one was
			// reused.
			assertEquals(-1, second.getNetworkEstablishTime());
			assertEquals(1, pool.getCreateCount());
			assertEquals(1, pool.getReuseCount());

			// the server closes this connection after its answer: the stale one is replaced
			assertEquals(200, new HttpTestURL("http", "127.0.0.1", server.port(), "GET /close HTTP/1.1\r\n\r\n", null, 10, pool, null, null).execute());
			// Gives the server time to close its side, so the pooled socket is already dead when
			// the next request takes it.
			Thread.sleep(200);
			HttpTestURL fourth = new HttpTestURL("http", "127.0.0.1", server.port(), request, null, 10, pool, null, null);
			assertEquals(200, fourth.execute());
			assertTrue(fourth.getNetworkEstablishTime() >= 0);
			// The dead socket had to be replaced, so a second connection was created.
			assertEquals(2, pool.getCreateCount());
		} finally {
			server.close();
		}
	}

	@Test
	public void chunkedGzipBodyIsJoinedAndDecompressed() throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(zipped);
		gzip.write("line one\r\n  line two  \r\n\r\nline three".getBytes());
		gzip.close();
		// The compressed body is split across two chunks below, the second with a chunk extension,
		// and ended by a zero-size chunk.
		final byte[] body = zipped.toByteArray();
		TestServer server = new TestServer(new Handler() {
			public byte[] answer(String header, byte[] content) throws IOException {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Encoding: gzip\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes());
				int half = body.length / 2;
				out.write((Integer.toHexString(half) + "\r\n").getBytes());
				out.write(body, 0, half);
				out.write(("\r\n" + Integer.toHexString(body.length - half) + ";ext=1\r\n").getBytes());
				out.write(body, half, body.length - half);
				out.write("\r\n0\r\n\r\n".getBytes());
				return out.toByteArray();
			}
		});
		try {
			HttpTestURL url = new HttpTestURL("http", "127.0.0.1", server.port(), "GET / HTTP/1.1\r\n\r\n", null, 10, null, null, null);
			assertEquals(200, url.execute());
			// getContent is expected to hold the joined chunks still compressed.
			assertArrayEquals(body, url.getContent());
			assertTrue(url.isCompressedContent());
			assertEquals("line one\r\n  line two  \r\n\r\nline three", new String(url.getDecompressedContent()));
			Vector lines = url.getTrimmedContentStringVector();
			// Split on CRLF there are 4 lines, one of them empty; the trimmed vector drops the
			// empty line and trims spaces, leaving 3 with "line two" at index 1.
			assertEquals(3, lines.size());
			assertEquals("line two", lines.elementAt(1));
			assertEquals(4, url.getContentStringVector().size());
		} finally {
			server.close();
		}
	}

	@Test
	public void postSendsTheContent() throws Exception {
		TestServer server = new TestServer(HELLO);
		try {
			byte[] post = "a=1&b=2".getBytes();
			// Content-Length 7 matches the 7 bytes of "a=1&b=2", so the server reads exactly the
			// sent body.
			HttpTestURL url = new HttpTestURL("http", "127.0.0.1", server.port(),
					"POST /form HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 7\r\n\r\n", post, 10, null, null, null);
			assertEquals(200, url.execute());
			assertArrayEquals(post, server.contents.get(0));
			assertArrayEquals(post, url.getRequestContent());
			assertEquals("/form", url.getRequestFile());
			assertEquals("POST", url.getRequestHeaderObject().getHttpRequestMethod());
		} finally {
			server.close();
		}
	}

	@Test
	public void redirectLocationIsParsed() throws Exception {
		TestServer server = new TestServer(new Handler() {
			public byte[] answer(String header, byte[] content) throws IOException {
				// A relative Location with a jsessionid segment and a percent-encoded value.
				return response("HTTP/1.1 302 Found\r\nLocation: /next.jsp;jsessionid=AB12?id=7&name=x%20y\r\n", new byte[0]);
			}
		});
		try {
			HttpTestURL url = new HttpTestURL("http", "127.0.0.1", server.port(), "GET / HTTP/1.1\r\n\r\n", null, 10, null, null, null);
			assertEquals(302, url.execute());
			assertEquals("Found", HttpTestURL.httpStatusToString(url.getStatus()));
			assertEquals("/next.jsp;jsessionid=AB12?id=7&name=x%20y", url.getHeaderField("location"));
			ParseUrlCgi location = url.getRedirectLocation();
			// The relative location is expected to take the host of the request.
			assertEquals("127.0.0.1", location.getHost());
			assertEquals("7", location.getParameter("id"));
			// %20 in the value is expected to be decoded to a space.
			assertEquals("x y", location.getParameter("name"));
			assertEquals("AB12", location.getRewriteParameterValue());
			// With Content-Length 0 the content is expected to be null, not an empty array.
			assertNull(url.getContent());
		} finally {
			server.close();
		}
	}

	@Test
	public void cookieIsStoredAndSentBack() throws Exception {
		TestServer server = new TestServer(new Handler() {
			public byte[] answer(String header, byte[] content) throws IOException {
				// /app/meta serves a page whose only cookie is in a META tag; every other path
				// sets SID for /app and sends old again with an expiry in the past.
				if (header.startsWith("GET /app/meta "))
					return response("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n",
							"<html><head>\n<meta http-equiv=\"Set-Cookie\" content=\"lang=de; path=/\">\n</head></html>".getBytes());
				return response("HTTP/1.1 200 OK\r\nSet-Cookie: SID=abc123; path=/app\r\nSet-Cookie: old=1; expires=Thu, 01-Jan-1970 00:00:10 GMT\r\n", new byte[0]);
			}
		});
		try {
			CookieHandler cookies = new CookieHandler();
			// Stored beforehand, so the first request under /app carries it.
			cookies.setHttpCookie("old=1", "127.0.0.1", "/app/x");
			HttpTestURL first = new HttpTestURL("http", "127.0.0.1", server.port(), "GET /app/login HTTP/1.1\r\n\r\n", null, 10, null, cookies, null);
			first.execute();
			assertEquals("old=1", field(server.requests.get(0), "Cookie"));
			new HttpTestURL("http", "127.0.0.1", server.port(), "GET /app/page HTTP/1.1\r\n\r\n", null, 10, null, cookies, null).execute();
			// The second request carries only SID: the expired Set-Cookie removed old.
			assertEquals("SID=abc123", field(server.requests.get(1), "Cookie"));
			new HttpTestURL("http", "127.0.0.1", server.port(), "GET /other HTTP/1.1\r\n\r\n", null, 10, null, cookies, null).execute();
			// /other lies outside the /app path of SID, and a different host gets nothing either.
			assertNull(field(server.requests.get(2), "Cookie"));
			assertNull(cookies.getHttpCookie("other.host", "/app/page", false));

			// a cookie set by a META tag of the page
			HttpTestURL meta = new HttpTestURL("http", "127.0.0.1", server.port(), "GET /app/meta HTTP/1.1\r\n\r\n", null, 10, null, cookies, null);
			meta.execute();
			// The META cookie has path /, so a request under /app then gets both cookies, SID
			// first.
			HtmlHeaderCookieExtractor.extractAndSetCookies(meta, cookies, false, null);
			assertEquals("SID=abc123; lang=de", cookies.getHttpCookie("127.0.0.1", "/app/x", false));
		} finally {
			server.close();
		}
	}

	@Test
	public void digestChallengeIsAnswered() throws Exception {
		// The handler answers a request without Authorization with a Digest challenge; otherwise
		// it recomputes the expected response from the sent uri, nc and cnonce with the fixed
		// user, realm and password, and also requires the opaque value back.
		final String nonce = "dcd98b7102dd2f0e8b11d0f600bfb0c093";
		TestServer server = new TestServer(new Handler() {
			public byte[] answer(String header, byte[] content) throws IOException {
				String authorization = field(header, "Authorization");
				if (authorization == null)
					return response("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"test realm\", nonce=\"" + nonce + "\", domain=\"/\", qop=\"auth\", opaque=\"xyz\"\r\n", "denied".getBytes());
				// substring(7) drops the leading "Digest " before the name=value pairs are parsed.
				KeyValueParser params = new KeyValueParser(authorization.substring(7));
				String ha1 = md5("user:test realm:pass");
				String ha2 = md5("GET:" + params.getValue("uri"));
				String expected = md5(ha1 + ":" + nonce + ":" + params.getValue("nc") + ":" + params.getValue("cnonce") + ":auth:" + ha2);
				if (expected.equals(params.getValue("response")) && "xyz".equals(params.getValue("opaque")))
					return response("HTTP/1.1 200 OK\r\n", "secret page".getBytes());
				return response("HTTP/1.1 403 Forbidden\r\n", new byte[0]);
			}
		});
		try {
			DigestAuthContext digest = new DigestAuthContext("user", "pass");
			HttpTestURL url = new HttpTestURL("http", "127.0.0.1", server.port(), "GET /private/a.html HTTP/1.1\r\n\r\n", null, 10, new HttpSocketPool(), null, null);
			url.setDigestAuthentication(digest);
			// execute must see the 401, answer the challenge and return the final 200 on its own.
			assertEquals(200, url.execute());
			assertEquals("secret page", url.getContentString());
			assertTrue(digest.isInitialized());
			// the next request sends its answer at once, with the next nonce count
			HttpTestURL next = new HttpTestURL("http", "127.0.0.1", server.port(), "GET /private/b.html HTTP/1.1\r\n\r\n", null, 10, null, null, null);
			next.setDigestAuthentication(digest);
			assertEquals(200, next.execute());
			// Three requests in all: the bare first request, its answer to the challenge, and the
			// second URL's single request.
			assertEquals(3, server.requests.size());
			assertTrue(field(server.requests.get(2), "Authorization").contains("nc=00000002"));
		} finally {
			server.close();
		}
	}

	@Test
	public void ntlmHandshakeIsAnswered() throws Exception {
		TestServer server = new TestServer(new Handler() {
			public byte[] answer(String header, byte[] content) throws IOException {
				String authorization = field(header, "Authorization");
				if (authorization == null || !authorization.startsWith("NTLM "))
					return response("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: NTLM\r\n", new byte[0]);
				byte[] message = java.util.Base64.getDecoder().decode(authorization.substring(5));
				if (message[8] == 1) {
					jcifs.ntlmssp.Type2Message type2 = new jcifs.ntlmssp.Type2Message(new jcifs.ntlmssp.Type1Message(message),
							new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, "DOM");
					return response("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: NTLM "
							+ java.util.Base64.getEncoder().encodeToString(type2.toByteArray()) + "\r\n", new byte[0]);
				}
				jcifs.ntlmssp.Type3Message type3 = new jcifs.ntlmssp.Type3Message(message);
				return response("HTTP/1.1 200 OK\r\n", (type3.getDomain() + "\\" + type3.getUser()).getBytes());
			}
		});
		try {
			// A pool is passed, so the handshake requests can share one connection.
			HttpTestURL url = new HttpTestURL("http", "127.0.0.1", server.port(), "GET /ntlm HTTP/1.1\r\n\r\n", null, 10, new HttpSocketPool(), null, null);
			url.setNtlmAuthentication(new NtlmConfig("DOM", "user", "pass", true));
			assertEquals(200, url.execute());
			assertEquals("DOM\\user", url.getContentString());
			// Only two requests means the Type 1 message goes out with the first request, without
			// a bare 401 round trip.
			assertEquals(2, server.requests.size());
		} finally {
			server.close();
		}
	}

	/**
	 * Hashes text with the project's MD5 class, in the string form the handler compares with the
	 * response value.
	 */
	static String md5(String text) {
		MD5 md5 = new MD5(text);
		md5.calc();
		return md5.toString();
	}

	@Test
	public void timeoutAndRefusedConnectionGiveTheirErrorTypes() throws Exception {
		// This handler never answers, so the client waits until its timeout.
		TestServer silent = new TestServer(new Handler() {
			public byte[] answer(String header, byte[] content) {
				return null;
			}
		});
		try {
			// A timeout of 1 gives about one second, as the total-time check below shows.
			HttpTestURL url = new HttpTestURL("http", "127.0.0.1", silent.port(), "GET / HTTP/1.1\r\n\r\n", null, 1, null, null, null);
			assertEquals(-2, url.execute());
			assertEquals(10, url.getStatusType());
			// The execution step is compared through its text form against step 4.
			assertEquals(HttpTestURL.executionStepToString(4), HttpTestURL.executionStepToString(url.getExecutionStep()));
			assertEquals("Response Timeout", url.getErrorTypeString());
			// the timer runs on the wall clock, the total time on System.nanoTime: allow their skew
			assertTrue(url.getTotalTime() >= 950);
		} finally {
			silent.close();
		}

		TestServer silentSsl = sslServer(new Handler() {
			public byte[] answer(String header, byte[] content) {
				return null;
			}
		}, false);
		try {
			// Same silent handler over TLS; finishing well under 5 seconds shows the 1-second
			// timeout also bounds the SSL case.
			HttpTestURL url = new HttpTestURL("https", "127.0.0.1", silentSsl.port(), "GET / HTTP/1.1\r\n\r\n", null, 1, null, null, null);
			assertEquals(-2, url.execute());
			assertTrue(url.getTotalTime() < 5000);
		} finally {
			silentSsl.close();
		}

		// The port is bound and then released, so nothing listens there and the connect is
		// refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		HttpTestURL refused = new HttpTestURL("http", "127.0.0.1", port, "GET / HTTP/1.1\r\n\r\n", null, 5, null, null, null);
		assertEquals(-9, refused.execute());
		assertNotNull(refused.getFailureException());
		// Step 1 is where the refused connect stopped the request.
		assertEquals(1, refused.getExecutionStep());
	}

	@Test
	public void abortedAndInvalidResponsesGiveTheirErrorTypes() throws Exception {
		// Any path other than /garbage closes the connection without an answer; /garbage gets a
		// status line whose code is not a number.
		TestServer server = new TestServer(new Handler() {
			public byte[] answer(String header, byte[] content) throws IOException {
				if (header.startsWith("GET /garbage"))
					return "HTTP/1.1 abc\r\n\r\n".getBytes();
				// close the connection without an answer
				throw new IOException("close");
			}
		});
		try {
			HttpTestURL aborted = new HttpTestURL("http", "127.0.0.1", server.port(), "GET /x HTTP/1.1\r\n\r\n", null, 5, null, null, null);
			assertEquals(-8, aborted.execute());
			HttpTestURL invalid = new HttpTestURL("http", "127.0.0.1", server.port(), "GET /garbage HTTP/1.1\r\n\r\n", null, 5, null, null, null);
			assertEquals(-7, invalid.execute());
		} finally {
			server.close();
		}
	}

	@Test
	public void errorSnapshotIsWrittenAndReadBack() throws Exception {
		TestServer server = new TestServer(HELLO);
		try {
			HttpTestURL url = new HttpTestURL("http", "127.0.0.1", server.port(), "GET /snap HTTP/1.1\r\n\r\n", null, 10, null, null, null);
			url.execute();
			// Sets the error type by hand before the snapshot, so the copy must keep it.
			url.setStatusType(18);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			url.writeObject(new java.io.DataOutputStream(bytes));
			// The no-argument constructor builds an empty object that readObject fills from the
			// stream.
			HttpTestURL copy = new HttpTestURL();
			copy.readObject(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
			assertEquals(200, copy.getStatus());
			assertEquals(18, copy.getStatusType());
			assertEquals("Response Content Text Not Found", copy.getErrorTypeString());
			assertEquals("<html>hello</html>", copy.getContentString());
			assertEquals("/snap", copy.getRequestHeaderObject().getTargetPath());
			assertArrayEquals(url.getRequestHeader(), copy.getRequestHeader());
		} finally {
			server.close();
		}
	}

	@Test
	public void httpsWithoutAndWithClientCertificate() throws Exception {
		// The server asks for a client certificate, but accepts a connection without one.
		TestServer server = sslServer(HELLO, true);
		try {
			HttpTestURL plain = new HttpTestURL("https", "127.0.0.1", server.port(), "GET /s HTTP/1.1\r\n\r\n", null, 10, null, null, null);
			assertEquals(200, plain.execute());
			assertEquals("<html>hello</html>", plain.getContentString());
			// The plain request sent no certificate, so no subject was recorded.
			assertNull(server.clientCertificateSubject);
			assertTrue(plain.getRequestHeaderObject().useSSL());

			// The container points to the generated client keystore with its password and alias.
			PKCS12Container container = new PKCS12Container(new PKCS12ContainerItem(clientKeyStore.getPath(), "secret", "client"));
			HttpTestURL withCert = new HttpTestURL("https", "127.0.0.1", server.port(), "GET /s HTTP/1.1\r\n\r\n", null, 10, null, null, null);
			withCert.setPKCS12Container(container);
			assertEquals(200, withCert.execute());
			// The subject seen by the server is the one given to keytool for the client keystore.
			assertEquals("CN=Load Test User", server.clientCertificateSubject);
		} finally {
			server.close();
		}
	}

	@Test
	public void sslSessionIsResumedFromTheSessionCache() throws Exception {
		TestServer server = sslServer(HELLO, false);
		try {
			SSLSessionCacheStatistic statistic = new SSLSessionCacheStatistic();
			// The pool gets an SSL session cache and a statistic that counts new and resumed
			// sessions.
			HttpSocketPool pool = new HttpSocketPool("all", SSLInit.getNewSslSessionCache(300), statistic, false);
			for (int i = 0; i < 3; i++) {
				// Connection: close makes every call open a new connection
				HttpTestURL url = new HttpTestURL("https", "127.0.0.1", server.port(), "GET / HTTP/1.1\r\nConnection: close\r\n\r\n", null, 10, pool, null, null);
				assertEquals(200, url.execute());
			}
			// Every request forced a new connection, yet only the first needed a full new session
			// and the next two resumed it.
			assertEquals(3, pool.getCreateCount());
			assertEquals(1, statistic.getNewSSLSessionCount());
			assertEquals(2, statistic.getReusedSSLSessionCount());
		} finally {
			server.close();
		}
	}

	@Test
	public void httpsThroughProxyConnect() throws Exception {
		// The target is the SSL server; the proxy thread below handles a single client.
		final TestServer target = sslServer(HELLO, false);
		final List<String> connects = new CopyOnWriteArrayList<String>();
		final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread proxyThread = new Thread() {
			public void run() {
				try {
					Socket client = proxy.accept();
					String header = readHeader(client.getInputStream());
					connects.add(header);
					// Connects to the local target whatever host the CONNECT line names, so the
					// host in the URL never has to resolve.
					Socket server = new Socket("127.0.0.1", target.port());
					// Once the 200 is sent, the TLS handshake and the request pass through the two
					// pipes unchanged.
					client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
					pipe(server.getInputStream(), client.getOutputStream());
					pipe(client.getInputStream(), server.getOutputStream());
				} catch (IOException e) {
					// test ends
				}
			}
		};
		proxyThread.setDaemon(true);
		proxyThread.start();
		try {
			// The last argument is the Basic credential, which must come back in the
			// Proxy-Authorization field of the CONNECT.
			NextProxyConfig npConfig = new NextProxyConfig(true, false, "127.0.0.1", proxy.getLocalPort(), "127.0.0.1", proxy.getLocalPort(), Base64Encoder.encode("pu:pp"));
			HttpTestURL url = new HttpTestURL("https", "www.target.example", target.port(), "GET /tunnel HTTP/1.1\r\n\r\n", null, 10, null, null, null);
			url.setProxy(npConfig);
			assertEquals(200, url.execute());
			assertEquals("<html>hello</html>", url.getContentString());
			// The CONNECT line carries the host and port from the URL, not the address of the
			// proxy.
			assertTrue(connects.get(0).startsWith("CONNECT www.target.example:" + target.port() + " HTTP/1.0\r\n"));
			assertEquals("Basic " + Base64Encoder.encode("pu:pp"), field(connects.get(0), "Proxy-Authorization"));
			// The GET reached the target only through the tunnel.
			assertTrue(target.requests.get(0).startsWith("GET /tunnel HTTP/1.1"));
		} finally {
			proxy.close();
			target.close();
		}
	}

	@Test
	public void refusedProxyConnectGivesProxyError() throws Exception {
		final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread proxyThread = new Thread() {
			public void run() {
				try {
					Socket client = proxy.accept();
					readHeader(client.getInputStream());
					// The proxy refuses the CONNECT with 407 and a short body, which HttpTestURL
					// is expected to report as -11.
					client.getOutputStream().write("HTTP/1.0 407 Proxy Authentication Required\r\nContent-Length: 4\r\n\r\nnope".getBytes());
				} catch (IOException e) {
					// test ends
				}
			}
		};
		proxyThread.setDaemon(true);
		proxyThread.start();
		try {
			NextProxyConfig npConfig = new NextProxyConfig(true, false, "127.0.0.1", proxy.getLocalPort(), "127.0.0.1", proxy.getLocalPort(), null);
			HttpTestURL url = new HttpTestURL("https", "www.target.example", 443, "GET / HTTP/1.1\r\n\r\n", null, 10, null, null, null);
			url.setProxy(npConfig);
			assertEquals(-11, url.execute());
		} finally {
			proxy.close();
		}
	}

	/**
	 * Copies in 4096-byte blocks and flushes each one until end of stream or an I/O error; daemon,
	 * so an open tunnel does not hold up the JVM.
	 */
	static void pipe(final InputStream in, final OutputStream out) {
		Thread thread = new Thread() {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
						out.write(buffer, 0, n);
						out.flush();
					}
				} catch (IOException e) {
					// connection closed
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
