package ice.pilots.html4;

import java.util.Locale;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleAction;
import javax.accessibility.AccessibleComponent;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleEditableText;
import javax.accessibility.AccessibleIcon;
import javax.accessibility.AccessibleRelationSet;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleSelection;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleTable;
import javax.accessibility.AccessibleText;
import javax.accessibility.AccessibleValue;

/**
 * An AccessibleContext that hands every call on to a base context, given by
 * getAccessibleContext(). Subclasses override what they answer themselves. Property change
 * listeners stay with this context.
 */
public abstract class AccessibleContextProxy extends AccessibleContext {

    /**
     * @return the context that the calls are handed on to.
     */
    protected abstract AccessibleContext getAccessibleContext();

    public String getAccessibleName() {
        return getAccessibleContext().getAccessibleName();
    }

    public void setAccessibleName(String s) {
        getAccessibleContext().setAccessibleName(s);
    }

    public String getAccessibleDescription() {
        return getAccessibleContext().getAccessibleDescription();
    }

    public void setAccessibleDescription(String s) {
        getAccessibleContext().setAccessibleDescription(s);
    }

    public AccessibleRole getAccessibleRole() {
        return getAccessibleContext().getAccessibleRole();
    }

    public AccessibleStateSet getAccessibleStateSet() {
        return getAccessibleContext().getAccessibleStateSet();
    }

    public Accessible getAccessibleParent() {
        return getAccessibleContext().getAccessibleParent();
    }

    public void setAccessibleParent(Accessible a) {
        getAccessibleContext().setAccessibleParent(a);
    }

    public int getAccessibleIndexInParent() {
        return getAccessibleContext().getAccessibleIndexInParent();
    }

    public int getAccessibleChildrenCount() {
        return getAccessibleContext().getAccessibleChildrenCount();
    }

    public Accessible getAccessibleChild(int i) {
        return getAccessibleContext().getAccessibleChild(i);
    }

    public Locale getLocale() {
        return getAccessibleContext().getLocale();
    }

    public AccessibleAction getAccessibleAction() {
        return getAccessibleContext().getAccessibleAction();
    }

    public AccessibleComponent getAccessibleComponent() {
        return getAccessibleContext().getAccessibleComponent();
    }

    public AccessibleSelection getAccessibleSelection() {
        return getAccessibleContext().getAccessibleSelection();
    }

    public AccessibleText getAccessibleText() {
        return getAccessibleContext().getAccessibleText();
    }

    public AccessibleEditableText getAccessibleEditableText() {
        return getAccessibleContext().getAccessibleEditableText();
    }

    public AccessibleValue getAccessibleValue() {
        return getAccessibleContext().getAccessibleValue();
    }

    public AccessibleIcon[] getAccessibleIcon() {
        return getAccessibleContext().getAccessibleIcon();
    }

    public AccessibleRelationSet getAccessibleRelationSet() {
        return getAccessibleContext().getAccessibleRelationSet();
    }

    public AccessibleTable getAccessibleTable() {
        return getAccessibleContext().getAccessibleTable();
    }
}
