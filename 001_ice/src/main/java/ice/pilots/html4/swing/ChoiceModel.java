/*
 * Presents the options of an HTML select element as a Swing combo box model, reading each item's
 * text from the element on demand. A selection made through the combo box is held as a pending
 * edited item, which getSelectedItem reports, until sync writes it back by selecting the first
 * option whose text matches. sync runs when focus is lost or when an action event carries
 * modifiers, and item changes are ignored until the first sync clears ignoreItemChange.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

class ChoiceModel extends DefaultComboBoxModel implements ComboBoxModel, ActionListener, FocusListener {
    DSelectElement sel;  // the select element this model represents
    /**
     * Starts true, so setSelectedItem calls are dropped until the first sync sets it false.
     */
    boolean ignoreItemChange = true;
    private boolean hasEditedItem = false;
    private Object  editedItem = null;

    ChoiceModel(DSelectElement sel) {
        this.sel = sel;
        for (int i = 0; i < sel.getLength(); i++) {
            addElement(sel.getDOption(i).getTextOrEmptyString());
        }
    }

    public Object getSelectedItem() {
        // A pending edit takes precedence over the element's own selection until sync clears it.
        if (hasEditedItem) {
            return editedItem;
        }
        DOptionElement selected = sel.getSelectedDOption();
        if (selected != null) {
            return selected.getTextOrEmptyString();
        }
        return null;
    }

    public void setSelectedItem(Object anObject) {
        if (anObject == null || ignoreItemChange)
            return;
        super.setSelectedItem(anObject);
        hasEditedItem = true;
        editedItem = anObject;
    }

    public Object getElementAt(int i) {
        String res = null;
        DOptionElement op = sel.getDOption(i);
        if (op != null) {
            res = op.getTextOrEmptyString();
        }
        return res;
    }

    void sync() {
        ignoreItemChange = true;
        if (hasEditedItem) {
            if (editedItem != null) {
                String text = editedItem.toString();
                DOptionElement option = sel.firstDOption();
                // The index follows nextDOption order from the first option, so the first option
                // with equal text wins; with no match the edit is discarded and the selection is
                // left unchanged.
                for (int index = 0; option != null; index++) {
                    if (text.equals(option.getTextOrEmptyString())) {
                        sel.setSelectedIndexByUser(index);
                        break;
                    }
                    option = sel.nextDOption(option);
                }
            }
            hasEditedItem = false;
        }
        ignoreItemChange = false;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getModifiers() != 0) {
            sync();
        }
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
        sync();
    }
}
