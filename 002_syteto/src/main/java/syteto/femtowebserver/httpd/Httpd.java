package syteto.femtowebserver.httpd;

import syteto.femtowebserver.lib.Stdout;
import syteto.femtowebserver.lib.ZoneTime;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The femto web server, a thread serving HTTP requests:
 * <ul>
 * <li>/a/b/ClassName runs the weblet a.b.ClassName (a HttpdWebletInterface), a new instance for each request;
 * <li>other paths are files on the classpath, served when their extension has a MIME type; in .html
 * files each SSSI macro <code>&lt;!--SSSI fully.qualified.ClassName [param ...] --&gt;</code> is
 * replaced by the string a new instance of the class (a HttpdSssiInterface) returns;
 * <li>/ is the welcome page, a path ending with / gets index.html;
 * <li>the filters run before and after each request.
 * </ul>
 * An unknown path is answered with 404, a weblet that throws with 500 and the exception text.
 */
public class Httpd extends Thread {

	/**
	 * Group 1 is the class name and group 2 the parameters on the same line; the lazy match leaves
	 * trailing blanks out. A macro spread over several lines is not replaced.
	 */
	private static final Pattern SSSI_MACRO = Pattern.compile("<!--SSSI\\s+([\\w.$]+)([^\\r\\n]*?)\\s*-->");

	private HttpdProperties properties = new HttpdProperties();
	private Vector filters = new Vector();
	private String connectionAdapterClass = "syteto.femtowebserver.adapter.HttpdSocketConnectionAdapter";

	public Httpd() {
		super("Httpd");
	}

	/** the log of every web server, null for none */
	public static void setLogStream(PrintStream logStream) {
		Stdout.setLogStream(logStream);
	}

	/** the time zone of the web server's log */
	public static void setTimeZone(String timeZone) {
		ZoneTime.setDefaultTimeZone(timeZone);
	}

	/** the page served for the path / */
	public void setWelcomePage(String welcomePage) {
		properties.welcomePage = welcomePage;
	}

	public void setServerName(String serverName) {
		properties.serverName = serverName;
	}

	public void setServerPort(int serverPort) {
		properties.serverPort = serverPort;
	}

	/** bind the server to one address of this host (default: all) */
	public void setBindAddress(String bindAddress) throws IOException {
		properties.bindAddress = InetAddress.getByName(bindAddress);
	}

	/** the request timeout in seconds */
	public void setRequestTimeout(int requestTimeout) {
		properties.requestTimeout = requestTimeout;
	}

	/** serve only files of the common web types (html, css, js, images, text) */
	public void setRestrictedMimeMapping() {
		properties.setMimeMapping(HttpdProperties.RESTRICTED_MIME_MAPPING, false);
	}

	public void addMimeMapping(String extension, String mimeType) {
		properties.addMimeMapping(extension, mimeType);
	}

	/** serve the file (or weblet) path for the URL path url */
	public void addUrlFileMapping(String url, String file) {
		properties.addUrlFileMapping(url, file);
	}

	/** add a filter by its class name (a HttpdFilter) */
	public void addFilter(String className) throws Exception {
		addFilter(className, null);
	}

	/** add a filter by its class name (a HttpdFilter); its init gets the arguments */
	public void addFilter(String className, String[] args) throws Exception {
		// init runs before the filter is added, so a filter whose init throws is not added and the
		// exception reaches the caller.
		HttpdFilter filter = (HttpdFilter) Class.forName(className).newInstance();
		filter.init(args);
		filters.addElement(filter);
	}

	/** the class name of the connection adapter (a HttpdConnectionAdapterInterface) */
	public void setConnectionAdapterClass(String className) {
		connectionAdapterClass = className;
	}

