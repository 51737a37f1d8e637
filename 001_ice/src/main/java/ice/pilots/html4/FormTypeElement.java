package ice.pilots.html4;

import org.w3c.dom.html.HTMLFormElement;

/**
 * The base of the form controls (INPUT, BUTTON, SELECT, TEXTAREA): the form a
 * control belongs to and the name=value pairs it records when its form is
 * submitted.
 */
public abstract class FormTypeElement extends DElement {

    /**
     * The form that took this control in after it was built (see
     * DFormElement.addHackElement); used when no FORM encloses it.
     */
    private DFormElement hackForm;

    protected FormTypeElement(DDocument doc, int tagHashCode) {
        super(doc, tagHashCode);
    }

    protected void afterClone(boolean shallow) {
        super.afterClone(shallow);
        // A clone starts with no late-attached form, so it does not report to the original's form.
        hackForm = null;
    }

    boolean isFormControl() {
        return true;
    }

    void setHackForm(DFormElement form) {
        hackForm = form;
    }

    /**
     * The enclosing FORM, else the form this control was attached to later.
     */
    DFormElement getDForm() {
        DFormElement form = DFormElement.parentForm(this);
        // An enclosing FORM always wins over a form attached later.
        return form != null ? form : hackForm;
    }

    public HTMLFormElement getForm() {
        return getDForm();
    }

    /**
     * The name the control is submitted under; null when it has none.
     */
    String getNameForServer() {
        String name = getName();
        // An empty name counts as no name.
        if (name != null && name.length() == 0) {
            name = null;
        }
        return name;
    }

    /**
     * A value as it is submitted: line breaks become CR LF pairs.
     */
    String fixValue(String value) {
        // Without CR or LF the same string comes back unchanged.
        if (value == null || (value.indexOf('\n') < 0 && value.indexOf('\r') < 0)) {
            return value;
        }
        // The extra room covers a few added CRs.
        StringBuffer sb = new StringBuffer(value.length() + 8);
        int n = value.length();
        for (int i = 0; i < n; i++) {
            char c = value.charAt(i);
            // A CR LF pair stays one pair, and a lone CR or LF becomes CR LF too: "a\rb\nc\r\n"
            // gives "a\r\nb\r\nc\r\n".
            if (c == '\r') {
                if (i + 1 < n && value.charAt(i + 1) == '\n') {
                    i++;
                }
                sb.append("\r\n");
            } else if (c == '\n') {
                sb.append("\r\n");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Appends this control's name=value pairs, if any, for a submission
     * started by <code>submitter</code>.
     */
    abstract void recordData(FormSubmitData data, Object submitter);
}
