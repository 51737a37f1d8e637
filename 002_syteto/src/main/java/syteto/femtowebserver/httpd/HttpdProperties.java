package syteto.femtowebserver.httpd;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The settings of a web server (Httpd), handed to every weblet, SSSI include and connection adapter.
 */
public class HttpdProperties {

	/**
	 * File extensions and their MIME types: [i][0] is the extension, [i][1] the type.
	 * Row 0 holds the type of files whose extension is not listed.
	 */
	public static final String[][] EXTENDED_MIME_MAPPING = {
		{ "*", "APPLICATION/OCTET-STREAM" },
		{ "html", "TEXT/HTML" },
		{ "htm", "TEXT/HTML" },
		{ "css", "TEXT/CSS" },
		{ "js", "APPLICATION/X-JAVASCRIPT" },
		{ "gif", "IMAGE/GIF" },
		{ "jpg", "IMAGE/JPEG" },
		{ "jpeg", "IMAGE/JPEG" },
		{ "png", "IMAGE/PNG" },
		{ "bmp", "IMAGE/BMP" },
		{ "ico", "IMAGE/X-ICON" },
		{ "txt", "TEXT/PLAIN" },
		{ "xml", "TEXT/XML" },
		{ "csv", "TEXT/CSV" },
		{ "pdf", "APPLICATION/PDF" },
		{ "zip", "APPLICATION/ZIP" },
		{ "jar", "APPLICATION/JAVA-ARCHIVE" },
		{ "class", "APPLICATION/JAVA-VM" },
		{ "swf", "APPLICATION/X-SHOCKWAVE-FLASH" },
		{ "doc", "APPLICATION/MSWORD" },
		{ "xls", "APPLICATION/VND.MS-EXCEL" },
		{ "wav", "AUDIO/X-WAV" },
		{ "mp3", "AUDIO/MPEG" },
		{ "mpg", "VIDEO/MPEG" },
		{ "avi", "VIDEO/X-MSVIDEO" },
	};

	/** the common web types, served when the mapping is restricted */
	static final String[][] RESTRICTED_MIME_MAPPING = {
		{ "html", "TEXT/HTML" },
		{ "htm", "TEXT/HTML" },
		{ "css", "TEXT/CSS" },
		{ "js", "APPLICATION/X-JAVASCRIPT" },
		{ "gif", "IMAGE/GIF" },
		{ "jpg", "IMAGE/JPEG" },
		{ "jpeg", "IMAGE/JPEG" },
		{ "png", "IMAGE/PNG" },
		{ "txt", "TEXT/PLAIN" },
	};

	static final String SERVER_SOFTWARE = "Femto Web Server V1.4-F";

	String serverName = "localhost";
	int serverPort = 80;
	InetAddress bindAddress = null;
	/**
	 * The timeout is in seconds, as getRequestTimeout reports it.
	 */
	int requestTimeout = 60;
	String welcomePage = "/index.html";
	String defaultContent = "index.html";
	/**
	 * Keys are lower-case extensions, so lookups ignore case; values are the MIME types.
	 */
	private Hashtable mimeMapping = new Hashtable();
	/**
	 * This type is returned for extensions that are not listed; null means such files are not
	 * served.
	 */
	private String defaultMimeType = null;
	private Vector urlMapping = new Vector();

	HttpdProperties() {
		// Starts with the extended mapping, whose row 0 is the type of every unlisted extension.
		setMimeMapping(EXTENDED_MIME_MAPPING, true);
	}

	/**
	 * Replace the MIME mapping by a table.
	 * @param withDefault row 0 is the type of files whose extension is not listed
	 */
	void setMimeMapping(String[][] table, boolean withDefault) {
		// Clearing first drops the rows of an earlier table and any type added by addMimeMapping.
		mimeMapping.clear();
		// Without a default, table[0] is a real mapping and unlisted extensions give null.
		defaultMimeType = withDefault ? table[0][1] : null;
		// With a default, the loop starts at row 1, so the "*" row is never stored as an
		// extension.
		for (int i = withDefault ? 1 : 0; i < table.length; i++) {
			mimeMapping.put(table[i][0].toLowerCase(), table[i][1]);
		}
	}

	void addMimeMapping(String extension, String mimeType) {
		// The key is lower-cased like the setMimeMapping keys; an existing type for the extension
		// is replaced.
		mimeMapping.put(extension.toLowerCase(), mimeType);
	}

	/** the MIME type of a file extension, or null if files of this type are not served */
	String getMimeType(String extension) {
		// Lower-casing matches the stored keys, so "PNG" and "png" give the same type.
		String mimeType = (String) mimeMapping.get(extension.toLowerCase());
		return ((mimeType != null) ? mimeType : defaultMimeType);
	}

	void addUrlFileMapping(String url, String file) {
		// Mappings keep the order they were added in; for a URL added twice, the first one wins in
		// applyUrlFileMapping.
		urlMapping.addElement(new String[] { url, file });
	}

	/**
	 * Apply the URL-to-file mappings set on the server: a path equal to a mapped URL becomes the
	 * mapped file. With no mapping set the path is returned.
	 */
	public String applyUrlFileMapping(String path) {
		// This is a linear search in the order added. The match is exact and case-sensitive, so
		// "/a" does not match "/a/".
		for (int i = 0; i < urlMapping.size(); i++) {
			String[] mapping = (String[]) urlMapping.elementAt(i);
			if (mapping[0].equals(path)) {
				return (mapping[1]);
			}
		}
		return (path);
	}

	public int getServerPort() {
		return (serverPort);
	}

	/** the address the server binds to, null for all addresses */
	public InetAddress getBindAddress() {
		return (bindAddress);
	}

	/** the request timeout in seconds */
	public int getRequestTimeout() {
		return (requestTimeout);
	}
}
