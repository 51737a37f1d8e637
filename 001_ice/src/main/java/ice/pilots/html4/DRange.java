/*
 * Holds a selection between two (node, offset) endpoints in a tree of DNode and answers questions
 * about it. Every setter ends in updatePaths, which finds the nearest node that is an ancestor of
 * both endpoints and has markPaths record each endpoint's chain of ancestors below it in startPath
 * and endPath, with the endpoints put in document order. toString walks the tree between those two
 * chains to build plain text, duplicateSelectedDomHierarchy clones the covered nodes, and isInside
 * answers membership; all three rely on the path sets being rebuilt after every endpoint change.
 * With no common ancestor the sets stay empty and the text and clone methods return null.
 */
package ice.pilots.html4;

import ice.util.alg.HashArray;

/**
 * DOM interface to ranges of DNode.
 */
public class DRange {
    /**
     * Nearest node that is an ancestor of, or equal to, both containers; null means the range is
     * not set, and toString and duplicateSelectedDomHierarchy check it first.
     */
    DNode 		commonAncestorContainer;
    DNode		startContainer;
    DNode		endContainer;
    int			startOffset;
    int			endOffset;

    /**
     * Used as sets: each node on a path is stored as its own key and value, so a non-null get
     * means membership. Not final because markPaths swaps the two when it reorders the endpoints.
     */
    private HashArray startPath = new HashArray();
    private HashArray endPath	= new HashArray();

    protected DRange() {}

    /**
     * Offsets are left as they were; with the common ancestor cleared, the text and clone methods
     * treat the range as unset until a setter runs again.
     */
    public void empty() {
        commonAncestorContainer = null;
        startContainer = endContainer = null;
        startPath.clear();
        endPath.clear();
    }

    void setStart(DNode startContainer, int startOffset) {
        this.startContainer = startContainer;
        this.startOffset = startOffset;
        updatePaths();
    }

    void setEnd(DNode endContainer, int endOffset) {
        this.endContainer = endContainer;
        this.endOffset = endOffset;
        updatePaths();
    }

    void setRange(DNode startContainer, int startOffset, DNode endContainer, int endOffset) {
        this.startContainer = startContainer;
        this.startOffset = startOffset;
        this.endContainer = endContainer;
        this.endOffset = endOffset;

        updatePaths();
    }

    DNode getCommonAncestor() {
        return commonAncestorContainer;
    }

    /**
     * <p>Return a string representing the text of a Range. This is done by
     * recursively iterating over the Range to extract the text. Returns
     * null if the Range is not set or contains no text.</p>
     */
    public String toString() {
        if (startContainer == null || endContainer == null || commonAncestorContainer == null)
            return null;

        // With one container the text is the slice from startOffset, endOffset - startOffset chars
        // long; markPaths has already put the offsets in order. Offsets 2 and 6 give chars 2
        // through 5.
        if (startContainer == endContainer) {
            if (startContainer instanceof DTextNode) {
                DTextNode text = (DTextNode) startContainer;
                return new String(text.text, startOffset, (endOffset - startOffset));
            } else {
                return null;
            }
        }

        StringBuffer sb = new StringBuffer();

        DNode child;

        // Skips the common ancestor's children that come before the branch holding the start.
        for (child = commonAncestorContainer.first; child != null; child = child.next) {
            if (startPath.get(child) != null) {
                break;
            }
        }

        // From the start branch on, each included child is appended, stopping after the branch
        // that holds the end, so that branch is written too.
        for (; child != null; child = child.next) {
            if (isIncluded(child)) {
                appendText(child, sb);
            }

            if (endPath.get(child) != null) {
                break;
            }
        }
        
        // Nothing written, for instance when every child was excluded, gives null just as an unset
        // range does.
        if (sb.length() == 0)
            return null;

        return sb.toString();
    }
    
    // Elements whose contents are left out of the text
    private boolean isIncluded(DNode node) {
        switch (node.getNameId()) {
        case 15:
        case 57:
        case 58:
        case 59:
        case 63:
        case 70:
        case 71:
        case 76:
        case 82:
        case 86:
            return false;
        default:
            return true;
        }
    }

