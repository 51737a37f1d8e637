package syteto.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Like ParseUrl, but splits the query ("?name=value&...") off the file: getFile returns only the
 * path, and the CGI parameter names and values are available URL-decoded (UTF-8).
 */
public class ParseUrlCgi extends ParseUrl {

	private String path = null;
	private String[] parameterNames = new String[0];
	private String[] parameterValues = new String[0];

	public ParseUrlCgi(String url) {
		super(url);
		// super.getFile gives the whole file; getFile is overridden in this class and would return
		// path, which is still null here.
		String file = super.getFile();
		if (file == null) {
			return;
		}
		// The anchor is cut first, so a '?' inside it is not taken as a query: "/a#b?c" gives the
		// path "/a".
		int anchor = file.indexOf('#');
		if (anchor != -1) {
			file = file.substring(0, anchor);
		}
		int query = file.indexOf('?');
		if (query == -1) {
			path = file;
			return;
		}
		path = file.substring(0, query);
		if ((path.length() == 0) && isAbsolute()) {
			path = null;
		}

		Vector names = new Vector();
		Vector values = new Vector();
		// StringTokenizer skips empty tokens, so "a=1&&b=2" gives two parameters.
		StringTokenizer st = new StringTokenizer(file.substring(query + 1), "&");
		while (st.hasMoreTokens()) {
			String param = st.nextToken();
			// The first '=' splits name from value, so "a=b=c" gives a value of "b=c"; a name
			// without '=' gets "".
			int eq = param.indexOf('=');
			if (eq == -1) {
				names.addElement(decode(param));
				values.addElement("");
			} else {
				names.addElement(decode(param.substring(0, eq)));
				values.addElement(decode(param.substring(eq + 1)));
			}
		}
		parameterNames = (String[]) names.toArray(new String[names.size()]);
		parameterValues = (String[]) values.toArray(new String[values.size()]);
	}

	/**
	 * URL-decode a name or value; a malformed one is returned as it is.
	 */
	private static String decode(String s) {
		try {
			return (URLDecoder.decode(s, "UTF-8"));
		} catch (IllegalArgumentException e) {
			return (s);
		} catch (UnsupportedEncodingException e) {
			return (s);
		}
	}

	/**
	 * @return the path without query and anchor, or null if the URL has none
	 */
	public String getFile() {
		return (path);
	}

	/**
	 * Has the URL at least one CGI parameter?
	 */
	public boolean hasCgiParameter() {
		return (parameterNames.length > 0);
	}

	/**
	 * @return the decoded parameter names, in URL order
	 */
	public String[] getParameterNames() {
		// The arrays are returned as they are, without a copy.
		return (parameterNames);
	}

	/**
	 * @return the decoded parameter values, at the index of their names
	 */
	public String[] getParameterValues() {
		return (parameterValues);
	}

	/**
	 * @return the decoded value of the first parameter with this name, or null
	 */
	public String getParameter(String name) {
		for (int i = 0; i < parameterNames.length; i++) {
			// Names are compared with case, unlike KeyValueParser.
			if (parameterNames[i].equals(name)) {
				return (parameterValues[i]);
			}
		}
		return (null);
	}

	/**
	 * @return the value of a URL rewrite parameter in the path ("/a.jsp;jsessionid=VALUE"), or null
	 */
	public String getRewriteParameterValue() {
		if (path == null) {
			return (null);
		}
		int semicolon = path.indexOf(';');
		if (semicolon == -1) {
			return (null);
		}
		// Only the path is searched, so "/a.jsp;jsessionid=ABC?x=1" gives "ABC"; text without '='
		// is returned whole.
		String param = path.substring(semicolon + 1);
		int eq = param.indexOf('=');
		return (eq == -1 ? param : param.substring(eq + 1));
	}
}
