package ice.dom.html;

import ice.pilots.html4.DDocument;

import org.w3c.dom.html.HTMLTableColElement;

/**
 * COL and COLGROUP.
 */
public class TableColElement extends DefaultHTMLElement implements HTMLTableColElement {

    public TableColElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    public int getSpan() {
        return parseAttribute(this, 101, 1, 0, Integer.MAX_VALUE);
    }

    public void setSpan(int span) {
        setAttribute(101, Integer.toString(span));
    }
}
