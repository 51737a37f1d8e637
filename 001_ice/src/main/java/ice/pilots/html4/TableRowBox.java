/*
 * Holds one table row: its cells form a chain from firstCell to lastCell, each cell gets a
 * starting column by reading and updating the row group's usedCols array, and stray non-cell
 * content is gathered into an anonymous cell. The table's per-column arrays are filled in two
 * passes, calcMinMaxWidthsUnspanned for single-column cells, then calcMinMaxWidthsSpanned, which
 * widens the columns under spanning cells, so the unspanned pass must come first. layout places
 * each cell at its column coordinate with the summed width of its columns, and paint draws the
 * cells inside the horizontal clip after handing the row's background image to cells without one.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

class TableRowBox extends CSSBox {
    
    /**
     * Head and tail of the cell chain linked through next; getFirstChild and getLastChild return
     * these.
     */
    CSSBox firstCell;
    CSSBox lastCell;
    /**
     * addChild counts each cell in numCells and adds its colspan to numCols.
     */
    int numCells; // td,/th only
    int numCols;
    /**
     * The anonymous cell currently collecting non-cell content; appending any cell clears it, so
     * stray content after a real cell starts a new anonymous cell.
     */
    private TableCellBox anonCell;
    /**
     * Largest rowspan among the cells; reverseCells sets it to 0 and appendCell raises it again.
     */
    int numCellRows;
    
    TableRowBox(DElement element, CSSAttribs attr, CSSLayout layout) {
        super(element, attr, layout);
        numCells = 0;
        numCols = 0;
        numCellRows = 1;
    }
    
    void propagateVisibility(short visibility, boolean propagate) {
      // With propagate false the cells are always visited; otherwise only when setVisibility
      // returns true.
      if (propagate ? setVisibility(visibility) : true) {
	for (CSSBox b = firstCell; b != null; b = b.next)
   	  b.propagateVisibility(visibility, true);
      }
    }
    
    void adjustHeight(int diff) {
	CSSBox b = firstCell;
	for (; b != null; b = b.next)
	    ((TableCellBox) b).adjustHeight(diff);
    }
    
    void dispose() {
        CSSBox b, next;
        b = this.firstCell;
        // next is read before each dispose so the walk does not depend on the disposed cell's
        // link.
        while (b != null) {
            next = b.next;
            b.dispose();
            b = next;
        }
        lastCell = null;
        firstCell = null;
        anonCell = null;
        super.dispose();
        this.element = null;
    }
    
    CSSBox getFirstChild() { return(firstCell); }
    CSSBox getLastChild() { return(lastCell); }
    
    void findAbsolutePosition(Point pt) {
        // A row adds only its vertical offset before asking its parent.
        pt.y += oy;
        parentBox.findAbsolutePosition(pt);
    }
    
    CSSBox getBoxAt(int containedX, int containedY, Point absxy) {
        CSSBox b = this.firstCell;
        while (b != null) {
            // Cells are tested on both axes, but only x is made cell-relative; containedY is
            // passed unchanged, matching paint, which draws each cell at y 0.
            if (containedX >= b.ox
            &&  containedX < b.ox + b.width
            &&  containedY >= b.oy
            &&  containedY < b.oy + b.height)
                return(b.getBoxAt(containedX - b.ox, containedY, absxy));
            b = b.next;
        }
        // No cell was hit, so the row itself is returned with the point as given.
        absxy.x = containedX;
        absxy.y = containedY;
        return(this);
    }
    
    DNode getDomNode() { return(this.element); }
    
    /**
     * Needs the parent to be a row group inside a TableBox and each cell's col to index the grid
     * arrays.
     */
    void calcMinMaxWidthsUnspanned() {
        CSSBox rgrp = parentBox;
        TableBox grid = (TableBox) rgrp.parentBox;
        int i = 0;
        int minwidth[] = grid.colMinWidth;
        int maxwidth[] = grid.colMaxWidth;
        boolean preset[] = grid.colPreset;
        int percents[] = grid.colPercent;
        TableCellBox b = (TableCellBox) this.firstCell;
        while (b != null) {
            // Spanning cells are left to calcMinMaxWidthsSpanned.
            if (b.colspan > 1) {
                b = (TableCellBox) b.next;
                continue;
            }
            b.calcMinMaxWidths();
            int coli = b.col;
            if (b.maxWidth > maxwidth[coli])
                maxwidth[coli] = b.maxWidth;
            if (b.minWidth > minwidth[coli])
                minwidth[coli] = b.minWidth;
            // A fixed positive width marks the column preset; a percentage width raises the
            // column's percentage to the largest seen. For an auto cell, a percentage width on its
            // column box is copied over directly rather than compared.
            if (b.css.width != CSSAttribs.AUTO) {
                if ((b.css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) == 0) {
                    if (b.css.width > 0)
                        preset[coli] = true;
                }
                else if (b.css.width > percents[coli])
                    percents[coli] = b.css.width;
            } else {
		TableColBox ccb = b.cellColBox;
		if (ccb != null
		&& ccb.css.width != CSSAttribs.AUTO
		&& (ccb.css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0)
		    percents[coli] = ccb.css.width;
	    }
            b = (TableCellBox) b.next;
        }
    }
    
    void calcMinMaxWidthsSpanned() {
        CSSBox rgrp = parentBox;
        TableBox grid = (TableBox) rgrp.parentBox;
        int i = 0;
        int minwidth[] = grid.colMinWidth;
        int maxwidth[] = grid.colMaxWidth;
        TableCellBox b = (TableCellBox) this.firstCell;
        while (b != null) {
            if (b.colspan == 1) {
                b = (TableCellBox) b.next;
                continue;
            }
            b.calcMinMaxWidths();
            
            // Spacing between spanned columns belongs to the cell but to no column, so it is
            // removed first: colspan 3 with spacing 2 takes 4 off.
            int border_sp = grid.css.border_spacing_x * (b.colspan - 1);
            int cellminwidth = b.minWidth - border_sp;
            int cellmaxwidth = b.maxWidth - border_sp;

            int sum_minwidth = 0, sum_maxwidth = 0, xx;
            for (xx = 0; xx < b.colspan; xx++) {
                sum_minwidth += minwidth[b.col + xx];
                sum_maxwidth += maxwidth[b.col + xx];
            }
            // While the spanned maximums can absorb it, the extra minimum goes to columns in
            // proportion to their max-minus-min slack: mins 10 and 20, maxes 30 and 20, cell
            // minimum 40 give total 10, subtotal 20, so the first column rises to 20 and the
            // second keeps 20.
            if (sum_minwidth < cellminwidth) {
                if (sum_minwidth > 0) {
                    if (sum_maxwidth >= cellminwidth) {
                        int total = cellminwidth - sum_minwidth;
                        int subtotal = sum_maxwidth - sum_minwidth;
                        for (xx = 0; xx < b.colspan; xx++) {
                            int prev_min = minwidth[b.col + xx];
                            int prev_max = maxwidth[b.col + xx];
                            if (subtotal > 0)
                                minwidth[b.col + xx] += total * (prev_max - prev_min) / subtotal;
                            subtotal -= prev_max - prev_min;
                            total -= minwidth[b.col + xx] - prev_min;
                        }
                    } else {
                        // scale the minimum widths in proportion to the maximum widths
                        for (xx = 0; xx < b.colspan; xx++)
                            minwidth[b.col + xx] = cellminwidth * maxwidth[b.col + xx] / sum_maxwidth;
                    }
                } else {
                    // All spanned minimums are zero, so each column gets an equal share; the
                    // division remainder is lost.
                    int total = cellminwidth / b.colspan;
                    for (xx = 0; xx < b.colspan; xx++)
                        minwidth[b.col + xx] = total;
                }
            }
            // Maximums grow in proportion to their current values: maxes 30 and 10 with a cell
            // maximum of 80 become 60 and 20.
            if (sum_maxwidth < cellmaxwidth) {
                if (sum_maxwidth > 0) {
                    for (xx = 0; xx < b.colspan; xx++)
                        maxwidth[b.col + xx] += maxwidth[b.col + xx] * (cellmaxwidth - sum_maxwidth) / sum_maxwidth;
                } else {
                    int total = cellmaxwidth / b.colspan;
                    for (xx = 0; xx < b.colspan; xx++)
                        maxwidth[b.col + xx] = total;
                }
            }
                
            b = (TableCellBox) b.next;
        }
    }
    
    void layout(int usedWidth) {
        CSSBox rgrp = parentBox;
        TableBox grid = (TableBox) rgrp.parentBox;
        int cx, rrw;
        TableCellBox b = (TableCellBox) this.firstCell;

        while (b != null) {
            // The cell width is its columns' widths plus the spacing between them, so widths 50
            // and 70 with spacing 4 give 124; that width becomes the cell's containing width, with
            // usedWidth passed on as the second argument.
            b.ox = grid.colCoord[b.col];
            cx = (b.colspan - 1) * grid.css.border_spacing_x;
            for (rrw = 0; rrw < b.colspan; rrw++) {
                cx += grid.colWidth[b.col + rrw];
            }
            b.width = cx;
            b.layout(cx, usedWidth);
            b = (TableCellBox) b.next;
        }
    }
    
    void paint(Graphics g) {
        Rectangle cr = g.getClipBounds();
	
      // The row takes the row group's ox and width each time it paints.
      this.ox = parentBox.ox;
      this.width = parentBox.width;

      // Cells without their own background image receive the row's image and position settings;
      // this changes the cells' CSS and remains after painting.
      for (TableCellBox b = (TableCellBox) firstCell; b != null; b = (TableCellBox) b.next) { // lets propagate backgrounds
    	if (this.css.background_image != null && b.css.background_image == null) {
	  b.css.background_image = this.css.background_image;
	  b.css.background_image_url = this.css.background_image_url;
          b.css.background_params = this.css.background_params;
	  b.css.background_position_x = this.css.background_position_x;
	  b.css.background_position_y = this.css.background_position_y;
    	}
      }
      
      for (TableCellBox b = (TableCellBox) firstCell; b != null; b = (TableCellBox) b.next) {
	// Cells with position 125 are skipped, as are cells entirely left or right of the clip; no
	// vertical clip test is made here.
	if (b.css.position == 125) continue;
	if ((b.ox + b.width <= cr.x) || (b.ox >= cr.x + cr.width)) continue;
        cssLayout.outlinePainter.drawBox(g, b, b.ox, 0);
      }
    }


    private void appendCell(TableCellBox cell) {
        // The first cell searches from column 0 and later ones from just past the previous cell's
        // span. setParentBox must precede setCellColBox, which reads the parent row and its
        // parent.
        if (cell.rowspan > this.numCellRows)
            this.numCellRows = cell.rowspan;
        if (firstCell == null) {
            this.firstCell = this.lastCell = cell;
            cell.next = null;
            cell.col = allocateColumns(cell, 0);
        } else {
            cell.col = allocateColumns(cell, ((TableCellBox) lastCell).col + ((TableCellBox) lastCell).colspan);
            lastCell.next = cell;
            cell.next = null;
            lastCell = cell;
        }
        cell.setParentBox(this);
	cell.setCellColBox(((TableBox) parentBox.parentBox).getCellColBox(cell.col));
        anonCell = null;
    }
    
    /**
     * Rebuilds the row with its cells in reverse order after padding it with anonymous cells up to
     * targetCols; column info is reset so columns are allocated afresh, so cells A B C with
     * targetCols 4 become padding, C, B, A.
     */
    void reverseCells(int targetCols) {
        int missingCells = targetCols - numCols;
        CSSBox b = firstCell;
        Vector v = new Vector();
        while (b != null) {
           v.addElement(b);
           b = b.next;
       }
       for (int i = 0; i < missingCells; ++i) {
           CSSAttribs fakeArgs = new CSSAttribs(cssLayout.sdata, this.css);
           fakeArgs.display = 54;
           v.addElement(new TableCellBox(null, fakeArgs, cssLayout));
       }
       numCellRows = 0;
       lastCell = firstCell = null;
       ((TableRowGroupBox) this.parentBox).resetColInfo();
       for (int i = v.size() - 1; i >= 0; --i)
           appendCell((TableCellBox) v.elementAt(i));
    }
    
    
    CSSBox addChild(CSSBox b) {
        if (b instanceof TableCellBox) {
            TableCellBox cell = (TableCellBox) b;
            appendCell(cell);
            // numCols is increased after appendCell, so it counts any span that allocateColumns
            // changed.
            this.numCols += cell.colspan;
            ++this.numCells;
            
            TableRowGroupBox rgb = (TableRowGroupBox) this.parentBox;
            // realNumCols tracks the most cells in any row of the group, counting cells rather
            // than columns.
            if (this.numCells > rgb.realNumCols)
                rgb.realNumCols = this.numCells;
        }
        else {
            // Empty text is dropped; other boxes go into the anonymous cell, which is created on
            // first need and added through this method so it is counted like a real cell. It is
            // stored only after that call because appendCell clears anonCell.
            if (b instanceof TextBox && ((TextBox) b).isEmpty())
                return(this);
            TableCellBox anonCell = this.anonCell;
            if (anonCell == null) {
                CSSAttribs fakeArgs = new CSSAttribs(cssLayout.sdata, this.css);
                fakeArgs.display = 54;
                anonCell = new TableCellBox(null, fakeArgs, cssLayout);
                addChild((CSSBox) anonCell);
                this.anonCell = anonCell;
            }
            anonCell.addChild(b);
        }
        return this;
    }
    
    /**
     * Finds a run of free columns at or after col for the cell, where a positive usedCols entry
     * marks a column still covered from an earlier row, then marks the chosen columns with the
     * cell's rowspan. A colspan of 0 takes the first free run and stretches to the last used
     * column. Without a usedCols array col is returned unchanged.
     */
    private int allocateColumns(TableCellBox cell, int col) {
        TableRowGroupBox rgroup = (TableRowGroupBox) this.parentBox;
        if (rgroup.usedCols == null)
            return col;
        
        int maxcboffset = -1;
        int maxcblength = -1;
        while (col < rgroup.numUsedCols) {
            while (col < rgroup.numUsedCols
            && rgroup.usedCols[col] != 0) ++col;
            
            int i = 0;
            while (col + i < rgroup.numUsedCols
            && (cell.colspan == 0 || i < cell.colspan)
            && rgroup.usedCols[col + i] <= 0)
                ++i;
            
            if (i > 0 && i == cell.colspan)
                break;

                // for non-strict parsing, we can leave our column in the place we've found, where it fits, cutting rowspan
            if (i > 0) {
                maxcboffset = col;
                maxcblength = i;
		if (cell.colspan == 0)
		    break;
                // In strict mode the search goes on for a run as long as the span, keeping the
                // shorter run only as a fallback.
                if (!DDocument.STRICT)
		    break;
            }
            if (col + i == rgroup.numUsedCols)
                break;
            col += i;
        }
        if (col < rgroup.numUsedCols) {
            if (cell.colspan == 0)
                cell.colspan = rgroup.numUsedCols - col;
        } else {
            // No full run was found: the first partial run is used and the span shrinks to its
            // length; with none at all the cell starts past the used columns.
            if (maxcboffset >= 0) {
                col = maxcboffset;
                cell.colspan = maxcblength;
            } else if (cell.colspan == 0)
                cell.colspan = 1;
        }

        // The array doubles until the span fits: length 8 with col 6 and colspan 5 grows to 16.
        if (col + cell.colspan > rgroup.usedCols.length) {
            int newsize = rgroup.usedCols.length << 1;
            while (col + cell.colspan > newsize)
                newsize <<= 1;
            int newusedcols[] = new int[newsize];
            System.arraycopy(rgroup.usedCols, 0, newusedcols, 0, rgroup.usedCols.length);
            rgroup.usedCols = newusedcols;
        }
        if (col + cell.colspan > rgroup.numUsedCols)
            rgroup.numUsedCols = col + cell.colspan;

	// Each covered column keeps the larger of its count and this cell's rowspan.
	for (int i = 0; i < cell.colspan; ++i)
	    if (cell.rowspan > rgroup.usedCols[col + i])
		rgroup.usedCols[col + i] = cell.rowspan;

        return col;
    }
    
    /**
     * The position comes from findAbsolutePosition, where the row adds only its oy and the parents
     * add the rest.
     */
    void findBoundingBox(Rectangle bb) {
        Point pt = new Point();
        pt.y = 0;
        pt.x = 0;
        findAbsolutePosition(pt);
        bb.x = pt.x;
        bb.y = pt.y;
        bb.width = width;
        bb.height = height;
    }        
        
    int getCount(int logical, Point relativepoint) {
        int rv = 0;
        // Sums the cells' counts in order; findChildByIndex_r below returns the first hit in that
        // same order.
        for (CSSBox b = firstCell; b != null; b = b.next)
            rv += b.getCount(logical, relativepoint);
        return(rv);
    }
    
    CSSBox findChildByIndex_r(int value, int logical, Point relativepoint) {
        for (CSSBox b = firstCell; b != null; b = b.next) {
            CSSBox hit = b.findChildByIndex_r(value, logical, relativepoint);
            if (hit != null)
                return(hit);
        }
        return(null);
    }
    
    public String toString() {
        return("tablerow " + super.toString());
    }
    
}
