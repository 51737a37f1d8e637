/*
 * Builds HTTP and page break records the way the proxy does and checks that each survives
 * writeObject/readObject into a fresh ProxyDataRecord with nothing left in the stream.
 * recordedHttpRecord parses a raw request and response from byte streams and is shared with
 * ProxyAdminProtocolTest, which also reuses PAGE. Other tests cover a request with bare line
 * feeds, id uniqueness (also after reading an id higher than any new one), and the file round trip
 * of ProxyRecoderSettings.
 */
package syteto.proxysniffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

import syteto.utils.NextProxyConfig;
import syteto.utils.ScreenshotImage;

public class ProxyDataRecordTest {

	/**
	 * HTML body used as page content here and in ProxyAdminProtocolTest; the record tests compare
	 * it back through getContentString.
	 */
	static final String PAGE = "<html><head><title>Order Overview</title></head><body>\n"
			+ "<h1>Your orders of 12.10.2026</h1>\n<p>Thank you for shopping with us</p>\n"
			+ "<script>var n = 4711;</script></body></html>";

	/** A request and its response as the proxy parses them from the streams. */
	static ProxyDataRecord recordedHttpRecord(String contentType, byte[] content) throws Exception {
		// Absolute URL in the request line, as a client sends it to a proxy, with CRLF line ends
		// and an empty line that ends the header.
		String rawRequest = "GET http://127.0.0.1:8080/shop/orders.jsp?id=7 HTTP/1.1\r\nHost: 127.0.0.1:8080\r\nAccept: */*\r\n\r\n";
		HttpRequest request = new HttpRequest(new ByteArrayInputStream(rawRequest.getBytes("ISO-8859-1")), null, new Vector());
		ByteArrayOutputStream rawResponse = new ByteArrayOutputStream();
		// Content-Length is the exact body size, e.g. 7 for the GIF bytes in
		// ProxyAdminProtocolTest, so the parser reads the whole body and nothing more.
		rawResponse.write(("HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: " + content.length + "\r\n\r\n").getBytes("ISO-8859-1"));
		rawResponse.write(content);
		HttpResponse response = new HttpResponse(new BufferedInputStream(new ByteArrayInputStream(rawResponse.toByteArray())), request, new Vector());

		// as ProxyClientThread records them: the content test comes with the response
		ProxyDataRecord record = new ProxyDataRecord(request);
		// After this the record reports data type 10 and carries a content test with the string
		// method and status 200, as the next test asserts.
		record.setHttpResponse(response);
		return record;
	}

