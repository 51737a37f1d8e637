/*
 * Checks CSS as the html4 pilot applies it. load renders an HTML string through a new StormBase
 * into an 800 × 800 panel that is never shown, then waits until the view has a width. style walks
 * child indexes below BODY and reads the computed CSSAttribs of that node's layout box, looked up
 * on the Swing event thread. The tests cover cascade order, style sheets that import each other,
 * recovery from broken declarations, class and |= selectors, the CSSOM declaration and rule APIs,
 * media rules, and painting a background image.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ice.storm.StormBase;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleSheet;

/**
 * The computed style of elements in a page that the storm has shown through the html4 pilot in a
 * swing container that is not shown (the view lays the page out at its headless size).
 */
public class CssEngineTest {

    private StormBase storm;
    private ThePilot pilot;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void disposeStorm() {
        if (storm != null) storm.dispose();
    }

    /**
     * Makes a new storm each time; the tests call it once, and disposeStorm cleans up after them.
     */
    private DDocument load(String html) throws Exception {
        storm = new StormBase();
        storm.setComponentToolkitName("swing");
        JPanel panel = new JPanel();
        panel.setSize(800, 800);
        storm.setContainer(panel, "main");
        storm.renderStringContentFully(html, "text/html", "main");
        pilot = (ThePilot) storm.findViewportByName("main").getPilot();
        TheView view = (TheView) pilot.getDDocument().getDefaultView();
        // Layout happens in the background, so this polls for up to 100 × 50 ms until the view has
        // a width.
        for (int i = 0; i < 100 && view.getWidth() == 0; i++) Thread.sleep(50);
        return pilot.getDDocument();
    }

