package syteto.webadmininterface;

import java.util.Vector;

/**
 * How the lines of a log file are read into requests: the comment tag, the field delimiter, what
 * each field holds, and the defaults for the request parts the log does not give. The default
 * definition reads the web server "common log format", e.g.
 * <pre>10.0.0.1 - - [10/Oct/2000:13:55:36 -0700] "GET /index.html HTTP/1.0" 200 2326</pre>
 */
public class ImportLogDataDefinition {

	public static final int MAX_FIELDS = 12;

	/** {value, label} */
	public static final String[][] FIELD_DELIMITERS = {
		{"space", "Space"},
		{"tab", "Tab"},
		{";", "Semicolon ;"},
		{",", "Comma ,"},
		{"|", "Vertical Bar |"}
	};

	private String commentTag = "#";
	private String fieldDelimiter = "space";
	private String defaultHttpMethod = "GET";
	private String defaultProtocol = "http";
	private String defaultHost = "localhost";
	private int defaultPort = 80;
	private ImportLogDataDefinitionField[] fields = new ImportLogDataDefinitionField[MAX_FIELDS];

	public ImportLogDataDefinition() {
		for (int i = 0; i < MAX_FIELDS; i++)
			fields[i] = new ImportLogDataDefinitionField(ImportLogDataDefinitionField.TYPE_IGNORE, "");
		// In the common log format, field 3 is "[10/Oct/2000:13:55:36 -0700]". It holds a space,
		// so the brackets keep it one field; without them it would split in two and shift the
		// request line off index 4.
		fields[3] = new ImportLogDataDefinitionField(ImportLogDataDefinitionField.TYPE_IGNORE, "brackets");
		// "GET /index.html HTTP/1.0" is quoted, so its spaces stay inside the one request line
		// field.
		fields[4] = new ImportLogDataDefinitionField(ImportLogDataDefinitionField.TYPE_REQUEST_LINE, "quotes");
	}

	public String getCommentTag() {
		return commentTag;
	}

	public String getFieldDelimiter() {
		return fieldDelimiter;
	}

	public String getDefaultHttpMethod() {
		return defaultHttpMethod;
	}

	public String getDefaultProtocol() {
		return defaultProtocol;
	}

	public String getDefaultHost() {
		return defaultHost;
	}

	public int getDefaultPort() {
		return defaultPort;
	}

	public ImportLogDataDefinitionField getField(int i) {
		return fields[i];
	}

	public boolean isCommentLine(String line) {
		return commentTag.length() > 0 && line.trim().startsWith(commentTag);
	}

	/**
	 * Splits a line into its fields. A field that starts with its field's opening character runs
	 * to the closing character (delimiters inside are kept) and is given without them. With the
	 * space delimiter, runs of spaces count as one.
	 */
	public String[] parseLine(String line) {
		// "space" and "tab" are names; any other value is used by its first character, e.g. ";" or
		// "|".
		char delimiter = fieldDelimiter.equals("space") ? ' ' : fieldDelimiter.equals("tab") ? '\t' : fieldDelimiter.charAt(0);
		Vector result = new Vector();
		int pos = 0;
		// A line gives at most MAX_FIELDS values; text after the twelfth field is dropped.
		while (pos < line.length() && result.size() < MAX_FIELDS) {
			// Only with the space delimiter are runs of spaces skipped. With other delimiters, two
			// delimiters in a row give an empty field.
			if (delimiter == ' ' && line.charAt(pos) == ' ') {
				pos++;
				continue;
			}
			// The enclosure rule is looked up by the index of the value being read, so it applies
			// to a column position.
			ImportLogDataDefinitionField field = fields[result.size()];
			char open = field.getOpenChar();
			int end;
			if (open != 0 && line.charAt(pos) == open) {
				end = line.indexOf(field.getCloseChar(), pos + 1);
				// An unclosed field runs to the end of the line.
				if (end == -1) end = line.length();
				result.addElement(line.substring(pos + 1, end));
				// Text between the closing character and the next delimiter is dropped. Without a
				// further delimiter, end is -1 and reading stops.
				end = line.indexOf(delimiter, end);
			} else {
				end = line.indexOf(delimiter, pos);
				result.addElement(line.substring(pos, (end == -1) ? line.length() : end));
			}
			if (end == -1) break;
			pos = end + 1;
		}
		String[] array = new String[result.size()];
		result.copyInto(array);
		return array;
	}

	/**
	 * @return the absolute URL and the method of the request a parsed line gives: {method, url}
	 */
	public String[] getRequest(String[] values) {
		// The port is kept as text, so a port field is taken as given, not checked as a number.
		String method = defaultHttpMethod, protocol = defaultProtocol, host = defaultHost, port = "" + defaultPort;
		String path = "/", query = null, url = null;
		for (int i = 0; i < values.length; i++) {
			String v = values[i].trim();
			// The values must come from parseLine, which keeps their count within the MAX_FIELDS
			// entries of fields.
			switch (fields[i].getFieldType()) {
				case ImportLogDataDefinitionField.TYPE_HTTP_METHOD: method = v; break;
				case ImportLogDataDefinitionField.TYPE_PROTOCOL: protocol = v; break;
				case ImportLogDataDefinitionField.TYPE_HOST: host = v; break;
				case ImportLogDataDefinitionField.TYPE_PORT: port = v; break;
				case ImportLogDataDefinitionField.TYPE_PATH: path = v; break;
				case ImportLogDataDefinitionField.TYPE_QUERY: query = v.startsWith("?") ? v.substring(1) : v; break;
				case ImportLogDataDefinitionField.TYPE_PATH_AND_QUERY: path = v; break;
				case ImportLogDataDefinitionField.TYPE_REQUEST_LINE: {
					// "GET /index.html HTTP/1.0" gives method GET and path /index.html; the
					// version is ignored.
					String[] parts = v.split(" +");
					if (parts.length >= 2) {
						method = parts[0];
						path = parts[1];
					} else if (parts.length == 1) {
						path = parts[0];
					}
					break;
				}
				case ImportLogDataDefinitionField.TYPE_URL: url = v; break;
			}
		}
		// An absolute URL field wins over protocol, host, port, path and query; only the method is
		// still applied.
		if (url != null) return new String[] {method, url};
		if (!path.startsWith("/")) path = "/" + path;
		if (query != null && query.length() > 0) path = path + "?" + query;
		boolean defaultPortOfProtocol = (protocol.equalsIgnoreCase("http") && port.equals("80")) || (protocol.equalsIgnoreCase("https") && port.equals("443"));
		return new String[] {method, protocol + "://" + host + (defaultPortOfProtocol ? "" : ":" + port) + path};
	}
}
