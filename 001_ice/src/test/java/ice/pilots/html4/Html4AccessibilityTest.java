/*
 * Tests what a screen reader can read of a page that the html4 pilot renders into the swing
 * toolkit. Each test compares a system property with its own mode name, "java" or "jaws", and
 * skips itself on a mismatch. show renders a page into a panel inside a frame that is never shown.
 * It then waits for the view to get a width and for queued event-thread work to finish, and finds
 * the DocPanel whose accessible context the assertions query. dispose releases the StormBase and
 * the frame after each test.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import ice.pilots.html4.swing.AccessibleHypertextPanel;
import ice.storm.StormBase;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleText;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.html.CSS;

import org.junit.After;
import org.junit.Test;

/**
 * What a screen reader reads of a page the html4 pilot shows in the swing toolkit. The view reads
 * ice.pilots.html4.swing.accessible once, so each mode runs in its own surefire execution (see
 * pom.xml); a test of the other mode is skipped.
 */
public class Html4AccessibilityTest {

    /**
     * The first paragraph puts a green link between "Hello " and " world.", so link, colour and
     * word lookups have a known target. The second paragraph holds three sentences, so sentence
     * lookup can be checked on the last one.
     */
    private static final String PAGE =
        "<p>Hello <a href=\"x.html\" style=\"color:green\">big</a> world.</p>"
        + "<p>First one. Second one follows! Is this the third?</p>";

    private StormBase storm;
    private Frame frame;
    private ThePilot pilot;
    private Component docPanel;

    @After
    public void dispose() {
        if (storm != null) storm.dispose();
        if (frame != null) frame.dispose();
    }

    /**
     * Matches only when the property equals the name exactly; if the property is unset, every mode
     * test is skipped.
     */
    private static boolean mode(String name) {
        return name.equals(System.getProperty("ice.pilots.html4.swing.accessible"));
    }

    private void show() throws Exception {
        show(PAGE);
    }

