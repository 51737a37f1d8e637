package ice.pilots.html4;

/**
 * A COL or COLGROUP of a table. It paints nothing; table cells take their background, alignment
 * and width from the column they sit in (see TableBox.getCellColBox). A column group holds the
 * columns inside it, and its span is the sum of theirs.
 */
class TableColBox extends CSSBox {

    /** Number of table columns the box stands for. */
    int span = 1;
    /** The columns of a column group. */
    CSSBox firstCol;
    private CSSBox lastCol;
    private final boolean group;

    TableColBox(DElement element, CSSAttribs css, CSSLayout layout, boolean group) {
        super(element, css, layout);
        this.group = group;
        if (element != null) {
            // attribute 101 is span
            String s = element.getAttribute(101);
            if (s != null) {
                // Text that does not parse gives 1, and zero or negative spans are raised to 1, so
                // a column always stands for at least one.
                span = CSSUtil.parseInt(s, 1);
                if (span < 1) span = 1;
            }
        }
    }

    CSSBox addChild(CSSBox child) {
        // Only a column group keeps children, and only columns. Anything else is dropped, and a
        // plain COL drops everything.
        if (group && child instanceof TableColBox) {
            if (firstCol == null) {
                firstCol = child;
                // The first column replaces the default span of 1, so a group's span is just the
                // sum of its columns.
                span = 0;
            } else {
                lastCol.next = child;
            }
            lastCol = child;
            // Clears any old link so the list ends at the last column.
            child.next = null;
            span += ((TableColBox) child).span;
            child.setParentBox(this);
        }
        return this;
    }

    CSSBox getFirstChild() {
        return firstCol;
    }

    void dispose() {
        CSSBox b = firstCol, n;
        while (b != null) {
            // next is read before dispose, which may change it.
            n = b.next;
            b.dispose();
            b = n;
        }
        firstCol = lastCol = null;
        super.dispose();
    }
}
