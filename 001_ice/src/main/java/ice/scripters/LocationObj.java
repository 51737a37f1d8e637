package ice.scripters;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.util.Defs;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implementation of W3C proposed Windows/Frames object model attribute
 * "location".
 */
public final class LocationObj extends DynamicObject {

	final WindowObj window;

	/**
	 * The constructor for internal use only.
	 */
	LocationObj(WindowObj window) {
		this.window = window;
	}

	/**
	 * Parses the view's location on every call. A null or malformed location gives null, and each
	 * accessor then reports no location. With the debug flag on, the base URL is used instead.
	 */
	private URL url() {
		if (useBaseAsLocation)
			return window.theView.getBaseURL();
		final String href = window.theView.getLocation();
		if (href!=null) try {
			return new URL(href);
		} catch (MalformedURLException e) {}
		return null;
	}

	/**
	 * Returns the hash (part of property location after the # sign). Read-only
	 * dynamic property. Note. Derived from current location.
	 */
	private String hash() {
		final URL url = url();
		if (url==null)
			return null;
		final String ref = url.getRef();
		return ref==null ? "" : "#"+ref;
	}

	/**
	 * Returns the port of current locatoin.
	 * 
	 * @return The port or -1, when no port is defined.
	 */
	private int port() {
		final URL url = url();
		return url==null ? -1 : url.getPort();
	}

	/**
	 * Returns the host name of the current location.
	 */
	private String hostname() {
		final URL url = url();
		if (url==null)
			return null;
		return url.getHost();
	}

	/**
	 * Returns the host part of current location.
	 */
	private String host() {
		final URL url = url();
		if (url==null)
			return null;
		String host = url.getHost();
		int port = url.getPort();
		if (port>0)
			host += ":"+port;
		return host;
	}

	/**
	 * Returns the wole location.
	 */
	String getHref() {
		final URL url = url();
		if (url==null)
			return "";
		return url.toString();
	}

	/**
	 * Returns the path part of location. Parameters and reference part are
	 * excluded.
	 */
	private String pathname() {
		String result = null;
		final URL url = url();
		if (url != null) {
			// getFile includes the query, so it is cut at '?': "/a/b?x=1" gives "/a/b".
			result = url.getFile();
			int qPos = result.indexOf('?');
			if (qPos>=0)
				result = result.substring(0, qPos);
		}
		return result;
	}

	/**
	 * Returns the protocol string used in last location.
	 */
	private String protocol() {
		String result = null;
		final URL url = url();
		if (url != null) {
			// The colon is appended, so "http" becomes "http:".
			result = url.getProtocol()+':';
		}
		return result;
	}

	/**
	 * Returns the search part of this url, starting with the ? char, or an
	 * empty string when there is none.
	 */
	private String search() {
		String result = null;
		final URL url = url();
		if (url != null) {
			String file = url.getFile();
			int qPos = file.indexOf('?');
			// "/a?x=1" gives "?x=1"; with no query the result is "".
			if (qPos>=0)
				result = file.substring(qPos);
			else
				result = "";
		}
		return result;
	}

	// **** a method assign

	/**
	 * Assign the given argument for jumping to new location.
	 * 
	 * @param url
	 *            The anchor or new Url to replace the current one.
	 */
	private void assign(String url) {
		window.setLocation(url);
	}

	// **** a method replace

	public void replace(String url) {
		assign(url);
	}

	// **** a method reload

	public void reload() {
		// Navigates to the current href, which is "" when the location cannot be parsed.
		window.setLocation(getHref());
	}

	/**
	 * Overrides a toString method. Result is the same as getHref.
	 * 
	 * @return Printable document location.
	 */
	public String toString() {
		return getHref();
	}

	/**
	 * Overrides the default implemetation of property reading. If name of
	 * property is not a property wraps named method.
	 * 
	 * @return The result of this call is either script property or method.
	 */
	public Object getDynamicValue(String property, DynEnv en) {
		int code = propertyCode(property);
		// A negative code is a method and is returned wrapped for a later call. A positive code is
		// a readable property, and 0 goes to the superclass.
		if (code<0)
			return en.wrapMethod(this, property);
		else if (code>0)
			return wrapProperty(code, en);
		else
			return super.getDynamicValue(property, en);
	}

	/**
	 * Default override of dynamic property implementation.
	 */
	public int setDynamicValue(String name, Object value, DynEnv env) {
		int code = propertyCode(name);
		if (code < 0)
			return SETD_IGNORE;
		else if (code > 0)
			return setProperty(code, value, env);
		else
			return super.setDynamicValue(name, value, env);
	}

