package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The rows of a table (THEAD, TBODY, TFOOT, or the group a table makes for rows outside one).
 * It keeps the column bookkeeping the rows use to place their cells: usedCols[i] is the number
 * of rows, from the current one on, that a cell spanning rows keeps column i taken.
 */
class TableRowGroupBox extends CSSBox {

    CSSBox firstRow;
    CSSBox lastRow;
    private TableRowBox anonRow;
    int numRows;

    /**
     * Room for 8 columns. resetColInfo clears the whole array, not only the first numUsedCols
     * entries.
     */
    int[] usedCols = new int[8];
    /** Number of columns the cells of the group take. */
    int numUsedCols;
    /** The largest number of cells in one row. */
    int realNumCols;

    TableRowGroupBox(DElement element, CSSAttribs css, CSSLayout layout) {
        super(element, css, layout);
    }

    CSSBox addChild(CSSBox box) {
        if (box instanceof TableRowBox) {
            // a new row: the columns taken by cells spanning rows have one row less to go
            for (int i = 0; i < numUsedCols; i++)
                if (usedCols[i] > 0) usedCols[i]--;
            if (firstRow == null) {
                firstRow = box;
            } else {
                lastRow.next = box;
            }
            lastRow = box;
            box.next = null;
            box.setParentBox(this);
            numRows++;
            // Content after a real row starts a new anonymous row instead of joining the earlier
            // one.
            anonRow = null;
        } else {
            // Empty text makes no anonymous row.
            if (box instanceof TextBox && ((TextBox) box).isEmpty())
                return this;
            // other content goes into an anonymous row
            TableRowBox row = anonRow;
            if (row == null) {
                // The anonymous row inherits from the group's css.
                CSSAttribs a = new CSSAttribs(cssLayout.sdata, css);
                a.display = 51;
                row = new TableRowBox(null, a, cssLayout);
                // Added through addChild so it counts in numRows and ages the taken columns like
                // any row. anonRow is set afterwards because that call clears it.
                addChild(row);
                anonRow = row;
            }
            row.addChild(box);
        }
        return this;
    }

    /** Forgets which columns the cells took. */
    void resetColInfo() {
        for (int i = 0; i < usedCols.length; i++)
            usedCols[i] = 0;
        numUsedCols = 0;
    }

    CSSBox getFirstChild() {
        return firstRow;
    }

    /**
     * Lays the rows out in the column widths TableBox has set, then gives every row the height
     * of its tallest cell (cells spanning rows share theirs among the rows) and every cell the
     * height of its rows.
     */
    void layout(int definedHeight) {
        // The spacing comes from the parent table, so parentBox must be set before layout.
        int spacing = parentBox.css.border_spacing_y;

        for (CSSBox r = firstRow; r != null; r = r.next) {
            r.height = 0;
            r.ox = 0;
            r.width = width;
            ((TableRowBox) r).layout(definedHeight);
        }
        // Cells with rowspan 1 go in the first pass and spanning cells in the second. Spanning
        // cells therefore see row heights the others already set.
        for (int pass = 0; pass < 2; pass++) {
            for (CSSBox r = firstRow; r != null; r = r.next) {
                for (CSSBox c = ((TableRowBox) r).firstCell; c != null; c = c.next) {
                    TableCellBox cell = (TableCellBox) c;
                    if ((cell.rowspan > 1) == (pass == 1))
                        cell.calcRowHeights(spacing);
                }
            }
        }
        placeRows(spacing);
    }

    /** Stacks the rows, sets the cell heights and the height of the group. */
    private void placeRows(int spacing) {
        int y = 0;
        for (CSSBox r = firstRow; r != null; r = r.next) {
            r.oy = y;
            y += r.height + spacing;
        }
        for (CSSBox r = firstRow; r != null; r = r.next)
            for (CSSBox c = ((TableRowBox) r).firstCell; c != null; c = c.next)
                ((TableCellBox) c).calcCellHeight(spacing);
        // Spacing lies only between rows. Three rows of 20 with spacing 2 give 64, and an empty
        // group gives 0.
        height = firstRow == null ? 0 : y - spacing;
    }

    /**
     * height has been set to the height the rows must fill (without the spacing between them);
     * the missing height is shared out among the rows.
     */
    void adjustHeight() {
        // With no rows there is nothing to share, and this also avoids dividing by zero.
        if (numRows == 0) return;
        int spacing = parentBox.css.border_spacing_y;
        int sum = 0;
        for (CSSBox r = firstRow; r != null; r = r.next)
            sum += r.height;
        int diff = height - sum;
        if (diff <= 0) {
            // Rows that already fill the height are only restacked, and placeRows resets height to
            // their stacked total.
            placeRows(spacing);
            return;
        }
        int share = diff / numRows;
        for (CSSBox r = firstRow; r != null; r = r.next) {
            // The last row also takes what the division leaves over. A diff of 10 over 3 rows
            // gives 3, 3 and 4.
            int d = r.next == null ? diff : share;
            diff -= d;
            r.height += d;
            ((TableRowBox) r).adjustHeight(d);
        }
        // Cell heights are not recalculated here. Each row's adjustHeight gets its extra d
        // instead.
        int y = 0;
        for (CSSBox r = firstRow; r != null; r = r.next) {
            r.oy = y;
            y += r.height + spacing;
        }
        height = y - spacing;
    }

    void paint(Graphics g) {
        Rectangle clip = g.getClipBounds();
        OutlinePainter op = cssLayout.outlinePainter;
        for (CSSBox r = firstRow; r != null; r = r.next) {
            int y = oy + r.oy;
            if (clip != null) {
                // Rows lie in y order, so rows above the clip are skipped and the first row below
                // it ends the loop.
                if (y + r.height < clip.y) continue;
                if (y > clip.y + clip.height) break;
            }
            // Only y is offset here, as in findAbsolutePosition.
            op.drawBox(g, r, 0, y);
        }
    }

    /** x is relative to the table (as the cells' ox), y to the group. */
    CSSBox getBoxAt(int x, int y, Point p) {
        for (CSSBox r = firstRow; r != null; r = r.next) {
            if (y >= r.oy && y < r.oy + r.height)
                return r.getBoxAt(x, y - r.oy, p);
        }
        // A y in the spacing between rows, or outside every row, gives the group itself with p set
        // to the given point.
        p.x = x;
        p.y = y;
        return this;
    }

    /** Like the rows and cells, only the y offset is added; x offsets are table offsets. */
    void findAbsolutePosition(Point p) {
        p.y += oy;
        if (parentBox != null) parentBox.findAbsolutePosition(p);
    }

    void propagateVisibility(short visibility, boolean first) {
        // When first is true and setVisibility returns false, the walk stops here. The rows are
        // always called with first true.
        if (first && !setVisibility(visibility)) return;
        for (CSSBox r = firstRow; r != null; r = r.next)
            r.propagateVisibility(visibility, true);
    }

    int getCount(int type, Point p) {
        int sum = 0;
        for (CSSBox r = firstRow; r != null; r = r.next)
            sum += r.getCount(type, p);
        return sum;
    }

    CSSBox findChildByIndex_r(int type, int index, Point p) {
        for (CSSBox r = firstRow; r != null; r = r.next) {
            // The first match in row order wins.
            CSSBox b = r.findChildByIndex_r(type, index, p);
            if (b != null) return b;
        }
        return null;
    }

    void dispose() {
        CSSBox r = firstRow, n;
        while (r != null) {
            n = r.next;
            r.dispose();
            r = n;
        }
        firstRow = lastRow = null;
        // Cleared so that a disposed row is never reused for later content.
        anonRow = null;
        super.dispose();
    }
}
