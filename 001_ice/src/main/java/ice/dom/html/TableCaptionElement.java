package ice.dom.html;

import ice.pilots.html4.DDocument;

import org.w3c.dom.html.HTMLTableCaptionElement;

public class TableCaptionElement extends DefaultHTMLElement implements HTMLTableCaptionElement {

    public TableCaptionElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }
}
