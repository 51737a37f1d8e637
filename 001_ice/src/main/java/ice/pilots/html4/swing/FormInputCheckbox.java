/*
 * Shows a form checkbox that mirrors the DOM input element's checked and disabled state. Its own
 * mouse handling is switched off, so Swing clicks never toggle it. When the focus indicator is
 * enabled, class loading builds a table of focus-rectangle configurations for the look and feel.
 * Custom entries from a system property can override it. One entry is chosen for the current look
 * and feel, with a default as fallback, and the choice is made again on every look-and-feel
 * change. paint then draws that rectangle in place of Swing's focus painting. setBox stores the
 * CSS attributes that draw uses to fill the background.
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
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 *  FormInputCheckbox - Paints checkbox in forms.
 *
 */
class FormInputCheckbox extends JCheckBox
    implements ObjectPainter, Movable {

    /**
     * Set by setBox; draw reads it, so draw needs setBox to have been given a box first.
     */
    private CSSAttribs attribs;
    private DocView docView;
    private DInputElement  inputElement;
    private ObjectBox box;
    /**
     * Replaced by the current border each time setBorderVisible(false) runs, so a later true
     * restores what was hidden.
     */
    private Border defaultBorder = getBorder();

    // The focus indicator is painted with offsets configured per Java version
    // and look and feel class; it can be switched off with a system property
    // and the configurations can be extended or overridden by another one.
    private static final boolean enableFocusIndicator = Defs.sysPropertyBoolean( "ice.pilots.html4.swing.cbFocusIndEnabled", true );
    /**
     * Custom configurations keyed by LaFConfig.getKey(). It stays the empty initial table when the
     * indicator is disabled.
     */
    private static HashArray focusConfigs = new HashArray(4);
    /**
     * Chosen configuration for the current look and feel. It is only assigned when the indicator
     * is enabled; paint tests enableFocusIndicator first, so it does not read this field
     * otherwise.
     */
    private static LaFConfig  focusConfig;

    static {
        if( enableFocusIndicator ) {
            // get hash of custom configs
            focusConfigs = FocusIndicator.parseCustomConfigs(LaFConfig.CHECKBOX_TYPE, Defs.sysProperty( "ice.pilots.html4.swing.cbFocusIndConfig" ) );
            // track the theme changes
            UIManager.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // Rebuilds the table and picks the entry again after a look-and-feel switch,
                    // so the offsets follow the new theme.
                    if (evt.getPropertyName().equals("lookAndFeel")) {
                        // The fallback entry, used when findLaFConfig finds no entry for the look
                        // and feel.
                        final LaFConfig defaultConfig = new LaFConfig(LaFConfig.CHECKBOX_TYPE, "DEFAULT", "DEFAULT", 3, 3, -4, -4);
                        focusConfig = FocusIndicator.findLaFConfig(buildFocusConfigs(), defaultConfig);
                    }
                }
            });
            // lookup
            final LaFConfig defaultConfig = new LaFConfig(LaFConfig.CHECKBOX_TYPE, "DEFAULT", "DEFAULT", 3, 3, -4, -4);
            // First lookup, made once when the class loads.
            focusConfig = FocusIndicator.findLaFConfig(buildFocusConfigs(), defaultConfig);
        } else {
            if( Debug.trace )
                Debug.trace( "Checkbox focus indicators disabled via 'ice.pilots.html4.swing.cbFocusIndEnabled' system property." );
        }
    }


    /**
     * Returns a new table of the built-in entries keyed by getKey. Entries are put in array order,
     * so a later entry with an equal key replaces an earlier one.
     */
    private static HashArray buildFocusConfigs() {
        LaFConfig[] lafFocusList = new LaFConfig[] {
            // 1.5
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.5", "com.sun.java.swing.plaf.gtk.GTKLookAndFeel", 6, 6, -6, -6),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.5", "javax.swing.plaf.metal.MetalLookAndFeel", 3, 3, -3, -3),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.5", "com.sun.java.swing.plaf.motif.MotifLookAndFeel",  5,5,-1,-5 ),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.5", "apple.laf.AquaLookAndFeel", false),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.5", "com.sun.java.swing.plaf.windows.WindowsLookAndFeel", 4, 4, -4, -4),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.5", "com.sun.java.swing.plaf.windows.WindowsClassicLookAndFeel", 4, 4, -4, -4),
            // 1.4
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.4", "javax.swing.plaf.metal.MetalLookAndFeel", 3, 3, -4, -4),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.4", "com.sun.java.swing.plaf.motif.MotifLookAndFeel",  5,5,-1,-5 ),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.4", "apple.laf.AquaLookAndFeel", false),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.4.2", "com.sun.java.swing.plaf.windows.WindowsLookAndFeel", 4, 4, -4, -4),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.4.2", "com.sun.java.swing.plaf.windows.WindowsClassicLookAndFeel", 4, 4, -4, -4),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.4", "com.sun.java.swing.plaf.windows.WindowsLookAndFeel", 4, 4, -4, -4),
            // 1.3
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.3", "javax.swing.plaf.metal.MetalLookAndFeel", 0, 3, -8, -4),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.3", "com.sun.java.swing.plaf.motif.MotifLookAndFeel",  1,5,-5,-5 ),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.3", "apple.laf.AquaLookAndFeel", false),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.3", "com.apple.mrj.swing.MacLookAndFeel", false),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.3", "com.sun.java.swing.plaf.windows.WindowsLookAndFeel", 0, 3, -8, -4),
            // 1.2
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.2", "javax.swing.plaf.metal.MetalLookAndFeel", 0, 3, -8, -4),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.2", "com.sun.java.swing.plaf.motif.MotifLookAndFeel",  1,5,-5,-5 ),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.2", "com.sun.java.swing.plaf.windows.WindowsLookAndFeel", 0, 3, -8, -4),
            // 1.1
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.1", "javax.swing.plaf.metal.MetalLookAndFeel", 0, 3, -8, -4),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.1", "com.sun.java.swing.plaf.motif.MotifLookAndFeel",  1,5,-5,-5 ),
            new LaFConfig(LaFConfig.CHECKBOX_TYPE, "1.1", "com.sun.java.swing.plaf.windows.WindowsLookAndFeel", 0, 3, -8, -4),
        };
        HashArray hash = new HashArray(lafFocusList.length);
        for(int i = 0; i < lafFocusList.length; i++)
            hash.put(lafFocusList[i].getKey(), lafFocusList[i]);
        // custom focus configs, allows to override defaults or to add new ui entries
        Object values[] = focusConfigs.getValues();
        // Custom entries go in after the built-in ones, so a custom entry with the same key
        // replaces the built-in one. Null slots returned by getValues are skipped.
        for(int i = 0; i < values.length; i++)
            if(values[i] != null) {
                LaFConfig laf = (LaFConfig) values[i];
                hash.put(laf.getKey(), laf);
            }
        return hash;
    }


    FormInputCheckbox(DocView docView, DElement el) {
        this.docView = docView;
        this.inputElement = (DInputElement) el;
        // The initial state comes from the DOM. The checkbox is not opaque, so the background
        // filled by draw shows through.
        setSelected(inputElement.getChecked());
        updateEnabled();
        setOpaque(false);
        setRolloverEnabled(true);
    }

    /**
    * Disable the displayed filed when the DOM represenations has disabled it
    */
    private void updateEnabled() {
        setEnabled(!inputElement.getDisabled());
    }

    public void onElementAttrChange(DElement el, DAttr attr) {
        updateEnabled();
        // Selection changes only when the DOM value differs, so an unchanged element leaves the
        // button model alone.
        if(inputElement.getChecked() != isSelected())
            setSelected(inputElement.getChecked());
    }

    // never generate swing click events 
    protected void processMouseEvent(MouseEvent e) {
        // Consuming every mouse event keeps the button model from toggling. processEvent has
        // already passed the event to docView, and the state changes only through
        // onElementAttrChange.
        e.consume();
    }

    public void dispose() {
        Container c = getParent();
        if(c != null)
            c.remove(this);
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        // With a null box, attribs keeps its previous value.
        if(this.box != null)
            attribs = box.getCSSAttribs();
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
        Color bgc = attribs.getBackgroundColor();
        if( bgc != null ) {
            g.setColor( bgc );
            // Fills the preferred-size area, not the current size, with the CSS background colour,
            // and only when one is set.
            g.fillRect( 0, 0, getPrefWidth(), getPrefHeight() );
        }
    }

    /**
     * Custom paint to display the focus indicator with the offsets
     * configured for the current look and feel.
     */
    public void paint( Graphics g ) {
        // Swing's own focus painting is switched back on whenever the custom indicator does not
        // apply.
        if( ! hasFocus() || ! enableFocusIndicator || ! focusConfig.enabled ) {
            if( ! isFocusPainted() )
                setFocusPainted(true);
            super.paint( g );
        } else {
           if( isFocusPainted() )
                setFocusPainted(false);
           super.paint( g );
           Dimension size = getSize();
           // Example: with offsets x 3, y 3, width -4, height -4 and a 20x18 size, the rectangle
           // is at (3,3) and is 16x14.
           FocusIndicator.drawFocusRect(
                g,
                focusConfig.xOffset, focusConfig.yOffset,
                size.width + focusConfig.widthOffset,
                size.height + focusConfig.heightOffset);
        }
    }

    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        setVisible(visible);
    }

    protected void processEvent(AWTEvent e) {
        // Mouse and other events reach Swing only when docView.onComponentEvent returns true.
        if( docView.onComponentEvent( this, e ) ) {
            super.processEvent(e);
        }
    }

    /**
     * Hides the border or restores the one saved when it was hidden.
     */
    public void setBorderVisible(boolean value) {
        if (!value) {
            defaultBorder = getBorder();
            setBorder(null);
        } else {
            setBorder(defaultBorder);
        }
    }

    /**
     * Font hints are ignored; the checkbox keeps its font.
     */
    public void setFontHints(CSSAttribs css) { }

    public int getClientHeight() {
        // Client size is the whole component; no insets are subtracted.
        return getHeight();
    }

    public int getClientWidth() {
        return getWidth();
    }

}
