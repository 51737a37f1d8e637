/*
 * Runs three extractor items over a three-line text. One takes a token from the line that starts
 * with a pattern, one takes tokens from the line after the line containing a pattern, and one has
 * a pattern that matches no line.
 */
package syteto.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

public class TextLineTokenExtractorTest {

	private static Vector lines() {
		Vector v = new Vector();
		v.addElement("HEADER");
		v.addElement("session: id=4711; path=/app");
		v.addElement("12,34,,56");
		return v;
	}

	@Test
	public void nthTokenAndAllTokensAfterPattern() {
		TextLineTokenExtractor extractor = new TextLineTokenExtractor(lines());
		TextLineTokenExtractorItem sameLine = new TextLineTokenExtractorItem(
				TextLineTokenExtractorItem.LINE_STARTS_WITH_PATTERN, "session:", 0, " =;", 2);
		// Line offset 1 takes the line after the one containing "path=", that is "12,34,,56"; with
		// extract all tokens set, the item also keeps every token of that line.
		TextLineTokenExtractorItem nextLine = new TextLineTokenExtractorItem(
				TextLineTokenExtractorItem.LINE_CONTAINS_PATTERN, "path=", 1, ",", 3);
		nextLine.setExtractAllTokens();
		TextLineTokenExtractorItem notFound = new TextLineTokenExtractorItem(
				TextLineTokenExtractorItem.LINE_ENDS_WITH_PATTERN, "session:", 0, " ", 1);
		extractor.addTokenExtractorItem(sameLine);
		extractor.addTokenExtractorItem(nextLine);
		extractor.addTokenExtractorItem(notFound);
		extractor.extractTokens();

		assertEquals("4711", sameLine.getResultToken());
		assertEquals("56", nextLine.getResultToken());
		// The empty field between ",," does not appear as a token.
		assertArrayEquals(new String[] { "12", "34", "56" }, nextLine.getAllTokens());
		// No line ends with "session:", so the result is null and the token list is empty rather
		// than null.
		assertNull(notFound.getResultToken());
		assertEquals(0, notFound.getAllTokens().length);
	}
}
