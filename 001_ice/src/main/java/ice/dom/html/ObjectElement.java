package ice.dom.html;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DFormElement;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLObjectElement;

public class ObjectElement extends DefaultHTMLElement implements HTMLObjectElement {

    public ObjectElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    /**
     * The enclosing FORM, or null.
     */
    public HTMLFormElement getForm() {
        return DFormElement.parentForm(this);
    }

    public String getCode() { return getAttribute(24); }
    public void setCode(String code) { setAttribute(24, code); }
    public String getArchive() { return getAttribute(9); }
    public void setArchive(String archive) { setAttribute(9, archive); }
    public String getCodeBase() { return getAttribute(25); }
    public void setCodeBase(String codeBase) { setAttribute(25, codeBase); }
    public String getCodeType() { return getAttribute(26); }
    public void setCodeType(String codeType) { setAttribute(26, codeType); }
    public String getData() { return getAttribute(33); }
    public void setData(String data) { setAttribute(33, data); }
    public boolean getDeclare() { return getAttribute(35) != null; }
    public void setDeclare(boolean declare) { setAttribute(35, declare ? "declare" : null); }
    public String getHspace() { return getAttribute(48); }
    public void setHspace(String hspace) { setAttribute(48, hspace); }
    public String getStandby() { return getAttribute(103); }
    public void setStandby(String standby) { setAttribute(103, standby); }
    public int getTabIndex() { return parseAttribute(this, 107, 0, Integer.MIN_VALUE, Integer.MAX_VALUE); }
    public void setTabIndex(int tabIndex) { setAttribute(107, Integer.toString(tabIndex)); }
    public String getType() { return getAttribute(111); }
    public void setType(String type) { setAttribute(111, type); }
    public String getUseMap() { return getAttribute(112); }
    public void setUseMap(String useMap) { setAttribute(112, useMap); }
    public String getVspace() { return getAttribute(118); }
    public void setVspace(String vspace) { setAttribute(118, vspace); }

    /**
     * An object's content is not a document of this tree.
     */
    public Document getContentDocument() {
        return null;
    }
}
