package syteto.webadmininterface;

import syteto.utils.Lib;

import java.util.Vector;

/**
 * Searches the lines of a text for a pattern (ignoring case) and formats the lines as HTML: the
 * matches are highlighted and the first matching line holds the jump anchor "firstMatch".
 */
public class HtmlSearchResult
{
	private static final String MATCH_START = "<B><FONT COLOR=\"RED\" style=\"background-color:#FFFF00\">";
	private static final String MATCH_END = "</FONT></B>";

	private Vector formattedResult = new Vector();
	private boolean[] matches;
	private int matchCount = 0;

	/**
	 * @param lines the lines of the text (Strings)
	 * @param pattern the text searched for; null or "" searches nothing
	 */
	public HtmlSearchResult(Vector lines, String pattern)
	{
		this(lines, pattern, "firstMatch");
	}

	HtmlSearchResult(Vector lines, String pattern, String anchorName)
	{
		matches = new boolean[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			// String.valueOf turns a null element into the text "null" instead of throwing.
			String line = String.valueOf(lines.elementAt(i));
			String formatted = formatLine(line, pattern);
			matches[i] = (formatted != null);
			if (formatted == null) {
				formatted = Lib.toHtmlText(line, true);
			} else {
				// The anchor goes only before the first matching line; matchCount counts lines,
				// not occurrences.
				if (matchCount == 0)
					formatted = "<A NAME=\"" + anchorName + "\"></A>" + formatted;
				matchCount++;
			}
			formattedResult.addElement(formatted);
		}
	}

	/**
	 * @return the line as HTML with the matches highlighted, or null if the pattern isn't in it
	 */
	private static String formatLine(String line, String pattern)
	{
		if (pattern == null || pattern.length() == 0)
			return null;
		int pos = indexOfIgnoreCase(line, pattern, 0);
		if (pos == -1)
			return null;
		StringBuffer sb = new StringBuffer();
		int start = 0;
		while (pos != -1) {
			// Each piece is escaped on its own so the highlight tags stay markup and the match
			// positions still refer to the raw line.
			sb.append(Lib.toHtmlText(line.substring(start, pos), true));
			sb.append(MATCH_START + Lib.toHtmlText(line.substring(pos, pos + pattern.length()), true) + MATCH_END);
			// Searching resumes after the match, so matches never overlap: "aa" in "aaa" is
			// highlighted once.
			start = pos + pattern.length();
			pos = indexOfIgnoreCase(line, pattern, start);
		}
		sb.append(Lib.toHtmlText(line.substring(start), true));
		return sb.toString();
	}

	private static int indexOfIgnoreCase(String line, String pattern, int from)
	{
		// Stops where the pattern no longer fits; regionMatches with true compares char by char
		// ignoring case.
		for (int i = from; i + pattern.length() <= line.length(); i++) {
			if (line.regionMatches(true, i, pattern, 0, pattern.length()))
				return i;
		}
		return -1;
	}

	/**
	 * @return the lines as HTML (Strings), one per input line
	 */
	public Vector getFormattedResult()
	{
		return formattedResult;
	}

	/**
	 * @return the number of lines that contain the pattern
	 */
	public int getMatchCount()
	{
		return matchCount;
	}

	/**
	 * @param line line index, from 0
	 */
	public boolean matchLine(int line)
	{
		return line >= 0 && line < matches.length && matches[line];
	}

	/**
	 * @return a script that scrolls the page to the first match
	 */
	public static String javaScriptJumpToFirstMatch()
	{
		return javaScriptJumpToHrefTarget("#firstMatch");
	}

	/**
	 * @return a script that scrolls the page to the target (e.g. "#anchor")
	 */
	public static String javaScriptJumpToHrefTarget(String target)
	{
		return "<script type=\"text/javascript\">\n<!--\nwindow.location.href = \"" + target + "\";\n// -->\n</script>\n";
	}
}
