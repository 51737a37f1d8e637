package ice.storm.print;

import ice.storm.StormPrinter;

/**
 * The page format state of a StormPrinter. Subclasses lay the content out in getPageCount, which
 * sets numberOfPages, when the format reports a changed imageable area.
 */
public abstract class AbstractStormPrinter implements StormPrinter {

    /**
     * Each printer starts with its own default format. setStormPageFormat replaces it without
     * copying.
     */
    protected StormPageFormat pageFormat = new StormPageFormat();
    /**
     * Only valid after getPageCount has laid the content out.
     */
    protected int numberOfPages;
    /** The page last laid out or printed, or -1. */
    protected int currentPageIndex = -1;

    public StormPageFormat getStormPageFormat() {
        return pageFormat;
    }

    public void setStormPageFormat(StormPageFormat format) {
        pageFormat = format;
    }
}
