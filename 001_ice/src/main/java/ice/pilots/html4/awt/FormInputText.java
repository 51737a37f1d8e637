package ice.pilots.html4.awt;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.util.Defs;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.EventListener;

/*
 * This is a text input field
 */
class FormInputText extends TextField implements EventListener, ObjectPainter, TextListener, Movable {

	private DocView view;
	private DInputElement element;
	private ObjectBox box;
	private int maxLength = 10000;
	private String savedText;

	/**
	 * Creates the field for a text input element and registers for its blur event so that the
	 * selection can be cleared when the element loses focus.
	 */
	FormInputText(DocView view, DElement element) {
		super();
		this.view = view;
		this.element = (DInputElement) element;

		this.element.addEventListener("blur", this, false);

		syncWithElement();

		// A missing, zero or negative size attribute falls back to 20 columns.
		int sz = this.element.getAttributeAsInt("size");
		if (sz <= 0) {
			sz = 20;
		}
		setColumns(sz);

		setBackground(Color.white);

		enableEvents(AWTEvent.KEY_EVENT_MASK + AWTEvent.FOCUS_EVENT_MASK + AWTEvent.MOUSE_EVENT_MASK);
		addTextListener(this);
	} //()
	private void syncWithElement() {
		setEditable(!element.getReadOnly());
		setEnabled(!element.getDisabled());

		// A limit of zero or less keeps the current maxLength, which starts at 10000.
		int ml = element.getMaxLength();
		if (ml > 0) {
			maxLength = ml;
		}

		// handle a dynamically changed value
		String val = element.getValue();
		String oldVal = getText();
		// we must do this test to stop reflow:
		if (val != null && !val.equals(oldVal)) {
			setText(val);
			try {
				setCaretPosition(val.length()); // we'll show the end of an over-long value
			} catch (java.awt.IllegalComponentStateException e2) {
			}
		}
	} //syncWithElement()
	/**
	 * e.g. For a long value that gets entered rapidly, truncate in the field and replace in the DElement.
	 */
	public void textValueChanged(TextEvent e) {
		String newVal = getText();
		if (newVal.length() > maxLength) {
			// The caret is clamped to the new length; for example, with a limit of 5 and the caret
			// at 8, it goes back to 5.
			int oldPos = getCaretPosition();
			if (oldPos > maxLength) {
				oldPos = maxLength;
			}
			newVal = newVal.substring(0, maxLength);
			setText(newVal);
			try {
				setCaretPosition(oldPos);
			} catch (java.awt.IllegalComponentStateException e2) {
			}
		}
		// The element is only written when its value differs, so a value pushed in by
		// syncWithElement does not echo straight back.
		if (!newVal.equals(element.getValue())) {
			element.setValue(newVal);
		}
	} //textValueChanged()
	public void onElementAttrChange(DElement elem, DAttr at) {
		syncWithElement();
	} //onElementAttrChange()
	public void dispose() {
		Container p = getParent();
		if (p != null) {
			p.remove(this);
		}
	} //dispose()
	public void setBox(ObjectBox box) {
		this.box = box;
		view.checkAwtTree(box, this);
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
		if (isVisible()) {
			return; // AWT will draw
		}
		g.setColor(Color.lightGray);
		g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
	} //draw()
	public void syncDom(int x, int y, boolean visible) {
		setLocation(x, y);
		setVisible(visible);
	} //syncDom()
	void updateFont() {
		if (box != null) {
			Font f = box.getCSSAttribs().getFont();
			// Removing and re-adding the field around setFont makes the peer pick up the new font.
			// The caret is saved first because the text position is lost when the field is taken
			// out.
			if (!f.equals(super.getFont())) {
				int caret = getCaretPosition();
				Container parent = getParent();
				// This assumes the field already has a parent; with a box set but no parent, this
				// throws.
				parent.remove( this);
				super.setFont(f);
				parent.add( this);
				try {
					setCaretPosition(caret);
				} catch (java.awt.IllegalComponentStateException e2) {
				} // to preserve it !
			}
		}
	} //updateFont()
	protected void processEvent(AWTEvent e) {
		FormInputText propagateTo = null;
		int id = e.getID();
		// 401 is a KEY_PRESSED event, 402 is a KEY_RELEASED event:
		if (id == KeyEvent.KEY_PRESSED || id == KeyEvent.KEY_RELEASED) {
			KeyEvent ke = (KeyEvent) e;
			int keyCode = ke.getKeyCode();
			// Ctrl+A is handled here and consumed, so the field always does select-all for it.
			if (keyCode == KeyEvent.VK_A && id == KeyEvent.KEY_PRESSED && ke.isControlDown()) {
				selectAll();
				ke.consume();
			}
			if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_LEFT) {
				propagateTo = this; // means the key will come to you
			}
		}
		// The page view decides whether the event goes on to the field. Passing this component as
		// propagateTo marks the left and right arrow keys as belonging to the field.
		if (view.onComponentEvent(this, e, propagateTo)) {
			super.processEvent(e);
			if (FocusEvent.FOCUS_GAINED == id) {
				// Only the first gain is recorded, so a later gain before a permanent loss keeps
				// the text from the start of editing.
				if (savedText == null) {
					savedText = getText();
				}
			} else if (FocusEvent.FOCUS_LOST == id && !((FocusEvent) e).isTemporary()) {
				if (!getText().equals( savedText)) {
					element.dispatchChange();
				}
				savedText = null;
			}
		}
	} //processEvent()

	/**
	 * Passes DOM key events on to the field, except arrow keys that would move the caret past either end.
	 */
	public void handleEvent(org.w3c.dom.events.Event e) {
		// The blur event registered in the constructor only clears the selection.
		if (((DOMEvent) e).getTypeId() == DOMEvent.BLUR) {
			select(0, 0);
			return;
		}
		DOMUIEvent uiEvent = (DOMUIEvent) e;
		int caret = getCaretPosition();
		int len = getText().length();
		// At either end of the text, the arrow key is not passed on, so the default action is left
		// to the page.
		if (caret == 0 && uiEvent.getKeyCode() == KeyEvent.VK_LEFT) {
			return;
		} else if (caret == len && uiEvent.getKeyCode() == KeyEvent.VK_RIGHT) {
			return;
		}
		super.processEvent((AWTEvent) uiEvent.getSystemEvent());
		uiEvent.setDefaultDone();
	} //handleEvent()

	/**
	 * When ice.pilots.html4.colWidthChar names a single character, the width is the columns times that character's width.
	 */
	public Dimension getPreferredSize() {
		String widthChar = Defs.sysProperty("ice.pilots.html4.colWidthChar");
		Dimension size = super.getPreferredSize();
		if (widthChar != null && widthChar.length() == 1) {
			synchronized (getTreeLock()) {
				FontMetrics fm = getFontMetrics(getFont());
				// For example, with 20 columns and a character 7 pixels wide, the width is 140.
				// The height stays the AWT preferred height.
				int width = getColumns() * fm.charWidth(widthChar.charAt(0));
				return new Dimension(width, size.height);
			} // synch
		} else {
			return size;
		}
	} //getPreferredSize()
	public void setBorderVisible(boolean b) {
	} //setBorderVisible()
	public void setFontHints(CSSAttribs cssa) {
		updateFont();
	} //setFontHints()
	public int getClientHeight() {
		return getSize().height;
	}
	public int getClientWidth() {
		// The width of the view's vertical scrollbar is subtracted from the field width.
		return getSize().width - view.vbar.getSize().width;
	}
}
