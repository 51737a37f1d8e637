package ice.dom.html;

import ice.pilots.html4.DDocument;

import org.w3c.dom.html.HTMLHeadingElement;

/**
 * H1 to H6.
 */
public class HeadingElement extends DefaultHTMLElement implements HTMLHeadingElement {

    public HeadingElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }
}
