/*
 * Parses one fixed page and checks what HtmlContentParser reports about its forms, form items,
 * hyperlinks and URL rewrite parameters, and checks that HtmlHeaderCookieExtractor finds a META
 * Set-Cookie in a list of header lines. The page mixes real markup with markup inside an HTML
 * comment and inside a script string, and the expected counts show that only the real markup is
 * picked up.
 */
package syteto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class HtmlContentParserTest {

	/**
	 * Six href attributes and three form tags appear in the text, but the tests expect 4 links and
	 * 2 forms: the form and link inside the HTML comment and the link in the script string must
	 * not be counted.
	 */
	static final String PAGE = "<html><head><meta http-equiv=\"Set-Cookie\" content=\"lang=de; path=/\"></head><body>\n"
			+ "<!-- <form name=\"commented\"></form> <a href=\"/hidden?x=1\">x</a> -->\n"
			+ "<a href=\"/shop/item.jsp?id=1&amp;lang=en\">one</a> <a href='/shop/item.jsp?id=2&lang=de'>two</a>\n"
			+ "<a href=\"javascript:go('a?b=1')\">js</a> <a href=\"mailto:x@y.example\">mail</a>\n"
			+ "<script>var s = '<a href=\"/script?x=1\">';</script>\n"
			+ "<form name=\"login\" action=\"/login.do;jsessionid=S123?step=2\" method=post target=\"main?frame=1\">\n"
			+ "<label for=u>User</label><input name=\"user\" value=\"guest\"><input type=\"hidden\" name=\"token\" value=\"a&quot;b\">\n"
			+ "<select name=\"country\"><option value=\"at\">Austria<option value=\"ch\" selected>Switzerland</option></select>\n"
			+ "<textarea name=\"note\">line &lt;1&gt;</textarea><input type=checkbox name=remember>\n"
			+ "<input type=\"submit\" value=\"Go\"></form>\n"
			+ "<form action=\"search\"><input name=q></form></body></html>";

	@Test
	public void formsAndTheirItemsAreParsed() {
		HtmlContentParser parser = new HtmlContentParser(PAGE.getBytes(), null);
		assertTrue(parser.hasForms());
		HtmlParserFormTable forms = parser.getFormTable();
		assertEquals(2, forms.size());

		HtmlParserForm login = forms.getForm("login");
		// Index 0 means the commented-out form ahead of it is not counted as a form.
		assertEquals(0, login.getIndex());
		// The unquoted method=post is expected back in upper case.
		assertEquals("POST", login.getMethod());
		// The action holds a ";jsessionid=..." segment before the query, and step must still be
		// found after it.
		assertEquals("2", login.getActionParam("step"));
		// The target attribute is parsed like a URL, so its query parameter can be read.
		assertEquals("1", login.getTargetParam("frame"));
		assertEquals("guest", login.getFormItemValue("user"));
		// The &quot; entity in the attribute is expected to be decoded.
		assertEquals("a\"b", login.getFormItemValue("token"));
		// The option marked selected wins over the first option, even though the first option has
		// no closing tag.
		assertEquals("ch", login.getFormItemValue("country"));
		assertEquals("line <1>", login.getFormItemValue("note"));
		// A checkbox without a value attribute is expected to report "on".
		assertEquals("on", login.getFormItemValue("remember"));

		HtmlParserFormItem country = login.getFormItemTable().getFormItem("country");
		assertTrue(country.isOptionList());
		assertEquals("at", country.getOptionValue(0));
		assertEquals("Switzerland", country.getOptionDisplayTexts()[1]);

		HtmlParserFormItem[] items = login.getFormItemTable().getFormItems();
		// Items keep document order: the label comes first and the submit button last; items[1] is
		// the plain user input.
		assertTrue(items[0].isLabel());
		assertTrue(items[items.length - 1].isControlButton());
		assertFalse(items[1].isControlButton());

		HtmlParserForm search = forms.getForm(1);
		// A form without a method attribute is expected to default to GET; with no target and a
		// value-less input, both are null.
		assertEquals("GET", search.getMethod());
		assertNull(search.getTarget());
		assertNull(search.getFormItemValue("q"));
	}

	@Test
	public void uniqueCgiHyperlinksAndRewriteParameter() {
		HtmlContentParser parser = new HtmlContentParser(PAGE.getBytes(), null);
		// Only the two /shop links, the javascript: link and the mailto: link are expected, and
		// &amp; in the first one is decoded to &.
		HtmlParserHyperlink[] links = parser.getHyperlinkTable().getHyperlinks();
		assertEquals(4, links.length);
		assertEquals("/shop/item.jsp?id=1&lang=en", links[0].getHyperlink());

		// The javascript: and mailto: links drop out, and the two /shop links share the same file
		// and parameter names, so they collapse into one entry keyed by the path plus the
		// parameter names without values.
		HtmlParserHyperlink[] unique = HtmlParserHyperlinkTable.getUniqueHttpCgiHyperlinks(links);
		assertEquals(1, unique.length);
		assertEquals("/shop/item.jsp?id&lang", unique[0].getFileAndParameterNameKey());
		// The entry found by that key is the first link, so its id is 1.
		assertEquals("1", parser.getHyperlinkTable().getUniqueHttpCgiHyperlink("/shop/item.jsp?id&lang").getCgiParameter("id"));

		// The value comes from the form action's jsessionid segment, looked up with a name in
		// different case.
		assertEquals("S123", parser.extractUrlRewriteParamValue("JSESSIONID"));
		assertNull(parser.extractUrlRewriteParamValue("sid"));
	}

	@Test
	public void metaSetCookieIsFound() {
		// A raw Vector of header lines, the type the extractor takes; the tag and attribute are
		// upper case and unquoted here.
		Vector lines = new Vector();
		lines.addElement("<html><head>");
		lines.addElement("<META HTTP-EQUIV=Set-Cookie CONTENT=\"a=1\">");
		assertTrue(HtmlHeaderCookieExtractor.hasHtmlHeaderCookies(lines));
		// With the META line removed, only the plain opening tags remain, so no cookie is found.
		lines.removeElementAt(1);
		assertFalse(HtmlHeaderCookieExtractor.hasHtmlHeaderCookies(lines));
	}
}
