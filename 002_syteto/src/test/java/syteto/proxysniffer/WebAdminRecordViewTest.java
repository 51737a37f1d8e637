/*
 * Runs the web admin record view against a live recorder admin thread and a live Httpd, and reads
 * the pages as raw HTTP text. Setup starts the admin thread on a free port and hands it four
 * records through ProxyAdminNetCmd, then starts Httpd on another free port. Each test fetches
 * weblets with get and searches the answer for markers. The display list is filled by listing the
 * records, so the detail tests list first. View mode lives in the static WebAdminHashtable, so the
 * compiler view test switches back to recorder when it ends.
 */
package syteto.proxysniffer;

import static org.junit.Assert.*;

import syteto.femtowebserver.httpd.Httpd;
import syteto.utils.Base64Encoder;
import syteto.webadmininterface.WebAdmin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The record view of the web admin GUI against a recorder started behind its licence check: the
 * recorder's admin thread holds a page break, an HTML GET, an image GET and an AMF POST, and the
 * web admin weblets are fetched over HTTP from Httpd on a free port of 127.0.0.1.
 */
public class WebAdminRecordViewTest {

	/**
	 * The Httpd port that get connects to, set once in setup.
	 */
	private static int port;
	private static ProxyAdminThread adminThread;

	/**
	 * Parses the request and response from raw bytes into a record, without sending anything over
	 * the network.
	 */
	private static ProxyDataRecord record(String request, byte[] response) throws Exception {
		HttpRequest req = new HttpRequest(new ByteArrayInputStream(request.getBytes(StandardCharsets.ISO_8859_1)), null, new Vector());
		ProxyDataRecord record = new ProxyDataRecord(req);
		record.setHttpResponse(new HttpResponse(new BufferedInputStream(new ByteArrayInputStream(response)), req, new Vector()));
		return record;
	}

	/**
	 * The header is ISO-8859-1, one byte per character, so its String length equals its byte
	 * count.
	 */
	private static byte[] response(String contentType, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String header = "HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: " + content.length + "\r\n\r\n";
		out.write(header.getBytes(StandardCharsets.ISO_8859_1), 0, header.length());
		out.write(content, 0, content.length);
		return out.toByteArray();
	}

