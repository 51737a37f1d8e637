/*
 * Round-trips bytes and text through Base64Encoder and two decoders, in the CGI form and the
 * standard form.
 */
package syteto.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Base64Test {

	@Test
	public void cgiRoundTripOfAllByteValues() {
		// Lengths 0 to 256 cover every remainder modulo 3, and since data[i] is i, length 256
		// holds every byte value.
		for (int len = 0; len <= 256; len++) {
			byte[] data = new byte[len];
			for (int i = 0; i < len; i++) {
				data[i] = (byte) i;
			}
			String cgi = Base64Encoder.encodeForCGI(data);
			// The CGI form uses only letters, digits, '.' and '_', never '+', '/' or '=', so it
			// fits into a URL as it is.
			assertTrue(cgi, cgi.matches("[A-Za-z0-9._]*"));
			assertArrayEquals(data, new Base64Decoder(cgi, true).processBytes());
			assertArrayEquals(data, new syteto.femtowebserver.lib.Base64Decoder(cgi, true).processBytes());
		}
	}

	@Test
	public void textRoundTrips() {
		// The text mixes Base64 and URL special characters with non-ASCII characters, quotes and
		// angle brackets.
		String text = "a+b/c=d? \u00e4\u20ac \"<x>\"";
		assertEquals(text, Base64Decoder.decodeForCGI(Base64Encoder.encodeForCGI(text)));
		assertEquals(text, new Base64Decoder(Base64Encoder.encode(text)).processString());
	}

	@Test
	public void standardFormIsPlainBase64() {
		// The standard form is plain Base64 with '=' padding.
		assertEquals("QWxhZGRpbjpvcGVuIHNlc2FtZQ==", Base64Encoder.encode("Aladdin:open sesame"));
		assertEquals("Aladdin:open sesame", new Base64Decoder("QWxhZGRpbjpvcGVuIHNlc2FtZQ==").processString());
	}
}