    /**
     * Writes one node's text recursively: nodes on the start or end path are written only in part,
     * other nodes in full. The id checked by isNewline becomes a lone newline, prefix ids get
     * indentFor first and suffix ids get newlineFor after their children.
     */
    private final void appendText(DNode child, StringBuffer sb) {
        if (child == null)
            return;

        if (isNewline(child)) {
            sb.append("\n");
        } else {
            if (addsPrefix(child)) {
                sb.append(indentFor(child));
            }
            if (child instanceof DTextNode) {
                DTextNode text = (DTextNode) child;

                if (isIncluded(child)) {
                    // Endpoint text nodes are cut at their offset: a 10-char start node with
                    // startOffset 3 gives chars 3 through 9, an end node with endOffset 4 gives
                    // chars 0 through 3.
                    if (child == startContainer) {
                        sb.append(text.text, startOffset, text.getLength() - startOffset);
                    } else if (child == endContainer) {
                        sb.append(text.text, 0, endOffset);				
                    } else {
                        sb.append(text.text);
                    }
                }
            } else {
                DNode descendent = child.first;

                // An element on the start path is written from its child on that path onward; its
                // earlier children lie before the range.
                if (startPath.get(child) != null) {
                    for (; descendent != null; descendent = descendent.next) {
                        if (startPath.get(descendent) != null) {
                            break;
                        }
                    }
                    
                    for (; descendent != null; descendent = descendent.next) {
                        if (isIncluded(descendent)) {
                            appendText(descendent, sb);
                        }
                    } 
                } else if (endPath.get(child) != null) {
                    for (; descendent != null; descendent = descendent.next) {
                        if (isIncluded(descendent)) {
                            appendText(descendent, sb);
                        }

                        if (endPath.get(descendent) != null) {
                            break;
                        }
                    } 
                } else {
                    for (; descendent != null; descendent = descendent.next) {
                        if (isIncluded(descendent)) {
                            appendText(descendent, sb);
                        }
                    }
                }

                // The suffix follows the children, so a block's text ends with its newline or
                // space.
                if (addsSuffix(child)) {
                    sb.append(newlineFor(child));
                }
            }
        }
    }

    /**
     * Rebuilds all derived state from the endpoints: for each ancestor of the start it climbs from
     * the end to see whether that node is also the end's ancestor, so the first match is the
     * nearest common one. Clearing first means endpoints in different trees, or a null endpoint,
     * leave the range unset.
     */
    private final void updatePaths() {
        startPath.clear();
        endPath.clear();
        commonAncestorContainer = null;
        for (DNode ancestor = startContainer; ancestor != null; ancestor = ancestor.parent) {
            DNode endAncestor = endContainer;
            while (endAncestor != null && endAncestor != ancestor) {
                endAncestor = endAncestor.parent;
            }
            if (endAncestor == ancestor) {
                commonAncestorContainer = endAncestor;
                markPaths();
                break;
            }
        }
    }

    /**
     * <p>Marks the parent paths from startContainer and endContainer up to
     * the commonAncestorContainer. If the start lies after the end, the
     * two endpoints and their paths are swapped.</p>
     */

