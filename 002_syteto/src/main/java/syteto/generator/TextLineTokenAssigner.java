package syteto.generator;

import java.util.Vector;

/**
 * Replaces tokens of the lines of a text (a request content) by vars. The lines are split as
 * BufferedReader.readLine() splits them; each line becomes a list of fragments of plain text and
 * vars, so that the generated program can put the line together again.
 */
public class TextLineTokenAssigner
{
	private String[] lines = null;
	// per line: the replaced tokens as int[] {start, end} and their fragments, in line order
	private Vector[] replacedRanges = null;
	private Vector[] replacedFragments = null;

	/**
	 * @param text  the text, null is taken as empty text
	 */
	public TextLineTokenAssigner(String text)
	{
		Vector v = new Vector();
		if (text != null)
		{
			int start = 0;
			int i = 0;
			while (i < text.length())
			{
				char c = text.charAt(i);
				// Each of \r, \n and \r\n ends a line, as in BufferedReader.readLine().
				if (c == '\r' || c == '\n')
				{
					v.addElement(text.substring(start, i));
					// \r\n counts as one line break, so it gives no extra empty line.
					if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
						i++;
					start = i + 1;
				}
				i++;
			}
			// A trailing line break adds no empty last line: "a\n" gives one line, "a\n\nb" three.
			if (start < text.length())
				v.addElement(text.substring(start));
		}
		// Null or empty text gives no lines, so nothing can be replaced.
		lines = (String[]) v.toArray(new String[v.size()]);
		replacedRanges = new Vector[lines.length];
		replacedFragments = new Vector[lines.length];
		for (int i = 0; i < lines.length; i++)
		{
			replacedRanges[i] = new Vector();
			replacedFragments[i] = new Vector();
		}
	}

	/**
	 * Replaces the token the item selects by the item's var. Nothing happens if the pattern, the
	 * line or the token is not found, or if the token is already replaced.
	 *
	 * @param item  the assigner item
	 * @param fromRecording  true: the fragment holds the recorded value as text, false: the var name
	 */
	public void applyAssignerItem(TextLineTokenAssignerItem item, boolean fromRecording)
	{
		String pattern = item.getSearchPattern();
		if (pattern == null || pattern.length() == 0)
			return;
		for (int i = 0; i < lines.length; i++)
		{
			// Each line is searched on its own, so a pattern never matches across a line break.
			int pos = patternPosition(item.getSearchPatternPosition(), lines[i], pattern);
			if (pos == -1)
				continue;

			// only the first matching line counts
			int lineIndex = i;
			// The token search starts right after the pattern, on the same line.
			int from = pos + pattern.length();
			if (item.getLineOffset() != 0)
			{
				// With a line offset, the token is searched from the start of the other line; an
				// offset beyond the text replaces nothing.
				lineIndex = i + item.getLineOffset();
				from = 0;
				if (lineIndex < 0 || lineIndex >= lines.length)
					return;
			}
			int[] range = findToken(lines[lineIndex], from, item.getDelimiters(), item.getTokenNumber());
			if (range == null)
				return;
			TextLineTokenAssignerFragment fragment;
			// A recorded value, if set, is used instead of the text found in the line.
			if (fromRecording)
				fragment = new TextLineTokenAssignerFragment(TextLineTokenAssignerFragment.FRAGMENT_TYPE_TEXT, item.getRecordedValue() == null ? lines[lineIndex].substring(range[0], range[1]) : item.getRecordedValue());
			else
				fragment = new TextLineTokenAssignerFragment(TextLineTokenAssignerFragment.FRAGMENT_TYPE_VAR, item.getVarName());
			addRange(lineIndex, range, fragment);
			return;
		}
	}

	/**
	 * @return per line a Vector of TextLineTokenAssignerFragment; a line without replaced tokens
	 *         is one text fragment (of the empty string for an empty line)
	 */
	public Vector[] getLineFragments()
	{
		Vector[] result = new Vector[lines.length];
		for (int i = 0; i < lines.length; i++)
		{
			result[i] = new Vector();
			int pos = 0;
			for (int j = 0; j < replacedRanges[i].size(); j++)
			{
				int[] range = (int[]) replacedRanges[i].elementAt(j);
				// Ranges are kept in rising start order, so pos only grows and the text between
				// them becomes text fragments.
				if (range[0] > pos)
					result[i].addElement(new TextLineTokenAssignerFragment(TextLineTokenAssignerFragment.FRAGMENT_TYPE_TEXT, lines[i].substring(pos, range[0])));
				result[i].addElement(replacedFragments[i].elementAt(j));
				pos = range[1];
			}
			// An empty line still gives one empty text fragment, so the line is not lost.
			if (pos < lines[i].length() || result[i].size() == 0)
				result[i].addElement(new TextLineTokenAssignerFragment(TextLineTokenAssignerFragment.FRAGMENT_TYPE_TEXT, lines[i].substring(pos)));
		}
		return result;
	}

	private void addRange(int lineIndex, int[] range, TextLineTokenAssignerFragment fragment)
	{
		Vector ranges = replacedRanges[lineIndex];
		// By default the range is appended after all ranges that start earlier.
		int insertAt = ranges.size();
		for (int j = 0; j < ranges.size(); j++)
		{
			int[] r = (int[]) ranges.elementAt(j);
			// tokens do not overlap partly, so an equal start means the same token
			if (r[0] == range[0])
				return;
			// It is inserted before the first range that starts later, keeping the start order;
			// the fragment vector gets the same index to stay in step.
			if (r[0] > range[0])
			{
				insertAt = j;
				break;
			}
		}
		ranges.insertElementAt(range, insertAt);
		replacedFragments[lineIndex].insertElementAt(fragment, insertAt);
	}

	/**
	 * Same matching as TextLineTokenExtractorItem: 1 = starts with, 3 = ends with, else contains.
	 */
	private static int patternPosition(int searchPatternPosition, String line, String pattern)
	{
		switch (searchPatternPosition)
		{
			case 1:
				return line.startsWith(pattern) ? 0 : -1;
			// With no line offset the token search then starts at the line end and finds no token.
			case 3:
				return line.endsWith(pattern) ? line.length() - pattern.length() : -1;
			default:
				return line.indexOf(pattern);
		}
	}

	/**
	 * @return start and end index of the nth token of the line from index from on, adjacent
	 *         delimiters counting as one (as StringTokenizer), or null if there is no such token
	 */
	private static int[] findToken(String line, int from, String delimiters, int tokenNumber)
	{
		// With null delimiters there are none, so the rest of the line from "from" is one token.
		if (delimiters == null)
			delimiters = "";
		int counter = 0;
		int i = from;
		while (i < line.length())
		{
			// A run of delimiters is skipped as one, so "a,,b" with "," gives the tokens a and b.
			while (i < line.length() && delimiters.indexOf(line.charAt(i)) != -1)
				i++;
			if (i >= line.length())
				break;
			int start = i;
			while (i < line.length() && delimiters.indexOf(line.charAt(i)) == -1)
				i++;
			counter++;
			// Token numbers count from 1; a number of 0 or less never matches and gives null.
			if (counter == tokenNumber)
				return new int[] {start, i};
		}
		return null;
	}
}