    /** The computed style of the laid-out box of the element at the path of child indexes below BODY. */
    private CSSAttribs style(DDocument doc, int... path) throws Exception {
        // Text nodes count as children: in style(doc, 0, 1) for "<p>a<font>b</font>", index 0 is
        // the P, and inside it 0 is the text "a" and 1 is the FONT.
        DNode n = doc.getDBody();
        for (int i = 0; i < path.length; i++) {
            n = (DNode) n.getChildNodes().item(path[i]);
        }
        final DNode node = n;
        final CSSBox[] box = new CSSBox[1];
        // The box lookup runs on the Swing event thread, as the layout and paint calls in this
        // test do.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                box[0] = pilot.getCSSLayout().findCSSBox(node);
            }
        });
        // Fails, with the node's name, when the node has no box of its own.
        assertNotNull(node.getNodeName(), box[0]);
        return box[0].css;
    }

    @Test
    public void pageStyleFromSheetsAttributesAndDefaults() throws Exception {
        DDocument doc = load("<style>p.x{color:red;font-size:20px;margin-left:1em}</style>"
                + "<p class=x style=\"font-weight:bold\">a<font color=blue>b</font>");
        CSSAttribs p = style(doc, 0);
        assertEquals(Color.red, p.color);
        assertEquals(20, p.font_size);
        // font_style is a bit mask, so only the BOLD bit is checked.
        assertEquals(Font.BOLD, p.font_style & Font.BOLD);
        // 1em is taken at the element's own 20px font size, giving a 20-point left margin.
        assertEquals(20, p.margin_left);
        assertEquals(41, p.display);
        assertEquals(Color.blue, style(doc, 0, 1).color);
    }

    @Test
    public void cascadeOrder() throws Exception {
        DDocument doc = load("<style>font.g{color:green} p{color:blue} p.x{color:red}</style>"
                + "<font class=g color=yellow>a</font><font color=yellow>b</font>"
                + "<table><tr><th align=left>h</th></tr></table><p class=x>c");
        // The keyword green is (0, 128, 0); the class rule wins over the FONT's color attribute,
        // while the second FONT, which no rule matches, keeps its attribute.
        assertEquals(new Color(0, 128, 0), style(doc, 0).color);       // author rule over attribute
        assertEquals(Color.yellow, style(doc, 1).color);      // attribute
        assertEquals(1, style(doc, 2, 0, 0, 0).text_align);   // attribute over ua.css
        assertEquals(Color.red, style(doc, 3).color);         // more specific selector
    }

    @Test
    public void sheetsThatImportEachOtherLoadOnce() throws Exception {
        File a = dir.newFile("a.css"), b = dir.newFile("b.css");
        // a.css imports b.css and b.css imports a.css; loading has to stop at the cycle and still
        // apply both rules, red from a and the 3px top margin from b.
        java.nio.file.Files.write(a.toPath(), "@import \"b.css\"; p{color:red}".getBytes("UTF-8"));
        java.nio.file.Files.write(b.toPath(), "@import \"a.css\"; p{margin-top:3px}".getBytes("UTF-8"));
        DDocument doc = load("<style>@import \"" + a.toURI() + "\";</style><p>x");
        // Lays the page out again at 800 × 800 before the styles are read.
        SwingUtilities.invokeAndWait(() -> pilot.getCSSLayout().layout(800, 800));
        assertEquals(Color.red, style(doc, 0).color);
        assertEquals(3, style(doc, 0).margin_top);
    }

    @Test
    public void aDeclarationWithoutColonOrATrailingSlashLosesNoRules() throws Exception {
        // "color red" has no colon, and a stray "/" follows the second rule; only the broken
        // declaration may be dropped, so the margin and the font size must both survive.
        DDocument doc = load("<style>p{color red; margin-top:3px} p{font-size:20px}/</style><p>x");
        assertEquals(3, style(doc, 0).margin_top);
        assertEquals(20, style(doc, 0).font_size);
    }

    @Test
    public void everyClassOfAnElementMatchesOnce() throws Exception {
        // The class list has four tokens; .nav must match the token "nav" as a whole word and must
        // not be confused with "navbar".
        DDocument doc = load("<style>p{color:blue} .a{color:red} .nav{margin-top:3px}</style>"
                + "<p class=\"a b navbar nav\">c");
        assertEquals(Color.red, style(doc, 0).color);
        assertEquals(3, style(doc, 0).margin_top);
    }

    @Test
    public void hyphenListSelectorMatchesTheValueItself() throws Exception {
        // |=en matches both the value "en" itself and values that begin with "en-", such as
        // "en-GB".
        DDocument doc = load("<style>p[lang|=en]{color:red}</style><p lang=en>a<p lang=en-GB>b");
        assertEquals(Color.red, style(doc, 0).color);
        assertEquals(Color.red, style(doc, 1).color);
    }

    @Test
    public void declarationsReadBack() throws Exception {
        DDocument doc = load("<p>x");
        CSSStyleDeclaration st = ((DElement) doc.getDBody().getFirstChild()).getStyle();
        // The shorthand "1px 2px" gives top and bottom 1px, left and right 2px. The unknown name
        // "colour" and the bad value "wide" are dropped, and #00ff00 reads back as rgb(0,255,0).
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
        // Only the screen block applies to the view, so the colour stays at the default black
        // while margin-top becomes 3.
        DDocument doc = load("<style>@media print { p { color: red } } @media screen { p { margin-top: 3px } }</style><p>x");
        CSSAttribs p = style(doc, 0);
        assertEquals(Color.black, p.color);
        assertEquals(3, p.margin_top);

        CSSStyleSheet sheet = (CSSStyleSheet) doc.getStyleSheets().item(0);
        // The two @media rules plus the inserted one make 3 rules; the new rule sits at index 0,
        // and its color is serialized as rgb.
        assertEquals(0, sheet.insertRule("h1 { color: red }", 0));
        assertEquals(3, sheet.getCssRules().getLength());
        String text = sheet.getCssRules().item(0).getCssText();
        assertTrue(text, text.replace(" ", "").toLowerCase().startsWith("h1{color:rgb(255,0,0);"));
        ((DStyleSheet) sheet).addRule("em", "color: blue");
        assertEquals(4, sheet.getCssRules().getLength());
    }

    @Test
    public void backgroundImageFromASheetIsPainted() throws Exception {
        File png = dir.newFile("bg.png");
        BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        Graphics g = red.getGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 4, 4);
        g.dispose();
        ImageIO.write(red, "png", png);
        // A 4 × 4 red PNG as the background of a 40 × 40 div.
        DDocument doc = load("<div style=\"background-image: url(" + png.toURI() + ");"
                + " width: 40px; height: 40px\"></div>");
        CSSAttribs div = style(doc, 0);
        // The style resolves the url() to an AWT Image; its width stays unknown until the image is
        // decoded, so it is polled for up to five seconds.
        assertTrue(String.valueOf(div.background_image), div.background_image instanceof Image);
        Image img = (Image) div.background_image;
        for (int i = 0; i < 100 && img.getWidth(null) <= 0; i++) Thread.sleep(50);
        final BufferedImage shot = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                CSSLayout layout = pilot.getCSSLayout();
                // Lays out and paints the page into a 200 × 200 white image on the event thread.
                layout.layout(200, 200);
                Graphics sg = shot.getGraphics();
                sg.setColor(Color.white);
                sg.fillRect(0, 0, 200, 200);
                sg.setClip(0, 0, 200, 200);
                layout.paint(sg);
                sg.dispose();
            }
        });
        Rectangle r = new Rectangle();
        ((TheView) doc.getDefaultView()).findBoundingBox2((DElement) doc.getDBody().getFirstChild(), r);
        // The bounding box gives the div's top-left corner on the page, so 20 points in from it,
        // the div's centre, must be red from the painted background.
        assertEquals(Color.red.getRGB(), shot.getRGB(r.x + 20, r.y + 20));
    }
}
