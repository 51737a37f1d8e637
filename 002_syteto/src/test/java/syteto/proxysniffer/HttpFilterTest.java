/*
 * Checks HttpFilter.isFiltered one flag at a time on records built from raw HTTP text. record
 * parses a GET for /shop/x on the given host and attaches a response with the given status,
 * content type and body. A filter with every flag off and an empty host keeps all eight records.
 * Each flag set alone hides the record of its kind and keeps a neighbour that differs in just that
 * respect, and a page-break record stays visible even with every flag on.
 */
package syteto.proxysniffer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.Test;

import syteto.webadmininterface.HttpFilter;

/**
 * The record list filter of the web admin (webadmininterface.HttpFilter), one case per flag.
 * It sits here because recorded requests and responses are built from raw bytes in this package.
 */
public class HttpFilterTest {

	static ProxyDataRecord record(String host, int status, String contentType, byte[] content) throws Exception {
		String rawRequest = "GET http://" + host + "/shop/x HTTP/1.1\r\nHost: " + host + "\r\n\r\n";
		HttpRequest request = new HttpRequest(new ByteArrayInputStream(rawRequest.getBytes("ISO-8859-1")), null, new Vector());
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// Content-Length is the byte count of content, so the parsed body is exactly those bytes;
		// headers and body go into one buffer before parsing.
		raw.write(("HTTP/1.1 " + status + " X\r\nContent-Type: " + contentType + "\r\nContent-Length: " + content.length + "\r\n\r\n").getBytes("ISO-8859-1"));
		raw.write(content);
		ProxyDataRecord record = new ProxyDataRecord(request);
		record.setHttpResponse(new HttpResponse(new BufferedInputStream(new ByteArrayInputStream(raw.toByteArray())), request, new Vector()));
		return record;
	}

	/**
	 * The flag order is binary, cache, error, no redirections, no html text, then the host.
	 */
	static HttpFilter filter(boolean binary, boolean cache, boolean error, boolean noRedirections, boolean noHtmlText, String host) {
		return new HttpFilter(binary, cache, error, noRedirections, noHtmlText, host);
	}

	@Test
	public void eachFlagHidesItsRecords() throws Exception {
		byte[] html = "<html><body>shop</body></html>".getBytes("ISO-8859-1");
		// The bytes start with the GIF89a signature, so the record holds binary content under an
		// image type.
		byte[] gif = new byte[] { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff, (byte) 0xfe, 0 };
		ProxyDataRecord page = record("127.0.0.1:8080", 200, "text/html", html);
		ProxyDataRecord image = record("127.0.0.1:8080", 200, "image/gif", gif);
		ProxyDataRecord notModified = record("127.0.0.1:8080", 304, "text/html", new byte[0]);
		ProxyDataRecord failed = record("127.0.0.1:8080", 500, "text/html", html);
		ProxyDataRecord redirect = record("127.0.0.1:8080", 302, "text/html", new byte[0]);
		ProxyDataRecord style = record("127.0.0.1:8080", 200, "text/css", "body { color: red }".getBytes("ISO-8859-1"));
		ProxyDataRecord otherHost = record("localhost:9090", 200, "text/html", html);
		// A page-break record wraps an HttpPageBreak instead of a request and response; the
		// arguments are passed as they stand.
		ProxyDataRecord pageBreak = new ProxyDataRecord(new HttpPageBreak("Home", 0, null, 0));

		HttpFilter none = filter(false, false, false, false, false, "");
		ProxyDataRecord[] all = { page, image, notModified, failed, redirect, style, otherHost, pageBreak };
		for (int i = 0; i < all.length; i++)
			assertFalse("record " + i, none.isFiltered(all[i]));

		assertTrue(filter(true, false, false, false, false, "").isFiltered(image));
		assertFalse(filter(true, false, false, false, false, "").isFiltered(page));
		// The cache flag hides the 304 record but keeps the 302, and the redirection flag does the
		// reverse, so each one singles out its own status.
		assertTrue(filter(false, true, false, false, false, "").isFiltered(notModified));
		assertFalse(filter(false, true, false, false, false, "").isFiltered(redirect));
		assertTrue(filter(false, false, true, false, false, "").isFiltered(failed));
		assertFalse(filter(false, false, true, false, false, "").isFiltered(page));
		assertTrue(filter(false, false, false, true, false, "").isFiltered(redirect));
		assertFalse(filter(false, false, false, true, false, "").isFiltered(notModified));
		// The html-text flag hides a css response but keeps the html page.
		assertTrue(filter(false, false, false, false, true, "").isFiltered(style));
		assertFalse(filter(false, false, false, false, true, "").isFiltered(page));
		assertTrue(filter(false, false, false, false, false, "127.0.0.1").isFiltered(otherHost));
		assertFalse(filter(false, false, false, false, false, "127.0.0.1").isFiltered(page));
		// page breaks stay in the list whatever the filter
		assertFalse(filter(true, true, true, true, true, "nohost").isFiltered(pageBreak));
	}
}
