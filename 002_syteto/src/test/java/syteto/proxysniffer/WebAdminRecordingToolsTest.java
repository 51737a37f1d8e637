/*
 * Drives the web admin's recording-tool weblets over real HTTP against a recorder admin thread
 * running in this JVM, then checks both the HTML answers and the recorder's state.
 * startRecorderAndWebAdmin runs once: it starts the admin thread on a free loopback port, points
 * the static WebAdmin host and port at it, and starts Httpd on a second free port. Before each
 * test, loadSession replaces the recorded session with two pages of one URL each and caches the
 * display list. Each test then sends raw requests through get or send and reads the recorder back
 * through a fresh ProxyAdminNetCmd.
 */
package syteto.proxysniffer;

import static org.junit.Assert.*;

import syteto.femtowebserver.httpd.Httpd;
import syteto.utils.Base64Encoder;
import syteto.webadmininterface.DisplayListCache;
import syteto.webadmininterface.WebAdmin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The recording tools of the web admin against a recorder started behind its licence check (its
 * admin thread): page 1 answers with a hidden field sid=abc and a link ?sid=abc, page 2 sends
 * sid=abc. Weblets are fetched over HTTP from Httpd on a free port of 127.0.0.1.
 * (Kept as .java.loop until the recorder's admin thread, ProxyAdminThread, is in the build.)
 */
public class WebAdminRecordingToolsTest {

	/**
	 * Httpd's port. It is set once in startRecorderAndWebAdmin, and get and send connect to it, so
	 * no request can be made before that setup has run.
	 */
	private static int port;

	/**
	 * Pairs a parsed raw request with a synthetic 200 response carrying html. Content-Length uses
	 * html.length(), which matches the byte count only because the HTML is ASCII and is encoded as
	 * ISO-8859-1: "<HTML>ok</HTML>" gives Content-Length: 15.
	 */
	private static ProxyDataRecord record(String request, String html) throws Exception {
		HttpRequest req = new HttpRequest(new ByteArrayInputStream(request.getBytes(StandardCharsets.ISO_8859_1)), null, new Vector());
		ProxyDataRecord record = new ProxyDataRecord(req);
		String response = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + html.length() + "\r\n\r\n" + html;
		record.setHttpResponse(new HttpResponse(new BufferedInputStream(new ByteArrayInputStream(response.getBytes(StandardCharsets.ISO_8859_1))), req, new Vector()));
		return record;
	}

	/**
	 * Builds a new command object from the current WebAdmin.adminHost and adminPort each time, so
	 * it only reaches the recorder after startRecorderAndWebAdmin has set both.
	 */
	private static ProxyAdminNetCmd cmd() {
		return new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
	}

	@BeforeClass
	public static void startRecorderAndWebAdmin() throws Exception {
		// The admin thread binds to loopback on a free port, and WebAdmin.adminPort is copied from
		// it so that the weblets and cmd() talk to this same thread.
		ProxySnifferSettings.bindAddress = java.net.InetAddress.getByName("127.0.0.1");
		ProxySnifferSettings.adminServerPort = ProxyRecordingTest.freePort();
		WebAdmin.adminPort = ProxySnifferSettings.adminServerPort;
		ProxyAdminThread adminThread = new ProxyAdminThread();
		adminThread.setDaemon(true);
		adminThread.start();
		// Set before polling, because cmd() reads it.
		WebAdmin.adminHost = "127.0.0.1";
		// Polls up to 100 times at 50 ms, about 5 seconds, until the admin thread answers a size
		// query. If it never answers, the loop ends silently and the tests fail later.
		for (int i = 0; i < 100; i++) {
			try {
				cmd().getRecordVectorSize();
				break;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		port = ProxyRecordingTest.freePort();
		Httpd httpd = new Httpd();
		Httpd.setLogStream(null);
		httpd.setServerName("127.0.0.1");
		httpd.setServerPort(port);
		httpd.setBindAddress("127.0.0.1");
		httpd.setRequestTimeout(300);
		httpd.addFilter("syteto.webadmininterface.WebUserContextFilter");   // as WebAdmin does
		httpd.setDaemon(true);
		httpd.start();
		// Waits up to about 5 seconds for Httpd to accept connections.
		for (int i = 0; i < 100 && !ProxyRecordingTest.listening(port); i++)
			Thread.sleep(50);
	}

	/** a fresh session without vars, and the display list the record view would hold */
	@Before
	public void loadSession() throws Exception {
		// Index 0 is page break "Login". Index 1 is the login URL, whose HTML carries sid=abc both
		// as a hidden form field and in a link. Index 2 is page break "Next". Index 3 is the next
		// URL, which sends sid=abc back.
		Vector records = new Vector();
		records.addElement(new ProxyDataRecord(new HttpPageBreak("Login", 1000L, null, 0)));
		records.addElement(record("GET http://127.0.0.1/shop/login HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n",
				"<HTML><BODY><FORM NAME=\"f\" ACTION=\"/shop/next\"><INPUT TYPE=\"hidden\" NAME=\"sid\" VALUE=\"abc\"></FORM>"
				+ "<A HREF=\"/shop/next?sid=abc\">next</A></BODY></HTML>"));
		records.addElement(new ProxyDataRecord(new HttpPageBreak("Next", 1000L, null, 0)));
		records.addElement(record("GET http://127.0.0.1/shop/next?sid=abc HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "<HTML>ok</HTML>"));
		ProxyAdminNetCmd cmd = cmd();
		// Installs the session and a new var handler and var source handler, and empties alternate
		// vectors 0 and 1, so vars and copies from an earlier test don't carry over.
		cmd.setRecordVector(records);
		cmd.setVarHandler(new ProxySnifferVarHandler());
		cmd.setVarSourceHandler(new ProxySnifferVarSourceHandler());
		cmd.clearAlternateRecordVector(0);
		cmd.clearAlternateRecordVector(1);
		DisplayListCache cache = new DisplayListCache();
		Vector recorded = cmd.getRecordVector();
		// Display numbers are record index plus one, so record 3, the /shop/next request, is
		// display index 4, as the assigner test passes.
		for (int i = 0; i < recorded.size(); i++)
			cache.add((ProxyDataRecord) recorded.elementAt(i), i + 1, i + 1);
		cache.putToSession(null);
	}

	private static String get(String path) throws Exception {
		return send(("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1:" + port + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Opens one connection per request and reads the whole answer as ISO-8859-1. The finally block
	 * closes the socket even when writing or reading throws.
	 */
	private static String send(byte[] request) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		try {
			OutputStream out = socket.getOutputStream();
			out.write(request);
			out.flush();
			return new String(ProxyRecordingTest.readAll(socket.getInputStream()), StandardCharsets.ISO_8859_1);
		} finally {
			socket.close();
		}
	}

	/**
	 * Reads the id from the recorder's current vector, so assertions compare against the record
	 * the recorder actually holds.
	 */
	private static long recordId(int index) throws Exception {
		return ((ProxyDataRecord) cmd().getRecordVector().elementAt(index)).getId();
	}

	@Test
	public void assignMenuAndPostCreateVarWithAssigner() throws Exception {
		// The URI of record 3 (/shop/next?sid=abc) goes into the weblet URL in CGI-safe Base64.
		// Assigner type 20 is the value checked on the resulting assigner.
		String uri = ((ProxyDataRecord) cmd().getRecordVector().elementAt(3)).getHttpRequest().getUri();
		String base = "/syteto/webadmininterface/DataRecordVarHandlerIframeWeblet?varAssignerType=20&assignerUriB64=" + Base64Encoder.encodeForCGI(uri) + "&displayIndex=4";
		String menu = get(base + "&action=assignVarMenu");
		assertTrue(menu, menu.indexOf("NAME=\"cgiParamIndex\"") > 0);
		assertTrue(menu, menu.indexOf("NAME=\"javaVarName\"") > 0);
		// cgiParamIndex=0 picks sid, the only parameter in that URI, and varSource=new creates var
		// "sid" from it.
		String answer = get(base + "&action=assignVar&cgiParamIndex=0&varSource=new&javaVarName=sid&scope=1&initialValueType=0");
		assertTrue(answer, answer.indexOf("assigner(s) of var") > 0);
		ProxySnifferVar var = cmd().getVarHandler().getVar("sid");
		ProxySnifferVarAssignerDataInstance[] assigners = var.getVarAssigners();
		assertEquals(1, assigners.length);
		assertEquals(20, assigners[0].getAssignerType());
		assertEquals(recordId(3), assigners[0].getDataRecordId());
	}

	@Test
	public void varFinderAppliesAutomatedHandling() throws Exception {
		// Automated handling for the parameter name sid is expected to add an extractor from the
		// hidden form item of record 1, and an assigner on record 3.
		String answer = get("/syteto/webadmininterface/DataRecordVarFinderPopupWeblet?action=autoVarHandler&autoVarParamNameB64=" + Base64Encoder.encodeForCGI("sid"));
		assertTrue(answer, answer.indexOf("successfully accomplished") > 0);
		ProxySnifferVar var = cmd().getVarHandler().getVar("sid");
		assertEquals(ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_ITEM, var.getVarExtractors()[0].getExtractorType());
		ProxySnifferVarSourceRecordedUrl source = (ProxySnifferVarSourceRecordedUrl) cmd().getVarSourceHandler().getVarSource(var.getVarExtractors()[0].getVarSourceKey());
		assertEquals(recordId(1), source.getDataRecordId());
		assertEquals(recordId(3), var.getVarAssigners()[0].getDataRecordId());
	}

	@Test
	public void sessionCutterCopiesPageIntoScratchArea() throws Exception {
		// With sessionCutter=true the main page embeds the cutter iframe. With false it leaves the
		// iframe out.
		String main = get("/syteto/webadmininterface/htdocs/index.html?sessionCutter=true");
		assertTrue(main, main.indexOf("SessionCutterIframeWeblet") > 0);
		main = get("/syteto/webadmininterface/htdocs/index.html?sessionCutter=false");
		assertEquals(main, -1, main.indexOf("SessionCutterIframeWeblet"));
		// Copies page 1 of session 0 (the main recording) to the end of session 1. The assertions
		// show that session 1 is alternate vector 0, and that the main session still has both
		// pages, so the pages are copied rather than moved.
		String page = get("/syteto/webadmininterface/SessionCutterIframeWeblet?action=copyPagesAtEnd&targetSessionIndex=1&selectedPages=0-page-1");
		assertTrue(page, page.indexOf("ID=\"1-page-1\"") > 0);
		assertEquals(1, cmd().getAlternateRecordVectorPages(0).size());
		assertEquals(2, cmd().getRecordVectorPages().size());
	}

	@Test
	public void deletePageRemovesPageAndItsUrls() throws Exception {
		get("/syteto/webadmininterface/PopupDeletePageWeblet?action=deletePages&startDeletePageNr=2&endDeletePageNr=2&includePageUrls=1");
		assertEquals(1, cmd().getRecordVectorPages().size());
		assertEquals(2, cmd().getRecordVectorSize());
	}

	@Test
	public void importSessionReadsUrlList() throws Exception {
		String list = "http://127.0.0.1/a.html\r\nhttp://127.0.0.1/b.html\r\n";
		String boundary = "----recordingTools";
		// A multipart form with importStep 1, sessionIndex 2 and the URL list as a file.
		// Content-Length is body.length(), which is correct because the body is ASCII.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"importStep\"\r\n\r\n1\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"sessionIndex\"\r\n\r\n2\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadFile\"; filename=\"urls.txt\"\r\nContent-Type: text/plain\r\n\r\n" + list + "\r\n"
				+ "--" + boundary + "--\r\n";
		String answer = send(("POST /syteto/webadmininterface/ImportSessionWeblet HTTP/1.0\r\nHost: 127.0.0.1:" + port
				+ "\r\nContent-Type: multipart/form-data; boundary=" + boundary + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(answer, answer.indexOf("items imported") > 0);
		// sessionIndex 2 lands in alternate vector 1, and the stored URI keeps the path only,
		// without the host.
		Vector imported = cmd().getAlternateRecordVector(1);
		assertEquals(3, imported.size());                      // "Start Page" and the two URLs
		assertEquals("/b.html", ((ProxyDataRecord) imported.elementAt(2)).getHttpRequest().getUri());
	}
}