    private final void markPaths() {
        if (startContainer == null || endContainer == null || commonAncestorContainer == null) {
            return;
        }

        // Mark the start parent path
        DNode startAncestor = startContainer;
        // These end up as the children of the common ancestor that lead to the start and to the
        // end; each stays null when its container is itself the common ancestor.
        DNode startEndChild = null;
        DNode endStartChild = null;
        // This put covers a start container that is the common ancestor, for which the loop never
        // runs.
        startPath.put(startAncestor, startAncestor);
        while (startAncestor != commonAncestorContainer) {
            startPath.put(startAncestor, startAncestor);
            startEndChild = startAncestor;
            startAncestor = startAncestor.parent;
        }

        // Mark the end parent path
        DNode endAncestor = endContainer;
        endPath.put(endAncestor, endAncestor);
        while (endAncestor != commonAncestorContainer) {
            endPath.put(endAncestor, endAncestor);
            endStartChild = endAncestor;
            endAncestor = endAncestor.parent;
        }

        if (startEndChild != endStartChild || startContainer == endContainer) {

            // Check whether the start branch follows the end branch
            // among the children of the common ancestor
            DNode afterChild;
            for (afterChild = endStartChild; afterChild != null; afterChild = afterChild.next) {
                if (afterChild == startEndChild) {
                    break;
                }
            }

            // Same node with offsets already in order
            if (startContainer == endContainer && startOffset <= endOffset) {
                return;
            }

            // For one container, both branch children are null, so afterChild matches and reversed
            // offsets are swapped: offsets 7 and 3 become 3 and 7. The paths swap too, so each
            // stays paired with its endpoint. A start container that holds the end has no start
            // branch, and the walk running out is no match for it.
            if (afterChild == startEndChild && (afterChild != null || startContainer == endContainer)) {
                DNode tempNode = startContainer;
                startContainer = endContainer;
                endContainer   = tempNode;
                int tempOffset = startOffset;
                startOffset    = endOffset;
                endOffset      = tempOffset;
                HashArray tempHash = startPath;
                startPath      = endPath;
                endPath        = tempHash;
            } 
        }
    }

    /**
     * <p>Clones the selected part of the DOM hierarchy together with the
     * ancestors of the common ancestor up to the document.</p>
     */
    public final DElement duplicateSelectedDomHierarchy() {
        // A null common ancestor means the range is unset, so there is nothing to clone.
        if (commonAncestorContainer != null) {
            return (DElement) cloneSelection(commonAncestorContainer);
        } else {
            return null;
        }
    }

    /**
     * Builds the clone in two parts: a chain of shallow clones of the common ancestor's ancestors,
     * and then the selected subtree hung under the cloned common ancestor. The value returned is
     * the top of that ancestor chain.
     */
    private final DNode cloneSelection(DNode ancestor) {
        DNode root = null;
        DNode oldAncestor = ancestor;
        DNode clonedAncestor = (DNode) oldAncestor.clone(false);

        // The common ancestor is itself the text endpoint when start and end share one text node,
        // so its clone is trimmed too.
        copyText(clonedAncestor, ancestor);

        DNode newAncestor = clonedAncestor;

        // The climb stops below a DDocument, so the document node is not cloned; each parent clone
        // takes the previous clone as its child.
        while (oldAncestor.parent != null &&
               !(oldAncestor.parent instanceof DDocument)) {
            root = (DNode) oldAncestor.parent.clone(false);
            newAncestor.parent = root;
            root.appendDChild(newAncestor);

            oldAncestor = oldAncestor.parent;
            newAncestor = newAncestor.parent;
        }

        // Climb down the tree and clone the selected nodes
        cloneChildren(ancestor, clonedAncestor);

        return root;
    }

    /**
     * Shallow-clones each child that isInside accepts, trims endpoint text and recurses into it; a
     * rejected child is skipped with its whole subtree.
     */
    private void cloneChildren(DNode oldAncestor, DNode newAncestor) {
        DNode oldChild = oldAncestor.first;
        DNode newChild = null;

        while (oldChild != null) {
            if (isInside(oldChild)) {
                newChild = (DNode) oldChild.clone(false);
                copyText(newChild, oldChild);
                newAncestor.appendDChild(newChild);
                cloneChildren(oldChild, newChild);
            }
            
            oldChild = oldChild.next;
        }
    }

