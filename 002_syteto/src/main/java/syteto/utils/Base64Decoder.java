package syteto.utils;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Decodes a Base64 string, in the standard form or in the CGI form written by
 * Base64Encoder.encodeForCGI. Missing '=' padding is accepted in both forms.
 * Invalid input throws an IllegalArgumentException.
 */
public class Base64Decoder {

	private String input = null;
	private boolean cgi = false;

	/**
	 * Decoder for standard Base64 input.
	 */
	public Base64Decoder(String input) {
		this(input, false);
	}

	/**
	 * @param cgi true if the input is in the CGI form
	 */
	public Base64Decoder(String input, boolean cgi) {
		this.input = input;
		this.cgi = cgi;
	}

	/**
	 * Get the decoded bytes.
	 */
	public byte[] processBytes() {
		// Only whitespace at the ends is removed. Inner whitespace makes the decoder throw.
		String s = input.trim();
		if (cgi) {
			// '.' and '_' are not in the standard alphabet, so mapping them back cannot clash.
			for (int i = 0; i < Base64Encoder.CGI_CHARS.length; i++) {
				s = s.replace(Base64Encoder.CGI_CHARS[i], Base64Encoder.STANDARD_CHARS[i]);
			}
		}
		// the JDK decoder accepts input without padding, but not a partly padded one
		while (s.endsWith("=")) {
			// Removing every '=' lets padded, partly padded and unpadded input decode alike.
			s = s.substring(0, s.length() - 1);
		}
		return (Base64.getDecoder().decode(s));
	}

	/**
	 * Get the decoded bytes as a string (UTF-8).
	 */
	public String processString() {
		try {
			return (new String(processBytes(), Base64Encoder.CHARSET));
		} catch (UnsupportedEncodingException e) {
			// Every JVM must support UTF-8, so this is not expected to happen.
			throw (new RuntimeException(e.toString()));
		}
	}

	/**
	 * Decode a string in the CGI form.
	 */
	public static String decodeForCGI(String input) {
		return (new Base64Decoder(input, true).processString());
	}
}
