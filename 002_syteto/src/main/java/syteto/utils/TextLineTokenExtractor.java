package syteto.utils;

import java.util.Vector;

/**
 * Extracts tokens from the lines of a text (such as a HTTP response content) by a set of
 * TextLineTokenExtractorItem. Add the items, call extractTokens(), then read each item's result.
 */
public class TextLineTokenExtractor {

	/**
	 * The Vector is kept, not copied, so changes to it before extractTokens() are seen.
	 */
	private Vector lines = null;
	private Vector items = new Vector();

	/**
	 * @param lines the text lines (Strings).
	 */
	public TextLineTokenExtractor(Vector lines) {
		this.lines = lines;
	}

	public void addTokenExtractorItem(TextLineTokenExtractorItem item) {
		items.addElement(item);
	}

	/**
	 * Extracts the token of every item added.
	 */
	public void extractTokens() {
		// Items run in the order added, each over the same lines. A second call overwrites every
		// item's result.
		for (int i = 0; i < items.size(); i++) {
			((TextLineTokenExtractorItem) items.elementAt(i)).extract(lines);
		}
	}
}
