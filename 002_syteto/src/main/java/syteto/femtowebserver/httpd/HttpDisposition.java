package syteto.femtowebserver.httpd;

import syteto.femtowebserver.lib.Stdout;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One part of a multipart/form-data HTTP POST: its Content-Disposition attributes
 * (name, filename, ...), its Content-Type and its data.
 */
public class HttpDisposition {

	private Vector headerLines = new Vector();
	private Vector attributeNames = new Vector();
	private Vector attributeValues = new Vector();
	private String contentType = null;
	private byte[] data;

	/**
	 * @param header the header lines of the part
	 * @param data the data of the part
	 */
	public HttpDisposition(String[] header, byte[] data) {
		this.data = data;
		for (int i = 0; i < header.length; i++) {
			headerLines.addElement(header[i]);
			int pos = header[i].indexOf(':');
			// Skips lines without ':' and lines starting with ':', whose name would be empty.
			if (pos < 1) {
				continue;
			}
			String name = header[i].substring(0, pos).trim();
			String value = header[i].substring(pos + 1).trim();
			if (name.equalsIgnoreCase("Content-Disposition")) {
				// Several Content-Disposition lines append their attributes, and getAttributeValue
				// returns the first match.
				parseAttributes(value);
			} else if (name.equalsIgnoreCase("Content-Type")) {
				// the type and subtype are upper case, as in HttpRequest.getContentType()
				int sep = value.indexOf(';');
				if (sep == -1) {
					contentType = value.toUpperCase();
				} else {
					// Only the type is upper-cased; parameters keep their case. For example,
					// "text/plain; charset=UTF-8" becomes "TEXT/PLAIN; charset=UTF-8".
					contentType = value.substring(0, sep).toUpperCase() + value.substring(sep);
				}
			}
		}
	}

	private void parseAttributes(String value) {
		StringTokenizer st = new StringTokenizer(value, ";");
		if (st.hasMoreTokens()) {
			// The first token is the disposition type, not an attribute, so it is dropped.
			st.nextToken(); // form-data
		}
		while (st.hasMoreTokens()) {
			String tok = st.nextToken().trim();
			int pos = tok.indexOf('=');
			// Tokens without '=' or with an empty name are dropped.
			if (pos < 1) {
				continue;
			}
			String v = tok.substring(pos + 1).trim();
			// Surrounding quotes are stripped. A ';' inside a quoted value still splits it,
			// because the tokenizer ignores quotes.
			if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
				v = v.substring(1, v.length() - 1);
			}
			attributeNames.addElement(tok.substring(0, pos).trim());
			attributeValues.addElement(v);
		}
	}

	/** the names of the Content-Disposition attributes, in their order */
	public String[] getAttributeNames() {
		String[] names = new String[attributeNames.size()];
		attributeNames.copyInto(names);
		return (names);
	}

	/** the value of a Content-Disposition attribute (any case), or null */
	public String getAttributeValue(String name) {
		for (int i = 0; i < attributeNames.size(); i++) {
			if (((String) attributeNames.elementAt(i)).equalsIgnoreCase(name)) {
				return ((String) attributeValues.elementAt(i));
			}
		}
		return (null);
	}

	/** the form field name */
	public String getName() {
		return (getAttributeValue("name"));
	}

	/** the file name of an uploaded file, or null */
	public String getUploadFilename() {
		return (getAttributeValue("filename"));
	}

	/** the Content-Type of the part (type and subtype upper case), or null */
	public String getContentType() {
		return (contentType);
	}

	public byte[] getData() {
		return (data);
	}

	/** a form field that is not a file */
	public boolean isCgiParam() {
		// Field and file differ only in whether a filename attribute exists; an empty filename
		// still makes the part a file.
		return ((getName() != null) && (getUploadFilename() == null));
	}

	/** an uploaded file */
	public boolean isUploadFile() {
		return ((getName() != null) && (getUploadFilename() != null));
	}

	/** writes the header lines and the data length to the log */
	public void dump() {
		Vector v = new Vector();
		for (int i = 0; i < headerLines.size(); i++) {
			v.addElement("-> disposition: " + headerLines.elementAt(i));
		}
		v.addElement("-> disposition: " + ((data == null) ? 0 : data.length) + " bytes of data");
		Stdout.log(v);
	}
}
