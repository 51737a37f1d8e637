/*
 * Parses or builds html4 documents and checks the resulting trees, events and helpers by comparing
 * each parent's child names with the space-separated strings from names. Most tests go through
 * parse, which feeds a string to Lex2 with a DOMBuilder over a fresh DDocument. The rest create
 * documents through DOM.createHTMLDocument, DOM.createDDocument or a DocumentImpl holding Names.
 * Every test makes its own StormBase and document, so no state carries from one test to the next.
 * Beyond parsing, the tests cover multipart form encoding, tag-id lookup, ranges and DOM Level 3
 * node methods.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ice.dom.DocumentImpl;
import ice.dom.html.TableElement;
import ice.storm.StormBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLDocument;

/**
 * The html4 DOM as a new user drives it: the storm's DOMImplementation, innerHTML, events, forms,
 * and the parser's error recovery.
 */
public class Html4DomTest {

    /**
     * Joins getNodeName of each direct child in order with single spaces, so a body holding text
     * and then a b element gives "#text B". A childless node gives an empty string, and
     * grandchildren never appear.
     */
    private static String names(Node parent) {
        StringBuilder sb = new StringBuilder();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(n.getNodeName());
        }
        return sb.toString();
    }

    @Test
    public void documentFromTheDomImplementation() {
        DOM dom = DOM.getInstance(new StormBase());
        HTMLDocument doc = dom.createHTMLDocument("T");
        assertEquals("T", doc.getTitle());

        // Final so that the anonymous listener can append to it; it collects event types in
        // dispatch order.
        final List<String> events = new ArrayList<String>();
        EventListener l = new EventListener() {
            public void handleEvent(Event evt) { events.add(evt.getType()); }
        };
        // Both listeners are added on the document with useCapture true, so mutations on body or
        // anything below it reach them during the capture phase.
        DElement body = (DElement) doc.getBody();
        ((EventTarget) doc).addEventListener("DOMAttrModified", l, true);
        ((EventTarget) doc).addEventListener("DOMNodeInserted", l, true);

        // The unclosed p and li tags are ended by the next start tag, so two P siblings and a UL
        // holding two LI result. The unquoted attribute values name=q and value=x are accepted.
        body.setInnerHTML("<p>one<p>two<ul><li>a<li>b</ul><form><input name=q value=x></form>");
        assertEquals("P P UL FORM", names(body));
        Node ul = body.getChildNodes().item(2);
        assertEquals("LI LI", names(ul));
        assertEquals("b", ul.getLastChild().getTextContent());
        // The comparison is made in lower case because the serialised tag case is not what is
        // being tested here.
        assertTrue(body.getInnerHTML().toLowerCase().startsWith("<p>one"));

        // Cleared so that events fired by setInnerHTML are ignored; only the attribute change and
        // then the insertion may be recorded, in that order.
        events.clear();
        body.setAttribute("class", "c");
        body.appendChild(doc.createElement("div"));
        assertEquals("[DOMAttrModified, DOMNodeInserted]", events.toString());

        // Index 3 is still the FORM, because the appended DIV went in after it at index 4.
        DFormElement form = (DFormElement) body.getChildNodes().item(3);
        FormSubmitData data = new FormSubmitData(false, true, form);
        ((FormTypeElement) form.getElements().item(0)).recordData(data, null);
        // recordData adds the input's name and value, and toLocationSearchPart renders the pair as
        // a query string, here q=x.
        assertEquals("q=x", data.toLocationSearchPart());
        assertTrue(dom.hasFeature("HTML", "2.0"));
    }

    @Test
    public void multipartSendsATextFieldNamedLikeAFileFieldAsText() throws Exception {
        // The temporary file is empty; only how the following text field is encoded matters.
        File f = File.createTempFile("upload", ".txt");
        f.deleteOnExit();
        MultipartEncoder enc = new MultipartEncoder();
        // A file part and a text part share the name a, and the text part must still go out as its
        // plain value. The body must therefore contain the blank line that ends the part headers,
        // directly followed by text and CRLF.
        enc.appendFile("a", f.getPath());
        enc.appendData("a", "text");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end, as an InputStream does, and fills at most buf.length bytes
        // per call.
        for (int n; (n = enc.read(buf)) != -1; ) {
            body.write(buf, 0, n);
        }
        // ISO-8859-1 maps each byte to one char, so indexOf searches the raw bytes.
        String sent = body.toString("ISO-8859-1");
        assertTrue(sent, sent.indexOf("\r\n\r\ntext\r\n") > 0);
    }

    @Test
    public void tagNamesById() {
        // In this Names table, id 79 is TABLE and id 81 is TD. getTagId ignores the case of the
        // name.
        assertEquals("TABLE", new Names().getTagName(79));
        Names names = new Names();
        assertEquals(81, names.getTagId(Names.NS_HTML, "td"));
        assertEquals(81, names.getTagId(Names.NS_HTML, "Td"));
        assertEquals(81, names.getTagId(Names.NS_HTML, "TD"));
    }

    @Test
    public void customTagNamesOfTwoStormsStayApart() {
        // Each document comes from its own storm. An unknown tag name created in one document must
        // not show up as the name of an element created in the other.
        DDocument one = DOM.getInstance(new StormBase()).createDDocument(null, true);
        DDocument two = DOM.getInstance(new StormBase()).createDDocument(null, true);
        Element foo = one.createElementNS("urn:x", "foo");
        Element bar = two.createElementNS("urn:x", "bar");
        assertEquals("foo", foo.getTagName());
        assertEquals("bar", bar.getTagName());
    }

    /**
     * Runs the real tokenizer and tree builder over the string, so implied elements and error
     * recovery apply as they would to a loaded page; parse returns once the whole string has been
     * read.
     */
    private static DDocument parse(String html) throws Exception {
        DOM dom = DOM.getInstance(new StormBase());
        DDocument doc = dom.createDDocument(null, true);
        Lex2 lex = new Lex2(new DOMBuilder(doc));
        lex.setReader(new StringReader(html));
        lex.parse();
        return doc;
    }

    @Test
    public void fullPageGetsImpliedHtmlHeadAndBody() throws Exception {
        // The input has no html, head or body tags. The title goes under an implied HEAD, and the
        // text after it starts an implied BODY.
        DDocument doc = parse("<title>x</title>Hello <b>you</b>");
        Element html = doc.getDocumentElement();
        assertEquals("HTML", html.getNodeName());
        assertEquals("HEAD BODY", names(html));
        assertEquals("x", doc.getTitle());
        assertEquals("#text B", names(doc.getBody()));
    }

    @Test
    public void tablesGetImpliedRowGroupsAndStrayContentMovesInFront() throws Exception {
        // The first td opens an implied TBODY and TR, and the explicit tr starts a second row. The
        // result is one row holding two cells and one holding one.
        DDocument doc = parse("<body><table><td>1<td>2<tr><td>3</table>");
        Node table = doc.getBody().getFirstChild();
        assertEquals("TBODY", names(table));
        assertEquals("TR TR", names(table.getFirstChild()));
        assertEquals("TD TD", names(table.getFirstChild().getFirstChild()));

        // The b element is not allowed between rows, so it is moved in front of the table; both
        // rows still stay in the table.
        doc = parse("<body><table><tr><td>in</td></tr><b>out</b><tr><td>2</td></tr></table><p>after");
        assertEquals("B TABLE P", names(doc.getBody()));
        assertEquals("TR TR", names(doc.getBody().getChildNodes().item(1).getFirstChild()));
    }

    @Test
    public void tableEndTagClosesAnOpenRowAndCell() throws Exception {
        // </table> arrives while tr and td are still open and must close them too, or the p would
        // land inside a cell.
        DDocument doc = parse("<body><table><tr><td>in</table><p>after");
        assertEquals("TABLE P", names(doc.getBody()));
    }

    @Test
    public void nestingRules() throws Exception {
        // dt and dd close each other, and option closes option. The mismatched </h2> still ends
        // the open h1, so y becomes body text after H1.
        DDocument doc = parse("<body><dl><dt>a<dd>b<dt>c</dl><select><option>1<option>2</select><h1>x</h2>y");
        Node body = doc.getBody();
        assertEquals("DL SELECT H1 #text", names(body));
        assertEquals("DT DD DT", names(body.getFirstChild()));
        assertEquals("OPTION OPTION", names(body.getChildNodes().item(1)));
    }

    @Test
    public void theFirstElementWithAnIdIsFound() throws Exception {
        // Two elements share the id x; the first one in document order is returned.
        DDocument doc = parse("<body><p id=x>1</p><p id=x>2</p>");
        assertEquals("1", doc.getElementById("x").getTextContent());
    }

    @Test
    public void htmlInsertedAfterAnElementFollowsIt() throws Exception {
        DDocument doc = parse("<body><p>a</p><p>b</p>");
        ((DElement) doc.getBody().getFirstChild()).insertAdjacentHTML("afterend", "<hr>");
        assertEquals("P HR P", names(doc.getBody()));
    }

    @Test
    public void dispatchEventIsFalseOnlyWhenTheDefaultIsPrevented() throws Exception {
        DDocument doc = parse("<body><p>x</p>");
        DNode p = (DNode) doc.getBody().getFirstChild();
        Event e = doc.createEvent("click");
        // The event is created bubbling and cancelable; preventDefault only takes effect on a
        // cancelable event.
        e.initEvent("click", true, true);
        assertTrue(p.dispatchEvent(e));
        p.addEventListener("click", evt -> evt.preventDefault(), false);
        e = doc.createEvent("click");
        e.initEvent("click", true, true);
        assertTrue(!p.dispatchEvent(e));
    }

    @Test
    public void tagsAfterASkippedTagWithANamespaceAreKept() throws Exception {
        // The prefixed x:foo element is dropped and only its text a is kept. The p after it must
        // still be parsed as an element.
        DDocument doc = parse("<body><x:foo xmlns=\"urn:y\">a</x:foo><p>b</p>");
        assertEquals("#text P", names(doc.getBody()));
    }

    @Test
    public void optionsAfterAGroupAreCounted() throws Exception {
        // Neither the whitespace inside optgroup nor its end tag may stop the count, so the option
        // after the group makes the length 2.
        DDocument doc = parse("<body><select><optgroup label=g><option>1</option> </optgroup><option>2</select>");
        assertEquals(2, ((DSelectElement) doc.getBody().getFirstChild()).getLength());
    }

    @Test
    public void typedElementsFromDocumentImpl() {
        DOM dom = DOM.getInstance(new StormBase());
        // A DocumentImpl over the XHTML namespace creates typed elements. Calling insertRow(0) on
        // an empty table then adds an implied TBODY that holds the row.
        DocumentImpl doc = new DocumentImpl(new Names(), "http://www.w3.org/1999/xhtml", dom);
        Element t = doc.createElement("table");
        assertTrue(t instanceof TableElement);
        TableElement table = (TableElement) t;
        table.insertRow(0);
        assertEquals(1, table.getRows().getLength());
        assertEquals("TBODY", names(table));
    }

    @Test
    public void tableRowsByIdOrName() {
        DOM dom = DOM.getInstance(new StormBase());
        DocumentImpl doc = new DocumentImpl(new Names(), "http://www.w3.org/1999/xhtml", dom);
        TableElement table = (TableElement) doc.createElement("table");
        Element first = table.insertRow(0);
        Element second = table.insertRow(1);
        first.setAttribute("id", "a");
        second.setAttribute("name", "b");
        // namedItem finds a row by its id or by its name attribute. The tag name tr is neither, so
        // it yields null.
        assertSame(first, table.getRows().namedItem("a"));
        assertSame(second, table.getRows().namedItem("b"));
        assertNull(table.getRows().namedItem("tr"));
    }

    @Test
    public void levelThreeNodeMethods() throws Exception {
        DDocument doc = parse("<body><p id=a>one<b>two</b></p><p>x</p>");
        Node p = doc.getBody().getFirstChild();
        Node b = p.getLastChild();
        assertEquals("onetwo", p.getTextContent());
        // b lies after p and inside it, so both the FOLLOWING and the CONTAINED_BY bits are set.
        assertEquals(Node.DOCUMENT_POSITION_FOLLOWING | Node.DOCUMENT_POSITION_CONTAINED_BY,
                p.compareDocumentPosition(b));
        // From the next sibling, p is only before it and not an ancestor, so the PRECEDING bit is
        // the only one set.
        assertEquals(Node.DOCUMENT_POSITION_PRECEDING, p.getNextSibling().compareDocumentPosition(p));
        assertTrue(p.isEqualNode(p.cloneNode(true)));
        assertTrue(!p.isEqualNode(p.getNextSibling()));
        p.setUserData("k", "v", null);
        assertEquals("v", p.getUserData("k"));
        // A shallow clone does not carry p's user data.
        assertNull(p.cloneNode(false).getUserData("k"));
        p.setTextContent("z");
        // setTextContent replaced both the text and the b element with one text node.
        assertEquals("z", p.getTextContent());
        assertEquals(1, p.getChildNodes().getLength());
        assertTrue(((Element) p).getAttributeNode("id").isId());
        try {
            // renameNode must throw NOT_SUPPORTED_ERR; reaching assertTrue(false) means it
            // returned.
            doc.renameNode(p, null, "div");
            assertTrue(false);
        } catch (org.w3c.dom.DOMException e) {
            assertEquals(org.w3c.dom.DOMException.NOT_SUPPORTED_ERR, e.code);
        }
    }

    @Test
    public void rangeFromAnElementToTextInsideItKeepsItsStart() throws Exception {
        DDocument doc = parse("<body><p>abc<b>def</b></p>");
        DNode p = (DNode) doc.getBody().getFirstChild();
        DNode def = (DNode) p.getLastChild().getFirstChild();
        DRange range = doc.createRange();
        // The range starts at offset 0 of the element p and ends at offset 2 inside the text def.
        // The start must stay on p rather than moving into its first text, and that text abc lies
        // inside the range.
        range.setRange(p, 0, def, 2);
        assertSame(p, range.getStartContainer());
        assertSame(def, range.getEndContainer());
        assertTrue(range.isInside((DNode) p.getFirstChild()));
    }

    @Test
    public void copiedSelectionEndingAtTheStartOfATextTakesNoneOfIt() throws Exception {
        DDocument doc = parse("<body><p>abc</p><p>def</p>");
        Node body = doc.getBody();
        DRange range = doc.createRange();
        // The range runs from offset 1 of abc to offset 0 of def, so the copy takes bc and no
        // character of def.
        range.setRange((DNode) body.getFirstChild().getFirstChild(), 1,
                (DNode) body.getLastChild().getFirstChild(), 0);
        assertEquals("bc", range.duplicateSelectedDomHierarchy().getTextContent());
    }
}
