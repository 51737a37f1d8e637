package ice.storm.print;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Draws a single line of text as a page header or footer, positioned relative to the page edges
 * and margins of the given format.
 */
public class StringPageDecoration extends AbstractPageDecoration {

  private String text;

  public StringPageDecoration(String name, String st, int vertical, int horizontal) {
    super(name, vertical, horizontal);

    verticalAlignment = vertical;
    horizontalAlignment = horizontal;
    text = st;
  }


  public void paint(Graphics g, int pageIndex, int numPages, StormPageFormat format) {

    if (text == null) return;

    g.setFont(format.getHeaderFooterFont());
    FontMetrics fm = g.getFontMetrics();

    int leftedge = 0, topedge = 0;

    g.setColor(Color.black);

    int stringWidth = fm.stringWidth(text);

    int stringHeight = 0;
    int margin = 25; //25 points
    int xx = leftedge;
    int yy = topedge;
    // A header's baseline sits just above the top margin, so its descent stays outside the body
    // area. Any other alignment is treated as a footer, placed below the imageable area plus the
    // top margin.
    if (verticalAlignment == AbstractPageDecoration.TOP)
      yy = (int) format.getMargin(StormPageFormat.TOP) - fm.getMaxDescent();
    else
      yy = (int) format.getImageableHeight() +
	  (int) format.getMargin(StormPageFormat.TOP) + fm.getMaxAscent();

    // Left and right text are inset 25 points from the page edges; centered text is centred on the
    // full page width and ignores the margins.
    if (horizontalAlignment == AbstractPageDecoration.LEFT)
      xx += margin;
    else if (horizontalAlignment == AbstractPageDecoration.CENTER)
      xx += (int) (format.getPageWidth() - stringWidth) / 2;
    else //right
      xx += (int) format.getPageWidth() - stringWidth - margin;

    g.drawString(text, xx, yy);
  }
}
