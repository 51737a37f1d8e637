package syteto.utils;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Extracts the nth token after a text pattern from a list of text lines.<br>
 * The first line that starts with, contains or ends with the search pattern (see the
 * search pattern positions) is the matching line. With a line offset of 0 the text after the
 * pattern in that line is split into tokens; with an offset n the whole line n lines below
 * (or above, if n is negative) is split. The delimiters are a set of single characters,
 * and adjacent delimiters count as one (as in Lib.extractTextToken). Tokens are counted from 1.
 */
public class TextLineTokenExtractorItem {

	/**
	 * Search pattern position: the line starts with the pattern.
	 */
	public static final int LINE_STARTS_WITH_PATTERN = 1;
	/**
	 * Search pattern position: the line contains the pattern.
	 */
	public static final int LINE_CONTAINS_PATTERN = 2;
	/**
	 * Search pattern position: the line ends with the pattern.
	 */
	public static final int LINE_ENDS_WITH_PATTERN = 3;

	private int searchPatternPosition = LINE_CONTAINS_PATTERN;
	private String searchPattern = null;
	private int lineOffset = 0;
	private String delimiters = null;
	private int tokenNumber = 1;
	private boolean extractAllTokens = false;

	private String resultToken = null;
	private String[] allTokens = new String[0];

	public TextLineTokenExtractorItem(int searchPatternPosition, String searchPattern, int lineOffset, String delimiters, int tokenNumber) {
		this.searchPatternPosition = searchPatternPosition;
		this.searchPattern = searchPattern;
		this.lineOffset = lineOffset;
		this.delimiters = delimiters;
		this.tokenNumber = tokenNumber;
	}

	/**
	 * Keep all tokens of the line, not only the nth (see getAllTokens).
	 */
	public void setExtractAllTokens() {
		extractAllTokens = true;
	}

	/**
	 * Get the Java source text of a search pattern position, for generated programs.
	 */
	public static String searchPatternPositionToJavaVar(int searchPatternPosition) {
		switch (searchPatternPosition) {
			case LINE_STARTS_WITH_PATTERN:
				return "TextLineTokenExtractorItem.LINE_STARTS_WITH_PATTERN";
			case LINE_CONTAINS_PATTERN:
				return "TextLineTokenExtractorItem.LINE_CONTAINS_PATTERN";
			case LINE_ENDS_WITH_PATTERN:
				return "TextLineTokenExtractorItem.LINE_ENDS_WITH_PATTERN";
		}
		// An unknown position is written as its plain number.
		return "" + searchPatternPosition;
	}

	/**
	 * Extract the token from the lines (called by TextLineTokenExtractor).
	 */
	void extract(Vector lines) {
		// Results are cleared first, so a run without a match never keeps the previous run's
		// token.
		resultToken = null;
		allTokens = new String[0];
		// An empty pattern would match every line, so a null or empty pattern finds nothing.
		if ((lines == null) || (searchPattern == null) || (searchPattern.length() == 0)) {
			return;
		}
		// Only the first matching line counts. If its offset target is unusable, later matches are
		// not tried.
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (line == null) {
				continue;
			}
			int pos = patternPosition(line);
			if (pos == -1) {
				continue;
			}
			String text;
			if (lineOffset == 0) {
				// This is the text after the pattern. E.g. line "id=42;x" with pattern "id=" gives
				// "42;x". With LINE_ENDS_WITH_PATTERN it is always empty, so no token is found.
				text = line.substring(pos + searchPattern.length());
			} else {
				int target = i + lineOffset;
				// A target line before the first line, after the last line, or null means nothing
				// is found.
				if ((target < 0) || (target >= lines.size()) || (lines.elementAt(target) == null)) {
					return;
				}
				text = (String) lines.elementAt(target);
			}
			tokenize(text);
			return;
		}
	}

	/**
	 * @return the index of the pattern in the line if the line matches, else -1
	 */
	private int patternPosition(String line) {
		switch (searchPatternPosition) {
			case LINE_STARTS_WITH_PATTERN:
				return line.startsWith(searchPattern) ? 0 : -1;
			case LINE_ENDS_WITH_PATTERN:
				return line.endsWith(searchPattern) ? line.length() - searchPattern.length() : -1;
			default:
				// This covers LINE_CONTAINS_PATTERN and any unknown position value.
				return line.indexOf(searchPattern);
		}
	}

	private void tokenize(String text) {
		// With no delimiters, StringTokenizer returns a non-empty text as one single token.
		StringTokenizer st = new StringTokenizer(text, delimiters == null ? "" : delimiters);
		Vector tokens = new Vector();
		int counter = 0;
		while (st.hasMoreTokens()) {
			counter++;
			String token = st.nextToken();
			// Tokens count from 1, and adjacent delimiters merge. E.g. "a, b,,c" with ", " gives
			// a, b, c, and token 3 is "c". A number of 0 or past the end leaves the result null.
			if (counter == tokenNumber) {
				resultToken = token;
			}
			if (extractAllTokens) {
				tokens.addElement(token);
			}
		}
		// Stays empty unless setExtractAllTokens() was called.
		allTokens = (String[]) tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * @return the nth token, or null if the pattern, the line or the token was not found
	 */
	public String getResultToken() {
		return resultToken;
	}

	/**
	 * @return all tokens of the line if setExtractAllTokens() was called, else an empty array
	 */
	public String[] getAllTokens() {
		return allTokens;
	}
}
