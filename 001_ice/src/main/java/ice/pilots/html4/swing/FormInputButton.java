/*
 * Draws a form's submit or reset button as a Swing button and keeps its label equal to the DOM
 * input element's value. The constructor reads the label from the DOM, or writes the given text
 * into it. Layout code then calls setBox, the preferred-size getters, setPainterSize and syncDom.
 * DOM attribute changes arrive in onElementAttrChange, which updates the text and font and asks
 * the box to reflow. Two shared flags, borderVisible and customBackground, decide whether Swing
 * fills and borders the button or paintComponent draws its own flat fill or 3D box; setBackground
 * and setBorderVisible keep those flags and the Swing border and content-area state in step.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 *  FormInputButton - Submit and reset buttons for forms.
 *
 */
class FormInputButton extends JButton
    implements ObjectPainter, Movable {

    private DocView docView;
    /**
     * Captured at field initialisation, before any setBorder(null), so it holds the border the
     * button started with; setBorderVisible(true) and setBackground put it back.
     */
    private Border defaultBorder = getBorder();
    /**
     * True while the background differs from the look and feel's "Button.background". In that
     * state Swing does not fill the content area, so paintComponent draws the box itself.
     */
    private boolean customBackground = false;

    private DInputElement  inputElement;
    private ObjectBox box;
    private boolean borderVisible = true;

    FormInputButton(DocView docView, DElement el, String text) {
        super(text);
        this.docView = docView;
        this.inputElement = (DInputElement) el;
        // An existing DOM value wins over the text argument. Otherwise the text is written back so
        // that paintDetached, which reads the DOM value, shows the same label.
        String value = inputElement.getValue();
        if(value != null)
            setText(value);
        else {
            setText(text);
            inputElement.setValue(text);
        }
        updateEnabled();
        validateTree();
    }

    public void paintComponent(Graphics g) {
        // When the button is not on screen, it is painted from the DOM value instead of through
        // Swing.
        if( ! isShowing ()) {
            paintDetached(g);
            return;
        }
        if (borderVisible) {
            // setBackground turned content filling off for a custom colour, so the fill and 3D
            // rectangle are drawn here before super draws the label. The rectangle is raised, and
            // sunken while the button model is armed.
            if (customBackground) {
                g.setColor(getBackground());
                g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
                g.draw3DRect(1, 1, getWidth() - 2, getHeight() - 2, !getModel().isArmed());
            }
        } else {
            // setBorderVisible(false) removed the border and content fill, so the whole bounds are
            // filled flat.
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
    }

    /**
     * Paints the button text and sunken box when the component is not
     * showing. The text is taken from the DOM instead of the Swing button.
     */
    private void paintDetached(Graphics g) {
        try {
            String s = inputElement.getValue();
            FontMetrics fm = getFontMetrics(getFont());
            int descent = fm.getDescent();
            int strLen = fm.stringWidth(s);
            if (borderVisible) {
                g.setColor(getBackground());
                g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
                g.draw3DRect(1, 1, getWidth() - 2, getHeight() - 2, !getModel().isArmed());
            } else {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            Color c = getForeground();
            if (!isEnabled())
                c = UIManager.getColor("Button.foreground");
            g.setColor(c);
            // Centres the text: width 80 and strLen 40 give x = (80+1-40)/2 = 20; height 21 and
            // descent 4 give a baseline y = (21+1)/2 + 4 = 15.
            g.drawString(s, (getWidth() + 1 - strLen) / 2, (getHeight() + 1) / 2 + descent);
        } catch (Exception ex) {
        }
    }

    /**
    * Disable the displayed filed when the DOM represenations has disabled it
    */
    private void updateEnabled() {
        setEnabled(!inputElement.getDisabled());
    }

    public void onElementAttrChange(DElement el, DAttr attr) {
        String value = inputElement.getValue();
        // if text is not null and different from the current text of the
        // button, update it
        if(value != null && !value.equals(getText())) {
            // The font is chosen for the new text before it is set, and the box is invalidated and
            // reflowed because the preferred size can change with the label.
            updateFont();
            setText(value);
            box.invalidate();
            box.reqReflow();
        } else {
            updateEnabled();
        }
    }

    private void updateFont() {
        // Does nothing until setBox has supplied a box whose CSS attributes pick the font tested
        // against the current text.
        if(box != null) {
            String text = getText();
            Font f = box.getCSSAttribs().getTestedFont(text);
            if(!f.equals(getFont()))
                setFont(f);
        }
    }

    public void dispose() {
        Container c = getParent();
        if(c != null)
            c.remove(this);
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        if(box != null) {
           // A CSS background image becomes the button icon, and the label is laid over it.
           Image img = (Image) box.getCSSAttribs().getBackgroundImage();
            if(img != null) {
                setIcon(new ImageIcon(img));
            }
            // Centers the text over the background image icon.
            setHorizontalTextPosition(SwingConstants.CENTER);
        }
        // Called even when box is null.
        docView.checkAwtTree(box, this);
    }
    public ObjectBox getBox() { return box; }

    public int getPrefWidth() { return getPreferredSize().width; }
    public int getPrefHeight() { return getPreferredSize().height; }
    public void setPainterSize(int w, int h) { setSize(w, h); }

    /**
     * Together with isManagingFocus, this keeps Tab keys from being used for Swing focus
     * traversal, so they go through processEvent to docView.
     */
    public boolean getFocusTraversalKeysEnabled () {
        return false;
    }

    public boolean isFocusable() { return true; }
    public boolean isFocusTraversable() {
       return false;
    }
    public boolean isManagingFocus() { return true; }

    /**
     * Left empty because the Swing component paints itself.
     */
    public void draw(Graphics g) {
    }

    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        setVisible(visible);
    }

    protected void processEvent(AWTEvent e) {
        // The event reaches Swing processing only when docView.onComponentEvent returns true.
        if( docView.onComponentEvent( this, e ) ) {
            super.processEvent(e);
        }
    }

    /**
     * If not visible the sunken border and text are not drawn.
     */
    public void setBorderVisible(boolean value) {
        if (!value) {
            setBorder(null);
            setContentAreaFilled(false);
            borderVisible = false;
        } else {
            // With a custom background the default border and fill stay off, because
            // paintComponent draws its own box.
            if (!customBackground) {
                setBorder(defaultBorder);
                setContentAreaFilled(true);
            }
            borderVisible = true;
        }
    }

    /**
     * Reset the buttons sunken or "normal" border look when the backgorund was
     * set to something other then the plaf default color.
     */
    public void setBackground(Color c) {
        super.setBackground(c);
        Color defaultBGC = UIManager.getColor("Button.background");
        // A colour equal to the look-and-feel default returns the button to Swing's own fill, and
        // to its border if that is visible.
        if (c.equals(defaultBGC)) {
            customBackground = false;
            if (borderVisible) {
                setBorder(defaultBorder);
                setContentAreaFilled(true);
            }
        } else {
            customBackground = true;
            setContentAreaFilled(false);
        }
    }

    public void setFontHints(CSSAttribs css) {
        updateFont();
    }

    public int getClientHeight() {
        Insets insets = getInsets();
        Font fnt = getFont();
        // Example: a 12-point font with top and bottom insets of 3 gives 12 + 3 + 3 = 18.
        return fnt.getSize() + insets.top + insets.bottom;
    }

    public int getClientWidth() {
        // Uses the component's insets, which are empty while setBorderVisible(false) has the
        // border set to null.
        Insets i = getInsets();
        return getWidth() - i.left - i.right;
    }

}
