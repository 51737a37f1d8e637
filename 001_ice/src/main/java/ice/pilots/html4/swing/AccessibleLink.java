package ice.pilots.html4.swing;

import ice.pilots.html4.DAnchorElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.Html4DocumentAccess;
import ice.pilots.html4.ThePilot;

import javax.accessibility.AccessibleHyperlink;
import javax.accessibility.AccessibleText;

/**
 * An AccessibleHyperlink is an object associated with a piece of text that performs and action
 * when the text is activated.
 */

public class AccessibleLink extends AccessibleHyperlink {

    protected DAnchorElement link;
    protected DocView docView;
    protected Html4DocumentAccess docAccess;

    public AccessibleLink(DAnchorElement link, DocView docView, Html4DocumentAccess docAccess) {
        this.link = link;
        this.docView = docView;
        this.docAccess = docAccess;
    }

    /**
     * Many of the AccessibleLink function interact with the Document Object
     * Model of the HTML document.  In most cases we want these activities to
     * have no effect at all if the hyperlink no longer exists in the document.
     * This method answers whether the link is valid, or whether it has been
     * removed from the document.
     */
    public boolean isValid() {
        // Returns false when the pilot or document is gone, or when the anchor has been removed
        // from the document tree.
        ThePilot thePilot = docView.getPilot();
        if (thePilot == null) return false;
        DNode thisNode = thePilot.getDDocument();
        if (thisNode == null) return false;
        if (thisNode.contains(link)) return true;
        else return false;
    }

    /**
     * A link has a single action.
     */
    public int getAccessibleActionCount(){
        return 1;
    }

    /**
     * Causes the object to perform its default action.
     */
    public boolean doAccessibleAction(int i) {
        // Only action 0 exists. It is refused once the link has left the document.
        if (i!=0 || !isValid()) return false;
        link.click();
        return true;
    }

    /**
     * Gives a description of i-th action.
     */
    public String getAccessibleActionDescription(int i) {
        // Falls back to the "alt" attribute only when the inner text is null. An empty inner text
        // is returned as is.
        if (i!=0 || !isValid()) return null;
        String linkText = link.getInnerText();
        if (linkText != null) {
            return linkText;
        } else {
            //Sometimes it can be image links in which case we get the alt text
            //if present.
            String linkAlt = link.getAttribute("alt");
            if (linkAlt != null) return linkAlt;
            else return null;
        }
    }

    /**
     * Returns the URL of the link.
     *
     */
    public Object getAccessibleActionObject(int i) {
        if (i!=0 || !isValid()) return null;
        return link.getAttribute("href");
    }

    /**
     * Returns the action description as the anchor.
     */
     public Object getAccessibleActionAnchor(int i) {
        // The argument is ignored. The anchor is always the description of action 0.
        return getAccessibleActionDescription(0);
     }

    /** @return the model index of the associated element, which is a holder of the
     * start index of this hypertext link. */
     public int getStartIndex(){
        int startPosition = docAccess.getIndexOfNode(link);
        // Positions outside 0 to the character count (count inclusive) give -1.
        if (startPosition < 0 || startPosition > docAccess.getCount(AccessibleText.CHARACTER)) return -1;
        else return startPosition;
     }

    /** @return the end index of the hypertext link within the document's
     character model. */
     public int getEndIndex(){
        int startPosition = getStartIndex();
        if (startPosition == -1) return -1;
        // The length comes from the action description, so alt text sets the length when it is
        // used. A start of 40 with text "Home" ends at 44.
        String value = getAccessibleActionDescription(0);
        if (value == null) return -1;
        int endIndex = startPosition + value.length();
        if (endIndex > docAccess.getCount(AccessibleText.CHARACTER)) return -1;
            else return endIndex;
     }
}
