package ice.storm.print;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Displays "Page x of y" as a header or footer on each page of the printed storm document.
 *
 */
public class PageNumberPageDecoration extends AbstractPageDecoration {
	/**
	 * Constructs an PageNumberPageDecoration object.
	 * @param id the id of this page decoration.
	 * @param verticalAlignment use one of the constants TOP or BOTTOM to place the
	 * page decoration in the header or footer respectively.
	 * @param horizontalAlignment use one of the constants LEFT, RIGHT or CENTER
	 * to specify where to place the page decoration.
	 */
	public PageNumberPageDecoration(String id, int verticalAlignment, int horizontalAlignment) {
		super(id, verticalAlignment, horizontalAlignment);
		this.verticalAlignment = verticalAlignment;
		this.horizontalAlignment = horizontalAlignment;
	}

	/**
	 * Paints this PageDecoration.
	 *
	 * @param g the target graphics
	 * @param pageIndex The zero-based page index of the physical page that we
	 *   are printing.
	 * @param numPages The total number of pages in this print job.
	 * @param format The parent page format (the size of the header region
	 *   can be obtained from this).
	 */
	public void paint(Graphics g, int pageIndex, int numPages, StormPageFormat format) {
		g.setFont(format.getHeaderFooterFont());
		FontMetrics fm = g.getFontMetrics();
		int graphicsHeight = 0;
		String text = "";

		g.setColor(Color.black);
		// The page index is zero-based, so index 0 of 3 pages prints "Page 1 of 3".
		text = "Page " + (pageIndex + 1) + " of " + numPages;
		int textWidth = fm.stringWidth(text);

		int paintLeft = 0;
		int paintTop = 0;
		// A fixed inset of 25 from the left edge for LEFT and from the right edge otherwise.
		int inset = 25;
		int y=0, x=0;

		// y position
		if (verticalAlignment == TOP) {
			// Subtracting the max descent keeps descenders above the margin 1 line. BOTTOM instead
			// adds the max ascent so glyph tops start at imageable height plus margin 1.
			y = (int)format.getMargin(StormPageFormat.TOP) - fm.getMaxDescent();
		} else {
			// verticalAlignment is BOTTOM
			y = (int)format.getImageableHeight() + (int)format.getMargin(StormPageFormat.TOP) + fm.getMaxAscent();
		}

		// x position
		if (horizontalAlignment == LEFT) {
			x = inset;
		} else if (horizontalAlignment == CENTER) {
			// centered within the full page width
			x = (int)(format.getPageWidth() - textWidth) / 2;
		} else {
			// Any value other than LEFT or CENTER is placed right-aligned. Centering instead uses
			// the full page width: a width of 600 with text 100 wide gives x = 250.
			x = (int)format.getPageWidth() - textWidth - inset;
		}
		g.drawString(text, x, y);
	}
}
