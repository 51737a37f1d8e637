package ice.storm.print.jdk12;

import ice.storm.print.StormPageFormat;
import ice.util.unit.PointUnit;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

/**
 * Translates page settings both ways between StormPageFormat and java.awt.print.PageFormat: the
 * page size, the margins and the orientation. StormPageFormat keeps the size as the page is
 * seen, while PageFormat keeps an upright Paper and turns it for landscape.
 */
public class PageFormatConverter {

    /**
     * A null format converts the default StormPageFormat.
     */
    public static PageFormat getPageFormat(StormPageFormat sf) {
        if (sf == null) sf = new StormPageFormat();
        final PageFormat pf = new PageFormat();
        final Paper paper = new Paper();
        final double left = sf.getMargin(StormPageFormat.LEFT);
        final double top = sf.getMargin(StormPageFormat.TOP);
        final double right = sf.getMargin(StormPageFormat.RIGHT);
        final double bottom = sf.getMargin(StormPageFormat.BOTTOM);
        final double w = sf.getPageWidth();
        final double h = sf.getPageHeight();
        if (sf.getOrientation() == StormPageFormat.LANDSCAPE) {
            // The paper is turned counter-clockwise: the page's top margin lies on the paper's
            // left edge and the page's right margin on the paper's top edge.
            paper.setSize(h, w);
            // Example: a page seen as w 792, h 612 with 36 on every side gives paper 612 x 792 and
            // imageable area 36, 36, 540, 720.
            paper.setImageableArea(top, right, h - top - bottom, w - left - right);
            pf.setOrientation(PageFormat.LANDSCAPE);
        } else {
            paper.setSize(w, h);
            // Portrait keeps the page as it is: x and y are the left and top margins.
            paper.setImageableArea(left, top, w - left - right, h - top - bottom);
            pf.setOrientation(PageFormat.PORTRAIT);
        }
        pf.setPaper(paper);
        return pf;
    }

    public static StormPageFormat getStormPageFormat(PageFormat pf) {
        final StormPageFormat sf = new StormPageFormat();
        // A null PageFormat gives the default StormPageFormat.
        if (pf == null) return sf;
        final Paper paper = pf.getPaper();
        sf.setPageSize(new PointUnit(paper.getWidth()), new PointUnit(paper.getHeight()));
        // Both LANDSCAPE and REVERSE_LANDSCAPE become LANDSCAPE.
        if (pf.getOrientation() != PageFormat.PORTRAIT) {
            sf.setOrientation(StormPageFormat.LANDSCAPE);
        }
        // PageFormat gives the imageable area as the page is seen, whatever the orientation.
        final double x = pf.getImageableX();
        final double y = pf.getImageableY();
        sf.setMargin(new PointUnit(x), StormPageFormat.LEFT);
        sf.setMargin(new PointUnit(y), StormPageFormat.TOP);
        // pf.getWidth() is also the width as seen, so the right margin is what is left over. With
        // the landscape example, 792 - 36 - 720 = 36.
        sf.setMargin(new PointUnit(pf.getWidth() - x - pf.getImageableWidth()), StormPageFormat.RIGHT);
        sf.setMargin(new PointUnit(pf.getHeight() - y - pf.getImageableHeight()), StormPageFormat.BOTTOM);
        return sf;
    }
}