    private void show(String page) throws Exception {
        storm = new StormBase();
        storm.setComponentToolkitName("swing");
        JPanel panel = new JPanel();
        panel.setSize(600, 400);
        frame = new Frame();
        frame.add(panel);
        // addNotify makes the frame displayable without showing it, which AWT needs before it will
        // lay out the panel.
        frame.addNotify();
        storm.setContainer(panel, "main");
        storm.renderStringContentFully(page, "text/html", "main");
        pilot = (ThePilot) storm.findViewportByName("main").getPilot();
        TheView view = (TheView) pilot.getDDocument().getDefaultView();
        // Waits at most about 5 seconds (100 tries of 50 ms) and stops as soon as the view has a
        // non-zero width.
        for (int i = 0; i < 100 && view.getWidth() == 0; i++) Thread.sleep(50);
        // invokeAndWait with an empty task returns only after the events already queued on the
        // event thread have run.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { }
        });
        docPanel = find(panel, "ice.pilots.html4.swing.DocPanel");
        assertNotNull(docPanel);
    }

    /**
     * Depth-first search that returns the first component whose class name equals the given string
     * exactly, or null if none matches.
     */
    private static Component find(Container c, String className) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component k = c.getComponent(i);
            if (k.getClass().getName().equals(className)) return k;
            if (k instanceof Container) {
                Component f = find((Container) k, className);
                if (f != null) return f;
            }
        }
        return null;
    }

    private DNode anchor() {
        // Child 0 of the first paragraph is the text "Hello " and child 1 is the A element.
        return (DNode) pilot.getDDocument().getDBody().getFirstChild().getChildNodes().item(1);
    }

    @Test
    public void screenReaderReadsThePageThroughTheJavaAccessibilityApi() throws Exception {
        assumeTrue(mode("java"));
        show();
        Html4DocumentAccess access = new Html4DocumentAccess(pilot);
        assertEquals("Hello", access.getText(0, 5));
        assertTrue(access.getCount(Html4DocumentAccess.WORD_TYPE) >= 3);

        // big is the text node inside the link; because "Hello " comes before it, its index b must
        // be above zero.
        DNode big = (DNode) anchor().getFirstChild();
        int b = access.getIndexOfNode(big);
        assertTrue(b > 0);
        assertSame(big, access.getNodeByIndex(AccessibleText.CHARACTER, b));
        // b + 1 falls inside "big"; the CSS colour green is (0, 128, 0).
        assertEquals(new Color(0, 128, 0), access.getCharAttributes(b + 1).color);

        Rectangle r = new Rectangle();
        pilot.getView().findBoundingBox2((DElement) anchor(), r);
        // Selects the word under the centre of the link's bounding box.
        access.setSelection(Html4DocumentAccess.WORD_TYPE, r.x + r.width / 2, r.y + r.height / 2);
        assertEquals("big", access.getSelectedText());

        AccessibleContext context = docPanel.getAccessibleContext();
        assertTrue(String.valueOf(context), context instanceof AccessibleHypertextPanel);
        AccessibleHypertextPanel hypertext = (AccessibleHypertextPanel) context;
        assertEquals(1, hypertext.getLinkCount());
        assertEquals(0, hypertext.getLinkIndex(b + 1));
        // Character 1 lies inside "Hello", which is not part of any link.
        assertEquals(-1, hypertext.getLinkIndex(1));
        // a word is read with the separators that follow it (TextBox)
        assertEquals("Hello ", hypertext.getAtIndex(AccessibleText.WORD, 0));
        // The offset of "third" in the full text lies inside the third sentence, so the sentence
        // at that offset is the whole question.
        int third = access.getText(0, hypertext.getCharCount()).indexOf("third");
        assertEquals("Is this the third?", hypertext.getAtIndex(AccessibleText.SENTENCE, third));

        // indexes outside 0 ... getCharCount()
        int count = hypertext.getCharCount();
        assertNull(hypertext.getCharacterAttribute(-1));
        assertNull(hypertext.getCharacterAttribute(count + 1));
        assertEquals(-1, hypertext.getLinkIndex(-1));
        assertEquals(-1, hypertext.getLinkIndex(count + 1));

        // each character reports its own colour
        AttributeSet hello = hypertext.getCharacterAttribute(1);
        AttributeSet green = hypertext.getCharacterAttribute(b + 1);
        assertFalse(hello.getAttribute(CSS.Attribute.COLOR).equals(green.getAttribute(CSS.Attribute.COLOR)));
        assertEquals(new Color(0, 128, 0), green.getAttribute(CSS.Attribute.COLOR));
    }

    @Test
    public void jawsReaderGetsTheLineBasedPanel() throws Exception {
        assumeTrue(mode("jaws"));
        show();
        AccessibleContext context = docPanel.getAccessibleContext();
        assertTrue(String.valueOf(context), context instanceof AccessibleHyperPanel);
        AccessibleHyperPanel panel = (AccessibleHyperPanel) context;
        // the states of the base context, the panel's own swing context, plus MULTI_LINE
        AccessibleState[] base = panel.getAccessibleContext().getAccessibleStateSet().toArray();
        // Checked so that the loop below tests at least one inherited state.
        assertTrue(base.length > 0);
        for (int i = 0; i < base.length; i++) {
            assertTrue(base[i].toString(), panel.getAccessibleStateSet().contains(base[i]));
        }
        assertTrue(panel.getAccessibleStateSet().contains(AccessibleState.MULTI_LINE));
        assertTrue(panel.getCharCount() > 0);
    }

    @Test
    public void jawsReaderReadsAnInputWithoutTypeAndPointsAtItsCharacters() throws Exception {
        assumeTrue(mode("jaws"));
        // The script appends an input without a type attribute after "Go ", so that input ends the
        // page's content.
        show("<p>First line.</p><p id=g>Go </p>"
            + "<script>document.getElementById('g').appendChild(document.createElement('input'))</script>");
        AccessibleHyperPanel panel = (AccessibleHyperPanel) docPanel.getAccessibleContext();
        // The last character sits on the second paragraph, so its box starts below the top. A
        // point one pixel inside that box must map back to the same index.
        int last = panel.getCharCount() - 1;
        Rectangle r = panel.getCharacterBounds(last);
        assertTrue(r.y > 0);
        assertEquals(last, panel.getIndexAtPoint(new Point(r.x + 1, r.y + 1)));
    }
}
