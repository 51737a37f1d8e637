/*
 * Checks three XML readers. XmlContentParser reads and edits node text and attributes addressed by
 * a tag path and a 1-based occurrence, then writes the document back. SmallXMLParser throws
 * MalformedXMLException on unbalanced input. SmallXMLParserHTML renders a document as escaped HTML
 * with links that pass path, occurrence and value into a caller-supplied URL template. The sample
 * mixes a prolog, a DOCTYPE with an internal entity, comments and CDATA, so write-back has to keep
 * each of them.
 */
package com.velvino.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import syteto.utils.XmlContentParser;

import org.junit.Test;

public class SmallXMLParserTest {

	private static final String XML = "<?xml version=\"1.0\"?>\n"
			+ "<!DOCTYPE list [<!ENTITY e \"x\">]>\n"
			+ "<!-- items -->\n"
			+ "<list version=\"1\">\n"
			+ "  <item id=\"a\"><name>first</name><price>10</price></item>\n"
			+ "  <item id=\"b\"><name>second</name><note><![CDATA[<raw> & text]]></note></item>\n"
			+ "  <item id=\"c\"><name>third</name><!-- no price --></item>\n"
			+ "</list>";

	@Test
	public void xmlContentParserReadsAndEditsByPathAndOccurrence() {
		XmlContentParser parser = new XmlContentParser(XML, null);
		// A path lists every tag from the root, written one after another. The third item's name
		// is occurrence 3, and occurrence 4, past the last match, yields null rather than an
		// exception.
		assertEquals("first", parser.getNodeValue("<list><item><name>", 1));
		assertEquals("third", parser.getNodeValue("<list><item><name>", 3));
		assertNull(parser.getNodeValue("<list><item><name>", 4));
		assertEquals("10", parser.getNodeValue("<list><item><price>", 1));
		// The attribute is looked up on the element the path and occurrence select; an unknown
		// attribute name gives null.
		assertEquals("b", parser.getAttributeValue("<list><item>", 2, "id"));
		assertEquals("1", parser.getAttributeValue("<list>", 1, "version"));
		assertNull(parser.getAttributeValue("<list><item>", 2, "nosuch"));

		// In the second name, "second", the matched "sec" is replaced by "2nd-", which gives the
		// "2nd-ond" asserted below.
		parser.setNodeValuePattern("<list><item><name>", 2, "sec", 0, "2nd-");
		parser.setAttributeValue("<list><item>", 3, "id", "z");
		String edited = parser.getXMLAsText();
		assertTrue(edited, edited.contains("<name>2nd-ond</name>"));
		assertTrue(edited, edited.contains("<item id=\"z\"><name>third</name>"));
		// The DOCTYPE's internal subset comes back with line breaks around the entity declaration,
		// so the written text is not byte-identical to the input; the rest of the prolog is kept.
		assertTrue(edited, edited.startsWith("<?xml version=\"1.0\"?>\n<!DOCTYPE list [\n<!ENTITY e \"x\">\n]>\n<!-- items -->\n<list version=\"1\">"));
		assertTrue(edited, edited.contains("<note><![CDATA[<raw> & text]]></note>"));
		assertTrue(edited, edited.contains("<!-- no price -->"));

		// the edited text parses again, with the edits in place
		XmlContentParser again = new XmlContentParser(edited, null);
		assertEquals("2nd-ond", again.getNodeValue("<list><item><name>", 2));
		assertEquals("z", again.getAttributeValue("<list><item>", 3, "id"));
		// Parsing the written text and writing it again gives the same string, so a second round
		// trip changes nothing more.
		assertEquals(edited, again.getXMLAsText());
	}

	@Test
	public void unclosedOrMismatchedTagsAreMalformed() {
		// Each sample breaks one rule: an element left open, closing tags crossed, a stray closing
		// tag, an unclosed attribute quote, an unclosed comment, a tag cut off before its '>'.
		String[] bad = { "<a><b>x</b>", "<a><b>x</a></b>", "<a>x</a></b>", "<a><b x=\"1></b></a>", "<a><!-- open </a>", "<a" };
		for (int i = 0; i < bad.length; i++) {
			try {
				new SmallXMLParser(bad[i]);
				fail(bad[i]);
			} catch (MalformedXMLException e) {
				// expected
			}
		}
	}

	@Test
	public void htmlKeepsTextBeforeAShortTagAndTheTreeBeforeATrailingComment() throws Exception {
		// Neither the short tag after the text nor the comment after the root may drop earlier
		// content: the root tag shows escaped, and x is still closed into a link.
		String html = new SmallXMLParserHTML("<a>x<b/></a><!-- end -->", "{$params}").getXMLAsText();
		assertTrue(html, html.contains("&lt;a&gt;"));
		assertTrue(html, html.contains(">x</A>"));
	}

	@Test
	public void htmlRendersExtractLinksForTextAndAttributes() throws Exception {
		String html = new SmallXMLParserHTML("<a><b k=\"v 1\">x&amp;y</b></a>", "javascript:f('{$params}')").getXMLAsText();
		// Link parameters are URL-encoded in this order: path, occurrence, attributeName (for
		// attributes only), then recordedValue. The recorded text value keeps its entity
		// "x&amp;y", and in the visible text its & and ; are escaped again. The attribute link
		// sits between escaped quotes.
		assertTrue(html, html.contains("<A HREF=\"javascript:f('xmlPath=%3Ca%3E%3Cb%3E&occurrenceCount=1&recordedValue=x%26amp%3By')\" TITLE=\"Extract Var from XML data\">x&amp;amp&#059;y</A>"));
		assertTrue(html, html.contains("k=&quot;<A HREF=\"javascript:f('xmlPath=%3Ca%3E%3Cb%3E&occurrenceCount=1&attributeName=k&recordedValue=v+1')\" TITLE=\"Extract Var from XML data\">v 1</A>&quot;"));
	}
}
