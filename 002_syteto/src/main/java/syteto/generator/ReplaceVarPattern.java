package syteto.generator;

import syteto.proxysniffer.ProxySnifferVar;

/**
 * Replaces the first {$var-name} pattern of a known var in the text of a Java string constant by
 * the var itself: "abc{$x}def" becomes "abc" + x + "def" once the text is put between quotes.
 * Patterns of unknown var names stay as they are. Call again with the result until varReplaced()
 * is false to replace all patterns.
 */
public class ReplaceVarPattern
{
	private String result = null;
	private boolean varReplaced = false;

	/**
	 * @param text  text of a Java string constant (already converted by StringToJava)
	 * @param vars  the vars which may be referenced
	 */
	public ReplaceVarPattern(String text, ProxySnifferVar[] vars)
	{
		result = text;
		if (text == null || vars == null)
			return;

		int start = text.indexOf("{$");
		while (start != -1)
		{
			// A "{$" without a closing "}" ends the search and leaves the text unchanged.
			int end = text.indexOf("}", start + 2);
			if (end == -1)
				return;
			String name = text.substring(start + 2, end);
			for (int i = 0; i < vars.length; i++)
			{
				if (vars[i].getName().equals(name))
				{
					// This closes the string constant, adds the var and opens it again: "a{$x}b"
					// becomes a" + x + "b.
					result = text.substring(0, start) + "\" + " + name + " + \"" + text.substring(end + 1);
					varReplaced = true;
					// Only one pattern is replaced per call; the caller repeats with getResult().
					return;
				}
			}
			// An unknown name is skipped, and the search goes on after its "{$".
			start = text.indexOf("{$", start + 2);
		}
	}

	/**
	 * @return the text with the pattern replaced, or the unchanged text
	 */
	public String getResult()
	{
		return result;
	}

	/**
	 * @return true if a pattern has been replaced
	 */
	public boolean varReplaced()
	{
		return varReplaced;
	}
}
