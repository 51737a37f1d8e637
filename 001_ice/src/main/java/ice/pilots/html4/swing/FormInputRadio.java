/*
 * Wraps a Swing radio button as the painter for an HTML radio input, keeping the button's selected
 * and enabled state in step with the DOM element rather than letting clicks toggle it. The
 * element's checked and disabled states are pushed into the button at construction and again on
 * each attribute change, while mouse events are swallowed and other AWT events go first to the
 * document view, which decides whether Swing processing continues. A static initializer picks
 * per-look-and-feel focus offsets, rebuilt whenever the look and feel changes, and paint uses them
 * to draw its own focus rectangle. The layout code sizes the button through getPrefWidth and
 * getPrefHeight, places it through syncDom, and must call setBox with a box before draw, since
 * draw reads CSS attributes taken from that box.
 */
package ice.pilots.html4.swing;

import ice.debug.Debug;
import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.util.Defs;
import ice.util.alg.HashArray;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.border.Border;

class FormInputRadio extends JRadioButton implements ObjectPainter, Movable {
    
    /**
     * Used to determine if we should provide focus indicators in 
     * addition to those provided by the LaF.
     */
    private static final boolean focusIndEnabled = 
        Defs.sysPropertyBoolean("ice.pilots.html4.swing.rbFocusIndEnabled", true);
    
    /**
     * LaF configs.
     */
    private static HashArray rbFocusConfigs = new HashArray(4);
    
    /**
     * Focus config for current LaF.
     */
    private static LaFConfig focusConfig;
    
    private CSSAttribs      cssAttribs;
    private DocView   docView;
    private DInputElement   inputElement;
    private ObjectBox       box;
    /**
     * Field initializers run before the constructor body, so this captures the look-and-feel
     * border before the constructor clears it, letting setBorderVisible(true) restore it.
     */
    private Border          savedBorder = getBorder();
    private JRadioButton    otherRadio;
    private ButtonGroup     buttonGroup;
    
    /**
     * 
     * @param docView
     * @param element
     * @param otherRadio  Radio to select when this one is selected but its element is no longer checked.
     * @param buttonGroup
     */
    FormInputRadio(DocView docView, DElement element, JRadioButton otherRadio, ButtonGroup buttonGroup) {
        this.docView = docView;
        this.inputElement = (DInputElement)element;
        this.otherRadio = otherRadio;
        this.buttonGroup = buttonGroup;
        // The initial selection comes from the DOM element, and the enabled state from its
        // disabled flag.
        setSelected(inputElement.getChecked());
        syncEnabled();
        // The border is dropped but kept in savedBorder, and the button is made non-opaque so
        // whatever is painted behind it, such as draw's CSS background, shows through.
        setBorder(null);
        setOpaque(false);
        setRolloverEnabled(true);
        // Added after setSelected, so if the group already has a selected button, ButtonGroup.add
        // clears this one's selection rather than the other's.
        if (buttonGroup != null) {
            buttonGroup.add(this);
        }
    }
    
    private void syncEnabled() {
        setEnabled(!inputElement.getDisabled());
    }
    
    public void onElementAttrChange(DElement element, DAttr attr) {
        syncEnabled();
        // In a ButtonGroup a selected member cannot be turned off by setSelected(false), so when
        // the button is selected but the element is no longer checked, selecting otherRadio is
        // what clears this one; in every other mismatch the button takes the element's checked
        // value.
        if (isSelected() != inputElement.getChecked()) {
            if (isSelected() && (otherRadio != null)) {
                otherRadio.setSelected(true);
            } else {
                setSelected(inputElement.getChecked());
            }
        }
    }
    
    // Swallow mouse events so the button is not toggled directly.
    protected void processMouseEvent(MouseEvent e) {
        // Consuming without calling super means no mouse listener or button model sees presses,
        // releases or clicks, so selection changes only through onElementAttrChange.
        e.consume();
    }
    
    public void dispose() {
        Container parent = getParent();
        // Either the parent or the group may be absent; each is checked for null before removal.
        if (parent != null) {
            parent.remove(this);
        }
        if (buttonGroup != null) {
            buttonGroup.remove(this);
        }
    }
    
