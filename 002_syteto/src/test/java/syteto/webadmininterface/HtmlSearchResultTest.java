/*
 * Checks that HtmlSearchResult highlights a search pattern in lines of text regardless of case,
 * escapes the HTML and anchors the first hit. It also checks that HtmlTextSearchObject numbers its
 * lines and marks the line of a hit.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class HtmlSearchResultTest
{
	@Test
	public void matchesAreHighlightedAndFirstIsAnchored()
	{
		Vector lines = new Vector(Arrays.asList(new String[] { "<title>Login</title>", "no hit", "LOGIN and login" }));
		HtmlSearchResult r = new HtmlSearchResult(lines, "login");
		// Two of three lines hold the pattern and the third holds it twice, so the count is of
		// matching lines, not of hits.
		assertEquals(2, r.getMatchCount());
		assertTrue(r.matchLine(0));
		assertFalse(r.matchLine(1));
		assertTrue(r.matchLine(2));
		// An index past the last line gives false rather than failing.
		assertFalse(r.matchLine(3));
		String first = (String) r.getFormattedResult().elementAt(0);
		// Angle brackets of the text become numeric entities, and only the first hit gets the
		// anchor in front.
		assertTrue(first, first.startsWith("<A NAME=\"firstMatch\"></A>&#060;title&#062;<B>"));
		assertTrue(first, first.indexOf(">Login</FONT></B>") > 0);
		String third = (String) r.getFormattedResult().elementAt(2);
		assertEquals(-1, third.indexOf("NAME="));
		// Three parts mean two highlighted hits in the third line; the appended space keeps split
		// from dropping a trailing empty part.
		assertEquals(3, (third + " ").split("</FONT></B>").length);
		// Spaces become non-breaking entities even in a line without a hit.
		assertEquals("no&nbsp;hit", r.getFormattedResult().elementAt(1));
		assertTrue(HtmlSearchResult.javaScriptJumpToFirstMatch().indexOf("\"#firstMatch\"") > 0);
	}

	@Test
	public void noPatternMatchesNothing()
	{
		Vector lines = new Vector(Arrays.asList(new String[] { "a<b" }));
		HtmlSearchResult r = new HtmlSearchResult(lines, null);
		assertEquals(0, r.getMatchCount());
		assertEquals("a&#060;b", r.getFormattedResult().elementAt(0));
	}

	@Test
	public void textSearchObjectNumbersLinesAndMarksTheHit()
	{
		HtmlTextSearchObject o = new HtmlTextSearchObject();
		o.add(1, "HTTP/1.1 200 OK");
		o.add(3, "Content-Type: text/html");
		assertEquals("[1][3]", o.getHtmlLineNumbers("[", "]"));
		assertFalse(o.search("missing"));
		assertTrue(o.search("text/HTML"));
		// After a hit, the number of the matching line is wrapped in bold red.
		assertEquals("[1][<B><FONT COLOR=\"RED\">3</FONT></B>]", o.getHtmlLineNumbers("[", "]"));
		String text = o.getHtmlLineText("", "|");
		assertTrue(text, text.indexOf("|<A NAME=\"searchMark\"></A>Content-Type") > 0);
	}
}