	/**
	 * Checking in.read() == -1 proves writeObject and readObject agree on the record's length; a
	 * mismatch would shift every following record in a session stream.
	 */
	static ProxyDataRecord roundTrip(ProxyDataRecord record) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		record.writeObject(out);
		out.close();
		ProxyDataRecord read = new ProxyDataRecord();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		read.readObject(in);
		assertEquals("the whole record is read", -1, in.read());
		return read;
	}

	@Test
	public void requestWithBareLineFeedsEndsItsHeaderAtTheEmptyLine() throws Exception {
		// Lines end in a bare "\n"; the header must still end at the empty line so that
		// Content-Length 3 yields exactly "a=1".
		String rawRequest = "POST http://127.0.0.1:8080/form HTTP/1.1\nHost: 127.0.0.1:8080\nContent-Length: 3\n\na=1";
		HttpRequest request = new HttpRequest(new ByteArrayInputStream(rawRequest.getBytes("ISO-8859-1")), null, new Vector());
		assertEquals("a=1", request.getContentString());
	}

	@Test
	public void httpRecordKeepsRequestResponseAndContentTest() throws Exception {
		ProxyDataRecord record = recordedHttpRecord("text/html", PAGE.getBytes("ISO-8859-1"));
		assertEquals(10, record.getDataType());
		ProxyDataRecord read = roundTrip(record);

		assertEquals(record.getId(), read.getId());
		assertEquals(10, read.getDataType());
		assertTrue(read.isDataTypeHttpData());
		assertFalse(read.isDataTypePageBreak());
		assertNull(read.getHttpPageBreak());
		assertEquals("http://127.0.0.1:8080/shop/orders.jsp?id=7", read.getHttpRequest().getUrl());
		assertEquals("127.0.0.1:8080", read.getHttpRequest().getHeaderField("Host"));
		assertEquals(200, read.getHttpResponse().getStatus());
		// The content type comes back upper-cased although it was sent as "text/html".
		assertEquals("TEXT/HTML", read.getHttpResponse().getContentType());
		assertEquals(PAGE, read.getHttpResponse().getContentString());
		assertTrue(read.hasHttpContentTest());
		assertEquals(HttpContentTest.CONTENT_TEST_STRING, read.getHttpContentTest().getTestMethod());
		// The test string is compared with the source record's, not with a fixed value, since it
		// is derived when the response is attached.
		assertEquals(record.getHttpContentTest().getTestString(), read.getHttpContentTest().getTestString());
		assertEquals(new Integer(200), read.getHttpContentTest().getTestHttpStatusCode());
	}

	@Test
	public void pageBreakRecordKeepsScreenshotAndActions() throws Exception {
		// Arguments as the asserts read them back: comment "Login", delay 3000 ms, delay variable
		// name, randomization 20.
		HttpPageBreak pageBreak = new HttpPageBreak("Login", 3000, "thinkTime", 20);
		pageBreak.setScreenshotImage(new ScreenshotImage(new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 1 }, "image/png", 640, 480));
		pageBreak.getScreenshotImage().setTextDescription("login form");
		pageBreak.getPageBreakActionHandler().addPageBreakAction(new PageBreakActionInnerLoop("loop", 1, 2, 5, PageBreakActionInnerLoop.ON_TEST_TIME_EXC_CONTINUE));
		// Collapsed is stored; selected is never set here and reads back as false.
		pageBreak.setCollapsed(true);
		ProxyDataRecord record = new ProxyDataRecord(pageBreak);
		assertEquals(2, record.getDataType());

		ProxyDataRecord read = roundTrip(record);
		assertEquals(record.getId(), read.getId());
		assertTrue(read.isDataTypePageBreak());
		assertFalse(read.hasHttpRequest());
		HttpPageBreak readBreak = read.getHttpPageBreak();
		assertEquals("Login", readBreak.getComment());
		assertEquals(3000, readBreak.getDelayMillis());
		assertEquals("thinkTime", readBreak.getDelaySecondsVarName());
		assertEquals(20, readBreak.getRandomization());
		assertTrue(readBreak.isCollapsed());
		assertFalse(readBreak.isSelected());
		ScreenshotImage image = readBreak.getScreenshotImage();
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 1 }, image.getImageData());
		assertEquals("image/png", image.getImageType());
		assertEquals(640, image.getWidth());
		assertEquals("login form", image.getTextDescription());
		assertEquals(1, readBreak.getPageBreakActionHandler().getPageBreakActionsInnerLoops().length);

		// without comment and screenshot
		ProxyDataRecord plain = roundTrip(new ProxyDataRecord(new HttpPageBreak(null, 0, null, 0)));
		assertNull(plain.getHttpPageBreak().getComment());
		assertEquals("", plain.getHttpPageBreak().getCommentOrBlank());
		assertNull(plain.getHttpPageBreak().getScreenshotImage());
	}

	@Test
	public void idsStayUnique() throws Exception {
		Set ids = new HashSet();
		ProxyDataRecord first = new ProxyDataRecord(new HttpPageBreak("a", 0, null, 0));
		// A read copy keeps the id of its source, so two records share one id until setNewId is
		// called.
		ProxyDataRecord copy = roundTrip(first);
		assertEquals(first.getId(), copy.getId());
		ids.add(new Long(first.getId()));
		// Each of the 100 setNewId calls must give an id not seen before, the first record's id
		// included.
		for (int i = 0; i < 100; i++) {
			copy.setNewId();
			assertTrue("id " + copy.getId() + " given twice", ids.add(new Long(copy.getId())));
		}

		// a record read from a saved session with a higher id: later ids exceed it
		long savedId = System.currentTimeMillis() + 1000000000L;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The bytes are written by hand in the layout readObject expects: the id as a long, data
		// type 2 for a page break as an int, then the page break itself.
		out.writeLong(savedId);
		out.writeInt(2);
		new HttpPageBreak("saved", 0, null, 0).writeObject(out);
		ProxyDataRecord saved = new ProxyDataRecord();
		saved.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(savedId, saved.getId());
		assertTrue(new ProxyDataRecord(new HttpPageBreak("new", 0, null, 0)).getId() > savedId);
		copy.setNewId();
		assertTrue(copy.getId() > savedId);
	}

	@Test
	public void recorderSettingsFileRoundTrip() throws Exception {
		File file = File.createTempFile("prxsniff", ".recorder");
		file.deleteOnExit();
		ProxyRecoderSettings settings = new ProxyRecoderSettings();
		settings.setSslProtocolVersion("TLS");
		settings.setSslCacheEnabled(false);
		settings.setSslCacheTimeout(600);
		settings.setSslApplyCompatibilityBugfix(true);
		// The tunnel timeout is set as an Integer and read back as an int, 120.
		settings.setSslTunnelTimeout(new Integer(120));
		NextProxyConfig next = new NextProxyConfig();
		next.setActive(true);
		next.setHttpHost("127.0.0.1");
		next.setHttpPort(3128);
		next.setNoNextProxy("localhost");
		settings.setNextProxyConfig(next);
		// writeObjectToFile and readObjectFromFile report success as a boolean rather than by
		// throwing.
		assertTrue(settings.writeObjectToFile(file.getPath()));

		ProxyRecoderSettings read = new ProxyRecoderSettings();
		assertTrue(read.readObjectFromFile(file.getPath()));
		assertEquals("TLS", read.getSslProtocolVersion());
		assertFalse(read.getSslCacheEnabled());
		assertEquals(600, read.getSslCacheTimeout());
		assertTrue(read.getSslApplyCompatibilityBugfix());
		assertEquals(120, read.getSslTunnelTimeout());
		assertTrue(read.getNextProxyConfig().isActive());
		assertEquals("127.0.0.1", read.getNextProxyConfig().getHttpHost());
		assertEquals(3128, read.getNextProxyConfig().getHttpPort());
		assertEquals("localhost", read.getNextProxyConfig().getNoNextProxy());

		// a missing file leaves the settings as they are
		file.delete();
		// Reading the deleted file returns false, and the values read earlier, such as "TLS", stay
		// in place.
		assertFalse(read.readObjectFromFile(file.getPath()));
		assertEquals("TLS", read.getSslProtocolVersion());
	}
}