    public void setBox(ObjectBox box) {
        this.box = box;
        // With a null box, cssAttribs keeps its previous value, yet checkAwtTree is still called
        // with the null box.
        if (box != null) {
            cssAttribs = box.getCSSAttribs();
       }
        docView.checkAwtTree(box, this);
    }
    
    public ObjectBox getBox() {
        return box;
    }
    
    public int getPrefWidth() {
        // Adds 4 pixels to the Swing preferred width; draw and paint both subtract the same 4, so
        // changing it here means changing them too.
        return getPreferredSize().width + 4;
    }
    
    public int getPrefHeight() {
        return getPreferredSize().height;
    }
    
    public void setPainterSize(int width, int height) {
        setSize(width, height);
    }

    /**
     * With traversal keys disabled, Tab and Shift-Tab reach processEvent, and so
     * docView.onComponentEvent, as ordinary key events, and isFocusTraversable false keeps the
     * button out of AWT's own traversal order.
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

    public void draw(Graphics g) {
        // The fill covers the preferred size without the extra margin: for a preferred width of 20
        // the rectangle is 20 wide, not 24.
        Color c = cssAttribs.getBackgroundColor();
        if (c != null) {
            g.setColor(c);
            g.fillRect(0, 0, getPrefWidth() - 4, getPrefHeight());
        }
    }
    
    static {
        // Runs once at class load; the listener keeps focusConfig current after each look-and-feel
        // change, and the direct call below sets it for the look and feel already installed.
        if (focusIndEnabled) {
            rbFocusConfigs = 
                FocusIndicator.parseCustomConfigs(LaFConfig.RADIOBUTTON_TYPE,
                        Defs.sysProperty("ice.pilots.html4.swing.rbFocusIndConfig"));
            UIManager.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("lookAndFeel")) {
                        // The DEFAULT config is the fallback handed to findLaFConfig along with
                        // the merged table.
                        focusConfig = FocusIndicator.findLaFConfig(buildFocusConfigs(), 
                                new LaFConfig(LaFConfig.RADIOBUTTON_TYPE, 
                                        "DEFAULT", "DEFAULT", 0, 0, -1, -1));
                    }
                }
            });
            focusConfig = FocusIndicator.findLaFConfig(buildFocusConfigs(), 
                    new LaFConfig(LaFConfig.RADIOBUTTON_TYPE, 
                            "DEFAULT", "DEFAULT", 0, 0, -1, -1));
        } else if (Debug.trace) {
            Debug.trace("Radio Button focus indicators disabled via "
                    + "'ice.pilots.html4.swing.rbFocusIndEnabled' system property.");
        }
    }
    
    /**
     * Called again on every look-and-feel change, so the table is rebuilt each time and picks up
     * the custom entries in rbFocusConfigs.
     */
    private static HashArray buildFocusConfigs() {
        LaFConfig[] configs = new LaFConfig[] {
            // SDK 1.5
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE, "1.5", 
                "com.sun.java.swing.plaf.gtk.GTKLookAndFeel", 1, 0, 0, -1),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE, "1.5", 
                "javax.swing.plaf.metal.MetalLookAndFeel", 0, 0, -1, -1),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE, "1.5",
                "com.sun.java.swing.plaf.motif.MotifLookAndFeel", 2, 0, 3, 0),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE,
                    "1.5", "apple.laf.AquaLookAndFeel", false),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE,
                "1.5", "com.sun.java.swing.plaf.windows.WindowsLookAndFeel", 0, 0, 0, 0),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE,
                "1.5", "com.sun.java.swing.plaf.windows.WindowsClassicLookAndFeel", 0, 0, -1, -1),
            
            // SDK 1.4
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE,
                    "1.4", "javax.swing.plaf.metal.MetalLookAndFeel", 0, 0, -1, -1),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE,
                    "1.4", "com.sun.java.swing.plaf.motif.MotifLookAndFeel", 2, 0, 3, 0),           
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE,
                    "1.4", "apple.laf.AquaLookAndFeel", false),
            // Windows
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE, "1.4.2",
                "com.sun.java.swing.plaf.windows.WindowsLookAndFeel", 0, 0, 0, 0),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE, "1.4.2",
                "com.sun.java.swing.plaf.windows.WindowsClassicLookAndFeel", 0, 0, -1, -1),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE, "1.4",
                "com.sun.java.swing.plaf.windows.WindowsLookAndFeel", 0, 0, -1, -1),

            // SDK 1.3
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE, 
                    "1.3", "javax.swing.plaf.metal.MetalLookAndFeel", 0, 0, -1, -1),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE, 
                    "1.3", "com.sun.java.swing.plaf.motif.MotifLookAndFeel", 2, 0, 3, 0),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE,
                    "1.3", "apple.laf.AquaLookAndFeel", false),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE,
                    "1.3", "com.apple.mrj.swing.MacLookAndFeel", false),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE,
                    "1.3", "com.sun.java.swing.plaf.windows.WindowsLookAndFeel", 0, 0, -1, -1),
                    
            // SDK 1.2
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE,
                    "1.2", "javax.swing.plaf.metal.MetalLookAndFeel", 0, 0, -1, -1),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE,
                    "1.2", "com.sun.java.swing.plaf.motif.MotifLookAndFeel", 2, 0, 3, 0),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE,
                "1.2", "com.sun.java.swing.plaf.windows.WindowsLookAndFeel", 0, 0, -1, -1),
            
            // SDK 1.1
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE,
                    "1.1", "javax.swing.plaf.metal.MetalLookAndFeel", 0, 0, -1, -1),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE,
                    "1.1", "com.sun.java.swing.plaf.motif.MotifLookAndFeel", 2, 0, 3, 0),
            new LaFConfig(LaFConfig.RADIOBUTTON_TYPE,
                    "1.1", "com.sun.java.swing.plaf.windows.WindowsLookAndFeel", 0, 0, -1, -1)
        };
        HashArray array = new HashArray(configs.length);
        for (int i = 0; i < configs.length; i++) {
            array.put(configs[i].getKey(), configs[i]);
        }
        // Custom configs override the built-in ones.
        Object[] values = rbFocusConfigs.getValues();
        for (int i = 0; i < values.length; i++) {
            Object o = values[i];
            // Null entries in the value array are skipped.
            if (o != null) {
                LaFConfig config = (LaFConfig) o;
                array.put(config.getKey(), config);
            }
        }
        return array;
    }

    public void paint(Graphics g) {
        // The button draws its own focus rectangle only when it is focused, indicators are
        // enabled, and the current look-and-feel config is enabled; the Swing focus painting is
        // switched off first so both don't appear, and the else branch switches it back on.
        if (hasFocus() && focusIndEnabled && focusConfig.enabled) {
            if (isFocusPainted()) {
                setFocusPainted(false);
            }
            // Draw the button.  
            super.paint(g);
            
            Dimension dim = getSize();
            Insets insets = getInsets();
            // With a 30x20 size, all insets 2, and xOffset 1, yOffset 0, widthOffset 0,
            // heightOffset -1, the rectangle starts at (3, 2) and is 24 wide and 17 high.
            int width  = dim.width - insets.right - 4 + focusConfig.widthOffset;
            int height = dim.height - insets.bottom + focusConfig.heightOffset;
            int offX = insets.left + focusConfig.xOffset;
            int offY = insets.top + focusConfig.yOffset;
            // Draw the focus indicator.
            FocusIndicator.drawFocusRect(g, offX, offY, width, height);
        }
        else {
            if (!isFocusPainted()) {
                setFocusPainted(true);
            }
            // Draw the button.
            super.paint(g);
        }
    }
    
    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        setVisible(visible);
    }
    
    protected void processEvent(AWTEvent e) {
        // Every AWT event is offered to the document view first; Swing's handling, including the
        // mouse override above, runs only when onComponentEvent returns true.
        if (docView.onComponentEvent(this, e)) {
            super.processEvent(e);
        }
    }
    
    public void setBorderVisible(boolean visible) {
        if (!visible) {
            savedBorder = getBorder();
            setBorder(null);
        }
        else {
            setBorder(savedBorder);
        }
    }

    /**
     * Empty: the radio button ignores CSS font hints.
     */
    public void setFontHints(CSSAttribs cssAttribs) {
    }
    
    public int getClientHeight() {
        // Unlike the text field, no border insets are subtracted; the constructor removes the
        // border.
        return getHeight();
    }

    public int getClientWidth() {
        return getWidth();
    }
}