	public void run() {
		HttpdConnectionAdapterInterface adapter;
		try {
			// If the adapter cannot be created or initialised, e.g. because the port is in use,
			// the thread ends after printing to stderr, with no retry.
			adapter = (HttpdConnectionAdapterInterface) Class.forName(connectionAdapterClass).newInstance();
			adapter.init(properties);
		} catch (Exception e) {
			System.err.println(HttpdProperties.SERVER_SOFTWARE + ": unable to start on port " + properties.serverPort + ": " + e);
			return;
		}
		Stdout.log(HttpdProperties.SERVER_SOFTWARE + " started on " + properties.serverName + ":" + properties.serverPort);

		// The accept loop never ends. Request threads are daemons, so open requests do not keep
		// the JVM alive.
		while (true) {
			try {
				final HttpdConnection connection = adapter.getNextConnection(properties);
				Thread t = new Thread("Httpd request") {
					public void run() {
						serve(connection);
					}
				};
				t.setDaemon(true);
				t.start();
			} catch (InterruptedIOException e) {
				// accept timeout of the adapter
			} catch (Exception e) {
				Stdout.log(e);
			}
		}
	}

	/** read one request from the connection, answer it and close the connection */
	private void serve(HttpdConnection connection) {
		HttpRequest request = null;
		try {
			OutputStream out = connection.getOutputStream();
			try {
				// A request that cannot be parsed is answered 400 with the exception message,
				// before any filter runs.
				request = new HttpRequest(new BufferedInputStream(connection.getInputStream()), connection.getProtocol(), connection.getClientAddress(), properties);
			} catch (Exception e) {
				HttpResponse response = new HttpResponse();
				response.setError(400, e.getMessage());
				write(out, response, false);
				return;
			}

			HttpResponse response = new HttpResponse();
			boolean stopped = false;
			try {
				// Filters run in the order they were added. The first one that sets a status of
				// 400 or more stops the chain, and then neither execute nor any filterResponse
				// runs.
				for (int i = 0; i < filters.size() && !stopped; i++) {
					((HttpdFilter) filters.elementAt(i)).filterRequest(request, response);
					stopped = response.getStatus() >= 400;
				}
				if (!stopped) {
					execute(request, response);
					// Also runs after a weblet error, because execute turns it into a 500
					// response.
					for (int i = 0; i < filters.size(); i++) {
						((HttpdFilter) filters.elementAt(i)).filterResponse(request, response);
					}
				}
			} catch (Exception e) {
				Stdout.log(e);
				// An exception from a filter replaces the body with a 500 error text.
				response.setError(500, e.toString());
			}
			Stdout.log(request.getRemoteAddress() + " " + request.getMethod() + " " + request.getURI() + " " + response.getStatus());
			// A HEAD request gets only the header fields, with the Content-Length of the full
			// body.
			write(out, response, request.getMethod().equals("HEAD"));
		} catch (IOException e) {
			Stdout.log(e);
		} finally {
			if (request != null) {
				request.close();
			}
			connection.close();
		}
	}

	/** run the weblet or read the file that the request names */
	private void execute(HttpRequest request, HttpResponse response) throws Exception {
		String path = request.getRequest();
		// Relative paths and any path containing "..", even a name like a..b.html, are answered
		// 404.
		if (path == null || !path.startsWith("/") || path.indexOf("..") != -1) {
			response.setError(404, "not found: " + path);
			return;
		}
		String file = path.substring(path.lastIndexOf('/') + 1);
		// A last segment without a dot names a weblet, e.g. "/a/b/C" runs the class a.b.C.
		if (file.indexOf('.') == -1) {
			HttpdWebletInterface weblet = (HttpdWebletInterface) newInstance(path.substring(1).replace('/', '.'), HttpdWebletInterface.class);
			if (weblet == null) {
				response.setError(404, "not found: " + path);
				return;
			}
			try {
				weblet.execute(request, response, properties);
			} catch (Exception e) {
				Stdout.log(e);
				response.setError(500, e.toString());
			}
			return;
		}

		// The extension is the text after the last dot. An unknown type is refused with 403 before
		// the file is read.
		String mimeType = properties.getMimeType(file.substring(file.lastIndexOf('.') + 1));
		if (mimeType == null) {
			response.setError(403, "type not served: " + path);
			return;
		}
		byte[] data = readResource(path);
		if (data == null) {
			response.setError(404, "not found: " + path);
			return;
		}
		if (mimeType.equalsIgnoreCase("TEXT/HTML")) {
			// ISO-8859-1 turns bytes to chars and back unchanged, so the page outside the macros
			// keeps its exact bytes.
			data = replaceSssiMacros(new String(data, StandardCharsets.ISO_8859_1), request).getBytes(StandardCharsets.ISO_8859_1);
		}
		response.setContentType(mimeType);
		response.setContent(data);
	}

