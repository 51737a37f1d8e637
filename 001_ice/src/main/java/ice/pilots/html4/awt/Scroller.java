/*
 * Shows a scrollable region of the document, with its own horizontal and vertical scrollbars
 * around an inner View. On layout it asks the ScrollBox to lay out its content for the View's size
 * and sets both bars' ranges from the resulting scrollable size. Moving a bar pushes the new
 * offset into the ScrollBox, moves the child components and repaints. The View paints the
 * ScrollBox content shifted by the scroll offsets and places each Movable child at its box's
 * absolute position minus those offsets. The ScrollBox steps are skipped until setBox supplies a
 * box that has a scroll box.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ScrollBox;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class Scroller extends Panel implements AdjustmentListener, ObjectPainter, Movable {
	
	private DocView docView;
	private ObjectBox box;
	private Scrollbar horizontalBar;
	private Scrollbar verticalBar;
	private View contentView;
	
	
	Scroller(DocView docView) {
		this.docView = docView;
		// The bars sit south and east, and the View fills what remains.
		setLayout(new BorderLayout());
		horizontalBar = new Scrollbar(Scrollbar.HORIZONTAL);
		verticalBar = new Scrollbar(Scrollbar.VERTICAL);
		contentView = new View(this, docView);
		add(horizontalBar, BorderLayout.SOUTH);
		add(verticalBar, BorderLayout.EAST);
		add(contentView, BorderLayout.CENTER);
		horizontalBar.addAdjustmentListener(this);
		verticalBar.addAdjustmentListener(this);
	}
	
	Container getView() {
		return contentView;
	}
	
	public void dispose() {
		Container p = this.getParent();
		if (p != null) p.remove(this);
	}
	
	public boolean getFocusTraversalKeysEnabled() {
		return false;
	}
	public boolean isFocusable() {
		return true;
	}
	public boolean isFocusTraversable() {
		return false;
	}
	
	
	public void doLayout() {
		super.doLayout();
		ScrollBox sbox = getScrollBox();
		if (sbox != null) {
			Dimension dv = contentView.getSize();
			// The content must be laid out for the viewport size before the scrollable size is
			// read.
			sbox.layoutScrollable(dv.width, dv.height);
			int scrollableWidth = sbox.getScrollableWidth();
			int scrollableHeight = sbox.getScrollableHeight();
			// Each layout resets both bars to 0, with the visible amount equal to the viewport,
			// e.g. a 200-pixel view over 800 scrollable pixels gives a thumb a quarter of the
			// track.
			horizontalBar.setValues(0, dv.width, 0, scrollableWidth);
			verticalBar.setValues(0, dv.height, 0, scrollableHeight);
		}
	}
	
	public void adjustmentValueChanged(AdjustmentEvent e) {
		ScrollBox sbox = getScrollBox();
		if (sbox != null) sbox.setScrollPosition(getScrollX(), getScrollY());
		// Children are repositioned even when there is no scroll box.
		contentView.syncChildren();
		contentView.repaint();
	}
	ScrollBox getScrollBox() {
		ObjectBox bx = getBox();
		return (bx != null) ? bx.getScrollBox() : null;
	}
	int getScrollX() { return horizontalBar.getValue(); }
	int getScrollY() { return verticalBar.getValue(); }

	public void setBox(ObjectBox box) {
		this.box = box;
		docView.checkAwtTree(box, this);
	}
	public ObjectBox getBox() {
		return box;
	}
	public int getPrefWidth() {
		return getPreferredSize().width;
	}
	public int getPrefHeight() {
		return getPreferredSize().height;
	}
	public void setPainterSize(int width, int height) {
		setSize(width, height);
	}
	public void draw(Graphics g) {
		// Only a hidden scroller gets a light-gray outline drawn in its place.
		if (isVisible()) return;
		g.setColor(Color.lightGray);
		g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
	}

	public void syncDom(int x, int y, boolean isVis) {
		setLocation(x, y);
		// Validates before showing, so doLayout has run and the bar ranges are set.
		if (!isValid()) validate();
		setVisible(isVis);
	}
	public void onElementAttrChange(DElement element, DAttr attr) {}
	public void setBorderVisible(boolean isVis) {}
	
	public void setFontHints(CSSAttribs attr) {}
	public int getClientHeight() {
		// The client area leaves out the thickness of the scrollbar.
		int scrollBarHeight = (horizontalBar != null) ? horizontalBar.getSize().height : 0;
		return getSize().height - scrollBarHeight;
	}
	public int getClientWidth() {
		int scrollBarWidth = (verticalBar != null) ? verticalBar.getSize().width : 0;
		return getSize().width - scrollBarWidth;
	}
	private static class View extends Panel {
		private Scroller scroller;
		private DocView docView;
		View(Scroller scroller, DocView docView) {
			this.scroller = scroller;
			this.docView = docView;
			// With no layout manager, children are placed only by syncChildren.
			setLayout(null);
			enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}
		
		public void doLayout() {
			super.doLayout();
			syncChildren();
		}
		
		void syncChildren() {
			// Holds the tree lock so the child list cannot change during the loop.
			synchronized (getTreeLock()) {
			int n = getComponentCount();
				for (int i = 0; i < n; i++) {
					Component child = getComponent(i);
					if (child instanceof Movable) {
						Movable movable = (Movable)child;
						ObjectBox box = movable.getBox();
						if (box != null) {
							Point absPos = new Point(0, 0);
							box.findAbsolutePosition(absPos);
							// For example, a box at absolute (50, 300) with scroll offsets (0,
							// 120) is placed at (50, 180).
							movable.syncDom(absPos.x - scroller.getScrollX(),
									absPos.y - scroller.getScrollY(), box.checkIfVisible());
						}
					}
				}
			}
		}
		
		public void paint(Graphics g) {
			ScrollBox sbox = scroller.getScrollBox();
			if (sbox != null) {
				int scrollX = scroller.getScrollX();
				int scrollY = scroller.getScrollY();
				// The content is painted in scrollable coordinates, then the translation is undone
				// so the Graphics ends up at its original origin.
				g.translate(-scrollX, -scrollY);
				sbox.paintScrollable(g);
				g.translate(scrollX, scrollY);
			}
		}
		protected void processEvent(AWTEvent evt) {
			// The document view decides whether default processing runs.
			if (docView.onComponentEvent(this, evt)) super.processEvent(evt);
		}
	}

}
