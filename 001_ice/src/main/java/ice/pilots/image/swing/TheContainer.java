/*
 * Offers the same scrolling image view as the AWT container, built on JPanel and JScrollBar around
 * the Swing drawing component. init builds the component and both bars and must run before layout,
 * events or updateYourself. The bar positions, negated, are written into scrollX and scrollY,
 * which the component adds as a translation when it paints. Ranges come from the pilot's image
 * width and height against the component's current size. Steps are 20 pixels, and a page step is
 * one view.
 */
package ice.pilots.image.swing;

import ice.debug.Debug;
import ice.pilots.image.ImageComponent;
import ice.pilots.image.ThePilot;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.EventListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

public class TheContainer extends JPanel implements ImageComponent, AdjustmentListener, MouseListener, KeyListener {
	private ThePilot pilot;
	private JScrollBar verticalBar;
	private JScrollBar horizontalBar;
	private TheImpl impl;

	public void init(ThePilot pilot) {
		this.pilot = pilot;

		impl = new TheImpl(pilot);

		impl.addMouseListener(this);
		impl.addKeyListener(this);

		setLayout(new BorderLayout());

		horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);
		verticalBar = new JScrollBar(JScrollBar.VERTICAL);
		horizontalBar.addAdjustmentListener(this);
		verticalBar.addAdjustmentListener(this);

		// Needs both bars already built, because the wheel listener receives them as vertical,
		// then horizontal.
		installMouseWheel();

		add(impl, BorderLayout.CENTER);
		add(horizontalBar, BorderLayout.SOUTH);
		add(verticalBar, BorderLayout.EAST);
	}

	// mouse wheel support is looked up by reflection so older JDKs still work
	private void installMouseWheel() {
		try {
			// If this wheel event class cannot be loaded, wheel setup is skipped and the panel
			// works without it.
			Class.forName("java.awt.event.MouseWheelEvent");

			try {
				Constructor constructor = Class.forName("ice.util.swing.jdk14.SwingMouseWheelListener").getConstructors()[0];
				Object[] args = { verticalBar, horizontalBar };
				EventListener listener = (EventListener) constructor.newInstance(args);
				addWheelListener(listener, impl);
				addWheelListener(listener, verticalBar);
				addWheelListener(listener, horizontalBar);
				if (Debug.trace) Debug.trace("MouseWheel support found and configured.");
			} catch (Throwable e) {
				if (Debug.trace) Debug.trace("MouseWheel support found, but error occurred during configuration.");
				// Any reflective failure, including a mismatched constructor, is logged and
				// otherwise ignored.
				if (Debug.ex) { Debug.ex(e); }

				// ignore and continue
			}

		} catch (ClassNotFoundException cnf) {
			if (Debug.trace) Debug.trace("MouseWheel support not found.");

			// ignore and continue
		}
	}

	private void addWheelListener(Object listener, Object target) throws Throwable {
		// Finds addMouseWheelListener taking a MouseWheelListener on the target's actual class and
		// calls it.
		Method method = target.getClass().getMethod("addMouseWheelListener",
				new Class[] { Class.forName("java.awt.event.MouseWheelListener") });
		method.invoke(target, new Object[] { listener });
	}

	// adjustment listener for scrollbars
	public void adjustmentValueChanged(AdjustmentEvent e) {
		syncView();
	}

	public void mouseClicked(MouseEvent ev) {
	}

	public void mousePressed(MouseEvent ev) {
		// Focus goes to the drawing component, which is the one carrying this key listener.
		impl.requestFocus();
	}

	public void mouseReleased(MouseEvent ev) {
	}

	public void mouseEntered(MouseEvent ev) {
	}

	public void mouseExited(MouseEvent ev) {
	}

	public void keyPressed(KeyEvent e) {
		// Keys other than the four arrows leave dx and dy at 0, so nothing moves or repaints.
		int dx = 0, dy = 0;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_LEFT:
			dx = -horizontalBar.getUnitIncrement();
			break;
		case KeyEvent.VK_RIGHT:
			dx = horizontalBar.getUnitIncrement();
			break;
		case KeyEvent.VK_UP:
			dy = -verticalBar.getUnitIncrement();
			break;
		case KeyEvent.VK_DOWN:
			dy = verticalBar.getUnitIncrement();
			break;
		}

		if (dx != 0) {
			// JScrollBar.setValue clamps to minimum..maximum minus extent. For an image height of
			// 800 in a 300 high view, Down at 490 yields 500, not 510.
			horizontalBar.setValue(horizontalBar.getValue() + dx);
		}
		if (dy != 0) {
			verticalBar.setValue(verticalBar.getValue() + dy);
		}
		if (dx != 0 || dy != 0)
			syncView();
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public void doLayout() {
		// Lays out the children before reading the component's size, so the ranges match the new
		// center area.
		super.doLayout();
		updateScrollBars();
	}

	private void updateScrollBars() {
		Dimension size = impl.getSize();

		horizontalBar.setValues(horizontalBar.getValue(), //value
				size.width, //visible amount
				0, //minimum 
				pilot.getWidth()); //maximum

		verticalBar.setValues(verticalBar.getValue(), //value
				size.height, //visible amount
				0, //minimum
				pilot.getHeight()); //maximum

		horizontalBar.setUnitIncrement(20);
		verticalBar.setUnitIncrement(20);

		// Setting the page step to the visible width and height makes a track click move exactly
		// one view.
		horizontalBar.setBlockIncrement(size.width);
		verticalBar.setBlockIncrement(size.height);

		syncView();
	}

	private void syncView() {
		// The values are negated so that scrolling right or down shifts the drawn image left or
		// up.
		impl.scrollX = -horizontalBar.getValue();
		impl.scrollY = -verticalBar.getValue();
		impl.repaint();
	}

	public void updateYourself() {
		updateScrollBars();
	}
}
