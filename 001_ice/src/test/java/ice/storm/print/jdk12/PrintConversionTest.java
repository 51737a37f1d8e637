/*
 * Checks that PageFormatConverter turns a StormPageFormat into a java.awt.print.PageFormat and
 * back without loss in both orientations. It also checks that a page size chosen while in
 * landscape keeps the landscape shape, and that PageableDocument refuses a page index at or past
 * the printer's page count. format builds an A4 page with four different margins, so a margin
 * moved to the wrong side shows up in assertSameFormat. StripPrinter fixes the content height at
 * 1000 points, so the page count follows directly from the imageable height.
 */
package ice.storm.print.jdk12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ice.storm.print.AbstractStormPrinter;
import ice.storm.print.StormPageFormat;
import ice.util.unit.PointUnit;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.print.PageFormat;

import org.junit.Test;

public class PrintConversionTest {

    /** Pages of 100 points of a 1000 point high content. */
    static class StripPrinter extends AbstractStormPrinter {
        /**
         * Recomputes the count only when the format reports a changed imageable area, then clears
         * that flag so later calls return the cached value; an imageable height of 100 gives
         * ceil(1000 / 100) = 10 pages.
         */
        public int getPageCount() {
            if (pageFormat.hasImageableAreaChanged()) {
                numberOfPages = (int)Math.ceil(1000 / pageFormat.getImageableHeight());
                pageFormat.setImageableAreaChangedFlag(false);
            }
            return numberOfPages;
        }
        public void printPage(Graphics g, int pageIndex) { }
        public void print(Graphics g) { }
        /**
         * The 1000 here is the same content height that getPageCount divides by the imageable
         * height.
         */
        public Dimension getDimension() { return new Dimension(100, 1000); }
        public void setZoom(int zoom) { }
        public int getZoom() { return 256; }
        public void dispose() { }
    }

    /**
     * Margins of 10, 20, 30 and 40 points on the left, top, right and bottom are all different, so
     * a swap of any two fails the round trip.
     */
    private static StormPageFormat format(int orientation) {
        StormPageFormat sf = new StormPageFormat();
        sf.setPageSize(StormPageFormat.ISO_A4);
        sf.setOrientation(orientation);
        sf.setMargin(new PointUnit(10), StormPageFormat.LEFT);
        sf.setMargin(new PointUnit(20), StormPageFormat.TOP);
        sf.setMargin(new PointUnit(30), StormPageFormat.RIGHT);
        sf.setMargin(new PointUnit(40), StormPageFormat.BOTTOM);
        return sf;
    }

    /**
     * Compares orientation, page size, each margin and the imageable size within 0.01 points,
     * because the converter works in floating point.
     */
    private static void assertSameFormat(StormPageFormat a, StormPageFormat b) {
        assertEquals(a.getOrientation(), b.getOrientation());
        assertEquals(a.getPageWidth(), b.getPageWidth(), 0.01);
        assertEquals(a.getPageHeight(), b.getPageHeight(), 0.01);
        // The message names the margin id, so a failure shows which side was lost.
        for (int m = 1; m <= 4; m++) {
            assertEquals("margin " + m, a.getMargin(m), b.getMargin(m), 0.01);
        }
        assertEquals(a.getImageableWidth(), b.getImageableWidth(), 0.01);
        assertEquals(a.getImageableHeight(), b.getImageableHeight(), 0.01);
    }

    @Test
    public void pageFormatConverterRoundTripsBothOrientations() {
        StormPageFormat portrait = format(StormPageFormat.PORTRAIT);
        PageFormat pf = PageFormatConverter.getPageFormat(portrait);
        assertEquals(PageFormat.PORTRAIT, pf.getOrientation());
        // In portrait the imageable origin is the left margin (10) and the top margin (20).
        assertEquals(10, pf.getImageableX(), 0.01);
        assertEquals(20, pf.getImageableY(), 0.01);
        assertSameFormat(portrait, PageFormatConverter.getStormPageFormat(pf));

        // In landscape the PageFormat must report the Storm page width and imageable height
        // unchanged, and an origin of 10, 20 as in portrait.
        StormPageFormat landscape = format(StormPageFormat.LANDSCAPE);
        pf = PageFormatConverter.getPageFormat(landscape);
        assertEquals(PageFormat.LANDSCAPE, pf.getOrientation());
        assertEquals(landscape.getPageWidth(), pf.getWidth(), 0.01);
        assertEquals(10, pf.getImageableX(), 0.01);
        assertEquals(20, pf.getImageableY(), 0.01);
        assertEquals(landscape.getImageableHeight(), pf.getImageableHeight(), 0.01);
        assertSameFormat(landscape, PageFormatConverter.getStormPageFormat(pf));
    }

    @Test
    public void paperChosenInLandscapeKeepsTheLandscapeShape() {
        StormPageFormat sf = new StormPageFormat();
        // Orientation is set before the page size, so A4 must come out already turned: 841 wide by
        // 595 high.
        sf.setOrientation(StormPageFormat.LANDSCAPE);
        sf.setPageSize(StormPageFormat.ISO_A4);
        assertEquals(841, sf.getPageWidth(), 0.01);
        assertEquals(595, sf.getPageHeight(), 0.01);
        // Switching back to portrait swaps the two values again, to 595 by 841.
        sf.setOrientation(StormPageFormat.PORTRAIT);
        assertEquals(595, sf.getPageWidth(), 0.01);
        assertEquals(841, sf.getPageHeight(), 0.01);
    }

    @Test
    public void pageableDocumentPrintsOnlyThePrintersPages() {
        StripPrinter printer = new StripPrinter();
        StormPageFormat sf = new StormPageFormat();
        // Margins of 346 points at top and bottom leave 100 points of imageable height, so the
        // 1000-point strip needs ceil(1000 / 100) = 10 pages.
        sf.setMargin(new PointUnit(346), StormPageFormat.TOP);
        sf.setMargin(new PointUnit(346), StormPageFormat.BOTTOM);
        printer.setStormPageFormat(sf);
        assertEquals(10, printer.getPageCount());
        PageableDocument doc = new PageableDocument(printer);
        assertEquals(100, doc.page_format.getImageableHeight(), 0.01);
        // Pages are numbered from 0, so with 10 pages index 10 is past the end and must throw
        // IndexOutOfBoundsException rather than print.
        try {
            doc.print(0, 10);
            fail("page 10 of 10 printed");
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
