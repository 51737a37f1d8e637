/*
 * Adapts one StormPrinter page to AWT's Printable, always drawing the page index fixed at
 * construction.
 */
package ice.storm.print.jdk12;

import ice.storm.StormPrinter;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

public class PrintablePage implements Printable {
    private StormPrinter printer;
    private int pageIndex;

    public PrintablePage(StormPrinter printer, int pageIndex) {
        this.printer = printer;
        this.pageIndex = pageIndex;
    }

    /**
     * The page number and format passed in are ignored, and g is disposed even if printPage
     * throws.
     */
    public int print(Graphics g, PageFormat pf, int page) {
        Graphics2D g2 = (Graphics2D) g;
        try {
            printer.printPage(g2, pageIndex);
        }finally {
            g.dispose();
        }
        return Printable.PAGE_EXISTS;
    }

}
