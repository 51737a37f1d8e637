/*
 * Lays out one table cell as a block box: it clamps the column and row spans read from its
 * element, takes any unset background, vertical alignment, text alignment or width from its row,
 * the row's parent and its column box, and shifts its content down by vadd to align it within the
 * row height. Each layout uses a fresh float manager, and the first float it reports is kept in
 * the float painter for painting and hit testing. calcRowHeights grows rows to fit the cell, and
 * calcCellHeight then stretches the cell over those rows and recomputes vadd, so it has to run
 * after row heights are settled. Painting, hit testing and position lookup all apply vadd.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableCellBox extends BlockBox {
    
    /**
     * Holds the float found in the last layout; it is cleared at each layout and on dispose, and
     * getBoxAt checks it before the normal children.
     */
    private FloatPainter _fpainter;

    // upper limits for colspan and rowspan as given by the HTML table model
    private static final int MAX_COLSPAN = 1000;
    private static final int MAX_ROWSPAN = 65534;
    
    int col;   // TD / TH only
    int colspan;  // TD / TH only
    int rowspan;    // TD / TH only
    int vadd;     // vertical offset applied for alignment
    /**
     * Content height captured by calcCellHeight before height is overwritten with the spanned row
     * height; layout resets it to zero so the next calcCellHeight captures it again.
     */
    int tbc_height;

    /**
     * Set by setCellColBox and may be null, so every use below checks it first.
     */
    TableColBox cellColBox;     // corresponding column box
    
    TableCellBox(DElement element, CSSAttribs attr, CSSLayout layout) {
	super(element, attr, layout, (byte) 0);
	col = 0;
	colspan = 1;
	rowspan = 1;
	vadd = 0;
	_fpainter = new FloatPainter();
	// get the colspan and rowspan
	if (element != null) {
	    String colspanstr = element.getAttribute(29);
	    if (colspanstr != null) {
		// A value that fails to parse gives -1 and, like zero or a negative value, falls back to
		// 1; "3000" is clamped to 1000.
		colspan = CSSUtil.parseInt(colspanstr, -1);
		if (colspan < 1)
		    colspan = 1;
		else if (colspan > MAX_COLSPAN)
		    colspan = MAX_COLSPAN;
	    }
	    String rowspanstr = element.getAttribute(93);
	    if (rowspanstr != null) {
		// Same clamping as for colspan: invalid or non-positive values become 1, and anything
		// above 65534 is cut to 65534.
		rowspan = CSSUtil.parseInt(rowspanstr, -1);
		if (rowspan < 1)
		    rowspan = 1;
		else if (rowspan > MAX_ROWSPAN)
		    rowspan = MAX_ROWSPAN;
	    }
	}
    }
    
    void dispose() {
	cellColBox = null;
	super.dispose();
	if (_fpainter != null) {
	    _fpainter.clear();
	    _fpainter = null;
	}
    }
    
    /**
     * Called after the cell has its parent row (appendCell calls setParentBox first); tb and tbb
     * are dereferenced without null checks, so the row and its parent must both exist.
     */
    void setCellColBox(TableColBox tcbox) {
	cellColBox = tcbox;
       /* Set background_color, vertical_align_type, text_align and width
        * from the parent boxes or the column box if necessary.
        */
	CSSBox tb = this.parentBox;
	CSSBox tbb = tb.parentBox;
	// Lookup order for each property is the row, the row's parent, the column box, then the column
	// box's parent; the first set value wins.
	if (this.css.background_color == null) {
	    if (tb.css.background_color != null) {
		this.css.background_color = tb.css.background_color;
	    } else if (tbb.css.background_color != null) {
		this.css.background_color = tbb.css.background_color;
	    } else if (this.cellColBox != null ) {
		if (this.cellColBox.css.background_color != null) {
		    this.css.background_color = this.cellColBox.css.background_color;
		} else {
		    CSSBox ccb = this.cellColBox.parentBox;
		    if (ccb != null && ccb.css.background_color != null) {
			this.css.background_color = ccb.css.background_color;
		    }
		}
	    }
	}
	// 140 is treated as the unset value: only then is a value inherited, using the same lookup
	// order as for the background.
	int vat = 140;
	if (this.css.vertical_align_type == vat) {
		if (tb.css.vertical_align_type != vat) {
			this.css.vertical_align_type = tb.css.vertical_align_type;
		} else if (tbb.css.vertical_align_type != vat) {
			this.css.vertical_align_type = tbb.css.vertical_align_type;
		} else if (this.cellColBox != null ) {
		    if (this.cellColBox.css.vertical_align_type != vat) {
			this.css.vertical_align_type = this.cellColBox.css.vertical_align_type;
		    } else {
			CSSBox ccb = this.cellColBox.parentBox;
			if (ccb != null && ccb.css.vertical_align_type != vat) {
			this.css.vertical_align_type = ccb.css.vertical_align_type;
			}
		    }
		}
		/*
		 * If nothing was found, the default alignment would be
		 * ignored by adjustHeight. The default behaviour should be
		 * middle alignment, so this value is reset.
		 */
		if (this.css.vertical_align_type == vat) {
			this.css.vertical_align_type = 144;
		}
	}
	// 15 is the unset value for text_align; the search matches the one above, but with no fallback
	// if nothing is found.
	int tta = 15;
	if (this.css.text_align == tta) {
	    if (tb.css.text_align != tta) {
		this.css.text_align = tb.css.text_align;
	    } else if (tbb.css.text_align != tta) {
		this.css.text_align = tbb.css.text_align;
	    } else if (this.cellColBox != null ) {
	    if (this.cellColBox.css.text_align != tta) {
		this.css.text_align = this.cellColBox.css.text_align;
	    } else {
		CSSBox ccb = this.cellColBox.parentBox;
		if (ccb != null && ccb.css.text_align != tta) {
		    this.css.text_align = ccb.css.text_align;
	        }
	    }
	    }
	}
	// Width is inherited only from the column box or its parent, never from the row; the
	// percentage bit travels with it so a percentage column width stays a percentage.
	if (this.css.width == CSSAttribs.AUTO && this.cellColBox != null) {
		//Get the width from the column box.
		if (this.cellColBox.css.width != CSSAttribs.AUTO) {
			this.css.width=this.cellColBox.css.width;
			this.css.percentage_flag |= this.cellColBox.css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH;
		} else {
			CSSBox ccb = this.cellColBox.parentBox;
			if (ccb != null && ccb.css.width != CSSAttribs.AUTO) {
				this.css.width=ccb.css.width;
				this.css.percentage_flag |= ccb.css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH;
			}
		}
	}
    }

    /**
     * Unlike findAbsolutePosition, no vadd is added, so the box covers the whole cell rather than
     * its shifted content; for position values 125, 126 and 6 the cell's own ox and oy are used
     * unchanged.
     */
    void findBoundingBox(Rectangle bb) {
        Point pt = new Point();
        pt.x += ox;
        pt.y += oy;
        if (css.position != 125
        && css.position != 126
        && css.position != 6
        && parentBox != null)
            parentBox.findAbsolutePosition_int(pt);
        bb.x = pt.x;
        bb.y = pt.y;
        bb.width = width;
        bb.height = height;
    }
    
    void findAbsolutePosition(Point pt) {
    	// Content is drawn shifted down by vadd, so positions inside the cell get the same shift
    	// before the parents add theirs.
    	pt.y += vadd;
    	super.findAbsolutePosition(pt);
    }
    
    void recordBoundingBoxForInline(Rectangle rect, int baseline, int instartlineno) {
	super.recordBoundingBoxForInline(rect, baseline, instartlineno);
	// Only rectangles with some width get the vadd shift.
	if (rect.width > 0)
	    rect.y += vadd;
    }
    
    void layout(int containingWidth, int boxID) {
        tbc_height = 0;
	_fpainter.clear();
        // Each layout gets its own float manager spanning the cell width, so floats laid out here
        // stay within this cell.
        FloatManager fmanager = new FloatManager(0, containingWidth);
	super.layout(containingWidth, boxID, fmanager);
	// The amount returned by skipTill for the cell width is added to the height; only the first
	// floater is then handed to the painter.
	height += fmanager.skipTill(containingWidth);
	CSSBox fbox = fmanager.getFirstFloater();
	if (fbox != null)
	    _fpainter.add(fbox);
        // The cell never ends narrower than the width its columns gave it.
        if (containingWidth > width)
            width = containingWidth;
        // A cell without children takes its CSS height, or 1 when that height is auto.
        if (first == null) {
            int altheight = (css.height != CSSAttribs.AUTO) ? css.height : 1;
            height = altheight;
	}
    }
    
    /**
     * A single-row cell without a percentage height just raises its own row's height; spanning or
     * percentage-height cells compare their height, minus the spacing between rows, against the
     * rows they cover and spread any shortfall.
     */
    void calcRowHeights(int border_spacing_y) {
	if (rowspan == 1 && (css.percentage_flag & CSSAttribs.PERCENTAGE_HEIGHT) == 0) {
	    if (height > parentBox.height)
		parentBox.height = height;
	} else {
	    int rowheight = 0, factor = 0;
	    CSSBox currbox = this.parentBox;
	    for (; factor < this.rowspan && currbox != null; factor++, currbox = currbox.next)
		rowheight += currbox.height;
	    // With rowspan 2, rows of 30 and 10, spacing 2 and a cell height of 62, destheight is 60
	    // and rowheight is 40.
	    int destheight = this.height - border_spacing_y * (factor - 1);
	    if (rowheight < destheight) {
		if (rowheight > 0) {
		    int total = destheight, subtotal = rowheight, i = 0;
		    currbox = this.parentBox;
		    for (; i < factor && currbox != null && subtotal > 0; i++, currbox = currbox.next) {
			int prevheight = currbox.height;
			// The shortfall is shared in proportion to each row's height; total and subtotal
			// shrink as rows are handled so rounding leftovers land on later rows: rows 30 and 10
			// with destheight 60 become 45 (30+20*30/40), then 15 (10+5*10/10), summing to 60.
			currbox.height += (total - subtotal) * currbox.height / subtotal;
			total -= currbox.height;
			subtotal -= prevheight;
		    }
		} else if (factor > 0) {
		    // Every covered row had zero height, so each gets an equal share; the remainder of the
		    // division is lost.
		    int linearheight = destheight / factor, i = 0;
		    currbox = this.parentBox;
		    for (; i < factor && currbox != null; i++, currbox = currbox.next)
			currbox.height += linearheight;
		}
	    }
	}
    }

    /**
     * For alignment value 144 the content moves down by half the added height and for 17 by all of
     * it; any other value leaves vadd as it was.
     */
    void adjustHeight(int diffheight) {
	height += diffheight;
	if (css.vertical_align_type == 144) {
	    vadd += diffheight / 2;
	} else if (css.vertical_align_type == 17) {
	    vadd += diffheight;
	}
    }
    
    /**
     * Sums the spanned rows plus the spacing between them: rows of 20 and 30 with spacing 4 give
     * 54. The content height is taken only on the first call after layout, so later calls still
     * align against the content rather than the stretched height.
     */
    void calcCellHeight(int border_spacing_y) {
	int inwise = 0, sum = 0;
	CSSBox currbox = this.parentBox;
	for (; inwise < rowspan && currbox != null;
	inwise++, currbox = currbox.next)
	    sum += currbox.height + border_spacing_y;
	if (sum > 0)
	    sum -= border_spacing_y;

	// vadd is rebuilt from zero on each call so the alignment is never applied twice.
	vadd = 0;
	if (tbc_height == 0)
	    tbc_height = height;
	if (tbc_height > 0 && tbc_height < sum) {
	    if (css.vertical_align_type == 144) {
		vadd = (sum - tbc_height) / 2;
	    } else if (css.vertical_align_type == 17) {
		vadd = sum - tbc_height;
	    }
	}
	height = sum;
    }
    
    CSSBox getBoxAt(int containedX, int containedY, Point absxy) {
        // The point is moved up by vadd into content coordinates; floats are tried first as they
        // are painted after the normal content.
        CSSBox fbox = _fpainter.getBoxAt(containedX, containedY - vadd, absxy);
        if (fbox == null)
            fbox = super.getBoxAt(containedX, containedY - vadd, absxy);
        return(fbox);
    }
    
    public void paint(Graphics g) {
        Rectangle cr = g.getClipBounds();
        // Background and borders are drawn only when bit 1 of css.misc is set; the background
        // receives vadd, but the borders are drawn at the unshifted cell edges.
        if (((css.misc) & 1) != 0) {
            paintBackground(g,cr, 0, 0, width, height,vadd);
            int bt = css.border_top_width;
            int bb = css.border_bottom_width;
            int bl = css.border_left_width;
            int br = css.border_right_width;
            int top = 0, bottom = 0, left = 0, right = 0;
                // A side is drawn only with a positive width and a style other than 8.
                if(bt>0 && css.border_top_style != 8){
                top = 1;
            }
            if(bb>0 && css.border_bottom_style != 8){
                bottom = 1;
            }
            if(bl>0 && css.border_left_style != 8){
                left = 1;
            }
            if(br>0 && css.border_right_style != 8){
                right = 1;
            }
            paintBorders(g,cr, 0, 0, width, height,top == 1,bottom == 1,left == 1,right == 1);
        }
       
        OutlinePainter renderer = cssLayout.outlinePainter;
        // Children are drawn with the vadd shift, and the clip rectangle is moved into the same
        // coordinates so the visibility tests below stay correct.
        if (vadd > 0) {
            renderer.translate(g, 0, vadd);
            cr.y -= vadd;
        }
        
       if (isPureBlock) {
       	    CSSBox b = null;
       	    // The walk stops at the first child starting below the clip, relying on children being
       	    // in increasing oy order; children with position 125 are skipped.
       	    for (b = this.first; b != null; b = b.next) {
				if (b.css.position != 125
				&&  b.oy + b.height >= cr.y) {
				    if (b.oy > cr.y + cr.height)
					break;
				    renderer.drawBox(g, b, b.ox, b.oy);
				}
       	    }
       	} else {
            int i=0, j=0;
            
            int offleft = css.border_left_width + css.padding_left;
            int offtop = css.border_top_width + css.padding_top;
            
            // each line occupies three entries: start, offset and height;
            // the start of the following line marks the end of this one
            while (i < sizeLines) {
                int linestart = lines[i];
                int lineheight = lines[i + 2];
                int offx, offy;
                
                // Skipped lines still advance offtop and, unless empty, j, so later lines keep
                // their y and line box index.
                if (offtop + lineheight < cr.y) {
                    offtop += lineheight;
                    if (lines[i + 3] != linestart) ++j;
                    i += 3;
                    continue;
                }
                if (offtop > cr.y + cr.height)
                    break;
                
                // The entry after the current line must exist, even for the last line. Equal
                // starts mean an empty line, which has no line box.
                if (lines[i + 3] == linestart) {
                    offtop += lineheight;
                    i += 3;
                    continue;
                }
                
                offx = offleft;
                offy = offtop;
                offx -= linestart;
                
                offx += lines[i + 1];
                
                renderer.translate(g, offx, offy);
                // j counts only non-empty lines, so it stays in step with the entries of
                // _lineBoxArray.
                this.paintChildren(g, linestart, lines[i + 3] - linestart, _lineBoxArray[j]);
                renderer.translate(g, -offx, -offy);
                
                offtop += lineheight;
                i += 3;
                ++j;
            } 
}
        
        // Floats are painted after the lines, still inside the vadd shift.
        _fpainter.paintNegativeZ_Indices(g);
        _fpainter.paintPositiveZ_Indices(g);

        // Undoes the shift so the caller's Graphics leaves in the state it arrived in.
        if (vadd > 0)
            renderer.translate(g, 0, -vadd);
    }
    
    public String toString() {
        return("tablecell " + super.toString());
    }
    
}
