package syteto.utils;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Base64 encoding of strings and byte arrays.<br>
 * The "CGI" form can be used without further escaping in URLs, cookies and file names:
 * '+' becomes '.', '/' becomes '_' and the '=' padding is left out.
 * Base64Decoder reads both forms.
 */
public class Base64Encoder {

	/**
	 * Characters of the standard alphabet that are replaced in the CGI form.
	 */
	static final char[] STANDARD_CHARS = { '+', '/' };

	/**
	 * Their replacements in the CGI form, at the same index.
	 */
	static final char[] CGI_CHARS = { '.', '_' };

	/**
	 * Text is encoded as UTF-8; Base64Decoder.processString reads it back the same way.
	 */
	static final String CHARSET = "UTF-8";

	/**
	 * Encode a string (UTF-8 bytes) in standard Base64.
	 */
	public static String encode(String input) {
		return (encode(toBytes(input)));
	}

	/**
	 * Encode a byte array in standard Base64.
	 */
	public static String encode(byte[] input) {
		// The basic encoder, which writes no line breaks.
		return (Base64.getEncoder().encodeToString(input));
	}

	/**
	 * Encode a string (UTF-8 bytes) in the CGI form.
	 */
	public static String encodeForCGI(String input) {
		return (encodeForCGI(toBytes(input)));
	}

	/**
	 * Encode a byte array in the CGI form.
	 */
	public static String encodeForCGI(byte[] input) {
		// Without padding, the one byte "a" gives "YQ" instead of "YQ==".
		String s = Base64.getEncoder().withoutPadding().encodeToString(input);
		for (int i = 0; i < STANDARD_CHARS.length; i++) {
			// '.' and '_' are not in the standard alphabet, so this replacement can be reversed.
			s = s.replace(STANDARD_CHARS[i], CGI_CHARS[i]);
		}
		return (s);
	}

	static byte[] toBytes(String input) {
		try {
			return (input.getBytes(CHARSET));
		} catch (UnsupportedEncodingException e) {
			// Every JVM must support UTF-8, so this is not expected to happen.
			throw (new RuntimeException(e.toString()));
		}
	}
}
