package ice.dom.html;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;

/**
 * The base of the typed HTML elements: the attributes the table elements and
 * their parts reflect.
 */
public abstract class DefaultHTMLElement extends DElement {

    protected DefaultHTMLElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    /**
     * The attribute as a number; <code>def</code> when it is missing, not a
     * number or outside <code>min</code>..<code>max</code>.
     */
    public static int parseAttribute(DElement element, int attrId, int def, int min, int max) {
        String s = element.getAttribute(attrId);
        if (s == null) {
            return def;
        }
        try {
            int v = Integer.parseInt(s.trim());
            return v < min || v > max ? def : v;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getAlign() { return getAttribute(6); }
    public void setAlign(String align) { setAttribute(6, align); }
    public String getBorder() { return getAttribute(13); }
    public void setBorder(String border) { setAttribute(13, border); }
    public String getCellPadding() { return getAttribute(14); }
    public void setCellPadding(String cellPadding) { setAttribute(14, cellPadding); }
    public String getCellSpacing() { return getAttribute(15); }
    public void setCellSpacing(String cellSpacing) { setAttribute(15, cellSpacing); }
    public String getCh() { return getAttribute(16); }
    public void setCh(String ch) { setAttribute(16, ch); }
    public String getChOff() { return getAttribute(17); }
    public void setChOff(String chOff) { setAttribute(17, chOff); }
    public String getFrame() { return getAttribute(42); }
    public void setFrame(String frame) { setAttribute(42, frame); }
    public String getHeight() { return getAttribute(45); }
    public void setHeight(String height) { setAttribute(45, height); }
    public String getRules() { return getAttribute(94); }
    public void setRules(String rules) { setAttribute(94, rules); }
    public String getSummary() { return getAttribute(106); }
    public void setSummary(String summary) { setAttribute(106, summary); }
    public String getVAlign() { return getAttribute(113); }
    public void setVAlign(String vAlign) { setAttribute(113, vAlign); }
    public String getWidth() { return getAttribute(119); }
    public void setWidth(String width) { setAttribute(119, width); }
}
