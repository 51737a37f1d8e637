package ice.pilots.text;

import ice.storm.print.AbstractStormPrinter;
import ice.storm.print.PageDecoration;
import ice.storm.print.StormPageFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Lays the pilot's lines out on pages and wraps long lines when wrapping is enabled. Layout is
 * redone only when the page format reports a changed imageable area.
 */
class ThePrinter extends AbstractStormPrinter {
    /**
     * Vector of strings which represent the lines displayed
     */
    private Vector pageLines = new Vector();

    /**
     * Pilot which is using the printer
     */
    private ThePilot pilot = null;

    /**
     * The height measured in pixels each line takes
     */
    private int lineHeight = 0;

    /**
     * Amount of lines that can fit on the page.
     */
    private int linesPerPage;

    /**
     * The font used to print the glyphs
     */
    Font font = new Font("Arial", Font.PLAIN, 10);

    /**
     * FontMetrics obtained from the font, used for line measuring
     */
    private FontMetrics metrics;

    /**
     * With of space character in pixels
     */
    private int spaceWidth;

    protected ThePrinter(ThePilot p) {
        pilot = p;
        // Builds the first layout, so pageFormat must already be set or this throws
        // NullPointerException.
        getPageCount();
    }

    public int getPageCount() {
        if (pageFormat == null)
            throw new NullPointerException();

        if (pageFormat.hasImageableAreaChanged()) {
            Font f = ThePilot.getDefaultFont();
            if (f != null) {
                // The print scale is turned into the pilot's 1/256 zoom units: a scale of 1.5
                // gives 384, so a 12-point base becomes 18.
                int zoom = (int) (pageFormat.getScale() * 256);
                int s = (ThePilot.DEFAULT_FONT_SIZE * zoom) >> 8;
                if (s < 4) {
                    s = 4;
                }

                font = new Font(f.getName(), f.getStyle(), s);
            }

            // The font has some arbitrary size since
            // the component is not directly visible
            metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
            // The line pitch is the ascent alone, with no descent or leading.
            lineHeight = metrics.getAscent();
            // The width of a single space
            spaceWidth = metrics.charWidth(' ');

            // Integer division drops the remainder: a 700-pixel imageable height with 14-pixel
            // lines gives 50 lines per page.
            linesPerPage = (int) pageFormat.getImageableHeight() / lineHeight;

            // Start page line list
            pageLines = (Vector) pilot.getLines().clone();
            // Need to split lines for text wrapping
            if (pageFormat.isTextWrappingEnabled()) {
                int lineNr = 0;
                // A Vector enumeration reads by index, so a continuation that splitLine inserts at
                // lineNr + 1 is checked next and wraps again if still too wide. Wrapping stops
                // once the lines would fill 2000 pages, and later lines are left unsplit.
                Enumeration e = pageLines.elements();

                // Loop through lines and split them
                while (e.hasMoreElements()
                        && (int) Math
                                .ceil((double) pageLines.size() / linesPerPage) < 2000) {

                    String line = (String) e.nextElement();
                    if (metrics.stringWidth(line) > pageFormat.getImageableWidth()) {
                        splitLine(pageLines, line, lineNr);
                    }
                    lineNr++;
                }
            }

            // Number of pages needed for all lines
            numberOfPages = (int) Math.ceil((double) pageLines.size()
                    / linesPerPage);
            // No page counts as current after a relayout.
            currentPageIndex = -1;

            // Clearing the flag makes later calls return the cached count until the format changes
            // again.
            pageFormat.setImageableAreaChangedFlag(false);
        }
        return this.numberOfPages;
    }

