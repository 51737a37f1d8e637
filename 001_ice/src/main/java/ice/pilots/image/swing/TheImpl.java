/*
 * Paints the pilot's image, shifted by the scroll values the container sets and centered on any
 * axis where the image is smaller than the panel. Gaining focus notifies the pilot.
 */
package ice.pilots.image.swing;

import ice.pilots.image.ThePilot;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPanel;

class TheImpl extends JPanel implements FocusListener {
	private ThePilot pilot;

	int scrollX;
	int scrollY;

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
	 * Returning true lets the panel take focus, so the container's arrow-key handling can work.
	 */
	public boolean isFocusTraversable() {
		return true;
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		//	let the pilot draw with the scrollbar values incorporated
		int newX = 0, newY = 0;

		int w = pilot.getWidth();
		int h = pilot.getHeight();

		Dimension size = getSize();

		// For a 500-wide panel and a 300-wide image, newX is 100; a wider image keeps it at 0.
		if (w < size.width)
			newX = (size.width - w) / 2;
		if (h < size.height)
			newY = (size.height - h) / 2;

		g.translate(scrollX + newX, scrollY + newY);
		pilot.paint(g);
		// Undoes the translation so later painting with this Graphics is not shifted.
		g.translate(-scrollX - newX, -scrollY - newY);
	}
}
