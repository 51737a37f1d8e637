package syteto.generator;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Collects the texts of a response that may serve as its content test string: the texts between
 * the HTML tags (without scripts, style sheets and comments), line by line and trimmed, so that
 * each one stands as it is in the content.
 */
public class ContentStringMap
{
	/** Texts shorter than this are not collected. */
	private static final int MIN_TOKEN_LENGTH = 4;

	private Vector tokens = new Vector();

	public ContentStringMap()
	{
	}

	/**
	 * Adds the texts of a response content.
	 */
	public void add(String content)
	{
		if (content == null)
			return;
		// Tags and comments are searched in a lower-cased copy, so "<SCRIPT>" matches "script".
		String lower = content.toLowerCase();
		boolean inTitle = false;
		int pos = 0;
		int length = content.length();
		while (pos < length)
		{
			int tagStart = content.indexOf('<', pos);
			if (tagStart < 0)
				tagStart = length;
			// This is the text before the next tag, or the rest of the content when no tag
			// follows.
			addText(content.substring(pos, tagStart), inTitle);
			if (tagStart >= length)
				break;

			if (lower.startsWith("<!--", tagStart))
			{
				// A comment is skipped whole, with any tags in it; an unclosed comment ends the
				// scan.
				int end = lower.indexOf("-->", tagStart + 4);
				pos = (end < 0) ? length : end + 3;
				continue;
			}
			int tagEnd = content.indexOf('>', tagStart);
			// An unclosed tag ends the scan, and the text after it is not collected.
			if (tagEnd < 0)
				break;
			String tagName = tagName(lower, tagStart + 1, tagEnd);
			pos = tagEnd + 1;
			if (tagName.equals("script") || tagName.equals("style"))
			{
				// The scan jumps to the closing tag, so script and style bodies are never
				// collected; the closing tag is then read like any other tag.
				int end = lower.indexOf("</" + tagName, pos);
				if (end < 0)
					break;
				pos = end;
			}
			else if (tagName.equals("title"))
				inTitle = true;
			else if (tagName.equals("/title"))
				inTitle = false;
		}
	}

	private static String tagName(String lower, int start, int end)
	{
		int i = start;
		// A leading '/' stays in the name, so "</title>" gives "/title".
		if ((i < end) && (lower.charAt(i) == '/'))
			i++;
		while ((i < end) && Character.isLetterOrDigit(lower.charAt(i)))
			i++;
		return lower.substring(start, i);
	}

	private void addText(String text, boolean inTitle)
	{
		int start = 0;
		// The <= makes one pass for empty text and one after a trailing line break; the empty
		// tokens these give are dropped by the length check.
		while (start <= text.length())
		{
			int end = start;
			while ((end < text.length()) && (text.charAt(end) != '\n') && (text.charAt(end) != '\r'))
				end++;
			String token = text.substring(start, end).trim();
			// Texts shorter than 4 characters after trimming are dropped.
			if (token.length() >= MIN_TOKEN_LENGTH)
				tokens.addElement(new ContentStringResult(token, inTitle));
			start = end + 1;
		}
	}

	/**
	 * Keeps each text once, at its first place, and counts how often it occurred.
	 */
	public void removeDuplicated()
	{
		Hashtable first = new Hashtable();
		Vector unique = new Vector();
		for (int i = 0; i < tokens.size(); i++)
		{
			ContentStringResult result = (ContentStringResult) tokens.elementAt(i);
			// Texts are keyed by their text only, so the same text in and out of the title counts
			// as one and keeps the title flag of its first place.
			ContentStringResult kept = (ContentStringResult) first.get(result.getToken());
			if (kept != null)
				kept.addOccurrence();
			else
			{
				first.put(result.getToken(), result);
				unique.addElement(result);
			}
		}
		tokens = unique;
	}

	/**
	 * The collected texts in the order of the content, or null if there are none.
	 */
	public ContentStringResult[] getTokenStrings()
	{
		// This returns null, not an empty array, when no text was collected.
		if (tokens.size() == 0)
			return null;
		ContentStringResult[] results = new ContentStringResult[tokens.size()];
		tokens.copyInto(results);
		return results;
	}
}
