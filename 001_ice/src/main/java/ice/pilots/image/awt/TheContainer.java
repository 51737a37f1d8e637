/*
 * Shows the pilot's image in an AWT panel with a drawing component in the center and scrollbars on
 * the south and east edges. init must run first, because it creates the component and both bars
 * that every other method uses. Layout passes and updateYourself set the bar ranges from the
 * component's size and the pilot's width and height. Dragging, arrow keys and the wheel move the
 * bars, and each change ends in syncView, which copies the negated bar values into the component
 * and repaints it.
 */
package ice.pilots.image.awt;

import ice.debug.Debug;
import ice.pilots.image.ImageComponent;
import ice.pilots.image.ThePilot;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.EventListener;

public class TheContainer extends Panel implements ImageComponent, AdjustmentListener, MouseListener, KeyListener {
	private ThePilot pilot;
	private Scrollbar verticalBar;
	private Scrollbar horizontalBar;
	private TheImpl impl;

	public void init(ThePilot pilot) {
		this.pilot = pilot;
		impl = new TheImpl(pilot);
		impl.addMouseListener(this);
		impl.addKeyListener(this);

		setLayout(new BorderLayout());

		horizontalBar = new Scrollbar(Scrollbar.HORIZONTAL);
		verticalBar = new Scrollbar(Scrollbar.VERTICAL);
		horizontalBar.addAdjustmentListener(this);
		verticalBar.addAdjustmentListener(this);

		// Runs only after both bars exist, because they are the arguments of the wheel listener.
		installMouseWheel();

		add(impl, BorderLayout.CENTER);
		add(horizontalBar, BorderLayout.SOUTH);
		add(verticalBar, BorderLayout.EAST);
	}

	// mouse wheel support is looked up by reflection so older JDKs still work
	private void installMouseWheel() {
		try {
			// Acts only as a probe: if the wheel event class is absent, the ClassNotFoundException
			// skips all wheel setup.
			Class.forName("java.awt.event.MouseWheelEvent");

			try {
				Constructor constructor = Class.forName("ice.util.awt.jdk14.AWTMouseWheelListener").getConstructors()[0];
				// The bars are passed as vertical, then horizontal, to the first public
				// constructor. Any failure lands in the Throwable catch below and leaves the panel
				// without wheel scrolling.
				Object[] args = { verticalBar, horizontalBar };
				EventListener listener = (EventListener) constructor.newInstance(args);
				addWheelListener(listener, impl);
				addWheelListener(listener, verticalBar);
				addWheelListener(listener, horizontalBar);
				if (Debug.trace) Debug.trace("MouseWheel support found and configured.");
			} catch (Throwable e) {
				if (Debug.trace) Debug.trace("MouseWheel support found, but error occurred during configuration.");
				if (Debug.ex) { Debug.ex(e); }

				// ignore and continue
			}

		} catch (ClassNotFoundException cnf) {
			if (Debug.trace) Debug.trace("MouseWheel support not found.");

			// ignore and continue
		}
	}

	private void addWheelListener(Object listener, Object target) throws Throwable {
		// Looks up addMouseWheelListener on the target's runtime class and throws any lookup or
		// call failure back to installMouseWheel.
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
		// Moves keyboard focus to the drawing component so later arrow keys reach keyPressed.
		impl.requestFocus();
	}

	public void mouseReleased(MouseEvent ev) {
	}

	public void mouseEntered(MouseEvent ev) {
	}

	public void mouseExited(MouseEvent ev) {
	}

	public void keyPressed(KeyEvent e) {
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

		// Scrollbar.setValue clamps to the range set in updateScrollBars and fires no
		// AdjustmentEvent, so syncView is called directly. For example, with image width 1000,
		// view width 400 and value 590, Right asks for 610 and gets 600.
		if (dx != 0) {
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
		// The base layout runs first so that impl.getSize already reports the new center area.
		super.doLayout();
		updateScrollBars();
	}

	private void updateScrollBars() {
		Dimension size = impl.getSize();

		// Keeps the current position but clamps it to 0..(image size minus visible). If the image
		// fits in the view, the bar stays at 0.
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

		horizontalBar.setBlockIncrement(size.width);
		verticalBar.setBlockIncrement(size.height);

		syncView();
	}

	private void syncView() {
		impl.sx = -horizontalBar.getValue();
		impl.sy = -verticalBar.getValue();
		impl.repaint();
	}

	public void updateYourself() {
		updateScrollBars();
	}
}
