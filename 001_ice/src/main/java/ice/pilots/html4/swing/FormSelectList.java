/*
 * Shows an HTML select element as a Swing list inside a scroll pane and keeps the two in step both
 * ways. The constructor builds the list, picks single or multiple-interval selection from the
 * element's multiple flag and fills it through refreshOptions. refreshOptions rebuilds the model
 * only when option texts differ, then copies the element's selection into the list. User selection
 * changes arrive in valueChanged and are pushed back to the element, while the updating flag keeps
 * programmatic refreshes from being echoed back. The document view places the pane through syncDom
 * and sizes it through the painter size methods.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class FormSelectList extends JScrollPane
    implements DSelectElement.SelectPainter, ListSelectionListener, Movable {

    private DocView docView;
    int count;
    boolean boxChange;
    private DSelectElement select;
    private ObjectBox box;
    private JList list;
    /**
     * True while the list's model or selection is being set from the element, so valueChanged does
     * not write those changes back as user selections.
     */
    private boolean updating;
    /**
     * Border the scroll pane had at construction, kept so setBorderVisible can restore it after
     * removing it.
     */
    private Border defaultBorder = getBorder();
    /**
     * paintComponent only draws its own hand-made picture while this is true.
     */
    private boolean borderVisible = true;
    
    FormSelectList(DocView docView, DElement select, int visibleRows) {
        this.docView = docView;
        this.select = (DSelectElement)select;
        list = new MyList(docView);
        list.setVisibleRowCount(visibleRows);
        int selectionMode = ListSelectionModel.SINGLE_SELECTION;
        if (this.select.getMultiple()) {
            selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
        }
        list.setSelectionMode(selectionMode);
        // Filling the model before the selection listener is attached keeps the initial selection
        // from being reported to the element.
        refreshOptions();
        setViewportView(list);
        list.addListSelectionListener(this);
    }
    
    //override
    public void paintComponent(Graphics g) {
        // Normal Swing painting is used when the pane is on screen or has no border; otherwise the
        // list is drawn by hand with the look-and-feel list colors.
        if (isShowing() || !borderVisible) {
            super.paintComponent(g);
        } else {
            try {
                // The one-pixel shift, together with the width and height reduced by two, keeps
                // the fill and frame inside the component's bounds.
                g.translate(1, 1);
                Dimension size = getSize();
                Color bg = UIManager.getColor("List.background");
                Color fg = UIManager.getColor("List.foreground");
                Color selectBg = UIManager.getColor("List.selectionBackground");
                Color selectFg = UIManager.getColor("List.selectionForeground");
               
                g.setColor(bg);
                g.setClip(0, 0, size.width - 2, size.height - 2);                
                g.fillRect(0, 0, size.width - 2, size.height - 2);
                g.setColor(fg);
                g.drawRect(0, 0, size.width - 2, size.height - 2);
                
                FontMetrics fm = getFontMetrics(getFont());
                // Row height is the pane height split evenly over the visible rows: with a height
                // of 100 and 4 visible rows each row is 25 pixels, and the first baseline sits at
                // 25 minus the font descent minus 2.
                int lineHeight = size.height / list.getVisibleRowCount();
                int yPos = lineHeight - (fm.getDescent()) - 2;
                
                for (int ii = 0; ii < list.getVisibleRowCount(); ii++) {
                    // Only the first visible-row-count entries of the model are drawn, without
                    // regard to the scroll position.
                    String text = (String)list.getModel().getElementAt(ii);
                    // getSelectedIndex gives the smallest selected index, so in multiple mode only
                    // that one row is highlighted.
                    if(ii == list.getSelectedIndex()) {
                        g.setColor(selectBg);
                        g.fillRect(0, ii * lineHeight, size.width - 2, lineHeight);
                        g.setColor(selectFg);
                    } else {
                        g.setColor(fg);
                    }
                    g.drawString(text, 2, yPos);
                    yPos += lineHeight;
                }
            } catch (Exception ex) {
                //Fail on the paint if there is an exception.
            }
        }
    }

    /**
     * Sets a fixed cell height from the list font's height only when the element has no first
     * option or that option's text is null; when the first option has text, the current cell
     * height is left unchanged.
     */
    private void updateCellHeight() {
        if (select == null) {
            return;
        }
        DOptionElement optionElem0 = select.getDOption(0);
        if (optionElem0 != null) {
            String optionText0 = optionElem0.getText();
            if (optionText0 != null) {
                return;
            }
        }
        Font font = list.getFont();
        FontMetrics fm = list.getFontMetrics(font);
        list.setFixedCellHeight(fm.getHeight());
    }

    private void refreshOptions() {
        boolean changed = true;
        ListModel oldModel = list.getModel();
        if (oldModel != null) {
            int ii = 0;
            int length = oldModel.getSize();
            DOptionElement option;
            // The loop stops at the first mismatch, at the end of the shown rows or at the end of
            // the options; the entries are equal only when both run out together. For example,
            // shown rows A, B against options A, B, C end with ii at 2 and an option left over, so
            // the model is rebuilt.
            for (option = select.firstDOption(); ii < length && option != null; option = select.nextDOption(option), ii++) {
                String shownText = (String)oldModel.getElementAt(ii);
                String optionText  = option.getTextOrEmptyString();
                // Comparing lengths first skips the full string comparison for most texts that
                // differ.
                if (shownText.length() != optionText.length()) break;
                if (!shownText.equals(optionText)) break;
            }
            if (ii == length && option == null) {
                changed = false;
            }
        }
        
        if (changed) {
            // The flag covers the model swap, because replacing the model clears the list
            // selection and would otherwise fire valueChanged into the element.
            updating = true;
            list.setModel(new OptionListModel(select));
            refreshEnabled();
            updating = false;
            // refreshSelection sets and clears the flag itself, so it runs after the flag is
            // reset.
            refreshSelection();
        }
    }
    
    /**
     * Copies the element's selection into the list: in multiple mode every option whose selected
     * flag is set, in single mode only the element's selected index, and nothing when that index
     * is negative.
     */
    private void refreshSelection() {
            updating = true;
            list.clearSelection();
            if (list.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION) {
                DOptionElement option = select.firstDOption();
                int ix = 0;
                while (option != null) {
                    if (option.getSelected()) {
                        list.addSelectionInterval(ix, ix);
                    }
                    option = select.nextDOption(option);
                    ix++;
                }
            } else {
                int index = select.getSelectedIndex();
                if (index >= 0) {
                    list.addSelectionInterval(index, index);
                }
            }
            // This is -1 when nothing is selected; scrolling is deferred with invokeLater so it
            // runs after the list has taken in the new model and selection.
            final int selected = list.getSelectedIndex();
            SwingUtilities.invokeLater(    
                new Runnable() {
                    public void run() {
                        list.ensureIndexIsVisible(selected);
                    }
                }
            );
            updating = false;
    }

    private void refreshEnabled() {
        list.setEnabled(!select.getDisabled());
        updateCellHeight();
    }
    
    //ListSelectionListener 
    public void valueChanged(ListSelectionEvent e) {
        // For each option whose selected flag differs from the list's state at the same index, the
        // element is told through setSelectedIndexByUser; events caused while updating are
        // skipped.
        if (!updating) {
            DOptionElement option = select.firstDOption();
            int ix = 0;
            while (option != null) {
                if (option.getSelected() != list.isSelectedIndex(ix)) {
                    select.setSelectedIndexByUser(ix);
                }
                option = select.nextDOption(option);
                ix++;
            }
        }
        // The font is rechecked on every selection event, including those caused by refreshes.
        checkFont();
    }

    /**
     * Any attribute change only re-reads the disabled state and the cell height rule.
     */
    public void onElementAttrChange(DElement elem, DAttr attr) {
        refreshEnabled();
    }

    public void onOptionStructChange() {
        refreshOptions();
    }
    public void onOptionSelectionChange() {
        refreshSelection();
    }
    public void onOptionAttrChange(DOptionElement option, DAttr attr) {
    }
    
    //override
    public void setFont(Font font) {
        // The null check is needed because the JScrollPane constructor sets a font before the list
        // field is assigned; updateCellHeight then returns early because select is still null.
        super.setFont(font);
        if (list != null) {
            list.setFont(font);
        }
        updateCellHeight();
    }

    //ObjectPainter
    public void setFontHints(CSSAttribs attribs) {
        checkFont();
    }
    
    /**
     * Joins all option texts into one string and asks the box's CSS attributes for a font tested
     * against it, applying it only when it differs from the current font; without a box nothing
     * changes.
     */
    private void checkFont() {
        if (list == null) {
            return;
        }
        if (box != null) {
            StringBuffer buf = new StringBuffer();
            ListModel model = list.getModel();
            for (int ii = 0; ii < model.getSize(); ii++) {
                buf.append(model.getElementAt(ii).toString());
            }
            Font font = box.getCSSAttribs().getTestedFont(buf.toString());
            if (!font.equals(getFont())) {
                setFont(font);
            }
        }
    }

    //override
    public void setBackground(Color color) {
        // As with setFont, the list may not exist yet while the scroll pane is being constructed.
        super.setBackground(color);
        if (list != null) {
            list.setBackground(color);
        }
    }
    
    //override
    public void setForeground(Color color) {
        super.setForeground(color);
        if (list != null) {
            list.setForeground(color);
        }
    }
    
    public void dispose() {
        // Detaches the pane from its parent container and leaves its other state as it is.
        Container parent = getParent();
        if (parent != null) {
            parent.remove(this);
        }
    }

    //ObjectPainter
    public void setBox(ObjectBox box) {
        // Stores the layout box and lets the document view check the component's place in the AWT
        // tree; once a box is present the options are refreshed.
        this.box = box;
        docView.checkAwtTree(box, this);
        if (box != null) {
            refreshOptions();
        }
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
        // Traversal keys such as Tab reach the component as ordinary key events instead of moving
        // focus, while the component can still take focus.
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
        // Moves the pane to the position given by the document view and shows or hides it.
        setLocation(x, y);
        setVisible(visible);
    }

    public void setBorderVisible(boolean visible) {
        // Removing the border also switches paintComponent to normal Swing painting when off
        // screen.
        if (!visible) {
            setBorder(null);
            borderVisible = false;
        } else {
            setBorder(defaultBorder);
            borderVisible = true;
        }
    }

    public int getClientHeight() {
        // Height left for content: the full height minus the horizontal scroll bar's height when
        // that bar is visible, so 120 pixels with a 15 pixel bar gives 105.
        int hOffset = 0;
        JScrollBar hScrollBar = getHorizontalScrollBar();
        if (hScrollBar != null && hScrollBar.isVisible()) {
            hOffset = hScrollBar.getHeight();
        }
        return getHeight() - hOffset;
    }

    public int getClientWidth() {
        // Width left for content: the full width minus the vertical scroll bar's width, counted
        // only while that bar is visible.
        int wOffset = 0;
        JScrollBar vScrollBar = getVerticalScrollBar();
        if (vScrollBar != null && vScrollBar.isVisible()) {
            wOffset = vScrollBar.getWidth();
        }
        return getWidth() - wOffset;
    }

}
