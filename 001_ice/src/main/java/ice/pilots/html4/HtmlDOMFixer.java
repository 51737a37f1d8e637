package ice.pilots.html4;

/**
 * Error recovery for {@link DOMBuilder}: decides where each parsed node goes.
 * <p/>
 * It adds the parents HTML leaves implied (HTML, HEAD, BODY, TBODY, TR),
 * closes open elements that cannot hold the new one (P, LI, DT/DD, OPTION,
 * table cells and rows), moves content found between table rows in front of
 * its table, ignores a TITLE outside the head and moves ISINDEX elements from
 * the head into the body. Elements it adds on its own are marked synthetic.
 */
final class HtmlDOMFixer {

    private final DDocument doc;

    /**
     * The parent a TITLE was ignored under; DOMBuilder clears it at the
     * matching end tag.
     */
    DNode parentOfIllegalTitleNode;

    private boolean allowNoScript;

    /**
     * The table whose stray content was moved in front of it; its rows and
     * cells still go into it.
     */
    private DElement hackTable;

    /**
     * The open NOBR element; a cell or row end closes it.
     */
    private DElement lastBreakNode;

    HtmlDOMFixer(DDocument doc) {
        this.doc = doc;
    }

    /**
     * With <code>allow</code> set, the content of NOSCRIPT goes into the
     * document as if the element were not there (the script language is not
     * run here).
     */
    void setAllowNoScript(boolean allow) {
        allowNoScript = allow;
    }

    // ------------------------------------------------------------------
    // Tag classes
    // ------------------------------------------------------------------

    private static boolean isEmpty(int id) {
        // These never become the open node; anything after them goes to their parent.
        switch (id) {
            case 6: case 8: case 9: case 14: case 20: case 33: case 42:
            case 46: case 47: case 49: case 54: case 57: case 65:
                return true;
        }
        return false;
    }

    /**
     * Kept in the head only while no body exists; after that they go to the body.
     */
    private static boolean isHeadContent(int id) {
        switch (id) {
            case 8: case 54: case 57: case 70: case 76: case 86: case 49:
                return true;
        }
        return false;
    }

    /** Elements whose start closes an open P. */
    private static boolean closesP(int id) {
        switch (id) {
            case 4: case 12: case 17: case 22: case 25: case 26: case 27:
            case 28: case 30: case 32: case 35: case 36: case 37: case 38:
            case 39: case 40: case 42: case 53: case 56: case 61: case 64:
            case 66: case 79: case 90:
                return true;
        }
        return false;
    }

    private static boolean isTableSection(int id) {
        return id == 80 || id == 83 || id == 85;
    }

    /**
     * Table parts take addTablePart, never the closing or fostering rules.
     */
    private static boolean isTablePart(int id) {
        return id == 16 || id == 20 || id == 21 || id == 81 || id == 84
                || id == 87 || isTableSection(id);
    }

    /** Inside these, nothing is closed by a tag started or ended within. */
    private static boolean isScopeBarrier(int id) {
        switch (id) {
            case 5: case 13: case 15: case 16: case 41: case 43: case 60:
            case 71: case 79: case 81: case 84: case 34:
                return true;
        }
        return false;
    }

    private static int idOf(DNode n) {
        return n.tagId;
    }

