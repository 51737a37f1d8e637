package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.encoding.ReaderUTF8;
import ice.util.io.IOKit;
import ice.util.net.CookieSet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A wrapper representing content (and its meta information) loaded at a
 * specific location.
 */
public class ContentLoader {
	/**
	 * Both flags are fixed at class load. Replacements are read once, and capturing needs both the
	 * debug build and the system property.
	 */
	private static final boolean urlReplacement = Debug.extra ? loadUrlReplacements() : false,
			captureAll = Debug.extra && Defs.booleanProperty("ice.debug.capture_all_input");
	/**
	 * Holds a String[][] of {pattern, target} pairs and is set only when the replacement file
	 * yields at least one pair. It is typed Object so it stays empty outside debug builds.
	 */
	private static Object replacementTable;
	private URL url;
	private URLConnection connection;
	private String contentType;
	private InputStream inputStream;
	private Hashtable params;
	private String referer;
	/** Identifies whether content was loaded from history list */
	private boolean fromHistory = false;
	private boolean iframe = false;
	private IOException exception;
	private String postContentType;
	private byte[] postData;
	private InputStream postStream;
	private boolean needsRequest = false;
	private boolean redirected = false;
	private boolean replied;

	/**
	 * Sets the fromHistory flag, indicating whether the ContentLoader
	 * was created/retrieved as a result of a history list navigation.
	 * @param spec Location of the loader content
	 * @param fromHistory History flag.
	 */
	ContentLoader(String spec, boolean fromHistory) {
		this(null, spec, null);
		this.fromHistory = fromHistory;
	}
	/**
	 * Reads the file named by ice.debug.url_replacement as UTF-8. Blank lines and lines starting
	 * with '#' are skipped, and the remaining lines pair up as pattern then target. A trailing
	 * unpaired pattern is dropped, and an I/O failure leaves the table unset.
	 */
	private static boolean loadUrlReplacements() {
		if(!Debug.extra) {
			return false;
		}
		String fReplacementFile = Defs.sysProperty("ice.debug.url_replacement");
		if(fReplacementFile != null) {
			fReplacementFile = expandPath(fReplacementFile);
			Vector v = new Vector();
			try {
				InputStream in = new URL(fReplacementFile).openStream();
				try {
					BufferedReader fRd = new BufferedReader(new ReaderUTF8(in));
					String fLine;
					String s = null;
					while(null != (fLine = fRd.readLine())) {
						fLine = fLine.trim();
						if(fLine.length() == 0 || fLine.charAt(0) == '#') {
							continue;
						}
						if(s == null) {
							s = fLine;
						} else {
							String fValue = fLine;
							fValue = expandPath(fValue);
							v.addElement(new String[] { s, fValue });
							s = null;
						}
					}
					if(v.size() != 0) {
						String[][] p = new String[v.size()][];
						v.copyInto(p);
						if(Debug.trace) {
							StringBuffer sb = new StringBuffer();
							sb.append("length=");
							sb.append(p.length);
							for(int c = 0; c != p.length; ++c) {
								sb.append('\n');
								sb.append(p[c][0]);
								sb.append("\t -> ");
								sb.append(p[c][1]);
							}
							Debug.trace(sb.toString());
						}
						replacementTable = p;
					}
				} finally {
					in.close();
				}
			} catch(IOException ex) {
				if(Debug.ex) {
					Debug.ex(ex);
				}
			}
		}
		// True only if a non-empty table was built, either now or earlier.
		return replacementTable != null;
	}
	/**
	 * Turns "./x" into a file URL under user.dir and "~/x" into one under user.home, each falling
	 * back to the other. Backslashes become '/', so ".\\a\\b" with user.dir "/w" gives
	 * "file:/w/a/b". Other strings come back unchanged.
	 */
	private static String expandPath(String s) {
		if(Debug.extra) {
			if(s.startsWith("./") || s.startsWith(".\\")) {
				String fSeparator = "/";
				String fBaseUrl = Defs.sysProperty("user.dir");
				if(fBaseUrl == null) {
					fBaseUrl = Defs.sysProperty("user.home");
					if(fBaseUrl == null) {
						fBaseUrl = "";
					}
				}
				s = "file:" + fBaseUrl + '/'
						+ s.substring(2).replace('\\', fSeparator.charAt(0));
			} else if(s.startsWith("~/") || s.startsWith("~\\")) {
				String fSeparator = "/";
				String fBaseUrl = Defs.sysProperty("user.home");
				if(fBaseUrl == null) {
					fBaseUrl = Defs.sysProperty("user.dir");
					if(fBaseUrl == null) {
						fBaseUrl = "";
					}
				}
				s = "file:" + fBaseUrl + '/'
						+ s.substring(2).replace('\\', fSeparator.charAt(0));
			}
		}
		return s;
	}
	private static InputStream replacementStream(URLConnection conn) {
		if(urlReplacement) {
			String s = conn.getURL().toString();
			String[][] r = (String[][])replacementTable;
			for(int c = 0; c != r.length; ++c) {
				String pat = r[c][0];
				boolean f;
				if(pat.charAt(pat.length() - 1) == '*') {
					f = pat.regionMatches(0, s, 0, pat.length() - 1);
				} else {
					f = pat.equals(s);
				}
				if(f) {
					String target = r[c][1];
					if(Debug.trace) {
						Debug.trace("input replacement: " + s
								+ " -> " + target);
					}
					try {
						return new URL(target).openStream();
					} catch(IOException ex) {
						if(Debug.ex) {
							Debug.ex(ex);
						}
					}
				}
			}
			return null;
		}
		return null;
	}
	/**
	 * @return true if the ContentLoader contains an initialized input stream,
	 * information about an exception, or has already sent its request.
	 * Returns false in all other cases (indicating that content must be requested).
	 */
	boolean hasReply() { return replied || exception != null || inputStream != null; }
	/**
	 * Indicates that the ContentLoader was created with a redirected URL or
	 * recalculated location.
	 * @param redirected Redirect flag
	 */	
	public void setRedirected(boolean redirected) {
		this.redirected = redirected;
	}
	/**
	 * Returns the state of redirection flag, indicating that the ContentLoader was
	 * created with a redirect URL or recalculated location.
	 * @return Redirect flag
	 */	
	public boolean getRedirected() {
		return redirected;
	}
	/**
	 * Creates a ContentLoader with a specified URL and content type.
	 * @param url The location of the content to be loaded.
	 * @param contentType The content type of the content to be loaded.
	 */
	public ContentLoader(URL url, String contentType) {
		this.url = url;
		this.contentType = contentType;
	}
	/**
	 * Creates a ContentLoader using a location string, and specified content type.
	 * @param spec The location string of the content to be loaded.
	 * @param contentType The content type of the content to be loaded.
	 */
	public ContentLoader(String spec, String contentType) {
		try {
			url = new URL(spec);
		}
		catch(MalformedURLException ex) {
			if(Debug.ex) {
				Debug.ex(ex);
			}
			setException(ex);
		}
		this.contentType = contentType;
	}
	/**
	 * Creates a ContentLoader using a specified base URL, the location of the
	 * content to be loaded, and the content type.
	 * @param baseURL The base URL (e.g. the current document location).
	 * @param spec The location of the new content. If this is a relative URL
	 * it will be taken relative to the base URL.
	 * @param contentType The content type of the the new content to be loaded.
	 */
	public ContentLoader(URL baseURL, String spec, String contentType) {
		try {
			if(baseURL != null) {
				url = new URL(baseURL, spec);
			} else {
				url = new URL(spec);
			}
		}
		catch(MalformedURLException ex) {
			if(Debug.ex) {
				Debug.ex(ex);
			}
			setException(ex);
		}
		this.contentType = contentType;
	}
	/**
	 * Creates a ContentLoader using an open URLConnection, and a specified
	 * content type.
	 * @param connection URLConnection of the content to be wrapped.
	 * @param contentType The content type of the content.
	 */
	public ContentLoader(URLConnection connection, String contentType) {
		this.connection = connection;
		this.contentType = contentType;
	}
	/**
	 * Creates a ContentLoader using its URL, and already initialized input
	 * stream along with the content type.
	 * @param url URL of the content.
	 * @param istream InputStream containing the actual content.
	 * @param contentType Content type of the content.
	 */
	public ContentLoader(URL url, InputStream istream, String contentType) {
		this.url = url;
		inputStream = istream;
		this.contentType = contentType;
	}
	/**
	 * Opens the connection on demand, sends the referer and any POST body, then fetches the input
	 * stream. Nothing happens without a URL or connection, or once an exception is recorded.
	 * Errors are stored through setException and never thrown.
	 */
	void make() {
		if(url != null || connection != null) {
			IOException error = getException();
			if(error != null) {
				return;
			}
			try {
				URL urlBefore = url;
				// A connection handed out by getURLConnection sets needsRequest, so request
				// properties are still applied to it here.
				if(connection == null || needsRequest) {
					if(connection == null) {
						connection = openConnection(url);
					}
					try {
						if(referer != null) {
							// The fragment is cut from the referer before it is sent.
							int fPos = referer.indexOf("#");
							if(fPos != -1) {
								referer = referer.substring(0, fPos);
							}
							connection.setRequestProperty("Referer", referer);
						}
						if(postContentType != null && postData != null) {
							connection.setDoOutput(true);
							connection.setRequestProperty("Content-type", postContentType);
							OutputStream ostream = connection.getOutputStream();
							// Set before writing, so hasReply is true even if the write fails.
							replied = true;
							try {
								ostream.write(postData);
								ostream.flush();
							} finally {
								ostream.close();
							}
						}
						// A stream body is copied in 8192-byte chunks and is not marked as
						// replied. If both postData and postStream are set, both are written.
						if(postContentType != null && postStream != null) {
							connection.setDoOutput(true);
							connection.setRequestProperty("Content-type", postContentType);
							OutputStream ostream = connection.getOutputStream();
							byte[] buf = new byte[8192];
							for(boolean fDone = false; !fDone;) {
								int bs = postStream.read(buf);
								if(bs != -1) {
									ostream.write(buf, 0, bs);
								} else {
									fDone = true;
								}
							}
							ostream.flush();
							ostream.close();
						}
					} catch(IOException ex) {
						if(Debug.ex) {
							Debug.ex(ex);
						}
						setException(ex);
					}
					// Cleared even when sending failed, so the request is not attempted again.
					needsRequest = false;
				}
				if(inputStream == null) {
					setInputStream(connection.getInputStream());
					// The whole response is read into memory, written to disk and replayed, so
					// later readers see the same bytes.
					if(captureAll) {
						// read the contents from the stream, save a copy of it
						// and continue with an in-memory stream
						byte[] fiContents;
						try {
							fiContents = IOKit.readAll(inputStream);
						} finally {
							inputStream.close();
						}
						saveToCache(connection.getURL(), fiContents);
						setInputStream(new ByteArrayInputStream(fiContents));
					}
					if(urlReplacement) {
						InputStream in = replacementStream(connection);
						if(in != null) {
							InputStream oi = getInputStream();
							setInputStream(in);
							if(oi != null) {
								try {
									// Reads part of the real response before closing it and
									// switching to the replacement.
									oi.read(new byte[4096]);
								} finally {
									oi.close();
								}
							}
						}
					}
					replied = true;
				}
				if(contentType == null) {
					contentType = connection.getContentType();
				}
				// The connection URL may differ after a redirect. In that case postData is cleared
				// so the body is not reported for the new location.
				url = connection.getURL();
				if(!url.equals(urlBefore)) {
					if(postData != null) {
						postData = null;
					}
				}
			}	catch(IOException ex) {
				if(Debug.ex) {
					Debug.ex(ex);
				}
				setException(ex);
			}
		}
	}
	private static void saveToCache(URL url, byte[] contents) {
		String scheme = url.getProtocol();
		if(scheme == null || scheme.length() == 0) {
			scheme = "unknown";
		}
		String host = url.getHost();
		if(host == null || host.length() == 0) {
			host = "undefined";
		}
		String fiName = url.getFile();
		if(fiName == null || fiName.length() == 0) {
			fiName = "unknown.html";
		} else {
			if(fiName.charAt(0) == '/') {
				int fPos = 1;
				for(; fPos != fiName.length() && fiName.charAt(fPos) == '/';
						++fPos) {
					;
				}
				fiName = fiName.substring(fPos);
				if(fiName.length() == 0) {
					fiName = "unknown.html";
				}
			}
		}
		File dir = new File(scheme, host);
		int pos = fiName.lastIndexOf('/');
		if(pos >= 0) {
			dir = new File(dir, fiName.substring(0, pos));
			fiName = fiName.substring(pos + 1);
			if(fiName.length() == 0) {
				fiName = "unknown.html";
			}
		}
		dir.mkdirs();
		File file = new File(dir, fiName);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(contents);
			} finally {
				out.close();
			}
		} catch(IOException ex) {
			if(Debug.ex) {
				Debug.ex(ex);
			}
		}
	}
	public void setIframe(boolean iframe) {
		this.iframe = iframe;
	}
	boolean isIframe() {
		return iframe;
	}
	/**
	 * @return Returns <code>true<code> if this content has been loaded from
	 * history list.
	 */
	public boolean isFromHistory() { return fromHistory; }
	/**
	 * Sets the content type of the loaded content.
	 * @param type The new content type.
	 */
	void setContentType(String type) { contentType = type; }
	/**
	 * Returns the referer field used for this content.
	 * @return the referer field.
	 */
	public String getReferer() { return referer; }
	/**
	 * Sets the referer value to be sent with the HTTP request.
	 */
	public void setReferer(String referer) { this.referer = referer; }
	/**
	 * With a null type the body is sent as form-urlencoded.
	 */
	public void setPostData(String contentType, byte[] data) {
		if(contentType == null) {
			contentType = "application/x-www-form-urlencoded";
		}
		postContentType = contentType;
		postData = data;
	}
	/**
	 * With a null type the stream is sent as multipart/form-data.
	 */
	public void setPostStream(String contentType, InputStream stream) {
		if(contentType == null) {
			contentType = "multipart/form-data";
		}
		postContentType = contentType;
		postStream = stream;
	}
	public byte[] getPostData() { return postData; }
	/**
	 * May trigger the request. The result is never null: "content/unknown" is stored when no type
	 * is known.
	 */
	public String getContentType() {
		if(contentType == null) {
			make();
		}
		if(contentType == null) {
			contentType = "content/unknown";
		}
		return contentType;
	}
	void setURL(URL url) { this.url = url; }
	public URL getURL() {
		if(url == null) {
			make();
		}
		return url;
	}
	/**
	 * Opening here does not send anything. needsRequest makes the next make() apply the referer
	 * and POST body to this connection.
	 */
	public URLConnection getURLConnection() {
		if(connection == null) {
			try {
				connection = openConnection(url);
				needsRequest = true;
			} catch(IOException ex) {
				// Unlike the other paths, this logs without checking Debug.ex.
				Debug.ex(ex);
				setException(ex);
			}
		}
		return connection;
	}
	/**
	 * @see URLConnection#getRequestProperty(String)
	 */
	public String getRequestProperty(String key) {
		// These accessors trigger the request first so the header values are available.
		if(inputStream == null) {
			make();
		}
		if(connection != null) {
			return connection.getRequestProperty(key);
		}
		return null;
	}
	public String getHeaderFieldKey(int i) {
		if(inputStream == null) {
			make();
		}
		if(connection != null) {
			return connection.getHeaderFieldKey(i);
		}
		return null;
	}
	public String getHeaderField(int i) {
		if(inputStream == null) {
			make();
		}
		if(connection != null) {
			return connection.getHeaderField(i);
		}
		return null;
	}
	/**
	 * Returns <code>ice.util.net.CookieSet</code> object associated with this
	 * http connection. Null in all other cases.
	 * @see ice.util.net.CookieSet
	 * @return ice.util.net.CookieSet
	 */
	public CookieSet getCookieSet() {
		if(inputStream == null) {
			make();
		}
		if(connection instanceof CookieSet) {
			return (CookieSet)connection;
		}
		return null;
	}
	public InputStream getInputStream() {
		if(inputStream == null) {
			make();
		}
		return inputStream;
	}
	protected void setInputStream(InputStream istream) {
		inputStream = istream;
	}
	/**
	 * Returns the charset parameter of the connection's content type,
	 * or null if there is none.
	 */
	public String getContentCharset() {
		if(inputStream == null) {
			make();
		}
		if(connection != null) {
			String contentType = connection.getContentType();
			if(contentType != null) {
				// The type is lowercased only to find "charset", and the value is taken after the
				// next '='. For example, "text/html; Charset=UTF-8" gives "UTF-8". An '=' at the
				// very end gives null.
				int pos = contentType.toLowerCase().indexOf("charset");
				if(pos != -1) {
					pos = contentType.indexOf("=", pos);
					if(pos != -1 && pos != contentType.length() - 1) {
						return contentType.substring(pos + 1).trim();
					}
				}
			}
		}
		return null;
	}
	/**
	 * Returns the string location of the content loaded.
	 * @return The location (or null if unknown).
	 */
	public String getLocation() {
		if(url != null) {
			return url.toExternalForm();
		}
		return null;
	}
	/**
	 * Sets a hashtable containing a user defined parameters.
	 * @param params Parameters.
	 * @see #getParams
	 */
	public void setParams(Hashtable params) { this.params = params; }
	/**
	 * Returns hashtable object containing user defined parameters.
	 */
	public Hashtable getParams() { return params; }
	void setException(IOException ex) { exception = ex; }
	/**
	 * @return Returns an exception if it occurred when attempting to create or
	 * open input stream.
	 */
	public IOException getException() { return exception; }
	public String toString() {
		StringBuffer sb = new StringBuffer(50);
		sb.append('{');
		boolean fEmpty = true;
		URL url = this.url;
		if(url != null) {
			sb.append(url.toExternalForm());
			fEmpty = false;
		}
		if(postContentType != null) {
			if(fEmpty) {
				fEmpty = false;
			} else {
				sb.append(' ');
			}
			sb.append("postType=");
			sb.append(postContentType);
			if(postData != null) {
				sb.append(" postData: ");
				sb.append(new String(postData));
			}
		}
		String contentType = this.contentType;
		if(contentType != null) {
			if(fEmpty) {
				fEmpty = false;
			} else {
				sb.append(' ');
			}
			sb.append("type=");
			sb.append(contentType);
		}
		IOException ex = getException();
		if(ex != null) {
			if(fEmpty) {
				fEmpty = false;
			} else {
				sb.append(' ');
			}
			sb.append("excepton=");
			sb.append(ex);
		}
		sb.append('}');
		return sb.toString();
	}
	void setFromHistoryFlag(boolean fromHistory) {
		this.fromHistory = fromHistory;
	}
	protected URLConnection openConnection(URL url) throws IOException {
		return url.openConnection();
	}
}
