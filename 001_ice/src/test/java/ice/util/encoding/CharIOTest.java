/*
 * Tests CharIO's readers: a UTF-8 reader that replaces malformed bytes, a URL reader that takes
 * its charset from the Content-Type, skipping at the end of a Latin-1 stream, and the plain
 * ReaderUTF8, which throws on a truncated sequence. readAll reads through a three-character
 * buffer, so multi-byte characters and surrogate pairs cross buffer boundaries.
 */
package ice.util.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;

import org.junit.Test;

public class CharIOTest {

	private static String readAll(Reader r) throws IOException {
		StringBuffer sb = new StringBuffer();
		// Three characters is small enough that the surrogate pair and the multi-byte sequences
		// are split across reads.
		char[] buf = new char[3];
		int n;
		while ((n = r.read(buf, 0, buf.length)) >= 0) sb.append(buf, 0, n);
		return sb.toString();
	}

	@Test
	public void utf8ReaderFromCharIOReplacesAMalformedByte() throws IOException {
		// "a", U+00E9, a stray continuation byte, U+20AC, U+1D11E (a surrogate pair), "z"
		byte[] bytes = { 'a', (byte) 0xC3, (byte) 0xA9, (byte) 0x80, (byte) 0xE2, (byte) 0x82, (byte) 0xAC,
				(byte) 0xF0, (byte) 0x9D, (byte) 0x84, (byte) 0x9E, 'z' };
		// The reader from CharIO replaces the stray 0x80 with U+FFFD and goes on, unlike the plain
		// ReaderUTF8 below.
		Reader r = CharIO.createInputStreamReader(new ByteArrayInputStream(bytes), "utf-8");
		assertEquals("a\u00e9\ufffd\u20ac\ud834\udd1ez", readAll(r));
	}

	@Test
	public void urlReaderDecodesWithTheContentTypeCharset() throws IOException {
		final byte[] bytes = { 0, 'a', 0, (byte) 0xE9 };
		URLConnection c = new URLConnection(new URL("http://localhost/")) {
			public void connect() {}
			// The charset parameter picks UTF-16BE, so bytes 0,'a' give "a" and bytes 0,0xE9 give
			// U+00E9.
			public String getContentType() { return "text/plain; charset=UTF-16BE"; }
			public String getContentEncoding() { return "gzip"; }
			public InputStream getInputStream() { return new ByteArrayInputStream(bytes); }
		};
		assertEquals("a\u00e9", readAll(CharIO.createURLReader(c)));
	}

	@Test
	public void latin1ReaderSkipsNothingAtTheEnd() throws IOException {
		Reader r = new ReaderLatin1(new ByteArrayInputStream(new byte[] { 'a' }));
		// Only one byte is left, so a skip of 5 returns 1, and a further skip at the end returns
		// 0.
		assertEquals(1, r.skip(5));
		assertEquals(0, r.skip(5));
	}

	@Test
	public void plainReaderUTF8ThrowsOnATruncatedSequence() throws IOException {
		// 0xE2 starts a three-byte sequence, but only one continuation byte follows.
		Reader r = new ReaderUTF8(new ByteArrayInputStream(new byte[] { 'a', (byte) 0xE2, (byte) 0x82 }));
		assertEquals('a', r.read());
		try {
			r.read();
			fail("malformed input accepted");
		} catch (CharConversionException expected) {
		}
	}
}
