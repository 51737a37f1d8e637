/*
 * Shows an HTML textarea element as an editable Swing text area in a scroll pane and keeps its
 * text in step with the element's value. The constructor sizes the area from the rows and cols
 * attributes and loads the value through refresh. Only after that does it attach the document and
 * caret listeners, so each later edit is written back with setValue and each non-empty selection
 * is dispatched to the element. Attribute changes call refresh again, which re-reads the read-only
 * and disabled states, the value and the size. When the pane is not showing, paintComponent draws
 * a frame and the value, word-wrapped by wrapText.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.util.JavaVersion;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FormTextArea extends JScrollPane
    implements ObjectPainter, DocumentListener, CaretListener, Movable {

    private DocView view;
    private DTextAreaElement domElement;
    private ObjectBox box;
    private JTextArea area;
    
    FormTextArea(DocView view, DElement element) {
        this.view = view;
        domElement = (DTextAreaElement)element;

        // The same defaults are applied in refresh, so both places must agree or refresh would
        // resize the area on every call.
        int rows = element.getAttributeAsInt("rows");
        int cols = element.getAttributeAsInt("cols");
        // Default values for rows and cols.
        if(rows < 0){ rows = 3; } 
        if(cols < 0){ cols = 20; }
        area = new MyTextArea(rows, cols, view, this.domElement);
        setViewportView(area);
        // refresh runs before the document listener is added, so loading the value into the area
        // does not call setValue back on the element.
        refresh(domElement);
        area.getDocument().addDocumentListener(this);
        area.addCaretListener(this);
        // Puts the caret at the start; refresh above left it at the end of the loaded value.
        area.setCaretPosition(0);
        // The transfer handler class is looked up by name only on Java 1.4 or later; any failure,
        // including a missing class, is swallowed and the area keeps its default handler.
        if (JavaVersion.isV14orGreater()) {
            try {
                Class clazz = Class.forName("ice.pilots.html4.swing.dnd.jdk14.TextComponentTransferHandler");
                // The JTextComponent class object is cached in the static field after its first
                // lookup.
                Method m = clazz.getMethod("installCustomHandler", new Class[] {jTextComponentClass == null ? (jTextComponentClass = classForName("javax.swing.text.JTextComponent")) : jTextComponentClass});
                if (m != null) {
                    m.invoke(clazz, new Object[] {this.area});
                }
            } catch (Throwable t) {
            }
        }
        // Lays out the viewport and scroll bars at once instead of waiting for the next
        // validation.
        doLayout();
        validateTree();
    }

    public void paintComponent(Graphics g) {
        // When not on screen, the frame and text are drawn from the element's value instead of
        // from the Swing area.
        if (isShowing()) {
            super.paintComponent(g);
        } else {
            Dimension size = getSize();
            try {
                g.setColor(getForeground());
                g.translate(1, 1);
                g.drawRect(0, 0, size.width - 2, size.height - 2);
                String text = domElement.getValue();
                if (text != null) {
                    int lineHeight = 0;
                    FontMetrics fm = getFontMetrics(getFont());
                    // The first baseline is one maximum ascent down and each further line one font
                    // height lower; drawing stops once the baseline passes the pane height.
                    int yPos = fm.getMaxAscent();
                    Dimension d = getSize();
                    Vector lines = wrapText(text, d.width, fm);
                    Enumeration enm = lines.elements();
                    while (enm.hasMoreElements() && yPos <= d.height) {
                        g.drawString((String)enm.nextElement(), 0, yPos);
                        yPos += fm.getHeight();
                    }
                    enm = null;
                }
                
            } catch (Exception ex) {
                //Fail on the paint if there is an exception.
            }
            // The clip is narrowed after the text is drawn, so it limits only later drawing done
            // with this graphics.
            g.setClip(0, 0, size.width - 3, size.height - 3);
        }        
    }

    /**
     * Breaks text into lines narrower than width pixels, breaking at spaces where it can and
     * always at newlines; a word too wide for a whole line is cut by characters.
     */
    private Vector wrapText(String text, int width, FontMetrics fm) {
        int minWordLength = 0;
        int minWordPos = 0;
        String strippedText = text;
        int start = 0;
        boolean abort = false;
        Vector lines = new Vector();
        while (!abort) {
            int end = -1;
            //eat any leading spaces in the substring to be processed
            while (start < strippedText.length() && strippedText.charAt(start) == ' ') {
                start ++;
                if (start >= strippedText.length()) {
                    break;
                }
            }            
            int newStart = end;
            String lastgood = null;
            // Each pass extends the candidate line to the next space or newline, because ii is set
            // to that break position and then stepped past it.
            for (int ii = start; ii >= start; ii++) {
                //try to find spaces or newlines...
                int newLine = strippedText.indexOf('\n', ii);
                int space = strippedText.indexOf(' ', ii);
                
                // Newline if either
                // - Newline, no space
                // - Newline prior to space
                boolean newLineFound = false;
                if (newLine != -1 && (space == -1 || (space != -1 && newLine < space))) {
                    newLineFound = true;
                    end = newLine;
                } else {
                   end = space;
                }
                ii = end;

                String testLine;
                if (end == -1) {
                    testLine = strippedText.substring(start);
                } else {
                    //if there is a newline char in this substring, use the newline
                    //as the substring delimeter
                    testLine = strippedText.substring(start, end);
                }
                int testWidth = fm.stringWidth(testLine);
                // The first candidate that reaches the width ends the search, leaving the longest
                // one that fit in lastgood. With width 100 and 'aa' measuring 40, 'aa bb' 90 and
                // 'aa bb cc' 130, the line is 'aa bb' and the next one starts at the space before
                // 'cc', which the leading-space step then eats.
                if (testWidth >= width) {
                    break;
                } else {
                    lastgood = testLine;
                    newStart = end;
                    // Skip the New Line
                    if (newLineFound) {
                        newStart++;
                    }
                    // With no break left, a remainder that fits is the last line, so the outer
                    // loop stops after adding it.
                    if (end == -1) {
                        abort = true;
                        break;
                    }
                }
                // A newline ends the line even when more text would fit.
                if (newLineFound) {
                    break;
                }
            }
            
            // No candidate fit, so the line is filled character by character up to the width.
            if (lastgood == null) {
                //This is a giant word, so just wrap it on the screen.
                
                int cumulativeWidth = 0;
                int ww;
                for (ww = start; ww < strippedText.length(); ww++) {
                    char cc = strippedText.charAt(ww);
                    int tempWidth = fm.charWidth(cc);
                    // With a width below one character, no character fits here; at least one is
                    // still taken below so start always advances.
                    if (cumulativeWidth + tempWidth >= width) {
                        break;
                    } else {
                        cumulativeWidth += tempWidth;
                    }
                }
                if (ww == start) {
                    if (ww < strippedText.length()) {
                        ww++;
                    } else {
                        // Past the end of the text with nothing to take, an empty line is added
                        // and the outer loop ends.
                        abort = true;
                    }
                }
                lines.addElement(strippedText.substring(start, ww));
                start = ww;
                
            } else {
                lines.addElement(lastgood);
                start = newStart;
            }
        }
        return lines;
    }       
  
    /**
     * Read-only state, disabled state and the value come from the stored element, while rows and
     * cols are read from the element passed in.
     */
    private void refresh(DTextAreaElement domElement) {
        updateFont();
        area.setEditable(!this.domElement.getReadOnly());
        area.setEnabled(!this.domElement.getDisabled());
        String value = this.domElement.getValue();
        // The text is replaced only when it differs, which keeps the caret where it is and avoids
        // the document events setText would send to the listener for an unchanged value.
        if (value != null && !value.equals(area.getText())) {
            area.setText(value);
            area.setCaretPosition(value.length());
        }
        //If the rowCount or columnCount has changed, change the areas columnCount,
        //rowCount. This in turn changes the ObjectBox's dimensions, so we must
        //mark them dirty. Just the fact that this function gets called isn't
        //justification enough to mark them dirty.
        if (box != null) {
            // A size change resizes the area and then invalidates the box and asks for reflow,
            // since the box's dimensions follow the area's preferred size.
            int rows = domElement.getAttributeAsInt("rows");
            int cols = domElement.getAttributeAsInt("cols");
            // Default values for rows and cols.
            if(rows < 0){ rows = 3; } 
            if(cols < 0){ cols = 20; }            
            if (cols != area.getColumns() || rows != area.getRows()) {
                    area.setColumns(cols);
                    area.setRows(rows);
                    box.invalidate();
                    box.reqReflow();
            }
        }
    }    

    //DocumentListener
    public void insertUpdate(DocumentEvent e) {
        // Each edit writes the area's whole text back to the element.
        domElement.setValue(area.getText());
    }

    //DocumentListener
    public void removeUpdate(DocumentEvent e) {
        domElement.setValue(area.getText());
    }
    
    //DocumentListener
    public void changedUpdate(DocumentEvent e) {
        domElement.setValue(area.getText());
    }

    public void onElementAttrChange(DElement elem, DAttr attr) {
        refresh((DTextAreaElement)elem);
    }

    //CaretListener
    public void caretUpdate(CaretEvent e) {
        // Dot and mark are ordered so the smaller offset is passed first: dot 8 and mark 3
        // dispatch the range 3 to 8. A caret with no selection dispatches nothing.
        int begin = e.getDot();
        int end = e.getMark();
        if (begin != end) { //if there is a selection
            int tmp;
            if (begin < end) {
                tmp = begin;
            } else {
                tmp = end;
                end = begin;
                begin = tmp;
            }
            domElement.dispatchSelection(begin, end);              
        }
    }

    //override
    public void setFont(Font font) {
        super.setFont(font);
        // The area may not exist yet while the JScrollPane constructor sets its initial font.
        if (area != null) {
            area.setFont(font);
        }
    }

    /**
     * Asks the box's CSS attributes for a font tested against the current value and applies it
     * only if it differs; before the area exists or without a box nothing changes.
     */
    void updateFont() {
        if (area == null) {
            return;
        }
        if (box != null) {
            Font font = box.getCSSAttribs().getTestedFont(domElement.getValue());
            if (!font.equals(getFont())) {
                setFont(font);
            }
        }
    }

    //override
    public void setBackground(Color color) {
        super.setBackground(color);
        if (area != null) {
            area.setBackground(color);
        }
    }
    
    //override
    public void setForeground(Color color) {
        super.setForeground(color);
        if (area != null) {
            area.setForeground(color);
        }
    }
    
    public void dispose() {
        Container parent = getParent();
        if (parent != null) {
            parent.remove(this);
        }
    }
    
    //ObjectPainter
    public void setBox(ObjectBox box) {
        // Stores the box and lets the document view check the component's place in the AWT tree;
        // unlike the select list, no refresh follows.
        this.box = box;
        view.checkAwtTree(box, this);
    }
    
    //ObjectPainter
    public ObjectBox getBox() {
        return box;
    }

    //ObjectPainter
    public int getPrefWidth() {
        return getPreferredSize().width;
    }
    
    //ObjectPainter
    public int getPrefHeight() {
        return getPreferredSize().height;
    }

    //ObjectPainter
    public void setPainterSize(int width, int height) {
        setSize(width, height);
    }

    //Component
    public boolean getFocusTraversalKeysEnabled() {
        // Traversal keys such as Tab reach the text area's pane as ordinary key events instead of
        // moving focus.
        return false;
    }

    //Component
    public boolean isFocusable() {
        return true;
    }

    //Component
    public boolean isFocusTraversable() {
        return false;
    }

    //Component
    public boolean isManagingFocus() {
        return true;
    }

    //ObjectPainter
    public void draw(Graphics g) {
        //Do nothing;
    }

    //Movable
    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        setVisible(visible);
    }

    /**
     * Border requests are ignored, so the pane keeps its border.
     */
    public void setBorderVisible(boolean visible) {
    }

    //ObjectPainter
    public void setFontHints(CSSAttribs attribs) {
        updateFont();
    }

    public int getClientHeight() {
        JScrollBar hScrollBar = getHorizontalScrollBar();
        // The horizontal scroll bar's height is subtracted whether or not the bar is visible.
        int hOffset = hScrollBar == null ? 0 : hScrollBar.getHeight();            
        return getHeight() - hOffset;
    }

    public int getClientWidth() {
        JScrollBar vScrollBar = getVerticalScrollBar();
        int wOffset = vScrollBar == null ? 0 : vScrollBar.getWidth();
        return getWidth() - wOffset;
    }

    /**
     * Cached class object for JTextComponent, filled on first use in the constructor.
     */
    static Class jTextComponentClass;
    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError, so callers need not handle the
     * checked exception.
     */
    static Class classForName(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
