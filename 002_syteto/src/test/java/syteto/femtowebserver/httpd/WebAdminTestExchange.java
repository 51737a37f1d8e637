package syteto.femtowebserver.httpd;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test helper for web admin weblets and includes: a request parsed from raw HTTP text, as the
 * server reads it, and the parts of a response a test checks.
 */
public class WebAdminTestExchange {

	/**
	 * ISO-8859-1 turns each char below 256 into exactly one byte, so the raw text reaches the
	 * parser byte for byte, as a socket would deliver it.
	 */
	public static HttpRequest request(String rawRequest) throws Exception {
		return new HttpRequest(new BufferedInputStream(new ByteArrayInputStream(rawRequest.getBytes(StandardCharsets.ISO_8859_1))), "http", "127.0.0.1", new HttpdProperties());
	}

	/**
	 * A response without content gives an empty string, never null.
	 */
	public static String content(HttpResponse response) {
		byte[] b = response.getContent();
		return b == null ? "" : new String(b, StandardCharsets.ISO_8859_1);
	}

	/** the value of the last header field of that name, or null */
	public static String headerField(HttpResponse response, String name) {
		String[] names = response.getHeaderFieldNames();
		String[] values = response.getHeaderFieldValues();
		String value = null;
		// No early return: a later field of the same name overwrites an earlier one, and the match
		// ignores case.
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) {
				value = values[i];
			}
		}
		return value;
	}
}
