package ice.pilots.html4.swing;

import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * List and combo box model over the options of a SELECT element. The items are the option texts;
 * choosing one selects that option in the DOM, unless ignoreItemChange is set while the view is
 * brought in line with the DOM.
 */
class OptionListModel extends AbstractListModel implements ComboBoxModel {

    private final DSelectElement sel;

    boolean ignoreItemChange = false;

    OptionListModel(DSelectElement sel) {
        this.sel = sel;
    }

    public int getSize() {
        return sel.getLength();
    }

    public Object getElementAt(int i) {
        DOptionElement op = sel.getDOption(i);
        return op != null ? op.getTextOrEmptyString() : null;
    }

    public Object getSelectedItem() {
        DOptionElement selected = sel.getSelectedDOption();
        return selected != null ? selected.getTextOrEmptyString() : null;
    }

    public void setSelectedItem(Object item) {
        // A null item leaves the DOM selection as it is. ignoreItemChange keeps a view update from
        // coming back as a user choice.
        if (item == null || ignoreItemChange) {
            return;
        }
        String text = item.toString();
        int n = sel.getLength();
        for (int i = 0; i < n; i++) {
            // Options are matched by text, so when two options have the same text the first one is
            // chosen.
            if (text.equals(getElementAt(i))) {
                // Only a different index is passed on, so choosing the selected option again does
                // not set it anew.
                if (i != sel.getSelectedIndex()) {
                    sel.setSelectedIndexByUser(i);
                }
                break;
            }
        }
        // This fires even when no text matched, so the view reads the selected item back from the
        // DOM.
        fireContentsChanged(this, -1, -1);
    }

    /**
     * Returns the index of the next option after the selected one whose text starts with the
     * character (case ignored), wrapping around, or -1 when none does.
     */
    int getIndexForChar(char c) {
        int n = sel.getLength();
        if (n == 0) {
            return -1;
        }
        char lc = Character.toLowerCase(c);
        int start = sel.getSelectedIndex();
        for (int k = 1; k <= n; k++) {
            // The search starts after the selection and checks the selected option last, so
            // repeated presses cycle through the matches. Example: n = 3, start = 2 checks 0, 1,
            // 2.
            int i = (start + k + n) % n;
            Object text = getElementAt(i);
            // Leading blanks are trimmed, so an indented text still matches its first visible
            // character.
            String s = text != null ? text.toString().trim() : "";
            if (s.length() > 0 && Character.toLowerCase(s.charAt(0)) == lc) {
                return i;
            }
        }
        return -1;
    }
}
