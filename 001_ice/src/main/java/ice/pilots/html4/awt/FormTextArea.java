/*
 * Shows an HTML textarea element as an AWT text area inside the document view and keeps the two in
 * step. Typed text is written into the element through textValueChanged, and syncWithElement reads
 * the element's value, read-only and disabled flags and rows/cols back into the widget whenever an
 * attribute changes. Every AWT event goes to docView.onComponentEvent first, which decides whether
 * normal processing runs. Focus gain and loss bracket an edit, so a change event is dispatched
 * only when the text differs from the value seen on focus. The layout box comes later through
 * setBox, and the resize, font and column-width paths rely on it.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DTextAreaElement;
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
import java.awt.IllegalComponentStateException;
import java.awt.TextArea;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormTextArea extends TextArea implements EventListener, ObjectPainter, TextListener, Movable {
	
	private DocView docView;
	private DTextAreaElement areaElement;
	private ObjectBox box;
    private String previousValue;
	
	FormTextArea(DocView docView, DElement areaElement) {
		// Starts with no text and zero rows and columns, with only a vertical scrollbar; the real
		// size comes from the element attributes below.
		super(null, 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
		this.docView = docView;
		// Lets handleEvent clear the selection when the element blurs.
		areaElement.addEventListener("blur", this, false);
		this.areaElement = (DTextAreaElement)areaElement;
		
		int rows = areaElement.getAttributeAsInt("rows");
        int cols = areaElement.getAttributeAsInt("cols");
        // A negative attribute falls back to 3 rows by 20 columns, and one extra row and column is
        // added, so rows="5" gives setRows(6).
        if (rows < 0) rows = 3;
        if (cols < 0) cols = 20;
        setRows(rows + 1);
		setColumns(cols + 1);
		
		String textVal = this.areaElement.getValue();
		if (textVal != null) setText(textVal);
		
		// The box is still null here, so this call applies only the editable and enabled state and
		// the value, and returns before the resize step.
		syncWithElement(this.areaElement);
		addTextListener(this);
		// Makes key, focus and mouse events reach processEvent so they can be routed through the
		// document view.
		enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
	}
	
	private void syncWithElement(DElement element) {
		setEditable(!areaElement.getReadOnly());
		setEnabled(!areaElement.getDisabled());
		String elementValue = areaElement.getValue();
		// The text is replaced only when it differs, so the caret is not moved while the element
		// already holds the typed text; the exception from setCaretPosition is ignored.
		if (elementValue != null && !elementValue.equals(getText())) {
			setText(elementValue);
			try {
				setCaretPosition(elementValue.length());
			}
			catch (IllegalComponentStateException icsx) {}
		}
		if (box == null) return;
		
		int rows = element.getAttributeAsInt("rows");
		int cols = element.getAttributeAsInt("cols");
		if (rows < 0) rows = 3;
		if (cols < 0) cols = 20;
		// Compares against the padded sizes: changing cols from 20 to 30 makes 21 differ from 31,
		// so the widget resizes and the box is invalidated and reflowed.
		if (cols + 1 != getColumns() || rows + 1 != getRows()) {
			setColumns(cols + 1);
			setRows(rows + 1);
			invalidate();
			box.invalidate();
			box.reqReflow();
		}
	}
	
	public void textValueChanged(TextEvent e) {
		// Each edit copies the whole text into the element's value.
		areaElement.setValue(getText());
	}
	public void onElementAttrChange(DElement element, DAttr attr) {
		syncWithElement(element);
	}
	
	public void dispose() {
		Container parent = getParent();
		if (parent != null) parent.remove(this);
	}
	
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
	public boolean getFocusTraversalKeysEnabled() {
		return false;
	}
	public boolean isFocusable() {
		return true;
	}
	public boolean isFocusTraversable() {
		return false;
	}
	public void draw(Graphics g) {
		// Only a hidden widget gets a light-gray outline drawn in its place; a visible one paints
		// itself.
		if (isVisible()) return;
		g.setColor(Color.lightGray);
		g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
	}

	public void syncDom(int x, int y, boolean isVis) {
		setLocation(x, y);
		setVisible(isVis);
	}
	
	void updateFont() {
		if (box == null) return;
		Font font = box.getCSSAttribs().getFont();
		if (!font.equals(super.getFont())) {
			// The caret is saved because removing and re-adding the component would lose it; this
			// step uses the parent, so it needs the widget to be in a container.
			int caretPosition = getCaretPosition();
			
			// re-add the component so the new font takes effect
			Container parent = getParent();
			parent.remove(this);
			super.setFont(font);
			parent.add(this);
			
			try {
				setCaretPosition(caretPosition);
			}
			catch (IllegalComponentStateException icsx) {}
		}
	}
	
	protected void processEvent(AWTEvent event) {
		FormTextArea propagateTo = null;
		int id = event.getID();
		if (id == KeyEvent.KEY_PRESSED || id == KeyEvent.KEY_RELEASED) {
			KeyEvent keyEvent = (KeyEvent)event;
			int code = keyEvent.getKeyCode();
			switch (code) {
			case KeyEvent.VK_TAB:
				// Tab is marked consumed before the document view sees the event.
				keyEvent.consume();
				break;
			case KeyEvent.VK_A:
                // Ctrl+A selects all only on the press, not on the release.
                if (id != KeyEvent.KEY_PRESSED) break;
                if (keyEvent.isControlDown()) {
                	selectAll();
                    keyEvent.consume();
                }
                break;
            // arrow keys are passed on to the document view
			case KeyEvent.VK_UP:
			case KeyEvent.VK_DOWN:
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_RIGHT:
				// Arrow keys name this widget as the target for the document view to pass the
				// event on to.
				propagateTo = this;
			}
		}
		if (docView.onComponentEvent(this, event, propagateTo)) {
			super.processEvent(event);
			if (id == FocusEvent.FOCUS_GAINED) {
				// Only the first focus gain records the value; a temporary loss returns before the
				// reset, so the value from before it is kept.
				if (previousValue == null) previousValue = getText();
			}
			else if (id == FocusEvent.FOCUS_LOST) {
                if (((FocusEvent)event).isTemporary())
                    return;
                if (!getText().equals(previousValue))
                    areaElement.dispatchChange();
                previousValue = null;
			}
		}
	}

	public void handleEvent(Event evt) {
		DOMEvent event = (DOMEvent)evt;
		// Blur clears the selection; any other DOM event replays its wrapped AWT event through the
		// text area's own processing, bypassing the document view, and marks the default action as
		// done.
		if (event.getTypeId() == DOMEvent.BLUR) {
			select(0, 0);
		}
		else {
			super.processEvent((AWTEvent)event.getSystemEvent());
			event.setDefaultDone();
		}
	}

	public Dimension getPreferredSize() {
		String chCols = Defs.sysProperty("ice.pilots.html4.colWidthChar");
		Dimension superPref = super.getPreferredSize();

		// width derived from a single configured character per column
		if (chCols != null && chCols.length() == 1) {
			synchronized (getTreeLock()) {
				FontMetrics fm = getFontMetrics(box.getCSSAttribs().getFont());
				int width = getColumns() * fm.charWidth(chCols.charAt(0));
				return new Dimension(width, superPref.height);
			}
		}
		return superPref;
	}

	public void setBorderVisible(boolean isVis) {} // do nothing for form elements
	
	public void setFontHints(CSSAttribs attr) { updateFont(); }
	public int getClientHeight() { return getSize().height; }
	/**
	 * The client width leaves out the width of the document view's vertical scrollbar.
	 */
	public int getClientWidth() { return getSize().width - docView.vbar.getSize().width; }
}
