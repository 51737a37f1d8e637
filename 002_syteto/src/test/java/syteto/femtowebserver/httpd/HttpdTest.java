/*
 * Starts one Httpd for the class with a temporary user.home and user.dir so that TestKey finds no
 * key, then sends raw HTTP requests over sockets and checks status lines, headers and bodies. The
 * nested filter is registered by its binary class name, and the nested weblet is addressed by the
 * URL path of that name, HttpdTest$EchoWeblet. send and get return the whole response text, which
 * statusLine and body split at the first CRLF and at the first blank line.
 */
package syteto.femtowebserver.httpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import syteto.keymanager.common.TestKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts Httpd as WebAdmin.main configures it (without a licence key), on a free port of 127.0.0.1.
 */
public class HttpdTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static int port;
	private static String userHome;
	private static String userDir;

	/** a weblet that echoes its CGI parameters and uploaded file */
	public static class EchoWeblet implements HttpdWebletInterface {
		/**
		 * Static count of executions; filterErrorStatusStopsTheWeblet compares it before and after
		 * a denied request.
		 */
		static int runs = 0;

		public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {
			runs++;
			response.setContentType("TEXT/PLAIN");
			// A parameter that is not sent prints as null, as in the multipart test's b=null.
			response.println("a=" + request.getParameter("a") + " b=" + request.getParameter("b"));
			HttpUploadFile file = request.getUploadFile("file");
			if (file != null) {
				response.println("file=" + file.getUploadFilename() + " data=" + new String(file.getData(), StandardCharsets.ISO_8859_1));
			}
			// Throws after writing output, so the failing test can check that the 500 reply holds
			// only the exception text.
			if (request.getParameter("fail") != null) {
				throw new IllegalStateException("weblet failed");
			}
		}
	}

	/** an SSSI include that returns its parameters and a CGI parameter of the page */
	public static class EchoSssi implements HttpdSssiInterface {
		public String execute(String[] parameters, HttpRequest request, HttpdProperties properties) {
			// Reads two parameters, which the page's macro supplies, and topic from the query of
			// the page request.
			return ("sssi:" + parameters.length + ":" + parameters[0] + "," + parameters[1] + ":" + request.getParameter("topic"));
		}
	}

	/** a filter that refuses requests carrying the header field X-Deny */
	public static class DenyFilter extends HttpdFilter {
		public void filterRequest(HttpRequest request, HttpResponse response) {
			// Setting an error status here is enough to keep the weblet from running.
			if (request.getHeaderField("X-Deny") != null) {
				response.setStatus(401, "Unauthorized");
			}
		}

		public void filterResponse(HttpRequest request, HttpResponse response) {
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// no licence key anywhere TestKey looks in user.home and user.dir
		userHome = System.getProperty("user.home");
		userDir = System.getProperty("user.dir");
		// Both properties point at the empty temporary folder before TestKey validates; restore
		// puts the saved values back after the class.
		System.setProperty("user.home", folder.getRoot().getPath());
		System.setProperty("user.dir", folder.getRoot().getPath());
		ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		port = s.getLocalPort();
		s.close();

		TestKey key = new TestKey();
		key.validate(false, true);
		Httpd httpd = new Httpd();
		Httpd.setLogStream(null);
		// With no key the else branch is taken, so / shows KeyNotValidWeblet.
		if (key.isValid()) {
			httpd.setWelcomePage("/syteto/webadmininterface/htdocs/index.html");
		} else {
			httpd.setWelcomePage("/syteto/webadmininterface/KeyNotValidWeblet");
		}
		httpd.setServerName("127.0.0.1");
		httpd.setServerPort(port);
		httpd.setBindAddress("127.0.0.1");
		// Only the restricted types and the added ico are served: a .class path gets 403 while a
		// missing .ico gets 404.
		httpd.setRestrictedMimeMapping();
		httpd.addMimeMapping("ico", "IMAGE/X-ICON");
		httpd.setRequestTimeout(300);
		// Filters are named by binary class name, hence the $ for the nested DenyFilter.
		httpd.addFilter("syteto.femtowebserver.httpd.HttpdTest$DenyFilter");
		httpd.addFilter("syteto.webadmininterface.HttpDebugFilter");
		httpd.setDaemon(true);
		httpd.start();
		// Returns on the first accepted connection; after 100 tries 50 ms apart it returns without
		// one.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
	}

	@AfterClass
	public static void restore() {
		System.setProperty("user.home", userHome);
		System.setProperty("user.dir", userDir);
	}

	/** send a raw request, return the whole response */
	private static String send(String request, byte[] content) throws Exception {
		// Writes the head and optional body as bytes, then reads until the server closes the
		// connection; ISO-8859-1 keeps one char per byte.
		Socket socket = new Socket("127.0.0.1", port);
		try {
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes(StandardCharsets.ISO_8859_1));
			if (content != null) {
				out.write(content);
			}
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bout.write(buffer, 0, n);
			}
			return (new String(bout.toByteArray(), StandardCharsets.ISO_8859_1));
		} finally {
			socket.close();
		}
	}

	private static String get(String path) throws Exception {
		// HTTP/1.1 with a Host header carrying the port, and no body.
		return (send("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n", null));
	}

	private static String statusLine(String response) {
		return (response.substring(0, response.indexOf("\r\n")));
	}

	private static String body(String response) {
		// Adding 4 skips the CRLFCRLF, so the result starts at the first body byte.
		return (response.substring(response.indexOf("\r\n\r\n") + 4));
	}

	@Test
	public void welcomePageIsTheKeyPageWithoutAKey() throws Exception {
		String response = get("/");
		assertEquals("HTTP/1.1 200 OK", statusLine(response));
		assertTrue(response.contains("Content-Type: TEXT/HTML\r\n"));
		String body = body(response);
		// The key page names the key file and the reason, with quotes escaped as &quot;, and must
		// hold no images, links or scripts.
		assertTrue(body, body.contains(TestKey.KEY_FILE + " is missing or not valid"));
		assertTrue(body, body.contains("key file &quot;prxsniff.key&quot; not found"));
		assertFalse(body, body.contains("<IMG") || body.contains("<A ") || body.contains("<SCRIPT"));
	}

	@Test
	public void webletGetsItsCgiParameters() throws Exception {
		// K%201 decodes to K 1, and the weblet writes the parameters back into a link with &
		// escaped as &amp;.
		String response = get("/syteto/webadmininterface/PopupAnalyseLoadtestErrorWeblet?key=K%201&backContext=back");
		assertEquals("HTTP/1.1 200 OK", statusLine(response));
		assertTrue(body(response), body(response).contains("AnalyseLoadtestSelectErrorWeblet?key=K 1&amp;backContext=back\""));

		// x%26y decodes to x&y, so an encoded & stays inside its value, and an empty b= gives an
		// empty string, not null.
		String content = "a=x%26y&b=";
		response = send("POST /syteto/femtowebserver/httpd/HttpdTest$EchoWeblet HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
				+ content.length() + "\r\n\r\n", content.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("a=x&y b=\r\n", body(response));
	}

	@Test
	public void multipartPostArrivesAsUploadFile() throws Exception {
		// Two parts and the closing --XyZ--; the CRLF before each boundary is not data, so the
		// file holds line1\r\nline2, and b is null because no part carries it.
		String content = "--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nfield\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nline1\r\nline2\r\n"
				+ "--XyZ--\r\n";
		String response = send("POST /syteto/femtowebserver/httpd/HttpdTest$EchoWeblet HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: "
				+ content.length() + "\r\n\r\n", content.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("HTTP/1.1 200 OK", statusLine(response));
		assertEquals("a=field b=null\r\nfile=up.txt data=line1\r\nline2\r\n", body(response));
	}

	@Test
	public void sssiMacrosAreReplaced() throws Exception {
		// A known include is replaced by its output with two parameters and the page's topic, an
		// unknown class leaves a not-found comment, and no raw macro is left.
		String body = body(get("/syteto/femtowebserver/httpd/sssi.html?topic=help"));
		assertTrue(body, body.contains("<P>before</P>\nsssi:2:one,two:help\n"));
		assertTrue(body, body.contains("<!-- SSSI syteto.femtowebserver.httpd.NoSuchSssi: not found -->"));
		assertFalse(body, body.contains("<!--SSSI"));
	}

	@Test
	public void unknownClassOrFileIsNotFound() throws Exception {
		assertEquals("HTTP/1.1 404 Not Found", statusLine(get("/syteto/webadmininterface/NoSuchWeblet")));
		assertEquals("HTTP/1.1 404 Not Found", statusLine(get("/syteto/utils/Lib")));
		assertEquals("HTTP/1.1 404 Not Found", statusLine(get("/syteto/webadmininterface/htdocs/nosuch.html")));
	}

	@Test
	public void failingWebletGivesItsTextWith500() throws Exception {
		String response = get("/syteto/femtowebserver/httpd/HttpdTest$EchoWeblet?fail=1");
		assertEquals("HTTP/1.1 500 Internal Server Error", statusLine(response));
		// The 500 body is the status text plus the exception's toString; the weblet's earlier
		// output is not in it.
		assertEquals("500 Internal Server Error: java.lang.IllegalStateException: weblet failed\r\n", body(response));
	}

	@Test
	public void filterErrorStatusStopsTheWeblet() throws Exception {
		// An unchanged count after the 401 shows the weblet never executed.
		int runs = EchoWeblet.runs;
		String response = send("GET /syteto/femtowebserver/httpd/HttpdTest$EchoWeblet?a=1 HTTP/1.1\r\nX-Deny: yes\r\n\r\n", null);
		assertEquals("HTTP/1.1 401 Unauthorized", statusLine(response));
		assertEquals(runs, EchoWeblet.runs);
	}

	@Test
	public void typeOutsideTheRestrictedMappingIsRefused() throws Exception {
		assertEquals("HTTP/1.1 403 Forbidden", statusLine(get("/syteto/utils/Lib.class")));
		assertEquals("HTTP/1.1 404 Not Found", statusLine(get("/favicon.ico")));
	}
}