	/** a new instance of the named class if it is of the given type, else null */
	private static Object newInstance(String className, Class type) throws Exception {
		Class c;
		try {
			// No static initializer runs here, so only classes of the right type get initialised,
			// through newInstance.
			c = Class.forName(className, false, Httpd.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			return (null);
		} catch (LinkageError e) {
			return (null);
		}
		if (!type.isAssignableFrom(c)) {
			return (null);
		}
		return (c.newInstance());
	}

	private static byte[] readResource(String path) throws IOException {
		// A path starting with '/' is resolved from the classpath root.
		InputStream in = Httpd.class.getResourceAsStream(path);
		if (in == null) {
			return (null);
		}
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bout.write(buffer, 0, n);
			}
			return (bout.toByteArray());
		} finally {
			in.close();
		}
	}

	/** replace each SSSI macro of the page by the string its class returns for this request */
	private String replaceSssiMacros(String page, HttpRequest request) {
		Matcher m = SSSI_MACRO.matcher(page);
		StringBuffer sb = new StringBuffer(page.length());
		while (m.find()) {
			String className = m.group(1);
			String params = m.group(2).trim();
			// Parameters are split on whitespace; quotes do not group them.
			String[] parameters = (params.length() == 0) ? new String[0] : params.split("\\s+");
			String replacement;
			try {
				HttpdSssiInterface sssi = (HttpdSssiInterface) newInstance(className, HttpdSssiInterface.class);
				if (sssi == null) {
					replacement = "<!-- SSSI " + className + ": not found -->";
				} else {
					replacement = sssi.execute(parameters, request, properties);
					if (replacement == null) {
						replacement = "";
					}
				}
			} catch (Exception e) {
				Stdout.log(e);
				// Any "--" in the exception text is broken up, so it cannot end the HTML comment
				// early.
				replacement = "<!-- SSSI " + className + ": " + e.toString().replace("--", "- -") + " -->";
			}
			// quoteReplacement makes '$' and '\' in the output literal instead of group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return (sb.toString());
	}

	/** write the status line, the header fields and (unless headOnly) the body */
	private static void write(OutputStream out, HttpResponse response, boolean headOnly) throws IOException {
		byte[] content = response.getContent();
		// A new formatter per call, because requests run on separate threads and SimpleDateFormat
		// is not thread-safe. Locale.US and GMT give the HTTP date form.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		StringBuffer header = new StringBuffer(256);
		header.append("HTTP/1.1 " + response.getStatus() + " " + response.getStatusText() + "\r\n");
		header.append("Date: " + dateFormat.format(new Date()) + "\r\n");
		header.append("Server: " + HttpdProperties.SERVER_SOFTWARE + "\r\n");
		header.append("Content-Type: " + response.getContentType() + "\r\n");
		header.append("Content-Length: " + content.length + "\r\n");
		// Header fields set on the response follow the fixed ones, in the order they were set.
		String[] names = response.getHeaderFieldNames();
		String[] values = response.getHeaderFieldValues();
		for (int i = 0; i < names.length; i++) {
			header.append(names[i] + ": " + values[i] + "\r\n");
		}
		// Each connection carries exactly one request, and serve closes it after this response.
		header.append("Connection: close\r\n\r\n");

		out.write(header.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!headOnly) {
			out.write(content);
		}
		out.flush();
	}
}
