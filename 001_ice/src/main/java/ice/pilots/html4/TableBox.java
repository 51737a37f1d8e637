/*
 * Builds the layout box for a table: it sorts incoming children into a list of row groups, a list
 * of column boxes and one caption, measures the columns, gives each a width and x position, then
 * stacks the row groups downward and paints them. calcMinMaxWidths must run before layout, because
 * layout reads minWidth, maxWidth, percentTotal, numCols and the column arrays that pass fills.
 * The column arrays are package-visible, and calcMinMaxWidths zeroes them, runs the row passes and
 * then sums them, so those passes work with the same arrays. During layout the table sets the
 * position and width of each row group, and the row groups lay out their own rows.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Row groups form a chain from firstChild through next, with lastRowGroup as its tail. Column
 * boxes form a separate chain from firstCol to lastCol, and the caption is held on its own,
 * outside both chains.
 */
class TableBox extends CSSBox {
    /**
     * childOfBody stays false when domNode is null or has no parent node.
     */
    TableBox(DElement domNode,
             CSSAttribs props, CSSLayout layout) {
        super(domNode, props, layout);

        if (domNode != null) {
            DNode parent = domNode.getParentDNode();
            if (parent != null) {
                int id = parent.getNameId();
                // 13 is the name id of the body element
                if (id == 13)
                    childOfBody = true;
            }
        }
    }

    /**
     * If calculate is true and setVisibility reports no change, the walk stops there and the
     * subtree is left as it is. Each child is always called with calculate true. Only the
     * row-group chain from firstChild is walked.
     */
    void propagateVisibility(short visibility, boolean calculate) {
        if (calculate) {
            boolean changed = setVisibility(visibility);
            if (!changed) return;
        }

        CSSBox child = firstChild;
        while (child != null) {
            child.propagateVisibility(visibility, true);
            child = child.next;
        }
    }

    /**
     * The caption, every row group and every column box are disposed, and each list head and tail
     * is cleared. The successor is read before each dispose call, so the walk does not depend on
     * the next link staying intact after disposal.
     */
    void dispose() {
        if (caption != null)
            caption.dispose();
        caption = null;
        CSSBox box = firstChild, next;
        while (box != null) {
            next = box.next;
            box.dispose();
            box = next;
        }
        lastRowGroup = null;
        firstChild = null;
        implicitRowGroup = null;
        // The box variable is reused to walk the column chain, which is separate from the row
        // groups.
        box = firstCol;
        while (box != null) {
            next = box.next;
            box.dispose();
            box = next;
        }
        lastCol = null;
        firstCol = null;
        // super.dispose runs before element is cleared.
        super.dispose();
        // Note: the element isn't disposed here
        element = null;
    }

    int getType() {
        return 1;
    }

    CSSBox getFirstChild() {
        return firstChild;
    }

    /**
     * Coordinates are relative to the table's top-left corner. Hits are searched only when x is at
     * least the left border plus padding and below rightSide. The caption is tried first, and a
     * null result from it falls through to the row groups. The first row group whose vertical
     * range contains y decides the result, and its result is returned even if null. Any other hit
     * returns the table itself, with pt set to the local x and y.
     */
    CSSBox getBoxAt(int x, int y, Point pt) {
        int leftWidth = css.border_left_width + css.padding_left;
        int rightWidth = css.border_right_width + css.padding_right;
        int rightSide = width - leftWidth - rightWidth;
        if (x >= leftWidth && x < rightSide) {
            if (caption != null) {
                BlockBox cap = caption;
                if (y >= cap.oy && y < cap.oy + cap.height) {
                    CSSBox box = cap.getBoxAt(x, y - cap.oy, pt);
                    if (box != null) return box;
                }
            }
            CSSBox box = firstChild;
            while (box != null) {
                if (y >= box.oy && y < box.oy + box.height)
                    return box.getBoxAt(x, y - box.oy, pt);
                box = box.next;
            }
        }
        pt.x = x;
        pt.y = y;
        return this;
    }

    DNode getDomNode() {
        return element;
    }

    /**
     * numCols becomes the largest numUsedCols of any row group, and realNumCols becomes the
     * largest realNumCols. For example, groups using 3 and 5 columns give 5. When numCols changes,
     * all six column arrays are replaced by zero-filled arrays of the new size, so old values are
     * dropped, and the method returns true.
     */
    private boolean updateColumnCounts() {
        TableRowGroupBox box;

        // Find the widest row group
        int newNumCols = 0, newRealNumCols = 0;
        box = (TableRowGroupBox) firstChild;
        while (box != null) {
            if (box.numUsedCols > newNumCols)
                newNumCols = box.numUsedCols;

            if (box.realNumCols > newRealNumCols)
                newRealNumCols = box.realNumCols;

            box = (TableRowGroupBox) box.next;
        }

        if (newRealNumCols != realNumCols) {
            realNumCols = newRealNumCols;
        }

        if (newNumCols != numCols) {
            numCols = newNumCols;
            colMinWidth = new int[newNumCols];
            colMaxWidth = new int[newNumCols];
            colWidth = new int[newNumCols];
            colCoord = new int[newNumCols];
            colPreset = new boolean[newNumCols];
            colPercent = new int[newNumCols];
            return true;
        }
        return false;
    }

