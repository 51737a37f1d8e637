package syteto.femtowebserver.httpd;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The response of a weblet or filter. The body is buffered (text written by print/println in
 * ISO-8859-1, or bytes set by setContent); Httpd writes the status line, the header fields and the
 * body once the request is done.
 */
public class HttpResponse {

	private int status = 200;
	private String statusText = "OK";
	private String contentType = "TEXT/HTML";
	private Vector fieldNames = new Vector();
	private Vector fieldValues = new Vector();
	private ByteArrayOutputStream content = new ByteArrayOutputStream(4096);

	public HttpResponse() {
	}

	/** appends text to the body */
	public void print(String s) {
		// A null argument prints as "null". Chars outside ISO-8859-1 become '?'.
		byte[] b = String.valueOf(s).getBytes(StandardCharsets.ISO_8859_1);
		content.write(b, 0, b.length);
	}

	/** appends a line end to the body */
	public void println() {
		print("\r\n");
	}

	/** appends a line of text to the body */
	public void println(String s) {
		print(s);
		println();
	}

	/** replaces the body by the given bytes */
	public void setContent(byte[] data) {
		content.reset();
		if (data != null) {
			content.write(data, 0, data.length);
		}
	}

	/** the body written so far */
	byte[] getContent() {
		// Returns a copy; Httpd sends its length as Content-Length.
		return (content.toByteArray());
	}

	/** the Content-Type header field (TEXT/HTML by default) */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	String getContentType() {
		return (contentType);
	}

	/** sets a header field, replacing any set under the same name, as spelled: WebUserContextFilter's
	 *  "set-cookie" thus keeps the "Set-Cookie" of ServerCookie */
	public void setAdditionalHeaderField(String name, String value) {
		// Walks backwards so removals do not shift entries still to be visited. The name match is
		// case-sensitive.
		for (int i = fieldNames.size() - 1; i >= 0; i--) {
			if (((String) fieldNames.elementAt(i)).equals(name)) {
				fieldNames.removeElementAt(i);
				fieldValues.removeElementAt(i);
			}
		}
		addHeaderField(name, value);
	}

	/** appends a header field, also when one of the same name is already set */
	public void addHeaderField(String name, String value) {
		fieldNames.addElement(name);
		fieldValues.addElement(value);
	}

	/** the names of the header fields set, in their order */
	String[] getHeaderFieldNames() {
		String[] names = new String[fieldNames.size()];
		fieldNames.copyInto(names);
		return (names);
	}

	/** the values of the header fields set, in the order of getHeaderFieldNames() */
	String[] getHeaderFieldValues() {
		String[] values = new String[fieldValues.size()];
		fieldValues.copyInto(values);
		return (values);
	}

	/** sets the status code and its text, e.g. 302 "Found" */
	public void setStatus(int status, String statusText) {
		this.status = status;
		this.statusText = statusText;
	}

	public int getStatus() {
		return (status);
	}

	String getStatusText() {
		return (statusText);
	}

	/** sets an error status; the body becomes the error text (plain text) */
	public void setError(int status, String message) {
		// Any custom status text is replaced by the usual one. Header fields added before are
		// kept.
		setStatus(status, statusText(status));
		contentType = "TEXT/PLAIN";
		content.reset();
		// For example, setError(403, "x") gives the body "403 Forbidden: x".
		println(status + " " + statusText + ": " + message);
	}

	/** the usual text of a status code */
	static String statusText(int status) {
		switch (status) {
		case 200:
			return ("OK");
		case 302:
			return ("Found");
		case 400:
			return ("Bad Request");
		case 401:
			return ("Unauthorized");
		case 403:
			return ("Forbidden");
		case 404:
			return ("Not Found");
		case 500:
			return ("Internal Server Error");
		default:
			// Unlisted codes get "OK" below 400 and "Error" from 400 up, e.g. 301 gives "OK" and
			// 503 gives "Error".
			return ((status < 400) ? "OK" : "Error");
		}
	}
}