    /**
     * A text of length zero also counts as whitespace.
     */
    private static boolean isWhitespaceText(DNode node) {
        if (!(node instanceof DTextNode)) {
            return false;
        }
        char[] text = ((DTextNode) node).text;
        for (int i = 0; i < text.length; i++) {
            char c = text[i];
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r' && c != '\f') {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------
    // Placing nodes
    // ------------------------------------------------------------------

    /**
     * Puts <code>node</code> into the tree below or near <code>current</code>
     * and returns the node that is open afterwards.
     */
    DNode addChildNode(DNode current, DNode node) {
        if (current == null) {
            current = doc;
        }
        int id = idOf(node);
        // Ids from 96 up, text aside, skip all recovery and are appended as they come.
        boolean html = id < 96 || node instanceof DTextNode;
        if (!html) {
            return append(current, node, node instanceof DElement);
        }

        // The document's own structure: HTML, HEAD, BODY.
        if (id == 43) {
            // A root start tag (43, the id ensureRoot implies) is placed only into an empty
            // document while current is the document; a later one just lends its attributes to a
            // root with that id.
            DElement root = doc.getDocumentDElement();
            if (current == doc && root == null) {
                return append(doc, node, true);
            }
            if (root != null && root.tagId == 43) {
                mergeAttributes(root, (DElement) node);
            }
            return current;
        }
        // The document-structure rules apply only while current is attached to the document and
        // the document is in the HTML namespace.
        if (inDocumentTree(current)) {
            // A head start tag (41, the id ensureHead creates) is placed only before head and body
            // exist; later ones merge into the head if there is one, else vanish.
            if (id == 41) {
                DElement head = doc.getHead();
                if (head == null && doc.getDBody() == null) {
                    return append(ensureRoot(), node, true);
                }
                if (head != null) {
                    mergeAttributes(head, (DElement) node);
                }
                return current;
            }
            // 13 always, 34 only at the top or in the head. Without a body it becomes the body
            // after an implied head; otherwise it merges only into a body of the same id and is
            // dropped.
            if (id == 13 || (id == 34 && (current == doc || current.tagId == 43
                    || current.tagId == 41))) {
                DElement body = doc.getDBody();
                if (body == null) {
                    ensureHead();
                    return append(ensureRoot(), node, true);
                }
                if (body.tagId == id) {
                    mergeAttributes(body, (DElement) node);
                }
                return current;
            }
            if (id == 86 && illegalTitle(current)) {
                // Remembered so that DOMBuilder can tell the ignored TITLE's end tag apart.
                parentOfIllegalTitleNode = current;
                return current;
            }
            // May move current to the root, head or body; any deeper node stays.
            current = placeInDocument(current, node);
        }

        // The element with id 59 is never added and current stays, so its content lands in the
        // enclosing element.
        if (id == 59 && allowNoScript) {
            return current;
        }

        // Checked before fostering, so a row or cell is never moved out of its table.
        if (isTablePart(id)) {
            return addTablePart(current, (DElement) node);
        }
        // Anything else opened straight in a table, row group or row goes in front of the table,
        // except these ids and hidden inputs.
        if (inTableContext(current) && id != 70 && id != 76 && id != 54
                && id != 57 && !isHiddenInput(node)) {
            return foster(current, node);
        }

        if (node instanceof DElement) {
            current = closeFor(current, id);
            // A new element of id 95 ends an earlier one that still encloses current, so they
            // never nest.
            if (id == 95) {
                if (lastBreakNode != null && lastBreakNode.contains(current)) {
                    current = lastBreakNode.getParentDNode();
                }
                lastBreakNode = (DElement) node;
            }
        }
        return append(current, node, node instanceof DElement && !isEmpty(id));
    }

    /**
     * Appends <code>node</code> to <code>parent</code>; the open node is
     * <code>node</code> when <code>open</code>, else <code>parent</code>.
     */
    private static DNode append(DNode parent, DNode node, boolean open) {
        parent.appendDChild(node);
        // Only a node that actually ended up under parent becomes the open node.
        return open && node.getParentDNode() == parent ? node : parent;
    }

    private static void mergeAttributes(DElement target, DElement from) {
        target.copyAttrsFrom(from, false);
    }

    private boolean inDocumentTree(DNode current) {
        DNode n = current;
        // A detached subtree ends at null and yields false.
        while (n != null && n != doc) {
            n = n.getParentDNode();
        }
        return n == doc && doc.defaultNamespace == Names.NS_HTML;
    }

    private DElement implied(DNode parent, int id) {
        // Synthetic, and appended after the parent's existing children.
        DElement e = doc.createElement(id);
        e.setSynthetic(true);
        parent.appendDChild(e);
        return e;
    }

    private DElement ensureRoot() {
        DElement root = doc.getDocumentDElement();
        if (root == null) {
            root = implied(doc, 43);
        }
        return root;
    }

    private DElement ensureHead() {
        DElement head = doc.getHead();
        if (head == null) {
            DElement root = ensureRoot();
            head = doc.createElement(41);
            head.setSynthetic(true);
            // Always the root's first child, so the head precedes a body already there.
            root.insertDChildBefore(head, root.getFirstDChild());
        }
        return head;
    }

    private DElement ensureBody() {
        DElement body = doc.getDBody();
        if (body == null) {
            // The head comes first, so it always precedes the implied body.
            ensureHead();
            body = implied(ensureRoot(), 13);
        }
        return body;
    }

    /**
     * Where a node goes when <code>current</code> is the document, its root
     * or its head.
     */
    private DNode placeInDocument(DNode current, DNode node) {
        int cid = current == doc ? -1 : idOf(current);
        boolean atTop = current == doc || cid == 43;
        if (!atTop && cid != 41) {
            return current;
        }
        int id = idOf(node);
        if (node instanceof DTextNode) {
            // Whitespace at the top goes into the root and in the head stays there, so it never
            // forces a body; other text always does.
            if (isWhitespaceText(node)) {
                return atTop ? ensureRoot() : current;
            }
            return ensureBody();
        }
        // Goes into a body of id 34 rather than opening another body.
        if (id == 58 && doc.getDBody() != null && doc.getDBody().tagId == 34) {
            return doc.getDBody();
        }
        if (isHeadContent(id) && doc.getDBody() == null) {
            return cid == 41 ? current : ensureHead();
        }
        if (id == 33) {
            DElement body = doc.getDBody();
            if (body != null && body.tagId == 34) {
                return body;
            }
        }
        return ensureBody();
    }

    /**
     * A TITLE is ignored when the head already has one or the body has
     * started.
     */
    private boolean illegalTitle(DNode current) {
        // Only direct children of the head are looked at.
        DElement head = doc.getHead();
        if (head != null) {
            for (DNode c = head.getFirstDChild(); c != null; c = c.next) {
                if (c.tagId == 86) {
                    return true;
                }
            }
        }
        return doc.getDBody() != null;
    }

    private static boolean isHiddenInput(DNode node) {
        return node.tagId == 47
                && "hidden".equalsIgnoreCase(((DElement) node).getAttribute(111));
    }

    /**
     * Closes the open elements the new element with <code>id</code> ends:
     * an open P before a block, LI before LI, DT/DD before DT/DD, OPTION
     * before OPTION.
     */
    private DNode closeFor(DNode current, int id) {
        if (closesP(id)) {
            // Stops at the first scope barrier; a P found is closed by moving to its parent.
            DNode p = findOpen(current, 64, 0);
            if (p != null) {
                current = p.getParentDNode();
            }
        }
        switch (id) {
            case 53: {
                // Stopped by any list, so a nested list's items never close the outer item.
                DNode li = findOpen(current, 53, 1);
                if (li != null) {
                    current = li.getParentDNode();
                }
                break;
            }
            case 22:
            case 28: {
                // Either kind closes either; the search stops at id 27.
                DNode d = findOpen(current, 22, 27);
                if (d == null) {
                    d = findOpen(current, 28, 27);
                }
                if (d != null) {
                    current = d.getParentDNode();
                }
                break;
            }
            case 62:
            case 63: {
                DNode o = findOpen(current, 63, 71);
                if (o != null) {
                    current = o.getParentDNode();
                }
                // Id 62 also closes an open 62 after an open 63; 63 closes only 63. Both stop at
                // id 71.
                if (id == 62) {
                    o = findOpen(current, 62, 71);
                    if (o != null) {
                        current = o.getParentDNode();
                    }
                }
                break;
            }
        }
        return current;
    }

    /**
     * The nearest open element with <code>id</code>, looked for up to the
     * element with <code>stopId</code> (1 = any list, 0 = none) or a scope
     * barrier.
     */
    private static DNode findOpen(DNode current, int id, int stopId) {
        // Leaves at the first non-element, the document or a fragment, with null.
        for (DNode n = current; n instanceof DElement; n = n.getParentDNode()) {
            int nid = n.tagId;
            if (nid == id) {
                return n;
            }
            if (nid == stopId || isScopeBarrier(nid)
                    || (stopId == 1 && (nid == 90 || nid == 61 || nid == 56 || nid == 25))) {
                return null;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Tables
    // ------------------------------------------------------------------

    /**
     * True when <code>current</code> is a table, row group or row, where
     * only table parts may go.
     */
    private static boolean inTableContext(DNode current) {
        int id = current.tagId;
        return current instanceof DElement && (id == 79 || id == 87 || isTableSection(id));
    }

    /**
     * The nearest open table, row group or row (per <code>want</code>) up
     * from <code>current</code>, not crossing a table.
     */
    private static DElement findTableContext(DNode current, boolean rows, boolean sections) {
        for (DNode n = current; n instanceof DElement; n = n.getParentDNode()) {
            int id = n.tagId;
            if (rows && id == 87) {
                return (DElement) n;
            }
            if (sections && isTableSection(id)) {
                return (DElement) n;
            }
            if (id == 79) {
                return (DElement) n;
            }
            // The search never crosses these ids, so a table outside them is not found.
            if (id == 13 || id == 60 || id == 5 || id == 15) {
                return null;
            }
        }
        return null;
    }

    private DNode addTablePart(DNode current, DElement part) {
        int id = part.tagId;
        boolean cell = id == 81 || id == 84;
        // A cell looks for a row, section or table; a row for a section or table; other parts only
        // for a table.
        DElement ctx = findTableContext(current, cell, cell || id == 87);
        // With none open, the table whose content was fostered takes the part.
        if (ctx == null && hackTable != null) {
            ctx = hackTable;
        }
        if (ctx == null) {
            // No table anywhere: appended where it is.
            return append(current, part, !isEmpty(id));
        }
        if (ctx.tagId == 79 && ctx == hackTable) {
            // back into the table whose stray content went in front of it
            if (cell || id == 87) {
                // Into the last section and, for a cell, its last row, so parts follow the rows
                // already there.
                DNode last = ctx.getLastDChild();
                if (last != null && isTableSection(last.tagId)) {
                    ctx = (DElement) last;
                    last = ctx.getLastDChild();
                    if (cell && last != null && last.tagId == 87) {
                        ctx = (DElement) last;
                    }
                }
            }
        }
        if (cell) {
            // A cell outside a row gets implied parents: under a table, table > 80 > 87 > cell;
            // under a section, just the row.
            if (ctx.tagId != 87) {
                if (ctx.tagId == 79) {
                    ctx = implied(ctx, 80);
                }
                ctx = implied(ctx, 87);
            }
        } else if (id == 87) {
            // A row straight under a table gets an implied section.
            if (ctx.tagId == 79) {
                ctx = implied(ctx, 80);
            }
        } else if (ctx.tagId != 79) {
            // Other parts go straight into the table, even when met in a row or section.
            ctx = (DElement) findTableOf(ctx);
        }
        // An open NOBR inside the context the part goes into is forgotten.
        if (lastBreakNode != null && ctx.contains(lastBreakNode)) {
            lastBreakNode = null;
        }
        return append(ctx, part, !isEmpty(id));
    }

    private static DNode findTableOf(DNode n) {
        while (n != null && n.tagId != 79) {
            n = n.getParentDNode();
        }
        return n;
    }

    /**
     * Content met between the rows of a table goes in front of the table. A
     * FORM there is left out of the tree; DOMBuilder puts it in front of its
     * first control.
     */
    private DNode foster(DNode current, DNode node) {
        DNode table = findTableOf(current);
        // No table, or a detached one: appended in place.
        if (table == null || table.getParentDNode() == null) {
            return append(current, node, node instanceof DElement && !isEmpty(node.tagId));
        }
        // Id 32 is not placed at all and current stays, as the class comment describes.
        if (node.tagId == 32) {
            return current;
        }
        // Remembered, so later rows and cells still go into this table.
        hackTable = (DElement) table;
        table.getParentDNode().insertDChildBefore(node, table);
        // A fostered element stays open, so its content follows it in front of the table.
        if (node instanceof DElement && !isEmpty(node.tagId)) {
            return node;
        }
        return current;
    }

    boolean hasHackTable() {
        return hackTable != null;
    }

    /**
     * Leaves the foster state: returns the table it belongs to, so that its
     * end tag closes it; with <code>keep</code> the state stays.
     */
    DNode closeHackTable(boolean keep) {
        DNode table = hackTable;
        // With keep set this only reads the table.
        if (!keep) {
            hackTable = null;
        }
        return table;
    }

    /**
     * A row end: an open NOBR inside it ends too.
     */
    void onClosingTR(DNode tr) {
        if (lastBreakNode != null && tr.contains(lastBreakNode)) {
            lastBreakNode = null;
        }
    }

    /**
     * A cell end closes the open NOBR.
     */
    void closeLastBreakNode() {
        lastBreakNode = null;
    }

    // ------------------------------------------------------------------
    // End tags and whitespace
    // ------------------------------------------------------------------

    /**
     * Whether an end tag of <code>tagId</code> also closes
     * <code>elm</code>: headings end one another, and so do TD and TH.
     */
    boolean tagsAreSynonymous(DElement elm, int tagId) {
        int id = elm.tagId;
        if (id >= 35 && id <= 40) {
            return tagId >= 35 && tagId <= 40;
        }
        return (id == 81 || id == 84) && (tagId == 81 || tagId == 84);
    }

    /**
     * Whether the end tag <code>tagId</code>, on its way up to its own
     * element, may close the open <code>node</code>.
     */
    boolean canCloseNodeWith(DNode node, int tagId) {
        int id = node.tagId;
        // The root, the body (13 or 34) and a table are never closed by another element's end tag.
        if (!(node instanceof DElement) || id == 43 || id == 13 || id == 34) {
            return false;
        }
        if (id == 79) {
            return false;
        }
        if (isTablePart(tagId) || tagId == 79) {
            // A row end passes no section; section and table ends pass anything; a cell end stops
            // at rows and sections.
            if (tagId == 87) {
                return id != 80 && id != 83 && id != 85;
            }
            if (isTableSection(tagId) || tagId == 79) {
                return true;
            }
            return id != 87 && !isTableSection(id);
        }
        // These end tags pass anything up to a scope barrier.
        if (tagId == 90 || tagId == 61 || tagId == 27 || tagId == 71 || tagId == 32) {
            return !isScopeBarrier(id);
        }
        // Other end tags also stop at these containers, rows and sections.
        return !isScopeBarrier(id) && id != 90 && id != 61 && id != 27
                && id != 32 && id != 87 && !isTableSection(id);
    }

    /**
     * Whether a text may start with a space in <code>current</code>: not at
     * the start of a block or after a block, nor where only elements go.
     */
    boolean isFirstWhitespaceAllowed(DNode current) {
        if (!(current instanceof DElement)) {
            return false;
        }
        int id = current.tagId;
        if (id == 41 || id == 43) {
            return false;
        }
        switch (id) {
            case 13: case 34: case 71: case 27: case 61:
            case 90: case 79: case 80: case 83: case 85: case 87:
                // These containers refuse a leading space while still empty.
                if (current.getLastDChild() == null) {
                    return false;
                }
        }
        if (inTableContext(current)) {
            return false;
        }
        DNode last = current.getLastDChild();
        if (last == null) {
            // In an empty element a leading space is refused where the element closes P, is a cell
            // or has id 53.
            return !closesP(id) && id != 81 && id != 84 && id != 53;
        }
        // After a last child that closes P or has id 14, a leading space is refused.
        return !(last.tagId != 92 && (closesP(last.tagId) || last.tagId == 14));
    }

    /**
     * ISINDEX elements parsed in the head are moved to the start of the body.
     */
    void moveIsIndexElements() {
        DElement head = doc.getHead();
        DElement body = doc.getDBody();
        // Only in HTML documents that have both head and body.
        if (head == null || body == null || doc.defaultNamespace != Names.NS_HTML) {
            return;
        }
        // Fixed before the loop, so moved elements keep their order at the start of the body.
        DNode before = body.getFirstDChild();
        for (DNode c = head.getFirstDChild(); c != null;) {
            // Saved first because removal changes c.next.
            DNode next = c.next;
            if (c.tagId == 49) {
                head.removeDChild(c);
                body.insertDChildBefore(c, before);
            }
            c = next;
        }
    }
}
