package syteto.webadmininterface;

/**
 * One field of a log line as ImportLogDataDefinition reads it: what the field holds and the
 * characters it may be enclosed in.
 */
public class ImportLogDataDefinitionField {

	/**
	 * The type values are indexes into FIELD_TYPE_TEXTS, so the two must stay in the same order.
	 */
	public static final int TYPE_IGNORE = 0;
	public static final int TYPE_HTTP_METHOD = 1;
	public static final int TYPE_PROTOCOL = 2;
	public static final int TYPE_HOST = 3;
	public static final int TYPE_PORT = 4;
	public static final int TYPE_PATH = 5;
	public static final int TYPE_QUERY = 6;
	public static final int TYPE_PATH_AND_QUERY = 7;
	public static final int TYPE_REQUEST_LINE = 8;
	public static final int TYPE_URL = 9;

	private static final String[] FIELD_TYPE_TEXTS = {
		"---", "HTTP Method", "Protocol", "Host", "Port", "URL Path", "Query String",
		"URL Path + Query", "Request Line (Method Path Version)", "Absolute URL"
	};

	/** {value, label}; the value names the opening and closing character */
	public static final String[][] FIELD_ENCLOSED_CHARS = {
		{"", "none"},
		{"quotes", "\"...\""},
		{"brackets", "[...]"},
		{"apostrophes", "'...'"}
	};

	private int fieldType;
	private String fieldEnclosedChars;

	public ImportLogDataDefinitionField(int fieldType, String fieldEnclosedChars) {
		this.fieldType = fieldType;
		this.fieldEnclosedChars = fieldEnclosedChars;
	}

	public int getFieldType() {
		return fieldType;
	}

	public String getFieldEnclosedChars() {
		return fieldEnclosedChars;
	}

	/**
	 * Out-of-range types show as "---" instead of throwing.
	 */
	public static String getFieldTypeText(int fieldType) {
		if (fieldType < 0 || fieldType >= FIELD_TYPE_TEXTS.length)
			return "---";
		return FIELD_TYPE_TEXTS[fieldType];
	}

	/** @return the opening character, or 0 if the field is not enclosed */
	char getOpenChar() {
		// Any value other than the three names means not enclosed.
		if (fieldEnclosedChars.equals("quotes")) return '"';
		if (fieldEnclosedChars.equals("brackets")) return '[';
		if (fieldEnclosedChars.equals("apostrophes")) return '\'';
		return 0;
	}

	char getCloseChar() {
		char open = getOpenChar();
		// Only brackets close with a different character; quotes and apostrophes close with the
		// same one.
		return (open == '[') ? ']' : open;
	}
}