	/**
	 * Default override of dynamic method execution.
	 */
	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
		int code = propertyCode(name);
		if (code < 0)
			return invokeMethod(code, args, env);
		else
			return super.execDynamicMethod(name, args, env);
	}

	// Interpreting Property reading
	//-----------------------------------------------------------------------

	/**
	 * Evaluates the reading property value.
	 */
	private Object wrapProperty(int code, DynEnv env) {
		switch (code) {
		case PROPERTY_HASH:
			return env.wrapStr(hash());
		case PROPERTY_HOST:
			return env.wrapStr(host());
		case PROPERTY_HREF:
			return env.wrapStr(getHref());
		case PROPERTY_HOSTNAME:
			return env.wrapStr(hostname());
		case PROPERTY_PATHNAME:
			return env.wrapStr(pathname());
		case PROPERTY_PORT:
			int port = port();
			// A missing port reads as a plain empty string, not -1.
			if (port>0)
				return env.wrapInt(port);
			else
				return "";
		case PROPERTY_PROTOCOL:
			return env.wrapStr(protocol());
		case PROPERTY_SEARCH:
			return env.wrapStr(search());
		}
		return null;
	}

	// Interpreting Property assignment
	//-----------------------------------------------------------------------

	private int setProperty(int code, Object value, DynEnv en) {
		switch (code) {
		case PROPERTY_HREF:
			// Only href and pathname can be written. Both navigate to the raw value, so a pathname
			// assignment uses the whole string as the new location.
			assign(en.toStr(value));
			return SETD_OK;
		case PROPERTY_PATHNAME:
			// The pathname changes should reload the data
			assign(en.toStr(value));
			return SETD_OK;
		}
		return SETD_IGNORE;
	}

	// Interpreting Method execution
	//-----------------------------------------------------------------------

	private Object invokeMethod(int code, Object[] arguments, DynEnv en) {
		// replace needs at least one argument, the target location.
		if (code == METHOD_REPLACE)
			replace(en.toStr(arguments[0]));
		else if (code == METHOD_RELOAD)
			reload();
		return en.wrapVoid();
	}

	// Reflection
	//-----------------------------------------------------------------------

	//
	// Property reading codes:

	private static final int PROPERTY_HASH = 1;

	private static final int PROPERTY_HOST = 2;

	private static final int PROPERTY_HREF = 3;

	private static final int PROPERTY_HOSTNAME = 4;

	private static final int PROPERTY_PATHNAME = 5;

	private static final int PROPERTY_PORT = 6;

	private static final int PROPERTY_PROTOCOL = 7;

	private static final int PROPERTY_SEARCH = 8;

	//
	// All the wrapped methods:

	private static final int METHOD_REPLACE = -1;

	private static final int METHOD_RELOAD = -2;

	// **** a Debug

	private static final boolean useBaseAsLocation = Debug.extra && Defs.booleanProperty("ice.debug.use_base_as_location");

	/**
	 * Finds the non-zero code to be passed to invokeMethod or to
	 * wrapProperty.
	 * 
	 * @param name
	 *            The property or method name from script.
	 * @return The code of this property or method or 0 to avoid further
	 *         processing. Any method is equated to negative int.
	 */
	private static int propertyCode(final String name) {
		int code = 0;
		String command = null;
		// Length, then one or two letters, narrow the name to one candidate. The final equals
		// still rejects look-alikes: "hook" is taken for "host", then fails and gives 0.
		switch (name.length()) {
		case 4:
			final char c = name.charAt(1);
			if (c=='a') {
				command = "hash";
				code = PROPERTY_HASH;
			} else if (c=='o') {
				final char d = name.charAt(0);
				if (d=='h') {
					command = "host";
					code = PROPERTY_HOST;
				} else if (d=='p') {
					command = "port";
					code = PROPERTY_PORT;
				}
			} else if (c=='r') {
				command = "href";
				code = PROPERTY_HREF;
			}
			break;
		case 6:
			final char f = name.charAt(0);
			if (f=='r') {
				command = "reload";
				code = METHOD_RELOAD;
			} else if (f=='s') {
				command = "search";
				code = PROPERTY_SEARCH;
			}
			break;
		case 7:
			command = "replace";
			code = METHOD_REPLACE;
			break;
		case 8:
			char g = name.charAt(1);
			if (g=='a') {
				command = "pathname";
				code = PROPERTY_PATHNAME;
			} else if (g=='o') {
				command = "hostname";
				code = PROPERTY_HOSTNAME;
			} else if (g=='r') {
				command = "protocol";
				code = PROPERTY_PROTOCOL;
			}
			break;
		}
		if (command!=null && (command==name || command.equals(name)))
			return code;
		else
			return 0;
	}

}
