/*
 * Turns key codes into a new scroll position on the pilot's doc pane and reports whether it moved.
 * Page keys step by one pane height and arrow keys by 20. Up, left and page up stop at zero, while
 * down, right and page down step no further than the space left past the pane. A second method
 * sets a position directly, without any limit.
 */
package ice.pilots.html4;

import ice.storm.DocPane;

import java.awt.event.KeyEvent;

public class ScrollHandler {

	ThePilot pilot = null;

	ScrollHandler(ThePilot pilot) {
		this.pilot = pilot;
	}


	public boolean scrollRequest(int operation) {

			boolean changed = false;

			DocPane docPane = pilot.getDocPane();

			if (docPane == null) {
				return changed;
			}

			int sx = docPane.getScrollX();
			int sy = docPane.getScrollY();

			int ph = docPane.getPaneHeight();
			int pw = docPane.getPaneWidth();

			int max_h = pilot.getView().getHeight();
			int max_w = pilot.getView().getWidth();

			int x1 = 0;
			int y1 = 0;

			switch (operation) {
				//  PAGE UP
				case KeyEvent.VK_PAGE_UP:
					{
						x1 = sx;
						y1 = sy - ph;
						if (y1 < 0) {	 //don't overscroll
							y1 = 0;
						}
						break;
					}

					// PAGE DOWN
				case KeyEvent.VK_PAGE_DOWN:
					{
						x1 = sx;
						// Page down moves by one pane height or by what is left below the pane,
						// whichever is less: max_h 1000, sy 500, ph 400 gives deltay 100 and y1
						// 600.
						int deltay = max_h - (sy + ph);
						y1 = sy + (deltay > ph ? ph : deltay);
						break;
					}

					//  Home
				case KeyEvent.VK_HOME:
					{
						x1 = 0;
						y1 = 0;
						break;
					}

					// END
				case KeyEvent.VK_END:
					{
						x1 = sx;
						// End puts the view's last pane height in sight.
						y1 = max_h - ph;
						break;
					}


					// RIGHT
				case KeyEvent.VK_RIGHT:
					{
						y1 = sy;
						// Right moves 20 or the remaining width: max_w 1200, sx 990, pw 200 gives
						// deltax 10 and x1 1000.
						int deltax = max_w - (sx + pw);
						x1 = sx + (deltax > 20 ? 20 : deltax);
						break;
					}

					// LEFT
				case KeyEvent.VK_LEFT:
					{
						y1 = sy;
						x1 = sx - 20;
						if (x1 < 0) {		//don't overscroll
							x1 = 0;
						}
						break;
					}

					// UP
				case KeyEvent.VK_UP:
					{
						x1 = sx;
						y1 = sy - 20;
						if (y1 < 0) {	 //don't overscroll
							y1 = 0;
						}
						break;
					}

					// DOWN
				case KeyEvent.VK_DOWN:
					{
						x1 = sx;
						int deltay = max_h - (sy + ph);
						y1 = sy + (deltay > 20 ? 20 : deltay);
						break;
					}
				}

			// The pane is only updated, and true only returned, when the position actually
			// differs.
			if (x1 != sx || y1 != sy) {
				docPane.setScrollPosition(x1, y1);
				changed = true;
			}
			return changed;
	}

	// Support programmatic scrolling.
	boolean scrollRequest(int newX, int newY) {
		// This pane comes from the CSS layout, not pilot.getDocPane; the position is passed
		// unclamped, and the result is true whenever a pane exists.
		DocPane dp = pilot.getCSSLayout().docPane;
		if (dp==null) return false;
		dp.setScrollPosition(newX,newY);
		return true;
	}
}
