package ice.storm;

import ice.storm.print.StormPageFormat;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Prints the content of a pilot page by page; a pilot's createPrinter returns one.
 */
public interface StormPrinter {

    public int getPageCount();

    /**
     * pageIndex is zero-based, as in PageDecoration.paint.
     */
    public void printPage(Graphics g, int pageIndex);

    /**
     * Draws the whole content on one surface, with no paging.
     */
    public void print(Graphics g);

    public Dimension getDimension();

    /**
     * Sets the zoom factor in 1/256 units (256 is 100%).
     */
    public void setZoom(int zoom);

    /**
     * In the same 1/256 units as setZoom, so 512 is 200% and 128 is 50%.
     */
    public int getZoom();

    public void dispose();

    public StormPageFormat getStormPageFormat();

    public void setStormPageFormat(StormPageFormat format);
}
