package ice.pilots.html4.swing;

import ice.pilots.html4.ScreenReaderStatusComponent;

import java.util.Locale;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class implements a horizontal status area for use with screen readers.
 * It provides text through the accessibility interface.
 *
 */
public class SwingScreenReaderStatusPanel
    extends JPanel implements ScreenReaderStatusComponent
{
    /** The label allows this class to provide accessibility text. */
    private StatusLabel statusLabel = null;

    /** Creates the role for the status bar. */
    private static StatusBarAccessibleRole statusBarRole =
        new StatusBarAccessibleRole();

    /** Creates the name for the status bar. */
    private static String statusBarName = "status bar";

    /** Creates the status panel. */
    public SwingScreenReaderStatusPanel()
    {
        // The only child. setScreenReaderStatus writes through it, and each text change is
        // announced as a change of its accessible name.
        statusLabel = new StatusLabel();
        this.add(statusLabel);
    }

    /** {@inheritDoc} */
    public void setScreenReaderStatus(String s)
    {
        // Sets the text that is provided by the accessibility interface.
        statusLabel.setText(s);
    }

    /**
     * Gets the AccessibleContext associated with this status panel.
     * @return an Access that serves as the
     *         AccessibleContext of this panel
     */
    public AccessibleContext getAccessibleContext() {
        // Created on first request and reused afterwards. Access replaces the default context so
        // that the role and state set are this panel's own.
        if (accessibleContext == null) {
            accessibleContext = new Access();
        }
        return accessibleContext;
    }


    //==========================================================================
    // Type Defs
    //==========================================================================

    /** The status bar role that simply calls itself a "status bar." */
    private static class StatusBarAccessibleRole extends AccessibleRole
    {
        /** Creates a status bar role with a string name. */
        public StatusBarAccessibleRole()
        {
            super(statusBarName);
        }

        /**
         * Message used to convert role to a string.
         * @param locale Locale for where the string will be shown.
         * @return string to display returned.
         */
        public String toDisplayString(Locale locale)
        {
            // statusBarName is read at call time, so the same text is returned for every locale.
            return statusBarName;
        }
    }

    /** Label to use for the status panel. */
    private class StatusLabel extends JLabel
    {
        /** Creates a status label. */
        public StatusLabel()
        {
            super();
        }

        /**
         * Sets the text that is shown by the label.
         * It also sets the accessibility text to be the same.
         * @param text Text to use
         */
        public void setText(String text)
        {
            // The old text is used to report the property change.
            String oldText = this.getText();
            // Sets the actual text.
            super.setText(text);
            // Sets the accessibility text to be the same.
            // This presents the new text through the accessibility interface.
            getAccessibleContext().firePropertyChange(
                AccessibleContext.ACCESSIBLE_NAME_PROPERTY, oldText, text);
        }
    }

    /**
     * The accessibility context for this Swing component.
     * This maintains any properties and events that the accessibility
     * interface needs to know about.
     */
    private class Access extends JComponent.AccessibleJComponent
    {
        /** Creates the accessibility context. */
        private Access()
        {
            super();
        }

        /**
         * Gets the role of the status panel according to the
         * standard accessibility defs.
         * @return role for this object
         */
        public AccessibleRole getAccessibleRole() {
            // Returns the status bar role, and since this is
            // declared as static, it is always the same role.
            return statusBarRole;
        }

        /**
         * Gets the state set of this object.
         *
         * @return state set of the component plus HORIZONTAL.
         */
        public AccessibleStateSet getAccessibleStateSet()
        {
            // Gets the current accessibility state for this object.
            AccessibleStateSet set = super.getAccessibleStateSet();

            // Sets the state to be horizontal.
            set.add(AccessibleState.HORIZONTAL);
            // HORIZONTAL is added to whatever state set the superclass returns.
            return set;
        }
    }
}
