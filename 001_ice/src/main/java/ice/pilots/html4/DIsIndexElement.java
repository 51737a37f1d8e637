package ice.pilots.html4;

import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLIsIndexElement;

/**
 * The ISINDEX element: a one line prompt that searches the page's URL.
 */
public class DIsIndexElement extends DElement implements HTMLIsIndexElement {

    protected DIsIndexElement(DDocument doc, int tagHashCode) {
        super(doc, tagHashCode);
    }

    /**
     * No form of its own: only what DFormElement.parentForm finds, with no fallback form as form
     * controls have.
     */
    public HTMLFormElement getForm() {
        return DFormElement.parentForm(this);
    }

    public String getPrompt() {
        return getAttribute(88); // prompt
    }

    public void setPrompt(String prompt) {
        setAttribute(88, prompt);
    }
}
