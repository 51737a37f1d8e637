package ice.dom.html;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DFormElement;

import org.w3c.dom.html.HTMLButtonElement;
import org.w3c.dom.html.HTMLFormElement;

public class ButtonElement extends DefaultHTMLElement implements HTMLButtonElement {

    public ButtonElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    /**
     * The enclosing FORM, or null.
     */
    public HTMLFormElement getForm() {
        return DFormElement.parentForm(this);
    }

    public String getAccessKey() { return getAttribute(4); }
    public void setAccessKey(String accessKey) { setAttribute(4, accessKey); }

    public boolean getDisabled() { return getAttribute(38) != null; }
    public void setDisabled(boolean disabled) { setAttribute(38, disabled ? "disabled" : null); }

    public int getTabIndex() { return parseAttribute(this, 107, 0, Integer.MIN_VALUE, Integer.MAX_VALUE); }
    public void setTabIndex(int tabIndex) { setAttribute(107, Integer.toString(tabIndex)); }

    public String getType() { return getAttribute(111); }

    public String getValue() { return getAttribute(114); }
    public void setValue(String value) { setAttribute(114, value); }
}
