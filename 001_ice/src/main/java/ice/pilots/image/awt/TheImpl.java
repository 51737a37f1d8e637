package ice.pilots.image.awt;

import ice.pilots.image.ThePilot;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Paints the pilot's image, shifted by the scroll offsets sx and sy that TheContainer sets, and
 * centred when smaller than the component; the AWT twin of image.swing.TheImpl.
 */
class TheImpl extends Canvas implements FocusListener {
	private ThePilot pilot;

	int sx;
	int sy;

	TheImpl(ThePilot pilot) {
		this.pilot = pilot;
		addFocusListener(this);
	}

	public void focusGained(FocusEvent ev) {
		pilot.viewportBecameActive();
	}

	public void focusLost(FocusEvent ev) {
	}

	/**
	 * If this were not focusable, focusGained would never fire and the viewport would never become
	 * active.
	 */
	public boolean isFocusable() {
		return true;
	}

	public void paint(Graphics g) {
		int newX = 0, newY = 0;

		int w = pilot.getWidth();
		int h = pilot.getHeight();

		Dimension size = getSize();

		// The image is centred only on an axis where it is smaller than the component. Example:
		// width 500 and image width 300 give newX = 100.
		if (w < size.width)
			newX = (size.width - w) / 2;
		if (h < size.height)
			newY = (size.height - h) / 2;

		g.translate(sx + newX, sy + newY);
		pilot.paint(g);
		// The translation is undone so the Graphics is left as it was passed in.
		g.translate(-sx - newX, -sy - newY);
	}
}