	/**
	 * Builds an AMF0 message: version, header count 0 and message count 1. It then holds the
	 * target shop.order, the response URI /1, a length of -1, and an object with the one string
	 * property article=A-4711, ended by an empty name and the object-end marker.
	 */
	private static byte[] amfMessage() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(1);
		out.writeUTF("shop.order"); out.writeUTF("/1"); out.writeInt(-1);
		out.writeByte(3);
		out.writeUTF("article"); out.writeByte(2); out.writeUTF("A-4711");
		out.writeUTF(""); out.writeByte(9);
		out.close();
		return bos.toByteArray();
	}

	@BeforeClass
	public static void startRecorderAndWebAdmin() throws Exception {
		// the recorder's admin port, as ProxySniffer.main opens it once the key is valid
		ProxySnifferSettings.bindAddress = java.net.InetAddress.getByName("127.0.0.1");
		// The admin port must be set before the thread starts, because WebAdmin is pointed at the
		// same port afterwards.
		ProxySnifferSettings.adminServerPort = ProxyRecordingTest.freePort();
		adminThread = new ProxyAdminThread();
		adminThread.setDaemon(true);
		adminThread.start();
		WebAdmin.adminHost = "127.0.0.1";
		WebAdmin.adminPort = ProxySnifferSettings.adminServerPort;

		Vector records = new Vector();
		// Index 0 is the page break, so in the tests displayIndex 1 is the HTML GET and 3 is the
		// AMF POST.
		records.addElement(new ProxyDataRecord(new HttpPageBreak("Login Page", 1000L, null, 0)));
		records.addElement(record("GET http://127.0.0.1/shop/index.html HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n",
				response("text/html", "<HTML><BODY>Welcome to the shop</BODY></HTML>".getBytes(StandardCharsets.ISO_8859_1))));
		byte[] gif = new byte[64];
		// i*7+128 fills the image body with bytes that are not plain text, so it counts as binary
		// content.
		for (int i = 0; i < gif.length; i++) gif[i] = (byte) (i * 7 + 128);
		records.addElement(record("GET http://127.0.0.1/shop/logo.gif HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", response("image/gif", gif)));
		byte[] amf = amfMessage();
		records.addElement(record("POST http://127.0.0.1/shop/gateway HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/x-amf\r\nContent-Length: " + amf.length + "\r\n\r\n"
				+ new String(amf, StandardCharsets.ISO_8859_1), response("application/x-amf", amf)));
		// The admin thread may not be accepting connections yet, so sending is retried up to 100
		// times, 50 ms apart. If every try fails, setup still goes on.
		for (int i = 0; i < 100; i++) {
			try {
				new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort).setRecordVector(records);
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
		httpd.setDaemon(true);
		httpd.start();
		// Waits at most about 5 seconds for Httpd to listen, and does not fail if it never does.
		for (int i = 0; i < 100 && !ProxyRecordingTest.listening(port); i++)
			Thread.sleep(50);
	}

	@AfterClass
	public static void stopRecorder() {
		// The admin thread is a daemon, so the interrupt is the only stop the test gives it.
		adminThread.interrupt();
	}

	/**
	 * The HTTP/1.0 request without keep-alive lets readAll read until the server closes the
	 * connection.
	 */
	static String get(String path) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		try {
			OutputStream out = socket.getOutputStream();
			out.write(("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1:" + port + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return new String(ProxyRecordingTest.readAll(socket.getInputStream()), StandardCharsets.ISO_8859_1);
		} finally {
			socket.close();
		}
	}

	/**
	 * Every filter but binary is set to 0, and filterHost is empty, so only filterBinary changes
	 * what is listed.
	 */
	static String list(String viewMode, int filterBinary) throws Exception {
		return get("/syteto/webadmininterface/MainRecorderIframeWeblet?viewMode=" + viewMode + "&filterBinary=" + filterBinary
				+ "&filterCache=0&filterError=0&filterNoRedirections=0&filterNoHtmlText=0&filterHost=");
	}

	@Test
	public void recordListAndBinaryFilter() throws Exception {
		// The same page carries the item details popup script.
		String page = list("recorder", 0);
		assertTrue(page, page.indexOf("Page #1: ") > 0);
		assertTrue(page, page.indexOf("index.html") > 0);
		assertTrue(page, page.indexOf("logo.gif") > 0);
		assertTrue(page, page.indexOf("function PopupWindowItemDetails(params)") > 0);
		// With filterBinary=1 the GIF record is hidden and the HTML record stays.
		page = list("recorder", 1);
		assertTrue(page, page.indexOf("index.html") > 0);
		assertEquals(page, -1, page.indexOf("logo.gif"));
	}

	@Test
	public void detailsHeadersContentSearchAndAmfTree() throws Exception {
		list("recorder", 0);                       // fills the display list
		String details = get("/syteto/webadmininterface/htdocs/dataRecordDetails.html?displayIndex=1");
		assertTrue(details, details.indexOf("DataRecordRequestHeaderIframe") > 0);
		String headers = get("/syteto/webadmininterface/DataRecordRequestHeaderIframeWeblet?displayIndex=1");
		assertTrue(headers, headers.indexOf("127.0.0.1") > 0);
		String content = get("/syteto/webadmininterface/DataRecordResponseContentIframeWeblet?displayIndex=1&searchText=shop&searchActive=1");
		assertTrue(content, content.indexOf("<A NAME=\"searchMark\"></A>") > 0);
		// The search for shop marks the first hit with an anchor, and spaces in the shown content
		// become &nbsp;.
		assertTrue(content, content.indexOf("Welcome&nbsp;to&nbsp;the&nbsp;") > 0);
		String amf = get("/syteto/webadmininterface/DataRecordRequestContentIframeWeblet?displayIndex=3");
		// The AMF request body is shown as a tree whose target and string property are readable.
		assertTrue(amf, amf.indexOf("target&nbsp;=&nbsp;shop.order") > 0);
		assertTrue(amf, amf.indexOf("A-4711") > 0);
	}

	@Test
	public void contentPopupOfASearchHitMarksTheHit() throws Exception {
		list("recorder", 0);                       // fills the display list
		String popup = get("/syteto/webadmininterface/DataRecordResponseContentPopupWeblet?displayIndex=1&searchActive=1&searchTextB64=" + Base64Encoder.encodeForCGI("the shop"));
		// 13 is the length of <IFRAME SRC=", so src points at the first character of the URL, and
		// the next quote ends it.
		int src = popup.indexOf("<IFRAME SRC=\"") + 13;
		String content = get(popup.substring(src, popup.indexOf('"', src)));
		assertTrue(content, content.indexOf("<A NAME=\"searchMark\"></A>") > 0);
	}

	@Test
	public void viewModeSwitchesToCompilerView() throws Exception {
		String answer = get("/syteto/webadmininterface/SetViewModeWeblet?viewMode=compiler");
		// The redirect is accepted in either HTTP version.
		assertTrue(answer, answer.startsWith("HTTP/1.0 302") || answer.startsWith("HTTP/1.1 302"));
		assertEquals("compiler", syteto.webadmininterface.WebAdminHashtable.getAttribute("viewMode"));
		String page = list("compiler", 0);
		// In the compiler view the list carries the response test configuration, and the Offset
		// column is not shown.
		assertTrue(page, page.indexOf("Response Test Configuration") > 0);
		assertEquals(page, -1, page.indexOf("<B>Offset</B>"));
		get("/syteto/webadmininterface/SetViewModeWeblet?viewMode=recorder");
	}

	@Test
	public void sessionOfScratchArea2DownloadsAsPrxdat() throws Exception {
		// This session holds one page break and one GET, and it is written as a data dump file
		// that is loaded into session 2.
		Vector records = new Vector();
		records.addElement(new ProxyDataRecord(new HttpPageBreak("Cart", 1000L, null, 0)));
		records.addElement(record("GET http://127.0.0.1/shop/cart.html HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", response("text/html", "<HTML>cart</HTML>".getBytes(StandardCharsets.ISO_8859_1))));
		File file = File.createTempFile("scratch", ".prxdat");
		file.deleteOnExit();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		new ProxyDataDump(records, new ProxySnifferVarSourceHandler(), new ProxySnifferVarHandler(), new ProxyDataDumpSessionFilter(), "Shop", "tester", "cart").writeObject(out);
		out.close();
		get("/syteto/webadmininterface/PopupLoadDataWeblet?action=loadFile&sessionIndex=2&inputFileB64=" + Base64Encoder.encodeForCGI(file.getPath()));

		// an invalid file name asks again, and Continue stays with the same session
		String form = get("/syteto/webadmininterface/PopupStoreDataWeblet?sessionIndex=2&action=store&filename=1cart&projectName=Shop&author=tester&comment=cart");
		// 1cart is rejected, and the form asks again while keeping session 2 in a hidden field.
		assertTrue(form, form.indexOf("invalid filename") > 0);
		assertTrue(form, form.indexOf("<INPUT TYPE=HIDDEN NAME=\"sessionIndex\" VALUE=\"2\">") > 0);

		String answer = get("/syteto/webadmininterface/DownloadStoreDataWeblet?sessionIndex=2&filename=cart.prxdat&projectName=Shop&author=tester&comment=cart");
		assertTrue(answer, answer.indexOf("attachment; filename=\"cart.prxdat\"") > 0);
		ProxyDataDump dump = new ProxyDataDump();
		// The body starts after the first blank line. Decoding it as ISO-8859-1 keeps the binary
		// dump bytes one for one.
		dump.readObject(new DataInputStream(new ByteArrayInputStream(answer.substring(answer.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1))));
		assertEquals(2, dump.getProxyData().size());
		// Element 1 is the GET that follows the Cart page break.
		assertEquals("/shop/cart.html", ((ProxyDataRecord) dump.getProxyData().elementAt(1)).getHttpRequest().getUri());
	}
}