    /**
     * Splits one line where it first crosses the imageable width. The head stays at lineNumber and
     * the rest goes to lineNumber + 1. Spaces come back as tokens, so each adds the width of a
     * space and one character.
     */
    private void splitLine(Vector lines, String s, int lineNumber) {
        // Split lines at points where they don't fit
        StringTokenizer st = new StringTokenizer(s, " ", true);
        // Cumulative line width
        int cumWidth = 0;
        // Cumulative char count
        int cumCharCount = 0;
        // Where to split
        int splitIndex = 0;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            // Token will always have length
            int width;
            if (token.equals(" ")) {
                // Space
                width = spaceWidth;
                cumWidth += width;

                // The single space
                cumCharCount += 1;
            } else {
                // Actual word
                width = metrics.stringWidth(token);
                cumWidth += width;

                cumCharCount += token.length();
            }

            // This holds only for the token whose end crosses the width while its start still
            // fits, so each call makes at most one split.
            if (cumWidth > pageFormat.getImageableWidth()
                    && (cumWidth - width <= pageFormat.getImageableWidth())) {
                // We should split right before this token
                if (width <= pageFormat.getImageableWidth()) {
                    // This token will fit on the next line
                    String s1 = s.substring(0, cumCharCount
                            - (token.length()));
                    // Move remaining text on the next line
                    String s2 = s.substring(
                            cumCharCount - (token.length()), s.length())
                            .trim();

                    lines.setElementAt(s1, lineNumber);
                    lines.insertElementAt(s2, lineNumber + 1);
                } else {
                    // Token is too large to print on the next line,
                    // and needs to be split per character

                    // j denotes the character index in token
                    int j = 0;

                    // Counting starts at the width already used before this token, so characters
                    // fill the rest of the current line.
                    int charCumWidth = cumWidth - width;
                    while (j < token.length() - 1) {
                        // Find the index at which we should split this token
                        String c = token.substring(j, j + 1);
                        int charWidth = metrics.stringWidth(c);
                        charCumWidth += charWidth;

                        if (charCumWidth > pageFormat.getImageableWidth()) {
                            // s1 is the piece of the token that will remain on the
                            // current line
                            String s1 = s.substring(0, cumCharCount - token.length() + j);
                            // s2 is the piece of the token that will be moved over to
                            // next
                            String s2 = s.substring(cumCharCount - token.length() + j,
                                    s.length()).trim();

                            // Change current line
                            lines.setElementAt(s1, lineNumber);
                            // Here the remainder is put in front of the following line instead of
                            // getting a line of its own.
                            if (lineNumber + 1 < lines.size()) {
                                // Add remainder to next line
                                lines.setElementAt(s2 + " "
                                        + lines.elementAt(lineNumber + 1),
                                        lineNumber + 1);
                            } else {
                                // Add remainder in new line
                                lines.addElement(s2);
                            }

                            break;
                        }

                        j++;
                    }
                }
            }
        }
    }

    public void printPage(Graphics pg, int pageIndex) {
        // A page index out of range is clamped to the first or last page.
        if (pageIndex < 0) {
            pageIndex = 0;
        } else if (pageIndex > numberOfPages - 1) {
            pageIndex = numberOfPages - 1;
        }
        pg.setColor(Color.black);
        pg.setFont(font);

        // Graphics for the actual page (left and top margins)
        Graphics pagePg = pg
                .create((int) pageFormat.getMargin(StormPageFormat.LEFT),
                        (int) pageFormat.getMargin(StormPageFormat.TOP),
                        (int) pageFormat.getImageableWidth(),
                        (int) pageFormat.getImageableHeight());

        pagePg.translate(0, 0);
        pagePg.setClip(0, 0, (int) pageFormat.getImageableWidth(),
                (int) pageFormat.getImageableHeight());

        // Baseline of the first line
        int baseline = metrics.getMaxAscent() - 3;
        // Start line
        int startLine = linesPerPage * pageIndex;
        // End line
        int endLine = startLine + linesPerPage;

        for (int i = startLine; i < pageLines.size() && i < endLine; i++) {
            pagePg.drawString((String) pageLines.elementAt(i), 0, baseline);
            baseline += lineHeight;
        }
        pagePg.dispose();

        // Print page print decorations
        Graphics pntDecPg = pg.create(0, 0,
                (int) pageFormat.getPageWidth(), (int) pageFormat
                        .getPageHeight());

        pntDecPg.translate(0, 0);
        pntDecPg.setClip(0, 0, (int) pageFormat.getPageWidth(),
                (int) pageFormat.getPageHeight());

        // The currently enabled decorations
        Vector v = pageFormat.getDecoration();
        // Decorations are painted after the text, last to first, on a graphics that covers the
        // whole page including margins.
        for (int i = v.size() - 1; i >= 0; i--) {
            PageDecoration dec = (PageDecoration) v.elementAt(i);

            dec.paint(pntDecPg, pageIndex, numberOfPages, pageFormat);
        }
        pntDecPg.dispose();
    }

    public void print(Graphics pg) {
        pg.setColor(Color.black);
        pg.setFont(ThePilot.getDefaultFont());

        // Baseline of the first line
        int baseline = lineHeight;

        // Draws every line on one continuous surface, with no paging or margins.
        for (int i = 0; i < pageLines.size(); i++) {
            pg.drawString((String) pageLines.elementAt(i), 0, baseline);
            baseline += lineHeight;
        }
    }

    public void setZoom(int zoom) {
        // A negative zoom counts as its magnitude: -384 and 384 both give scale 1.5. getPageCount
        // lays out again only if the format reports a changed area.
        double z = Math.abs(zoom) / 256.0;

        pageFormat.setScale(z);
        getPageCount();
    }

    public int getZoom() {
        return (int) (pageFormat.getScale() * 256);
    }

    public Dimension getDimension() {
        int width = (int) pageFormat.getImageableWidth();
        int height = lineHeight * linesPerPage * numberOfPages;
        return new Dimension(width, height);
    }

    public void dispose() {

    }
}
