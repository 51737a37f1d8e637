package syteto.webadmininterface;

import java.util.Vector;

/**
 * Numbered lines of a text, shown as two HTML columns (line numbers and text). After a search
 * the matching lines are highlighted and the first one holds the jump anchor "searchMark".
 */
public class HtmlTextSearchObject
{
	private Vector lineNumbers = new Vector();
	private Vector lines = new Vector();
	private HtmlSearchResult result = null;

	public void add(int lineNumber, String line)
	{
		lineNumbers.addElement(new Integer(lineNumber));
		lines.addElement(line);
		// A new line discards the search so the result always has one entry per line; the
		// highlights are lost until the next search.
		result = null;
	}

	/**
	 * Searches the lines for the text, ignoring case.
	 * @return true if the text was found
	 */
	public boolean search(String text)
	{
		// Uses the anchor "searchMark", not "firstMatch", so the jump needs
		// javaScriptJumpToHrefTarget("#searchMark").
		result = new HtmlSearchResult(lines, text, "searchMark");
		return result.getMatchCount() > 0;
	}

	private HtmlSearchResult getResult()
	{
		// Without a search, the null pattern formats every line as plain HTML with no match.
		if (result == null)
			result = new HtmlSearchResult(lines, null);
		return result;
	}

	/**
	 * @return every line number between prefix and suffix; the numbers of matching lines in red
	 */
	public String getHtmlLineNumbers(String prefix, String suffix)
	{
		HtmlSearchResult r = getResult();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lineNumbers.size(); i++) {
			sb.append(prefix);
			if (r.matchLine(i))
				sb.append("<B><FONT COLOR=\"RED\">" + lineNumbers.elementAt(i) + "</FONT></B>");
			else
				sb.append(lineNumbers.elementAt(i));
			sb.append(suffix);
		}
		return sb.toString();
	}

	/**
	 * @return every line as HTML between prefix and suffix, the matches highlighted
	 */
	public String getHtmlLineText(String prefix, String suffix)
	{
		Vector formatted = getResult().getFormattedResult();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < formatted.size(); i++)
			sb.append(prefix + formatted.elementAt(i) + suffix);
		return sb.toString();
	}
}