    CSSBox getfirstRowGroup() {
        return firstChild;
    }

    /**
     * Fills colMinWidth, colMaxWidth and colPercent, and sets minWidth and maxWidth to the table's
     * full width range, borders and padding included. If the table has a fixed width, the column
     * ranges are narrowed so that they add up to that width.
     */
    void calcMinMaxWidths() {
        TableRowBox row;

        // Runs first so the arrays match numCols before they are zeroed and indexed below.
        updateColumnCounts();

        maxWidth = minWidth = 0;

        // The caption is measured, but its widths do not enter the table's minWidth or maxWidth.
        if (caption != null) {
            caption.calcMinMaxWidths();
        }

        // TableBox and TableRowGroupBox participate in the calculation
        // of min/max widths of columns

        // Initialize
        for (int i = 0; i < numCols; ++i)
            colMaxWidth[i] = colMinWidth[i] = colPercent[i] = 0;

        // 1. Calculate min/max widths of cells that span only one column
        TableRowGroupBox group = (TableRowGroupBox) firstChild;
        // All single-column cells are measured before any spanning cell, so the spanning pass can
        // rely on complete per-column values.
        while (group != null) {
            row = (TableRowBox) group.firstRow;
            while (row != null) {
                row.calcMinMaxWidthsUnspanned();
                row = (TableRowBox) row.next;
            }
            group = (TableRowGroupBox) group.next;
        }

        // 2. Calculate min/max widths of cells that span >1 columns
        group = (TableRowGroupBox) firstChild;
        // Cells spanning several columns are handled after every unspanned cell in every group has
        // been measured.
        while (group != null) {
            row = (TableRowBox) group.firstRow;
            while (row != null) {
                row.calcMinMaxWidthsSpanned();
                row = (TableRowBox) row.next;
            }
            group = (TableRowGroupBox) group.next;
        }

        // onlyPercentCols turns false as soon as any column ends this loop with no percentage.
        boolean onlyPercentCols = true;
        boolean hasFixedWidthCols = false;
        percentTotal = 0;

        // Sum up min/max widths of columns
        for (int i = 0; i < numCols; ++i) {
            minWidth += colMinWidth[i];
            maxWidth += colMaxWidth[i];

            // A column whose max width is exactly 1 sets hasFixedWidthCols.
            if (colMaxWidth[i] == 1) hasFixedWidthCols = true;
            if (colPercent[i] > 0) {
                // Keeps the running percentage total at or below 100. A column that would push it
                // past 100 is set to 0, unless it is the first percentage column, which is cut to
                // 100. For example, 60% then 50% gives 60 and 0. The column at 0 then also clears
                // onlyPercentCols.
                if (colPercent[i] + percentTotal > 100)
                    colPercent[i] = percentTotal == 0 ? 100 : 0;
                percentTotal += colPercent[i];
            }
            if (colPercent[i] == 0) onlyPercentCols = false;
        }

        // If all columns have percentages but they don't add up to 100%,
        // scale them so that they do
        if (onlyPercentCols && percentTotal < 100 && numCols > 0) {
            // Each share is scaled by 100/percentTotal using integer division. For example, 20%
            // and 30% total 50 and become 40 and 60. Three columns at 30% become 33, 33 and 33, a
            // total of 99, so the block below adds the missing 1 to the first percentage column,
            // giving 34.
            int newTotal = 0;
            for (int i = 0; i < numCols; i++) {
                if (colPercent[i] > 0) {
                    colPercent[i] = colPercent[i] * 100 / percentTotal;
                    newTotal += colPercent[i];
                }
            }
            // Make sure the numbers add up to 100%
            if (newTotal != 100) {
                for (int i = 0; i < numCols; i++) {
                    if (colPercent[i] > 0) {
                        int diff = 100 - newTotal;
                        colPercent[i] += diff;
                        newTotal += diff;
                        break;
                    }
                }
            }
            percentTotal = newTotal;
        }

        if (onlyPercentCols && hasFixedWidthCols) {
            // Calculate the widest width for which specified percentages still
            // match specified widths
            int oldMaxWidth = maxWidth;
            // maxWidth becomes the widest table at which each column with a max width above 1 gets
            // exactly its max width from its percentage: 100*colMaxWidth/colPercent. For example,
            // a 200-pixel column at 40% gives 500. colPercent is nonzero for every column here,
            // because onlyPercentCols holds.
            maxWidth = 0;
            for (int i = 0; i < numCols; ++i) {
                if (colMaxWidth[i] > 1) {
                    maxWidth = Math.max(100 * colMaxWidth[i] / colPercent[i], maxWidth);
                }
            }
        }

        // Add spacing between columns to min/max widths
        int spacing = (numCols + 1) * css.border_spacing_x;
        // Spacing is one border_spacing_x gap per column plus one more. For example, 3 columns
        // with spacing 2 give 8.
        maxWidth += spacing;
        minWidth += spacing;

        // If the table has a defined (non-percentage) width, calculate greater min/max widths
        int definedWidth = 0;
        // Only a fixed, non-percentage width counts, and it is compared as a content width, since
        // borders and padding are added at the end. A percentage or auto width leaves definedWidth
        // at 0, which skips both branches below.
        if (css.width != CSSAttribs.AUTO && (css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) == 0) {
            definedWidth = css.width;
        }
        if (definedWidth > minWidth) {
            // If there are columns with defined percentages, try to fit the
            // minimum widths inside them
            if (percentTotal > 0) {
                // Percentage columns whose share of availWidth covers their min width take that
                // share. Their mins go to definedMinWidth and their shares to definedTotalWidth.
                // Percentage columns whose share is below their min go to undefPercentMinWidth.
                // Non-percentage columns go to undefPercentAdjMinWidth. For example, with
                // availWidth 400: A at 50% with min 100 gets 200; B at 10% with min 80 gets 40,
                // which is below 80, so its 80 counts as undefPercentMinWidth; C has no percentage
                // and min 50.
                int availWidth = definedWidth - spacing;
                int[] adjCMinWidth = new int[numCols];
                int definedMinWidth = 0;
                int definedTotalWidth = 0;
                int undefPercentMinWidth = 0;
                int undefPercentAdjMinWidth = 0;
                for (int i = 0; i < numCols; ++i) {
                    adjCMinWidth[i] = 0;
                    if (colPercent[i] > 0) {
                        int w = availWidth * colPercent[i] / 100;
                        if (w >= colMinWidth[i]) {
                            definedMinWidth += colMinWidth[i];
                            definedTotalWidth += w;
                            adjCMinWidth[i] = w;
                        } else {
                            undefPercentMinWidth += colMinWidth[i];
                        }
                    } else {
                        undefPercentAdjMinWidth += colMinWidth[i];
                    }
                }

                // If the columns don't fit in the table...
                if (definedTotalWidth + undefPercentMinWidth + undefPercentAdjMinWidth
                        - availWidth > 0) {
                    // ...shrink defined percentages a bit
                    int spareUndefPercentWidth = 0;
                    spareUndefPercentWidth = availWidth
                            - (definedMinWidth + undefPercentAdjMinWidth + undefPercentMinWidth);
                    int diff = definedTotalWidth + undefPercentMinWidth + undefPercentAdjMinWidth
                            - availWidth;
                    // Takes one pixel at a time, round-robin, from percentage columns that still
                    // hold a share, wrapping i back to -1 so the next pass starts at column 0. For
                    // example, an overflow of 3 over two such columns takes 2 from the first and 1
                    // from the second. This can leave a share below that column's own min width.
                    for (int i = 0; diff > 0; i++) {
                        if (colPercent[i] > 0 && adjCMinWidth[i] > 0) {
                            adjCMinWidth[i]--;
                            definedTotalWidth--;
                            diff--;
                        }
                        if (i + 1 >= numCols)
                            i = -1;
                    }
                }

                // If it fits in the table
                if (definedTotalWidth + undefPercentMinWidth + undefPercentAdjMinWidth
                        - availWidth <= 0) {
                    // undefPercentWidth is what is left after the percentage shares and the mins
                    // of percentage columns whose share was too small. In the example, 400-200-80
                    // leaves 120 for C.
                    int undefPercentWidth = 0;
                    undefPercentWidth = availWidth - definedTotalWidth - undefPercentMinWidth;

                    // Copy new minimum sizes
                    for (int i = 0; i < numCols; ++i) {
                        // Percentage columns without a share keep their min. Non-percentage
                        // columns split undefPercentWidth in proportion to their mins, so C gets
                        // 120*50/50 = 120, and A, B and C fill exactly 400. If all those mins are
                        // 0, the columns keep their min, which avoids dividing by zero. Setting
                        // max equal to min fixes each column's width.
                        if (colPercent[i] > 0) {
                            if (adjCMinWidth[i] == 0)
                                adjCMinWidth[i] = colMinWidth[i];
                        } else {
                            if (undefPercentAdjMinWidth == 0) {
                                adjCMinWidth[i] = colMinWidth[i];
                            } else {
                                adjCMinWidth[i] = undefPercentWidth * colMinWidth[i]
                                        / undefPercentAdjMinWidth;
                            }
                        }
                        colMaxWidth[i] = colMinWidth[i] = adjCMinWidth[i];
                    }
                } else {
                    // This path scales every column min by availWidth/mwidth, but only when their
                    // sum fits. For example, mins 100 and 100 with availWidth 300 become 150 each.
                    int mwidth = 0;
                    for (int i = 0; i < numCols; ++i) {
                        mwidth += colMinWidth[i];
                    }
                    if (mwidth > availWidth) {
                        if(Debug.trace)
                        	Debug.trace("WARNING: potential bug, please report this");
                    }
                    else {
                        for (int i = 0; i < numCols; ++i) {
                            adjCMinWidth[i] = colMinWidth[i] * availWidth / mwidth;
                            colMaxWidth[i] = colMinWidth[i] = adjCMinWidth[i];
                        }
                    }
                }
            }

            // If there are no such columns, scale the max widths
            // to the defined width
            else if (definedWidth >= maxWidth) {
                // Scales the max widths up to the content width. Because the remaining target and
                // remaining source both shrink after each column, rounding is absorbed by later
                // columns. For example, maxes 50, 50, 50 with 200 to fill give 66, then 134*50/100
                // = 67, then 67, which totals exactly 200.
                int awdth = definedWidth - spacing, dmwdth = maxWidth - spacing;
                for (int i = 0; i < numCols; ++i) {
                    int mwidth = colMaxWidth[i];
                    if (dmwdth > 0) {
                        colMaxWidth[i] = mwidth * awdth / dmwdth;
                        colMinWidth[i] = colMaxWidth[i];
                    }
                    awdth -= colMaxWidth[i];
                    dmwdth -= mwidth;
                }
            }

            // Otherwise (the defined width lies between min and max),
            // widen the columns from their min widths towards their max widths
            else {
                // Each column gains a share of the extra width in proportion to its max-min gap,
                // and the spacing cancels out of both differences. For example, columns at 10/30
                // and 20/60 with 30 extra pixels over a gap of 60 become 20, then 20+40*20/40 =
                // 40, a total of 60.
                int awdth = definedWidth - minWidth, dmwdth = maxWidth - minWidth;
                for (int i = 0; i < numCols; ++i) {
                    int mnwidth = colMinWidth[i];
                    int mxwidth = colMaxWidth[i];
                    if (dmwdth > 0) {
                        colMinWidth[i] += (mxwidth - mnwidth) * awdth / dmwdth;
                        colMaxWidth[i] = colMinWidth[i];
                    }
                    dmwdth += mnwidth - mxwidth;
                    awdth += mnwidth - colMaxWidth[i];
                }
            }

            // From here on the table's min and max both equal the defined content width; borders
            // and padding are added below.
            maxWidth = minWidth = definedWidth;
        }

        // If it's narrower, the max widths collapse to the min widths
        else if (definedWidth != 0) {
            // When the defined width is at or below the minimum, each column's max collapses to
            // its min, so the table can only be laid out at its minimum.
            maxWidth = minWidth;
            for (int i = 0; i < numCols; ++i) {
                colMaxWidth[i] = colMinWidth[i];
            }
        }

        // Both figures now include the left and right borders and padding, which are the units
        // layout compares against.
        maxWidth += css.border_left_width + css.padding_left +
                css.border_right_width + css.padding_right;
        minWidth += css.border_left_width + css.padding_left +
                css.border_right_width + css.padding_right;
    }

