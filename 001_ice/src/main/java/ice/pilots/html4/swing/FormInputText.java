/*
 * Bridges an HTML single-line text input and a Swing text field in both directions. The element's
 * read-only, disabled, max length and value states are pulled in by syncFromElement at
 * construction and on each attribute change. Typing fires the document-listener callbacks, which
 * write the field text back into the element and queue a later pass on the event thread that
 * refits the font and truncates to maxLength. Caret selections are reported to the element, and
 * focus loss dispatches a change event when the text differs from its value at focus gain. Every
 * AWT event passes through the document view before Swing handles it.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.util.Defs;
import ice.util.JavaVersion;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Swing implementation of a single line text input element.
 */
class FormInputText extends JTextField implements EventListener, ObjectPainter, DocumentListener, CaretListener,
Movable {
    
    private DocView                 docView;
    private DInputElement           inputElement;
    
    private ObjectBox               box;
    private Border                  savedBorder = getBorder();
    /**
     * Starts at 10000 and is replaced only by a positive element max length; a later change to
     * zero or less leaves the previous limit in place.
     */
    int                            maxLength = 10000;
    /**
     * Null except between a focus gain and the next non-temporary focus loss.
     */
    private String                  textAtFocus;
    /**
     * Mirrors setBorderVisible; paintComponent draws its off-screen box only while this is true.
     */
    private boolean                 borderVisible = true;
    
    FormInputText(DocView view, DElement element) {

        docView = view;
        inputElement = (DInputElement)element;

        // Runs before the listeners are added at the end of the constructor, so the initial
        // setText neither calls onTextChanged nor writes back to the element.
        syncFromElement();

        int cols = element.getAttributeAsInt("size");
        // A size of zero or less falls back to 20 columns, and one extra column is always added,
        // so size=5 yields 6 columns.
        if (cols <= 0) {
            cols = 20;
        }
        setColumns(cols+1);
        setOpaque(true);
// On Java 1.4 or later a transfer handler is looked up by name and its installCustomHandler method
// is called reflectively with this field; because every Throwable is caught, a missing handler
// class only skips the install.
if (JavaVersion.isV14orGreater()) {
    try {
        String name = "ice.pilots.html4.swing.dnd.jdk14.TextComponentTransferHandler";
        Class transferHandler = Class.forName(name);
        // The JTextComponent class is loaded on first use and cached in the static field for later
        // instances.
        Method m =
            transferHandler.getMethod("installCustomHandler",
                textComponentClass == null
                ? (textComponentClass = loadClass("javax.swing.text.JTextComponent"))
                : textComponentClass );
        if (m != null) {
            m.invoke(transferHandler, new Object [] { this } );
        }
    }
    catch (Throwable t) {
        // The custom transfer handler is optional; ignore any failure.
    }
    
}
        getDocument().addDocumentListener(this);
        addCaretListener(this);
    }

    //------------[  Bounds overrides  ]-----------------------------------
    
    public void setPreferredSize(Dimension d) {
        super.setPreferredSize(d);
    }
    
    // Sync the state of the Swing component with the state of the DOM element.

    private void syncFromElement() {
        
        setEditable(!inputElement.getReadOnly());
        setEnabled(!inputElement.getDisabled());
        int swingmax = inputElement.getMaxLength();
        if (swingmax > 0) {
            maxLength = swingmax;
        }
        
        String domValue = inputElement.getValue();
        if (domValue != null && !domValue.equals(getText())) {
            // The caret position is put back after replacing the text; if the new text is shorter
            // than the old caret offset, say caret 8 with value "abc", setCaretPosition throws and
            // the caret stays where setText left it.
            int caretpos = getCaretPosition();
            setText(domValue);
            try {
                setCaretPosition(caretpos);
            }
            catch (IllegalArgumentException e) {
                // ignore here.
            }
        }
    }

    // Implement document listener:
    
    public void insertUpdate(DocumentEvent e) {
        onTextChanged();
    }
    
    public void removeUpdate(DocumentEvent e) {
        onTextChanged();
    }
    
    public void changedUpdate(DocumentEvent e) {
        onTextChanged();
    }
    
    public void caretUpdate(CaretEvent e) {
        int dot = e.getDot();
        int mark = e.getMark();
        // Only a non-empty selection is reported, ordered low to high however it was made: dot 7
        // and mark 3 dispatch (3, 7).
        if (dot != mark) {
            int start;
            int end;
            if (dot < mark) {
                start = dot;
                end = mark;
            }
            else {
                start = mark;
                end = dot;
            }
            inputElement.dispatchSelection(start, end);
        }
    }
    
    private void onTextChanged() {
        // Refresh the font and enforce maxLength later on the event thread.
        docView.getPilot().getStorm().runOnEventThreadLater(new Runnable() {
            public void run() {
                updateFont();
                String text = getText();
                int max = maxLength;
                // With maxLength 5, text "abcdefg" and the caret at 7, the text becomes "abcde"
                // and the caret 5.
                if (text.length() > max) {
                    int pos = getCaretPosition();
                    if (pos > max) {
                        pos = max;
                    }
                    setText(text.substring(0,max));
                    setCaretPosition(pos);
                }
            }
        }, 0L);
        String modelvalue = inputElement.getValue();
        String fieldText = getText();
        // setValue is called only when the text differs from the element's value.
        if (!fieldText.equals(modelvalue)) {
            inputElement.setValue(fieldText);
        }    
    }
    
    void updateFont() {
        // With no box yet nothing happens; otherwise the font getTestedFont picks for the current
        // text is set only when it differs.
        if (box != null) {
            String text = getText();
            CSSAttribs cssAttribs = box.getCSSAttribs();
            Font f = cssAttribs.getTestedFont(text);
            if (!f.equals(getFont())) {
                setFont(f);
            }
        }
    }    

    public void onElementAttrChange(DElement element, DAttr attr) {
        syncFromElement();
    }

    /**
     * Only detaches from the parent; the document and caret listeners stay attached.
     */
    public void dispose() {
        Container parent = getParent();
        if (parent != null) {
            parent.remove(this);
        }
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

    /**
     * With traversal keys disabled, Tab and Shift-Tab reach processEvent as ordinary key events,
     * and isFocusTraversable false keeps the field out of AWT's own traversal order.
     */
    public boolean getFocusTraversalKeysEnabled() {
        return false;
    }
    
    public boolean isFocusable() {
        return true;
    }
    
    public boolean isFocusTraversable() {
        return false;
    }

    public boolean isManagingFocus() {
        return true;
    }

    // The component paints itself.
    public void draw(Graphics g) {
    }
    
    public void paintComponent(Graphics g) {
        // When not on screen, paint a simple stand-in for the field.
        if (isShowing() == false && borderVisible) {
            try {
                Dimension size = getSize();
                g.translate(1,1);
                g.setColor(UIManager.getColor ("TextField.background"));
                g.fillRect(0,0, size.width - 2, size.height - 2);
                g.setColor(UIManager.getColor ("TextField.shadow"));
                g.drawRect(0,0, size.width - 2, size.height - 2);
                g.setColor(UIManager.getColor ("TextField.foreground"));
                String text = inputElement.getValue();
                FontMetrics fmetrics = getFontMetrics(getFont());
                int descent = fmetrics.getDescent();
                // After the one-pixel translate, a 20-pixel height with descent 4 puts the
                // baseline at 14.
                int baseline = size.height/2 + descent;
                g.drawString(text,2,baseline);
            }
            catch (Exception e) {}
        }
        else {
            super.paintComponent(g);
        }
    }

    public void syncDom(int x, int y, boolean visible){
        setLocation(x, y);
        setVisible(visible);  
     }
    
    protected void processEvent(AWTEvent e) {
        FormInputText redispatchTarget = null;
        int id = e.getID();
        if (id == KeyEvent.KEY_PRESSED || id == KeyEvent.KEY_RELEASED) {
            int keyCode = ((KeyEvent) e).getKeyCode();
            // Arrow keys pass this field along to the view.
            if (keyCode == KeyEvent.VK_UP
                    || keyCode == KeyEvent.VK_DOWN
                    || keyCode == KeyEvent.VK_RIGHT
                    || keyCode == KeyEvent.VK_LEFT) 
            {
                redispatchTarget = this;
            }
        }
        // Other events pass a null redispatch target; Swing's processing, including the
        // processFocusEvent override below, runs only when onComponentEvent returns true.
        if (docView.onComponentEvent(this, e, redispatchTarget)) {
            super.processEvent(e);
        }
    }

    protected void processFocusEvent(FocusEvent e) {
        int id = e.getID();
        if (id == FocusEvent.FOCUS_GAINED) {
            onFocusGained(e);
        }
        else if (id == FocusEvent.FOCUS_LOST) {
            onFocusLost(e);
        }
        super.processFocusEvent(e);
    }
    
    private void onFocusGained(FocusEvent e) {
        // Remember the text at focus so focus loss can tell whether it changed.
        if (textAtFocus == null) {
            textAtFocus = getText();
        }
    }
    
    private void onFocusLost(FocusEvent e) {
        // Dispatch onchange event.
        if (e.isTemporary()) {
            return;
        }
        // Don't throw an onchange event if the value remains the same.
        if (!getText().equals(textAtFocus)) {
            inputElement.dispatchChange();
        }
        textAtFocus = null;
    }
    
    public void handleEvent(Event e) {
        /* Forward the underlying system event to the AWT event processing.
         */
        DOMEvent de = (DOMEvent) e;
        // Calling JTextField's processEvent directly skips this class's override, so the system
        // event does not pass through onComponentEvent again.
        super.processEvent((AWTEvent) de.getSystemEvent());
        de.setDefaultDone();
    }
    
    protected int getColumnWidth() {
        // Columns are measured with one character from the colWidthChar property, default 'o':
        // size=20 with an 'o' 7 pixels wide asks for 21 columns, or 147 pixels plus insets; a
        // value not exactly one character long falls back to Swing's width.
        String colFix = Defs.sysProperty("ice.pilots.html4.colWidthChar", "o");
        if ((colFix != null) && (colFix.length() == 1)) {
            FontMetrics fmetrics = getFontMetrics(getFont());
            return fmetrics.charWidth(colFix.charAt(0));
        }
        return super.getColumnWidth();
    }

    public void setBorderVisible(boolean visible) {
        if (!visible) {
            // Unlike the radio button, the border to restore is the one captured at construction,
            // and borderVisible records the state for paintComponent.
            setBorder(null);
            borderVisible = false;
        }
        else {
            setBorder(savedBorder);
            borderVisible = true;
        }
    }

    public void setFontHints(CSSAttribs cssAttribs) {
        this.updateFont();
    }
    
    public int getClientHeight() {
        // With no border set, as after setBorderVisible(false), there is no padding.
        Border border = getBorder();
        Insets insets = border != null ? border.getBorderInsets(this) : new Insets(0, 0, 0, 0);
        int padding = insets.top + insets.bottom;
        // A height of 24 with 3-pixel top and bottom insets gives a client height of 18.
        return getHeight() - padding;
    }
    
    public int getClientWidth() {
        Border border = getBorder();
        Insets insets = border != null ? border.getBorderInsets(this) : new Insets(0, 0, 0, 0);
        int padding = insets.left + insets.right;
        return getWidth() - padding;
    }
    
    static Class textComponentClass;
    /**
     * Helper.  Load the given class and convert to
     * an error if it's not found. 
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // Turns a missing class into an Error, which the constructor's catch of Throwable
            // still absorbs.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    

}
