package syteto.utils;

/**
 * Splits a URL into protocol, host, port and file.<br>
 * An absolute URL has the form protocol://host[:port][file]; everything else that is not empty
 * and has no blanks is a valid relative URL, whose file is the whole string.
 * The file of an absolute URL starts at the first '/', '?' or '#' after the host and is null if
 * there is none. Without a port the default port of the protocol is used (http 80, https 443).
 */
public class ParseUrl {

	private boolean valid = false;
	private boolean absolute = false;
	private String protocol = null;
	private String host = null;
	private int port = -1;
	private boolean explicitPort = false;
	private String file = null;

	public ParseUrl(String url) {
		if ((url == null) || (url.length() == 0)) {
			return;
		}
		// A blank anywhere makes the URL invalid, even a relative one.
		for (int i = 0; i < url.length(); i++) {
			if (Character.isWhitespace(url.charAt(i))) {
				return;
			}
		}

		int protEnd = url.indexOf("://");
		if ((protEnd <= 0) || !isProtocolName(url.substring(0, protEnd))) {
			// relative URL
			file = url;
			valid = true;
			return;
		}

		absolute = true;
		protocol = url.substring(0, protEnd);
		String rest = url.substring(protEnd + 3);
		int hostEnd = rest.length();
		for (int i = 0; i < rest.length(); i++) {
			char c = rest.charAt(i);
			if ((c == '/') || (c == '?') || (c == '#')) {
				hostEnd = i;
				break;
			}
		}
		if (hostEnd < rest.length()) {
			file = rest.substring(hostEnd);
		}

		String hostPort = rest.substring(0, hostEnd);
		// Everything up to the last '@' is user info and is not part of the host.
		int at = hostPort.lastIndexOf('@');
		if (at != -1) {
			hostPort = hostPort.substring(at + 1); // user info
		}
		int colon = hostPort.lastIndexOf(':');
		// In "[::1]" the last ':' is inside the brackets, so there is no port; "[::1]:8080" has
		// the port 8080.
		if (colon < hostPort.lastIndexOf(']')) {
			colon = -1; // IPv6 address without port
		}
		if (colon != -1) {
			host = hostPort.substring(0, colon);
			try {
				port = Integer.parseInt(hostPort.substring(colon + 1));
			} catch (NumberFormatException e) {
				// A bad or empty port ("h:") returns with valid false, although absolute, protocol
				// and host are already set.
				return;
			}
			if ((port < 1) || (port > 65535)) {
				return;
			}
			explicitPort = true;
		} else {
			host = hostPort;
			// An unknown protocol gives port -1, and the URL is still valid.
			port = getDefaultPort(protocol);
		}
		if (host.length() == 0) {
			return;
		}
		valid = true;
	}

	private static boolean isProtocolName(String s) {
		// s is never empty here because protEnd > 0.
		if (!Character.isLetter(s.charAt(0))) {
			return (false);
		}
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && (c != '+') && (c != '-') && (c != '.')) {
				return (false);
			}
		}
		return (true);
	}

	/**
	 * Get the default port of a protocol (http 80, https 443), or -1 if unknown.
	 */
	public static int getDefaultPort(String protocol) {
		if (protocol == null) {
			return (-1);
		}
		if (protocol.equalsIgnoreCase("http")) {
			return (80);
		}
		if (protocol.equalsIgnoreCase("https")) {
			return (443);
		}
		return (-1);
	}

	/**
	 * Get the value of a "Host" request header field: the host, and the port if it is
	 * not the default port of the protocol.
	 */
	public static String reconstructHostHeaderField(String protocol, String host, int port) {
		if ((port == -1) || (port == getDefaultPort(protocol))) {
			return (host);
		}
		return (host + ":" + port);
	}

	public boolean isValid() {
		return (valid);
	}

	public boolean isAbsolute() {
		return (absolute);
	}

	/**
	 * @return the protocol as written (absolute URLs), else null
	 */
	public String getProtocol() {
		return (protocol);
	}

	/**
	 * @return the host (absolute URLs), else null
	 */
	public String getHost() {
		return (host);
	}

	/**
	 * @return the given port, else the default port of the protocol; -1 for relative URLs
	 */
	public int getPort() {
		return (port);
	}

	/**
	 * Is the port the default port of the protocol (given or not)?
	 */
	public boolean hasDefaultPort() {
		// This is also true for relative URLs and for URLs without a port, even if the protocol is
		// unknown.
		return (!explicitPort || (port == getDefaultPort(protocol)));
	}

	/**
	 * @return the file (path, query and anchor), or null if the URL has none
	 */
	public String getFile() {
		return (file);
	}

	/**
	 * @return the file, or "" if the URL has none
	 */
	public String getFileOrBlank() {
		String f = getFile();
		if (f == null) {
			return ("");
		}
		return (f);
	}
}
