package syteto.femtowebserver.httpd;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A cookie received in the Cookie header field of a request.
 */
public class HttpCookie {

	private String name;
	private String value;

	public HttpCookie(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return (name);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return (value);
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Parse the value of a Cookie header field ("a=1; b=2").
	 * @return a Vector of HttpCookie, empty if there is none
	 */
	public static Vector getRequestCookies(String header) {
		Vector cookies = new Vector();
		if (header == null) {
			return (cookies);
		}
		// The header is split on ';' only, and a value keeps everything after its first '='. For
		// example, "a=1; b=x=y" gives a "1" and b "x=y". Duplicate names are all kept, in order.
		StringTokenizer st = new StringTokenizer(header, ";");
		while (st.hasMoreTokens()) {
			String tok = st.nextToken().trim();
			if (tok.length() == 0) {
				continue;
			}
			int pos = tok.indexOf('=');
			if (pos == -1) {
				// A token without '=' becomes a cookie with an empty value.
				cookies.addElement(new HttpCookie(tok, ""));
			} else {
				cookies.addElement(new HttpCookie(tok.substring(0, pos).trim(), tok.substring(pos + 1).trim()));
			}
		}
		return (cookies);
	}
}