    /**
     * Sets the table's width, height and x offset, fills colWidth and colCoord, and positions the
     * caption and row groups. It needs calcMinMaxWidths to have run first.
     */
    void layout(int availWidth, int availHeight, FloatManager floats) {

        // Never narrower than the minimum width
        if (availWidth < minWidth)
            availWidth = minWidth;

        // Check for specified height
        int definedHeight = -1;
        // A percentage height takes that percentage of availHeight: 50 of 600 gives 300. A
        // positive fixed height is used as it is. Otherwise definedHeight stays -1, meaning no
        // defined height, and containerHeight falls back to availHeight.
        int containerHeight = availHeight;
        if ((css.percentage_flag & CSSAttribs.PERCENTAGE_HEIGHT) != 0) {
            containerHeight = ((availHeight * css.height) / 100);
            definedHeight = containerHeight;
        } else if (css.height > 0) {
            containerHeight = css.height;
            definedHeight = css.height;
        }

        int lspace = css.border_left_width + css.padding_left;
        int rspace = css.border_right_width + css.padding_right;

        // Decide marginLeft and width, then using these data decide
        // the maximum width for the cells
        int marginLeft = 0, marginRight = 0;
        // Margins that are auto count as 0 here. For example, availWidth 800 with 10-pixel
        // margins, min 200 and max 500 gives 780, which is clamped to 500.
        if (css.width == CSSAttribs.AUTO) {
            // if width is unspecified then the table expands to the
            // available width, within its min/max widths
            if (css.margin_left != CSSAttribs.AUTO)
                marginLeft = css.margin_left;
            if (css.margin_right != CSSAttribs.AUTO)
                marginRight = css.margin_right;

            width = availWidth - marginLeft - marginRight;
            if (width < minWidth)
                width = minWidth;
            if (width > maxWidth)
                width = maxWidth;

        } else if ((css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0) {
            // In print mode, optionally limit percentage widths to 100%
            if (cssLayout.inPrintMode && css.width > 100
                    && Defs.sysPropertyBoolean("ice.pilots.html4.printResizeTables"))
                css.width = 100;

            // the percentage applies to the available width
            // without the table's own borders and paddings
            width = (lspace + rspace) +
                    ((availWidth - lspace - rspace) * css.width) / 100;
            // The percentage applies to the width inside the borders and padding. For example,
            // lspace+rspace 10, availWidth 510 and 50% give 10+500*50/100 = 260. The print-mode
            // clamp above writes 100 back into css.width, so it stays for later layouts.
            if (width < minWidth)
                width = minWidth;

            if (css.margin_left != CSSAttribs.AUTO &&
                    css.margin_right != CSSAttribs.AUTO) {
                marginLeft = css.margin_left;
                marginRight = css.margin_right;
            } else {
                // If either margin is auto, the table is centred: a width of 500 in 800 gives
                // margins of 150 each. A table wider than availWidth gets negative margins.
                marginRight = marginLeft = (availWidth - width) / 2;
            }
        } else {
            width = css.width + lspace + rspace;
            if (width < minWidth)
                width = minWidth;

            // If either margin is auto, the margins are set only when the table is wider than
            // availWidth, to minus half the overflow: width 600 in 500 gives -50. Otherwise they
            // stay 0 and the table sits at the left.
            if (css.margin_left != CSSAttribs.AUTO &&
                    css.margin_right != CSSAttribs.AUTO) {
                marginLeft = css.margin_left;
                marginRight = css.margin_right;
            } else if (width > availWidth)
                marginRight = marginLeft = (availWidth - width) / 2;
        }

        // ox is increased rather than assigned, so the caller is relied on to set ox before each
        // call; a second call without that would shift the table again.
        ox += marginLeft;

        int y = 0;
        int bspace = css.border_top_width + css.padding_top;
        int ubspace = css.border_bottom_width + css.padding_bottom;
        // nheight is the defined or available height inside the top and bottom borders and
        // padding. It is reduced further below by the row spacing.
        int nheight = containerHeight - (bspace + ubspace);

        int fx = floats.getAvailableX();
        int fwidth = floats.getAvailableWidth();

        // find the table x-coord in its block
        if (fx > 0) {
            // A positive float offset moves the table right of the floats on its left.
            ox += fx;
        }
        // If there are floats, shrink to the width left beside them
        if (floats.hasActiveFloaters() &&
                fwidth > 0 && fwidth < width) {
            // Active floats can narrow the table to the width beside them, but never below
            // minWidth.
            width = fwidth;
            if (width < minWidth)
                width = minWidth;
        }

        // depending on the table width, algorithm differs
        int w = width;
        // totalSpacing holds the borders, padding and every column gap. For example, 5+5 with
        // spacing 2 and 3 columns gives 18. maxWidth minus totalSpacing is the sum of the column
        // max widths.
        int totalSpacing = lspace + rspace +
                css.border_spacing_x * (numCols + 1);

        // table expands to fit all the container, but cells can't be
        // more wide than their maxWidth (!)
        if (w >= maxWidth && percentTotal == 0) {
            // When css.width is 0 or the width equals maxWidth exactly, each column gets its max
            // width.
            if (css.width == 0 || w == maxWidth) {
                for (int i = 0; i < numCols; i++) {
                    colWidth[i] = colMaxWidth[i];
                }
            } else {
                // Preset columns take their max width first (every column does if the max total is
                // not positive). The others share what is left in proportion to their max widths,
                // and rounding falls to later columns. For example, 300 to fill, a preset 50, then
                // 100 and 50: 50, then 100*250/150 = 166, then 50*84/50 = 84, which totals 300.
                int awdth = w - totalSpacing, dmwdth = maxWidth - totalSpacing;
                // preset columns get their max width first, the other
                // columns share the rest
                for (int i = 0; i < numCols; i++) {
                    if (dmwdth <= 0 || colPreset[i]) {
                        colWidth[i] = colMaxWidth[i];
                        awdth -= colWidth[i];
                        dmwdth -= colWidth[i];
                    }
                }
                for (int i = 0; i < numCols; i++) {
                    if (dmwdth > 0 && !colPreset[i]) {
                        colWidth[i] = colMaxWidth[i] * awdth / dmwdth;
                        awdth -= colWidth[i];
                        dmwdth -= colMaxWidth[i];
                    }
                }
            }
        }

        // here width is set to minWidth
        else if (w <= minWidth) {
            // This case is also reached when percentages exist and the width is at or below
            // minWidth.
            for (int i = 0; i < numCols; i++) {
                colWidth[i] = colMinWidth[i];
            }
        }

        // width lies between minWidth and maxWidth
        else {
            // if there's at least a percentage in one of the columns
            // add it up to the widths of other columns; if there's
            // still space left distribute it proportionally
            if (percentTotal != 0) {
                // totalWidth is what the table would need if each percentage column took its share
                // (at least its min) and every other column took its max. For example, with 400 of
                // content width: 25% with min 50 gives 100; a plain column with max 120 gives 120;
                // 50% with min 250 gives 250. Adding 18 of spacing gives 488.
                int totalWidth = totalSpacing;
                for (int i = 0; i < numCols; i++) {
                    if (colPercent[i] > 0) {

                        // use percentage to compute col width, and if
                        // col width < col minWidth choose minWidth
                        int cw = colPercent[i] * (w - totalSpacing) / 100;
                        if (cw < colMinWidth[i]) {
                            cw = colMinWidth[i];
                        }
                        totalWidth += cw;
                    } else {
                        totalWidth += colMaxWidth[i];
                    }
                }

                // table width is enough to put space between columns
                if (w >= totalWidth) {
                    // Percentage columns take their share, or the whole content width when
                    // realNumCols is 1, and never less than their min. What is left goes to the
                    // other columns in proportion to their mins. For example, 400 with one column
                    // at 50% leaves 200, and mins of 40 and 60 get 80 and 120.
                    int awdth = w - totalSpacing;
                    int uundefPercentWidth = 0;
                    for (int i = 0; i < numCols; i++) {
                        if (colPercent[i] > 0) {

                            // if there's only one column, then use the
                            // available width, else use the percentage
                            int cw = realNumCols == 1 ? (w - totalSpacing) :
                                    (colPercent[i] * (w - totalSpacing) / 100);
                            if (cw < colMinWidth[i]) {
                                cw = colMinWidth[i];
                            }
                            colWidth[i] = cw;
                            awdth -= colWidth[i];
                        } else {
                            uundefPercentWidth += colMinWidth[i];
                        }
                    }

                    // Share the remaining width among columns without
                    // percentages, proportionally to their min widths
                    if (uundefPercentWidth > 0)
                        for (int i = 0; i < numCols; i++)
                            if (colPercent[i] == 0)
                                colWidth[i] = colMinWidth[i] * awdth / uundefPercentWidth;
                } else {
                    // Each column moves from its min toward its target: its percentage share
                    // (clamped to its min) or its max. The step is proportional to that gap, and
                    // awdth and dmwdth are updated after each column so rounding is absorbed by
                    // later columns. The spacing cancels because both minWidth and totalWidth
                    // include it.
                    int awdth = w - minWidth, dmwdth = totalWidth - minWidth;
                    for (int i = 0; i < numCols; ++i) {
                        int mnwidth = colMinWidth[i];
                        int mxwidth = colMaxWidth[i];
                        if (colPercent[i] > 0) {
                            mxwidth = colPercent[i] * (w - totalSpacing) / 100;
                            if (mxwidth < mnwidth) {
                                mxwidth = mnwidth;
                            }
                        }
                        if (dmwdth > 0) {
                            colWidth[i] = mnwidth + (mxwidth - mnwidth) * awdth / dmwdth;
                        } else
                            colWidth[i] = colMinWidth[i];

                        dmwdth += mnwidth - mxwidth;
                        awdth += mnwidth - colWidth[i];
                    }
                }
            } else {
                // Without percentages, each column is interpolated between its min and max in the
                // same way as the defined-width case in calcMinMaxWidths.
                int awdth = w - minWidth, dmwdth = maxWidth - minWidth;
                for (int i = 0; i < numCols; ++i) {
                    int mnwidth = colMinWidth[i];
                    int mxwidth = colMaxWidth[i];
                    if (dmwdth > 0) {
                        colWidth[i] = mnwidth + (mxwidth - mnwidth) * awdth / dmwdth;
                    } else
                        colWidth[i] = colMinWidth[i];

                    dmwdth += mnwidth - mxwidth;
                    awdth += mnwidth - colWidth[i];
                }
            }
        }

        // compute cols x-coords using previously assigned widths
        int colx = lspace + css.border_spacing_x;
        // colCoord holds each column's left edge, measured from the table's outer left edge. For
        // example, lspace 5, spacing 2 and widths 100 and 50 give 7 and 109, and colx ends at 161.
        for (int i = 0; i < numCols; ++i) {
            colCoord[i] = colx;
            colx += colWidth[i] + css.border_spacing_x;
        }

        // width covered by the columns, their spacing and the right border
        int tableWidth = colx + rspace;

        // lay out the caption (if any)
        y = bspace + css.border_spacing_y;
        // The caption is laid out to the width covered by the columns and gaps, and placed at oy 0
        // inside the left border and padding. Its height is added to y, which started below the
        // top border, padding and one vertical gap.
        if (caption != null) {
            caption.oy = 0;
            caption.ox = lspace;
            ((TableCellBox) caption).layout(tableWidth - lspace - rspace, -1);
            y += caption.height;
        }

        // lay out all table cells
        TableRowGroupBox box =
                (TableRowGroupBox) firstChild;
        // Each row group sits one gap inside the left padding, spans the table width minus
        // borders, padding and two gaps, and is stacked below the previous one. definedHeight, or
        // -1 when there is none, is passed on to it.
        while (box != null) {
            // the table width computed before is then set here
            box.ox = lspace + css.border_spacing_x;
            box.width = width - lspace - rspace -
                    2 * css.border_spacing_x;
            box.oy = y;
            box.layout(definedHeight);
            y += box.height;
            box = (TableRowGroupBox) box.next;
        }

        // Total height
        height = y;
        // One vertical gap per row of the first row group, plus one, is taken out of nheight. For
        // example, 3 rows with spacing 2 remove 8.
        if (firstChild != null)
            nheight -= css.border_spacing_y *
                    (((TableRowGroupBox) firstChild).numRows + 1);
        // A defined height taller than the content becomes the table height, and a lone row group
        // is stretched to nheight. Otherwise the bottom border, padding and a final vertical gap
        // are added to the content height.
        if (definedHeight > height) {
            height = definedHeight;
            setLastRowGroupHeight(nheight);
        } else
            height += ubspace + css.border_spacing_y;

        // The final height is reported to the float manager.
        floats.advance(height);
    }

    /**
     * Acts only when the table has exactly one row group. That group's height is set and then
     * adjustHeight is called on it.
     */
    private void setLastRowGroupHeight(int nheight) {
        TableRowGroupBox box = (TableRowGroupBox) firstChild;
        if (box != null) {
            if (box.next == null) {
                box.height = nheight;
                box.adjustHeight();
            }
        }
    }

    /**
     * The visibility bit gates only the background and borders; row groups and the caption are
     * always painted. Both start at the caption's height, so the caption sits above the bordered
     * area. The background is drawn only with a non-null clip. A side gets a border only when its
     * width is positive and its style is not 8.
     */
    void paint(Graphics g) {
        int cheight = 0;
        if ((css.misc & CSSAttribs.MISC_VISIBILITY) != 0) {
            Rectangle clip = g.getClipBounds();
            if (caption != null)
                cheight = caption.height;

            // paint background
            if (clip != null)
                paintBackground(g, clip, css.border_left_width,
                        css.border_top_width + cheight, width,
                        height - cheight -
                                (css.border_top_width +
                                        css.border_bottom_width),
                        0);
            // paint borders (style 8 is hidden)
            paintBorders(g, clip, 0, cheight, width,
                    height - cheight,
                    css.border_top_width > 0 &&
                            css.border_top_style != 8,
                    css.border_bottom_width > 0 &&
                            css.border_bottom_style != 8,
                    css.border_left_width > 0 &&
                            css.border_left_style != 8,
                    css.border_right_width > 0 &&
                            css.border_right_style != 8);
        }

        TableRowGroupBox box = (TableRowGroupBox) firstChild;
        while (box != null) {
            box.paint(g);
            box = (TableRowGroupBox) box.next;
        }

        // The caption is drawn through the layout's outline painter at its own offset, after the
        // row groups.
        if (caption != null) {
            cssLayout.outlinePainter.drawBox(g, caption, caption.ox, caption.oy);
        }
    }

    /**
     * Sorts a child by kind: row groups, column boxes, a caption, or anything else. Every path
     * returns the table, so callers keep adding to it.
     */
    CSSBox addChild(CSSBox box) {

        if (box instanceof TableRowGroupBox) {
            if (firstChild == null) {
                lastRowGroup = box;
                box.next = null;
                firstChild = box;
            // display 50 is table-footer-group: footers stay at the end
            } else if (lastRowGroup.css.display == 50 &&
                    box.css.display != 50) {
                if (firstChild != lastRowGroup) {
                    CSSBox b = firstChild;
                    while (b.next != null &&
                            b.next.css.display != 50)
                        b = b.next;
                    box.next = b.next;
                    b.next = box;
                } else {
                    firstChild = box;
                    box.next = lastRowGroup;
                }
            } else {
                lastRowGroup.next = box;
                box.next = null;
                lastRowGroup = box;
            }
            // Any explicit row group ends the current implicit group, so later loose content
            // starts a new implicit one.
            box.setParentBox(this);
            implicitRowGroup = null;
        } else if (box instanceof TableColBox) {
            // Column boxes are appended in document order; getCellColBox relies on that order to
            // map column indexes.
            if (firstCol == null) {
                lastCol = box;
                box.next = null;
                firstCol = box;
            } else {
                lastCol.next = box;
                box.next = null;
                lastCol = box;
            }
        // display 55 is table-caption
        } else if (box instanceof BlockBox &&
                box.css.display == 55) {
            // A later caption replaces the reference to an earlier one.
            caption = (BlockBox) box;
            box.setParentBox(this);
        } else {

            // Empty text boxes are dropped and never create an implicit row group.
            if (box instanceof TextBox &&
                    ((TextBox) box).isEmpty())
                return this;

            // other content goes into an implicit row group
            TableRowGroupBox rg = implicitRowGroup;
            if (rg == null) {
                // The implicit group's attributes are derived from the table's, with display set
                // to 48. addChild(rg) clears implicitRowGroup, so the assignment must follow that
                // call or every loose child would get a new group.
                CSSAttribs rgprops = new CSSAttribs(cssLayout.sdata, css);
                rgprops.display = 48;
                rg = new TableRowGroupBox(null, rgprops, cssLayout);
                addChild(rg);
                implicitRowGroup = rg;
            }
            rg.addChild(box);
        }
        return this;
    }

    /**
     * Walks the columns, taking each one's span away from col until a column's span covers the
     * remaining index. It then descends into that column's own children with the remaining offset,
     * and returns the innermost column with no children. For example, spans 2 and 3 with col 3
     * pass the first column with 1 left, which lands in the second. Returns null past the last
     * span.
     */
    TableColBox getCellColBox(int col) {
        CSSBox box = firstCol;
        while (box != null) {
            TableColBox c = (TableColBox) box;
            if (c.span > col) {
                box = c.firstCol;
                if (box == null)
                    return c;
            } else {
                col -= c.span;
                box = box.next;
            }
        }
        return null;
    }

    public String toString() {
        return "table" + super.toString();
    }

    /**
     * r gets the table's absolute position and its width and height. Its existing contents are
     * ignored.
     */
    void findBoundingBox(Rectangle r) {
        Point p = new Point();
        p.x = p.y = 0;
        findAbsolutePosition(p);
        r.x = p.x;
        r.y = p.y;
        r.width = width;
        r.height = height;
    }

    // Sum of the counts of all row groups.
    int getCount(int what, Point total) {
        // total is passed unchanged to each row group, and a table without row groups returns 0.
        // The caption and columns are not counted.
        int sum = 0;
        CSSBox child = firstChild;
        while (child != null) {
            sum += child.getCount(what, total);
            child = child.next;
        }
        return sum;
    }

    // Find a specific child in the row groups.
    CSSBox findChildByIndex_r(int what, int index, Point total) {
        // The first non-null result in row-group order wins; the caption and columns are not
        // searched.
        CSSBox child = firstChild;
        while (child != null) {
            CSSBox res =
                    child.findChildByIndex_r(what, index, total);
            if (res != null) {
                return res;
            }
            child = child.next;
        }
        return null;
    }

    /**
     * Non-null only from the creation of an implicit group until the next explicit row group is
     * added.
     */
    private TableRowGroupBox implicitRowGroup;
    private BlockBox caption;
    /**
     * lastRowGroup is the tail used for appending, but after a group is inserted before a footer
     * it still refers to that footer.
     */
    private CSSBox firstCol, lastCol, lastRowGroup;
    private CSSBox firstChild;
    /**
     * The six column arrays are all sized numCols and are replaced in updateColumnCounts when that
     * count changes.
     */
    int[] colMinWidth;
    int[] colMaxWidth;
    /**
     * colWidth and colCoord are filled by layout; colCoord is measured from the table's outer left
     * edge.
     */
    int[] colWidth;
    int[] colCoord;
    /**
     * colPreset is read by layout to give those columns their max width before the others share
     * the rest.
     */
    boolean[] colPreset;
    /**
     * After calcMinMaxWidths, colPercent values lie between 0 and 100 and add up to percentTotal.
     */
    int[] colPercent;
    /**
     * A percentTotal of 0 means no column has a percentage, which selects the non-percentage width
     * paths in layout.
     */
    int percentTotal = 0;
    /**
     * numCols is the largest numUsedCols of any row group. realNumCols is the largest realNumCols,
     * and layout checks it for exactly 1.
     */
    int numCols = 0, realNumCols = 0;
    boolean childOfBody = false;
}
