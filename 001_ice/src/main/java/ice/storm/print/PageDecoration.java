package ice.storm.print;

import java.awt.Graphics;

/**
 * A header or footer painted on every printed page; StormPageFormat keeps the list of them.
 */
public interface PageDecoration {

    /**
     * Paints the decoration on the page with the zero-based index pageIndex of numPages pages.
     * The graphics covers the whole page, margins included.
     */
    public void paint(Graphics g, int pageIndex, int numPages, StormPageFormat format);
}
