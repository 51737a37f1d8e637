package syteto.webadmininterface;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses an input of integer ranges such as "1-3,5,8-10" and tells whether a number lies in one
 * of them. The input is valid when it names at least one range, every range is a number or
 * "from-to" with from <= to, and all numbers lie between min and max.
 */
public class IntInputRanges
{
	private Vector ranges = new Vector();     // int[2] {from, to}
	private boolean valid = false;

	public IntInputRanges(String input, int min, int max)
	{
		if (input == null)
			return;
		// StringTokenizer gives no empty tokens, so "1,,3" reads as "1,3". An empty input gives no
		// range and stays invalid.
		StringTokenizer tok = new StringTokenizer(input, ",");
		try {
			while (tok.hasMoreTokens()) {
				String range = tok.nextToken().trim();
				// The search starts at index 1, so a leading minus is kept as a sign: "-5" is one
				// number, "-5--2" is -5 to -2.
				int pos = range.indexOf('-', 1);
				int from, to;
				if (pos == -1) {
					from = to = Integer.parseInt(range);
				} else {
					from = Integer.parseInt(range.substring(0, pos).trim());
					to = Integer.parseInt(range.substring(pos + 1).trim());
				}
				// One bad range leaves the whole input invalid.
				if (from > to || from < min || to > max)
					return;
				ranges.addElement(new int[] { from, to });
			}
		} catch (NumberFormatException e) {
			return;
		}
		valid = ranges.size() > 0;
	}

	public boolean isValid()
	{
		return valid;
	}

	/**
	 * @return true if i lies in one of the ranges
	 */
	public boolean inRange(int i)
	{
		// Ranges may overlap; the first one that matches answers.
		for (int n = 0; n < ranges.size(); n++) {
			int[] range = (int[]) ranges.elementAt(n);
			if (i >= range[0] && i <= range[1])
				return true;
		}
		return false;
	}
}
