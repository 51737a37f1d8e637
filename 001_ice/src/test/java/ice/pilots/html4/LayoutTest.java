/*
 * Loads small html4 pages from a temporary file into a StormBase whose swing container is never
 * shown, then checks box geometry, script offsets, hyperlink hit-testing and painting. Each test
 * calls load once: it writes the page, renders it fully into the "main" viewport and waits for the
 * view to get a width. Geometry tests then use onEventThread to lay the page out at a chosen size
 * with CSSLayout.layout and read element boxes through box. Layout and reads thus run on the
 * thread the view itself lays out on. The storm made by load is disposed after each test.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Layout and painting of html4 pages that the storm has loaded into a swing container that is
 * not shown (the view lays them out at ice.pilots.html4.swing.headlessWidth x headlessHeight).
 */
public class LayoutTest {

    /**
     * Set by load and disposed after the test; it stays null when a test fails before load creates
     * it.
     */
    private StormBase storm;

    @After
    public void disposeStorm() {
        if (storm != null) storm.dispose();
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The URL of the loaded page, kept so the link test can resolve a relative href against it.
     */
    private URL pageUrl;

    /** Loads the page from a file, as the storm loads any URL. */
    private ThePilot load(String html) throws Exception {
        // TemporaryFolder.newFile fails when the file already exists, so load can run only once
        // per test.
        File f = dir.newFile("page.html");
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        w.write(html);
        w.close();
        pageUrl = f.toURI().toURL();
        storm = new StormBase();
        storm.setComponentToolkitName("swing");
        JPanel panel = new JPanel();
        panel.setSize(800, 800);
        storm.setContainer(panel, "main");
        // The loader is created for the file URL with an explicit text/html type, which is why the
        // cast below expects the html4 ThePilot in the viewport.
        storm.renderContentFully(storm.getContentLoaderFactory().createContentLoader(pageUrl, "text/html"), "main");
        ThePilot pilot = (ThePilot) storm.findViewportByName("main").getPilot();
        // the view lays the page out on the event thread
        TheView view = (TheView) pilot.getDDocument().getDefaultView();
        // Polls every 50 ms for at most 100 rounds, about five seconds; load returns even if the
        // width is still zero, leaving the asserts to fail.
        for (int i = 0; i < 100 && view.getWidth() == 0; i++) Thread.sleep(50);
        return pilot;
    }

    private static Rectangle box(ThePilot pilot, String id) {
        DDocument doc = pilot.getDDocument();
        Rectangle r = new Rectangle();
        ((TheView) doc.getDefaultView()).findBoundingBox2((DElement) doc.getElementById(id), r);
        return r;
    }

    @Test
    public void scriptsReadTheOffsetSizeOfALaidOutBox() throws Exception {
        ThePilot pilot = load("<html><body><div id=d style=\"width:200px;height:50px\">x</div></body></html>");
        TheView view = (TheView) pilot.getDDocument().getDefaultView();
        // at the headless size of the swing view, 800 x 800
        assertEquals(800, view.getWidth());
        Scripter js = storm.getScripter("javascript");
        Viewport main = storm.findViewportByName("main");
        // eval returns a Number whose concrete type the scripter picks, so only its int value is
        // compared; with no padding or border the offsets equal the CSS width and height.
        assertEquals(200, ((Number) js.eval(main, "document.getElementById('d').offsetWidth", "test", 1)).intValue());
        assertEquals(50, ((Number) js.eval(main, "document.getElementById('d').offsetHeight", "test", 1)).intValue());
    }

    @Test
    public void tableCellsSitSideBySideAndKeepTheirWidth() throws Exception {
        final ThePilot pilot = load("<table><tr><td id=a width=100>a</td><td id=b>bbbb</td></tr></table>");
        onEventThread(() -> {
            // Lays out again at 800 x 800 on the event thread, so the boxes read next come from a
            // known width.
            pilot.getCSSLayout().layout(800, 800);
            Rectangle a = box(pilot, "a"), b = box(pilot, "b");
            // The cell must be at least 100 wide; b shares a's top and starts at or right of a's
            // right edge.
            assertTrue(a.width >= 100);
            assertEquals(a.y, b.y);
            assertTrue(b.x >= a.x + a.width);
        });
    }

    @Test
    public void aCellSpanningTwoRowsIsAsTallAsBoth() throws Exception {
        final ThePilot pilot = load("<table><tr><td id=r rowspan=2>r</td><td id=c1>c1</td></tr>"
                                    + "<tr><td id=c2>c2</td></tr></table>");
        onEventThread(() -> {
            pilot.getCSSLayout().layout(800, 800);
            Rectangle r = box(pilot, "r"), c1 = box(pilot, "c1"), c2 = box(pilot, "c2");
            // c2 sits under c1 in the same column, and the spanning cell r runs from c1's top to
            // c2's bottom.
            assertEquals(c1.x, c2.x);
            assertTrue(c2.y >= c1.y + c1.height);
            assertEquals(c1.y, r.y);
            assertEquals(c2.y + c2.height, r.y + r.height);
        });
    }

    @Test
    public void aParagraphGetsTallerWhenNarrower() throws Exception {
        StringBuffer p = new StringBuffer("<p id=p>");
        // Sixty words, "word0 " to "word59 ", enough text to need more lines at 200 px than at 800
        // px.
        for (int i = 0; i < 60; i++) p.append("word").append(i).append(' ');
        final ThePilot pilot = load(p.append("</p>").toString());
        onEventThread(() -> {
            CSSLayout layout = pilot.getCSSLayout();
            layout.layout(800, 800);
            // The height is read right after each layout call, since box reflects the latest
            // layout.
            int wide = box(pilot, "p").height;
            layout.layout(200, 800);
            assertTrue(box(pilot, "p").height > wide);
        });
    }

    @Test
    public void textAfterALeftFloatStartsRightOfIt() throws Exception {
        final ThePilot pilot = load("<div id=f style=\"float:left;width:100px;height:40px\"></div><p id=t>text</p>");
        onEventThread(() -> {
            pilot.getCSSLayout().layout(800, 800);
            Rectangle f = box(pilot, "f"), t = box(pilot, "t");
            // t starts above the float's bottom edge yet no further left than its right edge, so
            // the paragraph flows beside the float.
            assertTrue(t.y < f.y + f.height);
            assertTrue(t.x >= f.x + f.width);
        });
    }

    @Test
    public void aFloatWiderThanTheLineStaysBelowTheParagraphBeforeIt() throws Exception {
        // The 900 px float is wider than the 800 px layout width, and the test expects it below
        // the paragraph rather than beside it.
        final ThePilot pilot = load("<p id=t>text</p><div id=f style=\"float:left;width:900px;height:40px\"></div>");
        onEventThread(() -> {
            pilot.getCSSLayout().layout(800, 800);
            Rectangle t = box(pilot, "t"), f = box(pilot, "f");
            assertTrue(f.y >= t.y + t.height);
        });
    }

    @Test
    public void theLinkUnderThePointGivesItsResolvedHref() throws Exception {
        final ThePilot pilot = load("<p>before <a id=l href=\"other.html\">the link</a></p>");
        onEventThread(() -> {
            CSSLayout layout = pilot.getCSSLayout();
            layout.layout(800, 800);
            Rectangle l = box(pilot, "l");
            // Probes two pixels inside the link's left edge at half its height; the returned
            // string is compared as a URL against the page URL joined with the relative href.
            assertEquals(new URL(pageUrl, "other.html"), new URL(layout.getHyperlinkAt(l.x + 2, l.y + l.height / 2, 0, 0)));
        });
    }

    @Test
    public void paintingMarksPixelsInsideTheTextBox() throws Exception {
        final ThePilot pilot = load("<p id=t style=\"color:black\">XXXX</p>");
        onEventThread(() -> {
            CSSLayout layout = pilot.getCSSLayout();
            layout.layout(400, 400);
            // A white 400 x 400 image; the clip covers all of it, so paint may draw anywhere in
            // it.
            BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, 400, 400);
            g.setClip(0, 0, 400, 400);
            layout.paint(g);
            g.dispose();
            Rectangle t = box(pilot, "t");
            int marked = 0;
            // Counts pixels in the paragraph's box whose RGB, with alpha masked off, is not white;
            // one such pixel shows the text was drawn.
            for (int x = t.x; x < t.x + t.width; x++)
                for (int y = t.y; y < t.y + t.height; y++)
                    if ((img.getRGB(x, y) & 0xffffff) != 0xffffff) marked++;
            assertTrue(marked > 0);
        });
    }

    /**
     * Like Runnable but able to throw checked exceptions, so test bodies can build URLs and the
     * like inside the lambda.
     */
    private interface Job {
        void run() throws Exception;
    }

    /** Runs the job on the event thread, where the view lays the page out too. */
    private static void onEventThread(final Job job) throws Exception {
        // One-slot holder filled by the event-thread Runnable, since the anonymous class can only
        // capture effectively final locals.
        final Throwable[] failure = new Throwable[1];
        // invokeAndWait blocks until the job is done; Swing forbids calling it from the event
        // thread itself, and the JUnit thread is not that thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    job.run();
                } catch (Throwable t) {
                    // Catches Throwable so a failed assert, an AssertionError, is carried back
                    // instead of ending on the event thread.
                    failure[0] = t;
                }
            }
        });
        // Rethrows on the test thread so JUnit sees the failure: Exceptions as they are, anything
        // else cast to Error.
        if (failure[0] instanceof Exception) throw (Exception) failure[0];
        if (failure[0] != null) throw (Error) failure[0];
    }
}
