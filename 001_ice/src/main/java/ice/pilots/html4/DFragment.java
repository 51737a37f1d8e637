package ice.pilots.html4;

import org.w3c.dom.DocumentFragment;

/**
 * A document fragment: a parentless node that holds a piece of a tree.
 */
public class DFragment extends DNode implements DocumentFragment {

    DFragment(DDocument doc) {
        super(doc, 0);
    }

    /**
     * The same fixed name for every fragment, whatever it holds.
     */
    public String getNodeName() {
        return "#document-fragment";
    }

    public short getNodeType() {
        return DOCUMENT_FRAGMENT_NODE;
    }
}
