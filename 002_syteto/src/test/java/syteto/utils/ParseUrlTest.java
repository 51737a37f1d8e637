/*
 * Covers ParseUrl on absolute, relative and malformed URLs, including the default ports 80 and 443
 * and how the Host header field is rebuilt. It also covers ParseUrlCgi, which additionally splits
 * and URL-decodes the query string.
 */
package syteto.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParseUrlTest {

	@Test
	public void absoluteUrl() {
		ParseUrl u = new ParseUrl("https://www.example.com:8443/a/b.html?x=1");
		assertTrue(u.isValid());
		assertTrue(u.isAbsolute());
		assertEquals("https", u.getProtocol());
		assertEquals("www.example.com", u.getHost());
		assertEquals(8443, u.getPort());
		assertFalse(u.hasDefaultPort());
		// The file part keeps the query string.
		assertEquals("/a/b.html?x=1", u.getFile());
		// 8443 is not the https default, so the port stays in the Host value.
		assertEquals("www.example.com:8443", ParseUrl.reconstructHostHeaderField("https", "www.example.com", 8443));
	}

	@Test
	public void defaultPortsAndNoPath() {
		ParseUrl http = new ParseUrl("http://host");
		assertEquals(80, http.getPort());
		assertTrue(http.hasDefaultPort());
		// Without a path the file is null; getFileOrBlank maps that to "".
		assertNull(http.getFile());
		assertEquals("", http.getFileOrBlank());
		assertEquals(443, new ParseUrl("https://host/").getPort());
		assertTrue(new ParseUrl("http://host:80/").hasDefaultPort());
		assertEquals("host", ParseUrl.reconstructHostHeaderField("http", "host", 80));
		assertEquals("host", ParseUrl.reconstructHostHeaderField("https", "host", 443));
		// The default port is checked per protocol: 443 with http is not the default, so it is
		// kept.
		assertEquals("host:443", ParseUrl.reconstructHostHeaderField("http", "host", 443));
	}

	@Test
	public void relativeUrl() {
		ParseUrl u = new ParseUrl("../img/a.gif");
		assertTrue(u.isValid());
		assertFalse(u.isAbsolute());
		// A relative URL is valid, and its whole text is the file.
		assertEquals("../img/a.gif", u.getFile());
	}

	@Test
	public void invalidUrls() {
		// Each of these is rejected: a non-numeric port, an empty host, a space in the path, and
		// an empty string.
		assertFalse(new ParseUrl("http://host:port/").isValid());
		assertFalse(new ParseUrl("http:///a").isValid());
		assertFalse(new ParseUrl("http://host/a b").isValid());
		assertFalse(new ParseUrl("").isValid());
	}

	@Test
	public void cgiQueryWithEncodedValues() {
		// The fragment "#top" is dropped, and each name and value is URL-decoded; %C3%A4 is read
		// as UTF-8, giving ä.
		ParseUrlCgi u = new ParseUrlCgi("http://host/cgi/find.swf?q=a%20b%26c&empty=&flag&n%3D=%C3%A4#top");
		assertTrue(u.isValid());
		assertEquals("/cgi/find.swf", u.getFile());
		assertTrue(u.hasCgiParameter());
		assertArrayEquals(new String[] { "q", "empty", "flag", "n=" }, u.getParameterNames());
		// "%26" decodes to "&" inside the value without splitting it. "empty=" and "flag", which
		// has no "=", both give an empty value, and the name "n%3D" decodes to "n=".
		assertArrayEquals(new String[] { "a b&c", "", "", "\u00e4" }, u.getParameterValues());

		ParseUrlCgi relative = new ParseUrlCgi("/movie.swf");
		assertTrue(relative.isValid());
		assertEquals("/movie.swf", relative.getFile());
		// Without "?" there are no CGI parameters.
		assertFalse(relative.hasCgiParameter());
	}
}
