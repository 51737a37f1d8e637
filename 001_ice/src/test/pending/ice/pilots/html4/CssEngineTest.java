package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ice.storm.StormBase;

import java.awt.Color;
import java.awt.Font;
import java.io.StringReader;

import org.junit.Test;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleSheet;

/**
 * Waits here, outside the test sources, until the html4 loop compiles (see README). It ran
 * against throwaway stand-ins of ThePilot (a viewport and sdata) and CSSLayout (doc and zoom);
 * load() then sets up the real ThePilot and CSSLayout instead.
 */
public class CssEngineTest {

    private CSSLayout layout;
    private CSSMatcher matcher;

    private DDocument load(String html) throws Exception {
        StormBase storm = new StormBase();
        ThePilot pilot = new ThePilot();
        pilot.use(storm);
        pilot.sdata = StormData.get(storm);
        DDocument doc = DOM.getInstance(storm).createDDocument(pilot, true);
        Lex2 lex = new Lex2(new DOMBuilder(doc));
        lex.setReader(new StringReader(html));
        lex.parse();
        layout = new CSSLayout();
        layout.doc = doc;
        matcher = new CSSMatcher("screen", pilot.sdata, doc);
        return doc;
    }

    /** The computed style of the element at the path of child indexes below BODY. */
    private CSSAttribs style(DDocument doc, int... path) {
        CSSBox html = matcher.createCSSBox(doc.getDocumentDElement(), null, layout);
        CSSBox box = matcher.createCSSBox(doc.getDBody(), html, layout);
        DNode n = doc.getDBody();
        for (int i = 0; i < path.length; i++) {
            n = (DNode) n.getChildNodes().item(path[i]);
            box = matcher.createCSSBox((DElement) n, box, layout);
        }
        return box.css;
    }

    @Test
    public void pageStyleFromSheetsAttributesAndDefaults() throws Exception {
        DDocument doc = load("<style>p.x{color:red;font-size:20px;margin-left:1em}</style>"
                + "<p class=x style=\"font-weight:bold\">a<font color=blue>b</font>");
        CSSAttribs p = style(doc, 0);
        assertEquals(Color.red, p.color);
        assertEquals(20, p.font_size);
        assertEquals(Font.BOLD, p.font_style & Font.BOLD);
        assertEquals(20, p.margin_left);
        assertEquals(41, p.display);
        assertEquals(Color.blue, style(doc, 0, 1).color);
    }

    @Test
    public void cascadeOrder() throws Exception {
        DDocument doc = load("<style>font.g{color:green} p{color:blue} p.x{color:red}</style>"
                + "<font class=g color=yellow>a</font><font color=yellow>b</font>"
                + "<table><tr><th align=left>h</th></tr></table><p class=x>c");
        assertEquals(new Color(0, 128, 0), style(doc, 0).color);       // author rule over attribute
        assertEquals(Color.yellow, style(doc, 1).color);      // attribute
        assertEquals(1, style(doc, 2, 0, 0, 0).text_align);   // attribute over ua.css
        assertEquals(Color.red, style(doc, 3).color);         // more specific selector
    }

    @Test
    public void declarationsReadBack() throws Exception {
        DDocument doc = load("<p>x");
        CSSStyleDeclaration st = ((DElement) doc.getDBody().getFirstChild()).getStyle();
        st.setCssText("margin: 1px 2px; colour: red; width: wide; color: #00ff00");
        assertEquals("2px", st.getPropertyValue("margin-left"));
        assertEquals("1px", st.getPropertyValue("margin-bottom"));
        assertNull(st.getPropertyValue("colour"));
        assertNull(st.getPropertyValue("width"));
        assertEquals("rgb(0,255,0)", st.getPropertyValue("color"));
        st.removeProperty("color");
        assertNull(st.getPropertyValue("color"));
    }

    @Test
    public void sheetRulesAndMedia() throws Exception {
        DDocument doc = load("<style>@media print { p { color: red } } @media screen { p { margin-top: 3px } }</style><p>x");
        CSSAttribs p = style(doc, 0);
        assertEquals(Color.black, p.color);
        assertEquals(3, p.margin_top);

        CSSStyleSheet sheet = (CSSStyleSheet) doc.getStyleSheets().item(0);
        assertEquals(0, sheet.insertRule("h1 { color: red }", 0));
        assertEquals(3, sheet.getCssRules().getLength());
        String text = sheet.getCssRules().item(0).getCssText();
        assertTrue(text, text.replace(" ", "").toLowerCase().startsWith("h1{color:rgb(255,0,0);"));
        ((DStyleSheet) sheet).addRule("em", "color: blue");
        assertEquals(4, sheet.getCssRules().getLength());
    }
}
