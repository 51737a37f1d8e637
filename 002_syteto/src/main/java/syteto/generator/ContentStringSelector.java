package syteto.generator;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Rates the texts of a response as content test strings and picks the best one. A good test
 * string is a text of some words that will not change from call to call: texts with digits (dates,
 * counters, ids) or with code characters are rated down, the title of a page up, and texts that
 * stand more than once in the page a little down.
 */
public class ContentStringSelector
{
	/** The least quality of a text that is picked. */
	private static final float MIN_DECISION_QUALITY = 0.3f;

	private ContentStringResult[] results;

	public ContentStringSelector(ContentStringResult[] results)
	{
		this.results = results;
	}

	/**
	 * Rates all texts and sorts them by rising quality, so that the best is the last one.
	 *
	 * @return the best text, or null if none is good enough.
	 */
	public String getDecision()
	{
		if ((results == null) || (results.length == 0))
			return null;
		for (int i = 0; i < results.length; i++)
			results[i].setQuality(rate(results[i]));
		// The ascending sort puts the best text last; the array handed to the constructor is
		// reordered too.
		Arrays.sort(results, new Comparator() {
			public int compare(Object o1, Object o2)
			{
				return Float.compare(((ContentStringResult) o1).getQuality(), ((ContentStringResult) o2).getQuality());
			}
		});
		ContentStringResult best = results[results.length - 1];
		if (best.getQuality() < MIN_DECISION_QUALITY)
			return null;
		return best.getToken();
	}

	static float rate(ContentStringResult result)
	{
		String token = result.getToken();
		int length = token.length();
		int letters = 0;
		int digits = 0;
		int blanks = 0;
		int codeChars = 0;
		for (int i = 0; i < length; i++)
		{
			char c = token.charAt(i);
			if (Character.isLetter(c))
				letters++;
			else if (Character.isDigit(c))
				digits++;
			else if (Character.isWhitespace(c))
				blanks++;
			else if ("{}[]();=<>&|\\$%@^~`\"".indexOf(c) >= 0)
				codeChars++;
		}
		// A text with fewer than 3 letters is unusable.
		if (letters < 3)
			return 0;

		// length: best from 10 to 40 characters
		float quality;
		// Short texts of 4 to 9 chars rise from 0.4 to 0.7. Above 40 chars the quality falls 0.01
		// per char, down to 0.2.
		if (length < 10)
			quality = 0.4f + 0.06f * (length - 4);
		else if (length <= 40)
			quality = 1.0f;
		else
			quality = Math.max(0.2f, 1.0f - (length - 40) / 100f);

		// This is the share of letters among the non-blank chars: "Hello World" gives 10/10 = 1.
		// The divisor is at least 3, since letters are not blanks.
		quality *= (float) letters / (float) (length - blanks);
		// Each digit costs three times its share: 2 digits in 20 chars give 1 - 0.3 = 0.7.
		quality *= Math.max(0f, 1.0f - 3f * digits / length);
		// Code characters cost five times their share, so 20 percent of them gives 0.
		quality *= Math.max(0f, 1.0f - 5f * codeChars / length);
		if (blanks > 0)
			quality *= 1.1f;
		if (result.isInTitle())
			quality *= 1.2f;
		if (result.getOccurrences() > 1)
			quality *= 0.8f;
		// The boosts for blanks and title can push the value above 1, so the result is capped.
		return Math.min(1.0f, quality);
	}
}
