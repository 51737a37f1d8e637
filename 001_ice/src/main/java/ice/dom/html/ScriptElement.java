package ice.dom.html;

import ice.pilots.html4.DDocument;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLScriptElement;

public class ScriptElement extends DefaultHTMLElement implements HTMLScriptElement {

    public ScriptElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    /**
     * The script source: the text of the children.
     */
    public String getText() {
        StringBuffer sb = new StringBuffer();
        for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
            String v = n.getNodeValue();
            if (v != null) {
                sb.append(v);
            }
        }
        return sb.toString();
    }

    public void setText(String text) {
        setInnerText(text);
    }

    public String getHtmlFor() { return getAttribute(41); }
    public void setHtmlFor(String htmlFor) { setAttribute(41, htmlFor); }
    public String getEvent() { return getAttribute(120); }
    public void setEvent(String event) { setAttribute(120, event); }
    public String getCharset() { return getAttribute(18); }
    public void setCharset(String charset) { setAttribute(18, charset); }
    public boolean getDefer() { return getAttribute(36) != null; }
    public void setDefer(boolean defer) { setAttribute(36, defer ? "defer" : null); }
    public String getSrc() { return getAttribute(102); }
    public void setSrc(String src) { setAttribute(102, src); }
    public String getType() { return getAttribute(111); }
    public void setType(String type) { setAttribute(111, type); }
}
