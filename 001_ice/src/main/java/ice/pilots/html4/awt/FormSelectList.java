/*
 * Mirrors a DSelectElement's options in an AWT List and keeps the two in step both ways. syncItems
 * and syncSelection copy the element's options and selection into the list with updating set, so
 * the item events this causes are not echoed back; itemStateChanged passes real user picks to the
 * element. Structural option changes are merged into one delayed rebuild that run performs on the
 * event thread. AWT events pass through view.onComponentEvent before the list sees them, and
 * handleEvent replays DOM events into the list.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.List;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import org.w3c.dom.events.EventListener;

class FormSelectList extends List implements Runnable, DSelectElement.SelectPainter, ItemListener, Movable, EventListener {

	private DocView view;
	private DSelectElement element;
	private ObjectBox box;
	/**
	 * True while this code changes items or selection itself, so itemStateChanged ignores the item
	 * events that follow.
	 */
	private boolean updating;

	/**
	 * Set when a rebuild is queued and cleared by run, so that at most one rebuild waits at a
	 * time.
	 */
	boolean rebuildPending = false;

	FormSelectList(DocView view, DElement element, int rows) {
		super(rows);
		this.view = view;
		this.element = (DSelectElement) element;

		if (this.element.getMultiple()) {
			setMultipleMode(true);
		}

		syncItems();
		syncEnabled();

		addItemListener(this);
		enableEvents(AWTEvent.KEY_EVENT_MASK + AWTEvent.FOCUS_EVENT_MASK + AWTEvent.MOUSE_EVENT_MASK);
	}
	private void syncItems() {
		int len = getItemCount();
		int i = 0;
		DOptionElement it;
		// Walks items and options together and stops at the first text mismatch or when either
		// runs out. With items "a","b" and options "a","b","c", the loop ends with i == len == 2
		// but it still on "c", so a rebuild follows.
		for (it = element.firstDOption(); i < len && it != null; it = element.nextDOption(it), i++) {
			String cur = getItem(i);
			String optionText = it.getTextOrEmptyString();
			if (!(cur.length() == optionText.length() && cur.equals(optionText))) {
				break;
			}
		} //for
		// Rebuilds when a text differed or the counts differ; an unchanged list keeps its items
		// and scroll state.
		if (i != len || it != null) {
			updating = true;
			removeAll();
			int j = 0;
			it = element.firstDOption();
			while (it != null) {
				add(it.getTextOrEmptyString());
				// j counts the items added so far, so it is the index of the option just added.
				if (it.getSelected()) {
					select(j);
				}
				it = element.nextDOption(it);
				j++;
			}
			updating = false;
		}
	} //syncItems()
	private void syncSelection() {
		updating = true;
		DOptionElement it = element.firstDOption();
		int i = 0;
		// Each item is selected or deselected by its option's position, which relies on items and
		// options being in the same order.
		while (it != null) {
			if (it.getSelected())
				select(i);
			else {
				deselect(i);
			}
			it = element.nextDOption(it);
			i++;
		}
		updating = false;
	} //syncSelection()
	private void syncEnabled() {
		setEnabled( !element.getDisabled());
	} //syncEnabled()
	public void itemStateChanged(ItemEvent e) {
		if (!updating) {
			Object item = e.getItem();
			// A List item event carries the item index as an Integer; selecting and deselecting
			// both pass that index to the element.
			if (item instanceof Integer) {
				int index = ((Integer) item).intValue();
				element.setSelectedIndexByUser(index);
			}
		}
	} //itemStateChanged()
	public void onElementAttrChange(DElement elem, DAttr at) {
		syncEnabled();
	} //onElementAttrChange()

	// Rebuilds the items after a short delay, so that a burst of option changes is handled once.
	public void run() {
		rebuildPending = false;
		syncItems();
	} //run()
	public void onOptionStructChange() {
		if (!rebuildPending) {
			rebuildPending = true;
			view.getPilot().getStorm().runOnEventThreadLater(this, 100L);
		}
	} //onOptionStructChange()
	public void onOptionSelectionChange() {
		syncSelection();
	}
	public void onOptionAttrChange(DOptionElement opt, DAttr at) {
		int ii = element.getOptionIndex(opt);
		if (ii >= 0 && ii < getItemCount()) {
			updating = true;
			String label = opt.getLabel();
			if (label != null && !getItem(ii).equals(label)) {
				// The item is replaced only when the label is set and differs, then the box is
				// asked to reflow.
				replaceItem(label, ii);
				box.invalidate(); // just in case its a width change
				box.reqReflow();
			}
			updating = false;
		}
	} //onOptionAttrChange()
	public void dispose() {
		Container p = getParent();
		if (p != null)
			p.remove(this);
	} //dispose()
	public void setBox(ObjectBox box) {
		this.box = box;
		view.checkAwtTree(box, this);
		if (box != null) {
			syncItems();
		}
	} //setBox()
	public ObjectBox getBox() {
		return box;
	} //getBox
	public int getPrefWidth() {
		return getPreferredSize().width;
	}
	public int getPrefHeight() {
		return getPreferredSize().height;
	}
	public void setPainterSize(int w, int h) {
		setSize(w, h);
	}
	public boolean getFocusTraversalKeysEnabled() {
		return false;
	} //getFocusTraversalKeysEnabled
	public boolean isFocusable() {
		return true;
	}
	public boolean isFocusTraversable() {
		return false;
	}
	public void draw(Graphics g) {
		if (isVisible())
			return; // AWT will draw
		g.setColor(Color.lightGray);
		g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
	} //draw()
	public void syncDom(int x, int y, boolean visible) {
		super.doLayout();
		setLocation(x, y);
		setVisible(visible);
	} //syncDom()
	protected void processEvent(AWTEvent e) {
		// Up and down arrows are marked as belonging to the list.
		FormSelectList propagateTo = null; // =this means the key will come to you
		if (e instanceof KeyEvent) {
			int keyCode = ((KeyEvent) e).getKeyCode();
			if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP)
				propagateTo = this;
		}
		// The page view decides whether the list processes this event.
		if (view.onComponentEvent(this, e, propagateTo)) {
			super.processEvent(e);
		}
	} //processEvent()
	public void handleEvent(org.w3c.dom.events.Event e) {
		// Blur is ignored; other DOM events replay their original AWT event here and mark the
		// default as done.
		if (((DOMEvent) e).getTypeId() == DOMEvent.BLUR) {
			return;
		}
		DOMEvent uiEvent = (DOMUIEvent) e;
		super.processEvent((AWTEvent) ((DOMUIEvent) uiEvent).getSystemEvent());
		uiEvent.setDefaultDone();
	} //handleEvent()
	public void setFontHints(CSSAttribs cssa) {
		Font f = cssa.getFont();
		if (!f.equals(getFont()))
			setFont(f);
	} //setFontHints()
	public void setFont(Font f) {
		// Removing and re-adding the list around setFont needs a parent; with none, remove throws.
		Container parent = getParent();
		parent.remove( this);
		super.setFont(f);
		parent.add( this);
	} //setFont()
	public void setBorderVisible(boolean b) { } //setBorderVisible()
	public int getClientHeight() {
		return getSize().height;
	}
	public int getClientWidth() {
		// Subtracts the width of the view's vertical scrollbar.
		return getSize().width - view.vbar.getSize().width;
	}
}