    /**
     * Only text clones are changed, and only when the source is an endpoint; endOffset2 ends up as
     * a char count for copyValueOf. For a 10-char node that is both endpoints with offsets 3 and
     * 7, the start step gives offset 3 and count 7, the end step takes away 10 - 7 = 3, leaving 4
     * chars, 3 through 6.
     */
    private void copyText(DNode newChild, DNode oldChild) {
        if (newChild instanceof DTextNode) {
            DTextNode text = (DTextNode) newChild;
            boolean newString = false;
            int startOffset2 = 0;
            int endOffset2 = ((DTextNode) oldChild).text.length;

            if (oldChild == startContainer) {
                startOffset2 = startOffset;
                endOffset2 = endOffset2 - startOffset2;
                newString = true;
            }

            if (oldChild == endContainer) {
                endOffset2 -= ((DTextNode)endContainer).text.length - endOffset;
                newString = true;
            }

            if (newString)
                text.setData(String.copyValueOf(((DTextNode)oldChild).text, startOffset2, endOffset2));
        } 
    }

    /**
     * Decides by sibling order while climbing from the node to just below the common ancestor. At
     * each level an earlier end-path sibling means the node is past the end and an earlier
     * start-path sibling means it is past the start; a later start-path sibling means it is before
     * the start and a later end-path sibling means it is before the end.
     */
    public boolean isInside(DNode testNode) {
        if (testNode == startContainer || 
            testNode == endContainer) {
            return true;
        } else {
            DNode parent = testNode;
            while (parent != null && parent != commonAncestorContainer) {
                DNode sibling = parent.prev;
                while (sibling != null) {
                    if (endPath.get(sibling) != null) {
                        return false;
                    } else if (startPath.get(sibling) != null) {
                        return true;
                    }
                    sibling = sibling.prev;
                }
                
                sibling = parent.next;
                while (sibling != null) {
                    if (startPath.get(sibling) != null) {
                        return false;
                    } else if (endPath.get(sibling) != null) {
                        return true;
                    }
                    sibling = sibling.next;
                }

                parent = parent.parent;
            }
            return false;
        }
    }

    /**
     * Tests one character position: at the start container it must be at least startOffset, at the
     * end container below endOffset, so endOffset 5 admits offsets 0 through 4.
     */
    public boolean isInside(DNode node, int offset) {
        if (!isInside(node)) {
            return false;
        }

        if (node == startContainer) {
            if (offset < startOffset) {
                return false;
            }
        }

        if (node == endContainer) {
            if (offset + 1 > endOffset) {
                return false;
            }
        }

        return true;
    }

    // Elements that are written as a single newline
    private boolean isNewline(DNode node) {
        switch (node.getNameId()) {
        case 14:
            return true;
        default:
            return false;
        }
    }

    /**
     * Built from "\n": id 22 adds four spaces, id 64 a second newline, and ids 81 and 84 replace
     * it with two spaces, since setLength(2) pads with a null char and both setCharAt calls
     * overwrite the buffer.
     */
    private String indentFor(DNode node) {
        StringBuffer sb = new StringBuffer("\n");

        switch (node.getNameId()) {
        case 22:
            sb.append("    ");
            break;
        case 64:
            sb.append("\n");
            break;
        case 81:
        case 84:
            sb.setLength(2);
            sb.setCharAt(0, ' ');
            sb.setCharAt(1, ' ');
            break;
        }
        return sb.toString();
    }

    /**
     * Ids 81 and 84 turn the newline into a single space; every other id keeps "\n".
     */
    private String newlineFor(DNode node) {
        StringBuffer sb = new StringBuffer("\n");

        switch (node.getNameId()) {
        case 81:
        case 84:
            sb.setLength(1);
            sb.setCharAt(0, ' ');
            break;
        }
        return sb.toString();
    }

    // Elements that get text written before their contents
    private boolean addsPrefix(DNode node) {
        switch (node.getNameId()) {
        case 22:
        case 26:
        case 28:
        case 32:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 42:
        case 64:
        case 66:
            return true;
        }
        return false;
    }

    // Elements that get text written after their contents
    private boolean addsSuffix(DNode node) {
        switch (node.getNameId()) {
        case 26:
        case 32:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 42:
        case 66:
        case 81:
        case 84:
        case 87:
            return true;
        }
        return false;
    }

    public DNode getStartContainer() {
        return startContainer;
    }

    public DNode getEndContainer() {
        return endContainer;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }
}
