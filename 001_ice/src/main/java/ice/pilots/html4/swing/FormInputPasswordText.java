package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.util.Defs;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 *  FormInputPasswordText - Painter component for text components in form.
 *
 */
class FormInputPasswordText extends JPasswordField
    implements EventListener, ObjectPainter, DocumentListener, Movable {

    private DocView docView;
    private DInputElement inputElement;
    private ObjectBox box;
    private Border defaultBorder = getBorder();
    /**
     * Upper bound used when the element specifies no positive maxlength.
     */
    int maxLength = 10000;
    private String savedText;
    private boolean drawMask = true;

    FormInputPasswordText(DocView docView, DElement el) {
        super();
        this.docView = docView;
        this.inputElement = (DInputElement) el;
        int cols = el.getAttributeAsInt("size");
        if(cols < 0) cols = 20;
        // One extra column; a missing or negative size attribute defaults to 20, giving 21.
        setColumns(cols + 1);
        setOpaque( true );
        updateFromElement();

        getDocument().addDocumentListener(this);
    }

    private void updateFromElement() {
        setEditable(!inputElement.getReadOnly());
        setEnabled(!inputElement.getDisabled());
        int maxLen = inputElement.getMaxLength();
        if(maxLen > 0) maxLength = maxLen;
        String value = inputElement.getValue();
        // if text is not null and different from the current text in the
        // text area, update it - take care of the cursor position
        if(value != null && !value.equals(getText())) {
            int pos = getCaretPosition();
            setText(value);
            // The old caret position can exceed the new text length, in which case the exception
            // is ignored and the caret stays where setText left it.
            try {
                setCaretPosition(pos);
            } catch(IllegalArgumentException ex) {
            }
        }
    }


    /**
     * Paints a masked placeholder field when the component is not showing
     * and the border is visible.
     */
    public void paintComponent( Graphics g ) {
    	// When not showing only a fixed mask is drawn, so the real password length is never
    	// rendered there.
    	if( ! isShowing() && drawMask) {
            try {
            	Dimension d = getSize();
            	g.translate(1, 1);
            	g.setColor(UIManager.getColor("TextField.background"));
            	g.fillRect(0, 0, d.width - 2, d.height - 2);
            	g.setColor(UIManager.getColor("TextField.shadow"));
            	g.drawRect(0, 0, d.width - 2, d.height - 2);
            	g.setColor(UIManager.getColor("TextField.foreground"));
            	String s = "*******";
                Font fnt = getFont();
                FontMetrics fm = getFontMetrics(fnt);
                int descent = fm.getDescent();
            	g.drawString(s, 2, d.height / 2 + descent);
            } catch(Exception ex) {}
    	} else
            super.paintComponent(g);
    }


	public void insertUpdate(DocumentEvent e) { notifyChange(); }
	public void removeUpdate(DocumentEvent e) { notifyChange(); }
	public void changedUpdate(DocumentEvent e) { notifyChange(); }

    /**
     * Updates the font to the one tested for the current text.
     */
    void updateFont() {
        if(box != null) {
            String text = getText();
            Font f = box.getCSSAttribs().getTestedFont(text);
            if(!f.equals(getFont()))
                setFont(f);
        }
    }

	/**
	 * Is called whe the visible input field changes.
	 * Performs immediate DOM update.
	 */
	private void notifyChange() {
		// Truncation runs later on the event thread, because the document must not be modified
		// from inside its own listener callback.
		Runnable r = new Runnable() {
			public void run() {
				String text = getText();
				updateFont();
				if (text.length() > maxLength) {
					int pos = getCaretPosition();
					// Clamps the caret: with maxLength 8 and caret at 10 it becomes 8.
					if (pos > maxLength)
						pos = maxLength;
					setText(text.substring(0, maxLength));
					setCaretPosition(pos);
				}
			}
		};
		docView.getPilot().getStorm().runOnEventThreadLater(r, 0L);
        // The DOM gets the untruncated text now; truncation by the deferred task fires another
        // update that rewrites it.
        inputElement.setValue(getText());
	}

    public void onElementAttrChange(DElement el, DAttr attr) {
        updateFromElement();
    }

    public void dispose() {
    	Container c = getParent();
        if(c != null)
            c.remove(this);
    }

    public void setBox(ObjectBox box) {
        this.box = box;
		docView.checkAwtTree(box, this);
    }
    public ObjectBox getBox() { return box; }

    public int getPrefWidth() { return getPreferredSize().width; }
    public int getPrefHeight() { return getPreferredSize().height; }
    public void setPainterSize(int w, int h) { setSize(w, h); }

    public boolean getFocusTraversalKeysEnabled () {
        return false;
    }

    public boolean isFocusable() { return true; }
    public boolean isFocusTraversable() {
       return false;
    }
    public boolean isManagingFocus() { return true; }

    public void draw(Graphics g) {
    }

    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        setVisible(visible);
    }

    protected void processEvent(AWTEvent e) {
    	// for arrow key presses and releases this component is also passed
    	// to the view as the one to update
    	FormInputPasswordText redispatchTarget = null;
        int evtID = e.getID();
        // Arrow keys pass this field as the component to update, so the view can refresh it after
        // caret movement.
        if (evtID == KeyEvent.KEY_PRESSED || evtID == KeyEvent.KEY_RELEASED) {
        	KeyEvent evt = (KeyEvent) e;
        	int key = evt.getKeyCode();
        	if (key == KeyEvent.VK_UP || key == KeyEvent.VK_DOWN || key == KeyEvent.VK_RIGHT || key == KeyEvent.VK_LEFT) {
        		redispatchTarget = this;
        	}
        }
        if( docView.onComponentEvent( this, e, redispatchTarget ) ) {
            super.processEvent(e);
        }
    }

    /**
     * Tracks focus changes so a DOM change event is fired only when the
     * content has changed.
     */
    protected void processFocusEvent(FocusEvent evt) {
        int id = evt.getID();
        switch(id) {
        case FocusEvent.FOCUS_GAINED:
            onFocusGained(evt);
            break;
        case FocusEvent.FOCUS_LOST:
            onFocusLost(evt);
            break;
        }
        super.processFocusEvent(evt);
    }

    /**
     * Snapshot of content when gaing focus.
     */
    private void onFocusGained(FocusEvent evt) {
        // Keeps the first snapshot across temporary focus losses, since onFocusLost returns early
        // for those without clearing it.
        if(savedText == null)
            savedText = getText();
    }

    /**
     * Fire DOM change event when content has really changed since focus gained.
     * Update saved text.
     */
    private void onFocusLost(FocusEvent evt) {
        if(evt.isTemporary())
            return;
        // Change is dispatched only on a permanent loss and only when the text differs from the
        // snapshot.
        if(!getText().equals(savedText))
            inputElement.dispatchChange();
        savedText = null;
    }

    // handles a DOM event by processing its system event
    public void handleEvent(Event evt) {
        DOMEvent domEvent = (DOMEvent) evt;
        // Bypasses this class's processEvent, so the event is not routed through the view again.
        super.processEvent((AWTEvent) domEvent.getSystemEvent());
        domEvent.setDefaultDone();
    }

    // returns the width of one column, measured with a configurable character
	protected int getColumnWidth() {
		// Defaults to the character o; anything other than a single character falls back to
		// Swing's own column width.
		String s = Defs.sysProperty("ice.pilots.html4.colWidthChar", "o");
		if (s != null && s.length() == 1)
			return getFontMetrics(getFont()).charWidth(s.charAt(0));
		else
			return super.getColumnWidth();
	}

    public void setBorderVisible(boolean value) {
        if (!value) {
            defaultBorder = getBorder();
            setBorder(null);
            drawMask = false;
        } else {
            setBorder(defaultBorder);
            drawMask = true;
        }
    }

    public void setFontHints(CSSAttribs css) {
        updateFont();
    }

    public int getClientHeight() {
        Insets insets = getInsets();
        Font fnt = getFont();
        return fnt.getSize() + insets.top + insets.bottom;
    }

    public int getClientWidth() {
        // While the border is hidden (setBorderVisible(false) sets it to null) the insets are empty.
        Insets i = getInsets();
        return getWidth() - i.left - i.right;
    }

}
