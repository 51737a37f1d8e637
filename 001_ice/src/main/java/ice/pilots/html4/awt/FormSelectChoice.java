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
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.w3c.dom.events.EventListener;

class FormSelectChoice extends Choice implements Runnable, DSelectElement.SelectPainter, ItemListener, Movable, EventListener {

	private DocView view;
	private DSelectElement element;
	private ObjectBox box;
	private boolean updating;

	// set while arrow keys move the selection; committed on Tab, Enter or focus loss
	private boolean keyNavigating = false;

	boolean rebuildPending = false;

	FormSelectChoice(DocView view, DElement element) {
		super();
		this.view = view;
		this.element = (DSelectElement) element;

		syncItems();

		enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK + AWTEvent.MOUSE_EVENT_MASK + AWTEvent.KEY_EVENT_MASK + AWTEvent.FOCUS_EVENT_MASK);
		addItemListener(this);
	} //()
	private void syncItems() {
		int len = getItemCount();
		int i = 0;
		DOptionElement it;
		// Walks both lists side by side and stops at the first item whose text differs. If both
		// run out together, the items are unchanged and are not rebuilt.
		for (it = element.firstDOption(); i < len && it != null; it = element.nextDOption(it), i++) {
			String cur = getItem(i);
			String optionText = it.getTextOrEmptyString();
			if (!(cur.length() == optionText.length() && cur.equals(optionText)))
				break;
		}
		// A rebuild happens when an item differs or either list has entries left over. For
		// example, 3 shown items against 4 options gives a rebuild.
		if (i != len || it != null) {
			// updating stops itemStateChanged from reporting the rebuild as a user selection.
			updating = true;
			removeAll();
			int j = 0;
			it = element.firstDOption();
			while (it != null) {
				addItem(it.getTextOrEmptyString());
				it = element.nextDOption(it);
				j++;
			}
			syncEnabled();
			updating = false;
		}
		syncSelection();
	} //syncItems()

	private void syncSelection() {
		updating = true;
		int sel = element.getSelectedIndex();
		// An index of -1, or one past the shown items while a rebuild is pending, leaves the AWT
		// selection as it is.
		if (sel >= 0 && sel < getItemCount()) {
			select(sel);
		}
		updating = false;
	} //syncSelection()
	private void syncEnabled() {
		setEnabled( !element.getDisabled());
	} //syncEnabled()
	public void itemStateChanged(ItemEvent e) {
		// During arrow-key navigation the selection is not sent to the element until Tab, Enter,
		// a click or focus loss.
		if (!updating && !keyNavigating) {
			element.setSelectedIndexByUser(getSelectedIndex());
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
		// Only one rebuild is queued at a time; rebuildPending is cleared again in run.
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
				remove(ii);
				insert(label, ii);
				// box is assumed to be set once options exist, because a label change can change
				// the preferred width.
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
	} //getBox()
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
		// The layout runs first so that the Choice has its proper height before it is placed.
		super.doLayout(); // make sure the height is correct
		setLocation(x, y);
		setVisible(visible);
	} //syncDom()
	protected void processEvent(AWTEvent e) {
		FormSelectChoice propagateTo = null;
		if (e instanceof KeyEvent) {
			int keyCode = ((KeyEvent) e).getKeyCode();
			if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP) {
				keyNavigating = true;
				propagateTo = this; // means the key will come to you
			}
			if ((keyCode == KeyEvent.VK_TAB || keyCode == KeyEvent.VK_ENTER) && keyNavigating) {
				element.setSelectedIndexByUser(getSelectedIndex());
				keyNavigating = false;
			}
		}
		if (e instanceof MouseEvent && ((MouseEvent) e).getID() == MouseEvent.MOUSE_CLICKED) {
			keyNavigating = false;
		}
		if (e instanceof FocusEvent && e.getID() == FocusEvent.FOCUS_LOST && keyNavigating) {
			element.setSelectedIndexByUser(getSelectedIndex());
			keyNavigating = false;
		}
		if (view.onComponentEvent(this, e, propagateTo)) {
			super.processEvent(e);
		}
	} //processEvent()
	// Convert DOM Handler call to AWT event queue entry.
	public void handleEvent(org.w3c.dom.events.Event e) {
		// Blur events are dropped here. Every other DOM event is fed back to AWT with its
		// original system event, and its default action is marked done.
		if (((DOMEvent) e).getTypeId() == DOMEvent.BLUR) {
			return;
		}
		DOMEvent uiEvent = (DOMUIEvent) e;
		super.processEvent((AWTEvent) ((DOMUIEvent) uiEvent).getSystemEvent());
		uiEvent.setDefaultDone();
	} //handleEvent()
	public void setFont(Font f) {
		Container parent = getParent();
		// Assumes a parent exists. Re-adding the component makes the peer take the new font.
		parent.remove( this);
		super.setFont(f);
		parent.add( this);
	} //setFont()
	public void setBorderVisible(boolean b) { } //setBorderVisible()
	public void setFontHints(CSSAttribs cssa) {
		Font f = cssa.getFont();
		if (!f.equals(getFont()))
			setFont(f);
	} //setFontHints()
	public int getClientHeight() {
		return getSize().height;
	}
	public int getClientWidth() {
		return getSize().width - view.vbar.getSize().width;
	}
}
