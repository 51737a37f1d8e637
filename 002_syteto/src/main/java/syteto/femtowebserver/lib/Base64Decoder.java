package syteto.femtowebserver.lib;

/**
 * The web server's Base64 decoder; it is the one of syteto.utils.
 */
public class Base64Decoder extends syteto.utils.Base64Decoder {

	public Base64Decoder(String input) {
		super(input);
	}

	/**
	 * Both arguments are passed unchanged to syteto.utils.Base64Decoder.
	 */
	public Base64Decoder(String input, boolean cgi) {
		super(input, cgi);
	}
}
