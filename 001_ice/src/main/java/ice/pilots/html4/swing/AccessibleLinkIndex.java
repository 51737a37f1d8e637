package ice.pilots.html4.swing;

import ice.pilots.html4.DAnchorElement;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.Html4DocumentAccess;

import java.util.Vector;

import org.w3c.dom.html.HTMLCollection;

/**
 * The link table of AccessibleHypertextPanel: the anchors of a document that have an href, in
 * document order.
 */
public class AccessibleLinkIndex {

    protected Html4DocumentAccess docAccess;

    protected Vector anchors = new Vector();

    public AccessibleLinkIndex(Html4DocumentAccess docAccess) {
        this.docAccess = docAccess;
    }

    /**
     * Fills the table from the document's links (anchors and areas with an href); areas are left
     * out.
     */
    public void processDoc(DDocument doc) {
        // The table is emptied first, so a null document leaves no links from the page shown
        // before.
        anchors.removeAllElements();
        if (doc == null) return;
        HTMLCollection links = doc.getLinks();
        for (int i = 0; i < links.getLength(); i++) {
            // AREA links are skipped, so an index here counts anchors only and can differ from the
            // index in getLinks.
            if (links.item(i) instanceof DAnchorElement) {
                anchors.addElement(links.item(i));
            }
        }
    }

    public int getLinkCount() {
        return anchors.size();
    }

    /**
     * @return the i-th link, or null when there is no such link.
     */
    public AccessibleLink getLink(int i, DocView docView) {
        if (i < 0 || i >= anchors.size()) return null;
        // A new AccessibleLink is made on every call; none is kept.
        return new AccessibleLink((DAnchorElement) anchors.elementAt(i), docView, docAccess);
    }

    /**
     * @return the index of the anchor in the table, or -1 when it is not there.
     */
    public int getIndexFromNode(DAnchorElement anchor) {
        return anchors.indexOf(anchor);
    }
}
