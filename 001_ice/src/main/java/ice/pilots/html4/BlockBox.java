package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The display box that corresponds to block-level DOM elements
 * (including possibly anonymous block boxes). The class contains
 * routines to layout block children and inline subbboxes, as well as
 * for doing painting and selection.
 */

class BlockBox extends InlineBox {

    /**
     * This value is initially set to false, which means that the
     * contents of this box are inline-level boxes. If the contents
     * turn out to be block-level boxes, this is set to true and the
     * class behaves differently.
     */

    protected boolean isPureBlock = false;
    private BlockBox innerBlock = null;

    // offsets within one line entry of the lines array (non block boxes)

    static final int CHUNK_X_OFFSET = 0;
    static final int SCREEN_X_OFFSET = CHUNK_X_OFFSET+1;
    static final int LINE_HEIGHT_OFFSET = SCREEN_X_OFFSET+1;
    /**
     * Each line takes LINE_BLOCK_SIZE (3) ints: chunk start, screen x and line height. After
     * layout, lines[sizeLines] holds totalWidth, so lines[i+CHUNK_X_OFFSET+LINE_BLOCK_SIZE] is
     * always the end of line i's chunk, including the last line. The lookups below rely on this.
     */
    protected static final int LINE_BLOCK_SIZE = LINE_HEIGHT_OFFSET+1;
    protected static final int LINE_ARRAY_SIZE = 10;

    protected static final int _passes = 0;
    protected static final int _expansions = 0;

    // per line: chunk x offset; screen x offset; lineHeight
    protected int[] lines = new int[24];
    protected LineBox[] _lineBoxArray = new LineBox[LINE_ARRAY_SIZE];
    protected int sizeLines = 0;	// size of lines

    protected int totalSkipped;
    protected int _lineBoxIndex;

    /** If it exists, markerBefore is used for painting the list item
     * marker box for this block. */

    BlockBox markerBefore;

    private FloatManager floatManager; // used only when laying out

    BlockBox(DElement element, CSSAttribs css, CSSLayout layout, byte flags) {
	super(element, css, layout, flags);
    }

    void dispose() {
	markerBefore = null;
	super.dispose();
    }

    void propagateVisibility(short whatProperty, boolean onOff) {
	super.propagateVisibility(whatProperty, onOff);
	if(markerBefore!=null)markerBefore.propagateVisibility( whatProperty, onOff);
    }


    int getType() {
	return 1;
    }

    CSSBox addChild(CSSBox child) {
     	// The first block child turns this box into a pure block. Inline children already present
     	// move into a new anonymous BlockBox that keeps the same element.
     	if(child.getType()==1) {
	    // The class turns into a pure block here, whatever the current state.
	    if(!isPureBlock) {
                 // there are inlines from before; copy them all into a
                 // new child and set display to BLOCK.

                 if(first!=null) {
                     // block-level boxes from now on.

                     // display 41 is block
                     CSSAttribs css2 = new CSSAttribs(cssLayout.sdata, css);
                     css2.display = 41;
		     InlineBox box2 = new BlockBox(element, css2, cssLayout, (byte) 0);

                     box2.first = first; // transfer...
                     box2.last = last;

		     CSSBox x = first;
		     while(x!=null) {
			 x.setParentBox(box2);
			 x = x.next;
		     }
                     // The list is cleared before super.addChild so the anonymous box becomes the
                     // only child.
                     last = null;

                     first = null;
                     super.addChild(box2);
                 }

                 isPureBlock = true;				
             }
	}
	else if(child.getType()==2) {
	    // float boxes are added directly
	} else {
	    // A text node (name id 92) holding a single space is dropped when it would open a new
	    // anonymous block or be the first child.
	    boolean ignore = (isPureBlock && (innerBlock==null)) || first==null;

	    // skip text nodes holding a single space
	    if(ignore) {
		DNode domNode = child.getDomNode();
		if(domNode!=null && domNode.getNameId() == 92) {
		    DTextNode textNode = (DTextNode) domNode;
		    if(textNode.text.length==1 && textNode.text[0]==' ')
			return this;
		}
	    }

	    // Later inline children of a pure block collect in innerBlock, which is created on demand.
	    if(isPureBlock) {
		if(innerBlock==null) {
		    CSSAttribs css2 = new CSSAttribs(cssLayout.sdata, css);
		    // display 41 is block
		    css2.display = 41;
		    innerBlock = new BlockBox(element, css2, cssLayout, (byte) 0);
		    super.addChild(innerBlock);							
		}
		innerBlock.addChild(child);
		return this;
	    }
	}

	// A block or float child ends the current inline run, so the next inline child starts a new
	// anonymous block.
	innerBlock = null;
	super.addChild(child);
	return this;
    }

    /**
     * Calculate the minimum and maximum width to which this block can
     * be laid out.
     */

    void calcMinMaxWidths() {
	// Any finished calculation leaves minWidth at least 1, so later calls return at once. minWidth
	// must be reset to 0 to force a new calculation.
	if(minWidth>0) return; // already done

	if(markerBefore!=null)markerBefore.calcMinMaxWidths();

   	maxWidth = minWidth = 1;
 	int add = css.border_left_width+css.padding_left+css.border_right_width+css.padding_right;
	int cssWidth = 0;
	// percentage widths not taken into account when calculating min/max
	if(css.width!=CSSAttribs.AUTO && (css.percentage_flag&CSSAttribs.PERCENTAGE_WIDTH)==0) {
	    cssWidth = css.width;
	}

	if(isPureBlock) {
	    CSSBox x = first;
	    while(x!=null) {
		CSSBox xx = x;
		if(x.getType()==2)xx = ((FloatBox) x).getBlock();
		xx.calcMinMaxWidths();
		int mrg = 0;
		if(xx.css.margin_left!=CSSAttribs.AUTO && (xx.css.percentage_flag&CSSAttribs.PERCENTAGE_MARGIN_LEFT)==0)mrg+=xx.css.margin_left;
		if(xx.css.margin_right!=CSSAttribs.AUTO && (xx.css.percentage_flag&CSSAttribs.PERCENTAGE_MARGIN_RIGHT)==0)mrg+=xx.css.margin_right;
		if(xx.minWidth+mrg>minWidth)minWidth=xx.minWidth+mrg;
		if(xx.maxWidth+mrg>maxWidth)maxWidth=xx.maxWidth+mrg;
		x = x.next;
	    }

	    if(cssWidth>0) {
		// For table cells a specified width only raises maxWidth; minWidth stays driven by
		// content.
		if(this instanceof TableCellBox) {
		    if(cssWidth>=minWidth)maxWidth = cssWidth;
		    else  maxWidth = minWidth;			
		}
		else
		    if(cssWidth>=minWidth) {
			minWidth = cssWidth;
			if(cssWidth>maxWidth) maxWidth = cssWidth;
		    }
		    else {
			// specified width too small; use minimal width instead
			css.width = minWidth;
		    }
	    }


	    if(minWidth>maxWidth)maxWidth = minWidth;

	    minWidth += add;
	    maxWidth += add;
	    // With misc bit 8 set, minWidth is raised to maxWidth, so the box never asks to be
	    // narrower than its widest layout.
	    if((css.misc&CSSAttribs.MISC_TD_NOWRAP)!=0) {
		minWidth = maxWidth;
	    }

	    return;
	}

	// calculate break points
	calcBreaks();
	// cssLayout.breaks is a shared buffer. It grows to twice its size, at least numBreaks+1 and at
	// least 10, so getBreaks can fill it.
	if(numBreaks>=cssLayout.breaks.length) {
	    int l = cssLayout.breaks.length * 2;
	    if(numBreaks>=l)l = numBreaks+1;
	    if(l<10)l = 10;
	    cssLayout.breaks = new int[l];
	}
	int[] br = cssLayout.breaks;
	getBreaks(br, 0);

	// Example: breaks {30, -50, 80} with totalWidth 100. maxWidth is the widest span between
	// forced breaks, 50. minWidth is the widest span between any two breaks, 30, and drops to 29
	// because maxWidth differs from totalWidth.
	if(numBreaks>0) {
	    int prev  = 0;
	    for(int i = 0;i<numBreaks;i++) {
		if(br[i]<0) {
		    int d = -br[i]-prev;
		    if(d>maxWidth)maxWidth = d;
		    prev = -br[i];
		}
	    }
	    if(totalWidth-prev>maxWidth)maxWidth = totalWidth-prev;

	    prev = br[0];
	    if(prev<0)prev = -prev;
	    minWidth = prev;

	    for(int i = 1;i<numBreaks;i++) {
		int d = br[i];
		if(d<0)d = -d;
		if(d-prev>minWidth)
		    minWidth = d-prev;
		prev = d;
	    }

	    if(totalWidth-prev>minWidth)minWidth=totalWidth-prev;

	    // ok, compensation for rounding
	    if(maxWidth!=totalWidth)
		minWidth--;
	}
	else {
	    // single chunk; max and min are equal
	    if(totalWidth>minWidth)
		maxWidth = minWidth = totalWidth;
	}


	// handle floaters
	CSSBox x = first;
	while(x!=null) {
	    if(x.getType()==2) {
		CSSBox xx = ((FloatBox) x).getBlock();
		xx.calcMinMaxWidths();
		if(xx.minWidth>minWidth)minWidth= xx.minWidth;
	    }

            if((x instanceof InlineBox) && ((InlineBox) x).first!=null) {
                // in case of inlines - go deeper.
                x = ((InlineBox) x).first;
                continue;
            }

	    if(x.next!=null) {
		x = x.next;
	    }
	    else {
		CSSBox xx = x.parentBox;
		if(xx==this)break;
		x = xx.next;
	    }
	}

	if(cssWidth>0) {
	    if(this instanceof TableCellBox) {
                 if(cssWidth>=minWidth)maxWidth = cssWidth;
                 else  maxWidth = minWidth;
             }
	     else
		 if(cssWidth>=minWidth) {
		     minWidth = cssWidth;
		     if(cssWidth>maxWidth) maxWidth = cssWidth;
		 }
		 else {
		     // Unlike the pure block branch, a width smaller than the content is dropped here, not
		     // raised, unless misc bit 0x80 is set.
		     if((css.misc&CSSAttribs.MISC_OVERFLOW_HIDDEN)==0)		    
			 css.width = CSSAttribs.AUTO; // never mind
		 }
	}

	if(minWidth>maxWidth)maxWidth = minWidth;

	minWidth += add;
	maxWidth += add;
	if((css.misc&CSSAttribs.MISC_TD_NOWRAP)!=0) {
	    minWidth = maxWidth;
	}
    }


    public void layout(int indent, int availableHeight, FloatManager floatManager) {
	this.floatManager = floatManager;

	int leftAdd = css.border_left_width+css.padding_left;
	int rightAdd = css.border_right_width+css.padding_right;
	int mrginx = 0;
	int mrgindx = 0;

	if(css.position==6) {
	    width = indent;
	}
	else if(css.width!=CSSAttribs.AUTO && css.display!=54) {

	    // width in %?
	    if((css.percentage_flag&CSSAttribs.PERCENTAGE_WIDTH)!=0) {
		// Example: 50% of an indent of 400 with 10 of borders and padding gives a width of 210.
		// With both margins unset, each margin becomes 95.
		width = leftAdd+rightAdd+css.width*indent/100;

		if(css.margin_left!=CSSAttribs.AUTO || css.margin_right!=CSSAttribs.AUTO) {
		    if(css.margin_left!=CSSAttribs.AUTO)mrginx = css.margin_left;
		    if(css.margin_right!=CSSAttribs.AUTO)mrgindx = css.margin_right;
		    // over-constrained, so consider direction
		    if(width+mrginx+mrgindx<indent) {
			mrgindx = indent-width-mrginx;
		    } else if(width+mrginx+mrgindx>indent) {
			if(width>=indent) {
			    mrginx = mrgindx = 0;
			} else if(width+mrginx>=indent) {
			    mrgindx = 0;
			    mrginx = indent-width;
			} else {
			    mrgindx = indent-width-mrginx;
			}
		    }
		}
		else {
		    int margin = (indent-width)/2;
		    mrginx = mrgindx = margin;
		}

		// A width below minWidth is widened, and the right margin gives up the difference,
		// possibly going negative.
		if(width<minWidth) { // no resizing because of width value?
		    mrgindx-=(minWidth-width);
		    width = minWidth;
		}
	    }
	    else {

		width = css.width+leftAdd+rightAdd;
		if(width<minWidth)width=minWidth;

		if(css.margin_left!=CSSAttribs.AUTO || css.margin_right!=CSSAttribs.AUTO) {
		    if(css.margin_left!=CSSAttribs.AUTO)mrginx = css.margin_left;
		    if(css.margin_right!=CSSAttribs.AUTO)mrgindx = css.margin_right;
		    // over-constrained, so consider direction
		    if(width+mrginx+mrgindx<indent) {
			mrgindx = indent-width-mrginx;
		    } else if(width+mrginx+mrgindx>indent) {
			if(width>=indent) {
			    if(minWidth==maxWidth) {
				// fixed width
				mrginx = 0;
				mrgindx = indent-width-mrginx;
			    }
			    else
				mrgindx = mrginx = 0;
			} else if(width+mrginx>=indent) {
			    mrgindx = 0;
			    mrginx = indent-width;
			} else {
			    mrgindx = indent-width-mrginx;
			}
		    }
		}
		else {
		    int margin = (indent-width)/2;
		    mrginx = mrgindx = margin;
		}
	    }
	}
	else {
	    if(css.margin_left!=CSSAttribs.AUTO || css.margin_right!=CSSAttribs.AUTO) {
		if(css.margin_left!=CSSAttribs.AUTO) {
		    mrginx = css.margin_left;			
		    if((css.percentage_flag&CSSAttribs.PERCENTAGE_MARGIN_LEFT)!=0) {
			mrginx = mrginx*indent/100;
		    }
		}
		if(css.margin_right!=CSSAttribs.AUTO) {
		    mrgindx = css.margin_right;
		    if((css.percentage_flag&CSSAttribs.PERCENTAGE_MARGIN_RIGHT)!=0) {
			mrgindx = mrgindx*indent/100;
		    }
		}
		// over constrained, so width is ignored 
		width = indent-mrginx-mrgindx;
	    }
	    else {
		width = indent;
	    }

	    // Floated boxes shrink to maxWidth; the width saved moves to the right margin.
	    if((css.do_floats&(CSSAttribs.FLOATS_LEFT | CSSAttribs.FLOATS_RIGHT))!=0) {
		// sizes to fit algorithm; we do not 
		// calculate sizes here, but use container
		// relative size and transfer later the extra width 
		// to the right hand side margin
		if(width>maxWidth) {
		    mrgindx+=width-maxWidth;
		    width = maxWidth;
		}
	    }
	}

	ox += mrginx;

	// Float manager coordinates now match this box's content area. The translate at the end undoes
	// this and must stay paired with it.
	floatManager.translate(mrginx+leftAdd, -mrgindx-rightAdd);
	int topAdd = css.border_top_width+css.padding_top;
	int bottomAdd = css.border_bottom_width+css.padding_bottom;
	// preIndent is the resolved specified height, or -1 when there is none or it cannot be
	// resolved.
	int preIndent = -1;

	if(css.height!=CSSAttribs.AUTO) {
	    if((css.percentage_flag&CSSAttribs.PERCENTAGE_HEIGHT)!=0) {
	       

                 if(this instanceof TableCellBox) {
                     // percent height of cells is only used if height of
                     // the outermost table is specified and availableHeight is not negative
                     CSSBox superBox = this.parentBox;
                     // The loop keeps the last TableBox found, which is the outermost enclosing
                     // table.
                     CSSBox table = null;
                     while(superBox!=null) {
                          if(superBox instanceof TableBox) {
                               table = superBox;
                          }
			  superBox = superBox.parentBox;
                     }
                     if(table!=null && table.css.height!=CSSAttribs.AUTO) {
                          if(availableHeight>=0) {
                              preIndent = css.height*availableHeight/100;
                          }
		     }
                }
                else {
                     if(availableHeight>0) {
                          preIndent = css.height*availableHeight/100;
                     }
		}
	    }
	    else
		preIndent = css.height;
	}

	sizeLines = 0;
	_lineBoxIndex = 0;


	if(isPureBlock) {
	    // blocks flow one after another
	    int innerWidth = width-leftAdd-rightAdd;

	    height = topAdd;
	    floatManager.advance(topAdd);

	    // used for collapsing margins
	    int prevBottomMargin = 0;

	    CSSBox x = first;
	    while(x!=null) {
		if(x.getType()==2) {
		    FloatBox box = (FloatBox) x;
		    addFloater(box.getBlock());
		    floatManager.advance(0);		   
		}
		else {

		    // handle clearing
		    if((x.css.do_floats&CSSAttribs.FLOATS_CLEAR_LEFT)!=0) {
			height+=floatManager.clearLeft();
		    }
		    if((x.css.do_floats&CSSAttribs.FLOATS_CLEAR_RIGHT)!=0) {
			height+=floatManager.clearRight();
		    }
		    int curIndent = innerWidth;
		    if(floatManager.hasActiveFloaters()) {
			curIndent = floatManager.getAvailableWidth();
		    }
		    if(curIndent>innerWidth)curIndent = innerWidth;

		    // figure out how much top margin we should use 
		    if(prevBottomMargin<x.css.margin_top)prevBottomMargin = x.css.margin_top;
		    height+=prevBottomMargin;
		    floatManager.advance(prevBottomMargin);

		    x.oy = height;
		    x.ox = leftAdd;

		    int hi = preIndent;
		    if(hi<0)hi = availableHeight;
		    x.layout(innerWidth, hi-topAdd-bottomAdd, floatManager);

		    // center or right-align tables within a block
		    if(x instanceof TableBox) {
			if(x.width<curIndent) {
			    // Tables center when text_align is 2 or the table's misc bit 0x40 is set, and go
			    // right when text_align is 3.
			    if(css.text_align!=2 && (x.css.misc&CSSAttribs.MISC_BLOCK_CENTER)==0) {
				if(css.text_align==3) {
				    // right
				    x.ox+=curIndent-x.width;
				}
			    }
			    else {
				// center
				x.ox+=(curIndent-x.width)/2;
			    }
			}
		    }

		    // A negative top margin moves the box up so it overlaps what came before.
		    if(x.css.margin_top<0 && x.css.margin_top!=CSSAttribs.AUTO) {
			// move box up a bit
			x.oy+=x.css.margin_top;
			height+=x.height+x.css.margin_top;
			floatManager.advance(x.css.margin_top);
		    }
		    else {
			height+=x.height;
		    }
		    

		    // Negative bottom margins do not collapse; they count as 0.
		    if(x.css.margin_bottom>=0)
			prevBottomMargin = x.css.margin_bottom;
		    else
			prevBottomMargin = 0;
		}
		x = x.next;
	    }

	    // add collapsed bottom margin
	    height+=prevBottomMargin;
	    floatManager.advance(prevBottomMargin);
	}
	else {

	    // layout inlines
	    int hi = preIndent;
	    if(hi<0)hi = availableHeight;
	    // calcBreaks runs while height and width hold content-box sizes; width is restored right
	    // after and height is reset.
	    height = hi-topAdd-bottomAdd;
	    width-=leftAdd+rightAdd;
	    calcBreaks();
	    width+=leftAdd+rightAdd;

	    height = topAdd;
	    floatManager.advance(topAdd);

	    int bc = numBreaks;
	    int[] br = new int[1+bc];
	    getBreaks(br, 0);

	    int line1 = 0; // start of the current line
	    int i = 0; // current break point
	    int restart = 0; // break point to resume from when new floaters appear
	    // br holds break positions in chunk coordinates; a negative entry marks a forced break at
	    // its absolute value. The extra slot ends the run at totalWidth, so the last chunk is
	    // always flushed.
	    br[bc] = totalWidth;

	    lastProcessedChild = null;
	    lastPosition = 0;
	    totalSkipped = 0;

	    while(i<=bc) {
		int line2 = br[i];

		if(line2<0) {
		    // forced line break
		    line2 = -line2;
		    // Forced breaks get one extra pixel of tolerance before being pushed back.
		    if(line2-line1>floatManager.getAvailableWidth()+1) {
			// too wide; end the line at the previous break point
			if(i>0) {
			    int prev = br[i-1];
			    if(prev<0)prev = -prev;
			    // If the previous break is already the line start, the oversized chunk goes on a
			    // line of its own. Backing up would make no progress and the loop would never end.
			    if(line1!=prev) {
				i--;
				line2 = prev;
			    }
			}
		    }
		    // A restart resumes at the first break after the last finished line; line1 is
		    // unchanged.
		    if(addLine(line1, line2)) {
			i = restart;
			continue;
		    }
		    line1 = line2;
		    i++;
		    restart = i;
		    continue;
		}

		if(line2-line1>floatManager.getAvailableWidth()) {
		    // not enough room on the current screen line;
		    // end the line at the previous break point
		    int next = i;
		    if(next>0) {
			int prev = br[next-1];
			if(prev<0)prev = -prev;
			if(line1!=prev) {
			    next--;
			    line2 = prev;
			}
		    }

		    // A chunk that does not fit even alone beside the floaters gets an entry with zero
		    // chunk width and the skipped height. It adds no LineBox, and painting treats it as an
		    // empty line.
		    if(next==i && floatManager.hasActiveFloaters()) {
			// nothing fits beside the floaters; move down past them
			int skip = floatManager.skipTill(line2-line1);
			if(sizeLines+LINE_BLOCK_SIZE+1>lines.length) {
			    // trivial expansion
			    int[] b = new int[lines.length*2];
			    System.arraycopy(lines, 0, b, 0, lines.length);
			    lines = b;
			}
			lines[sizeLines+CHUNK_X_OFFSET] = line1;
			lines[sizeLines+SCREEN_X_OFFSET] = 0;
			lines[sizeLines+LINE_HEIGHT_OFFSET] = skip;
			height+=skip;
			sizeLines+=LINE_BLOCK_SIZE;
			continue;
		    }

		    if(addLine(line1, line2)) {
			i = restart;
			continue;
		    }

		    // Set line1 to beginning of next line
		    line1 = line2;
		    i = next+1;
		    restart = i;
		    continue;
		}

		if(i==bc) {
		    // last chunk (or only chunk)
		    if(addLine(line1, line2)) {
			i = restart;
			continue;
		    }
		    i++;
		    continue;
		}

		i++;
	    }

	    // save line params
	    lines[sizeLines] = totalWidth;

	    // trim a bit

	    if(sizeLines+LINE_BLOCK_SIZE+1<lines.length/2 && lines.length>24) {
		// When less than half is used and the array is past its initial 24, it is halved.
		// sizeLines+1 entries are copied so the totalWidth entry survives.
		int[] b = new int[lines.length/2];
		System.arraycopy(lines, 0, b, 0, sizeLines+1);
		lines = b; 
	    }
	}

	height+=bottomAdd;
	floatManager.advance(bottomAdd);

	// misc bit 0x80 clamps the box to its specified size; paint clips to the same bounds.
	if((css.misc&CSSAttribs.MISC_OVERFLOW_HIDDEN)!=0) {
	    // limit the size to the specified width and height
	    width = css.width!=CSSAttribs.AUTO && css.width<width?css.width:width;
	    height = css.height!=CSSAttribs.AUTO && css.height<height?css.height:height;
	}
	else if(preIndent>=0 && preIndent>height && (parentBox==null || !(parentBox instanceof TableCellBox) || (css.percentage_flag&CSSAttribs.PERCENTAGE_HEIGHT)==0)) {
	    // css height is larger than actual height;  for table cells 
	    // with percentage height is ignored
	    floatManager.advance(preIndent-height);
	    // tbc_height keeps the content height before the cell is stretched to the specified
	    // height.
	    if(this instanceof TableCellBox) {
		((TableCellBox) this).tbc_height = height;
	    }
	    height = preIndent;
	}

	floatManager.translate(-mrginx-leftAdd, mrgindx+rightAdd);

	this.floatManager = null;

	if(markerBefore!=null) {
	    FloatManager tmp = new FloatManager(0,markerBefore.maxWidth);
	    // The marker is laid out alone at its max width. It sits 5 pixels to the right of the box
	    // when directionFlag is 1, otherwise just left of the box.
	    markerBefore.layout(markerBefore.maxWidth, -1, tmp);
	    if(css.directionFlag==CSSAttribs.DIR_RTL_SET)
		markerBefore.ox = ox+width+5;
	    else
		markerBefore.ox = -markerBefore.width;
	    markerBefore.oy = 0;
	}

	if(element!=null && element.tagId==42) {
	    int eff = width-leftAdd-rightAdd;
	    if(this.css.text_align==3 && width<indent) {
		ox+=indent-width;
	    } else if(this.css.text_align==2 && width<indent) {
		ox+=(indent-width)/2;
	    }
	}
    }

    /** Layout a line.
     *
     * @return true if new floaters were found and the line layout
     *         has to be restarted, false otherwise.
     */

    private final boolean addLine(int line1, int line2) {
	int chunkWidth = line2-line1;

	LineBox lbox = new LineBox();

	getChunkDescentAscent(line1, chunkWidth, lbox);

	// Measuring the chunk brought in floaters the line did not allow for. The line is dropped and
	// the chunk walk state is reset, so the caller must lay it out again from its restart index.
	if(floatManager.containsNewFloaters()) {
	    floatManager.advance(0);
	    lastProcessedChild = null;
	    lastPosition = 0;
	    return true; // restart after this line
	}

	// The +1 keeps a free slot for the trailing totalWidth entry written after the last line.
	if(sizeLines+LINE_BLOCK_SIZE+1>lines.length) {
	    // trivial expansion
	    int[] b = new int[lines.length*2];
	    System.arraycopy(lines, 0, b, 0, lines.length);
	    lines = b; 
	}

	if(_lineBoxIndex==_lineBoxArray.length) {
	    // trivial expansion
	    LineBox[] b = new LineBox[_lineBoxArray.length*2];
	    System.arraycopy(_lineBoxArray, 0, b, 0, _lineBoxArray.length);
	    _lineBoxArray = b; 			
	}

	int floatX = floatManager.getAvailableX();
	int floatWidth = floatManager.getAvailableWidth();

	// Text-align 3 puts the chunk at the right and 2 centers it, both within the span left free by
	// floaters.
	lines[sizeLines+CHUNK_X_OFFSET] = line1;
	// take care of alignment
	if(css.text_align==3 && chunkWidth<floatWidth)
	    lines[sizeLines+SCREEN_X_OFFSET]=floatX+floatWidth-chunkWidth;
	else
	    if(css.text_align==2 && chunkWidth<floatWidth)
                 lines[sizeLines+SCREEN_X_OFFSET]=floatX+(floatWidth-chunkWidth)/2;
	    else
		lines[sizeLines+SCREEN_X_OFFSET]=floatX;

	lbox.doneLine();

	int off = CSSBox.unwrapLineHeight(lbox.getLineParameters());
	lines[sizeLines+LINE_HEIGHT_OFFSET] = off;
	floatManager.advance(off);

	height += off;
	_lineBoxArray[_lineBoxIndex++] = lbox;
	sizeLines+=LINE_BLOCK_SIZE;
	return false;
    }

    /**
     * Lays out a floating box and registers it with the float manager
     * used by the current layout.
     */

    final void addFloater(CSSBox subBox) {
	FloatManager manager = floatManager;
	if(manager==null)return;

	// Floaters already registered are skipped, so restarting a line does not lay them out twice.
	if(manager.contains(subBox)) return;

	// the float's block starts at its own origin; only the top margin
	// is added to its y offset.
	int hadd = css.border_left_width+css.padding_left+css.border_right_width+css.padding_right;
	int indent = width-hadd;

	subBox.ox = 0;
	subBox.oy = 0;
	if(subBox.css.margin_top>0) 	subBox.oy+=subBox.css.margin_top;
	subBox.calcMinMaxWidths();
	// The float gets its own float manager and no height limit.
	subBox.layout(indent, -1, new FloatManager(0, indent));
	if(!(subBox instanceof TableBox)) {
	    subBox.height-=subBox.css.border_bottom_width+subBox.css.border_bottom_width;
	}				
	manager.addFloater(subBox);     
    }

    // -- API for text selection

    /** Returns line index number. <code>absoluteY</code> is
     * relative to 0. */

    int getLineNumber(int absoluteY) {
	if(isPureBlock) {
	    return -1;
	}
	absoluteY-=(css.padding_top+css.border_top_width);
	if(absoluteY<0)return -1;
	int h = 0;
	int i;
	for(i = 0;i<_lineBoxIndex;i++) {
	    h+=lines[i*LINE_BLOCK_SIZE+LINE_HEIGHT_OFFSET];
	    if(h>=absoluteY) return i;
	}
	// A point in the bottom padding maps to _lineBoxIndex, one past the last line.
	if(h+css.padding_bottom>absoluteY) return i;

	return -1;
    }

    CSSBox getRightmostBoxInLine(int lineIndex, Point pp) {
	if(lineIndex<0 || lineIndex+LINE_ARRAY_SIZE>lines.length)
	    return null;

	int relY = css.border_top_width+css.padding_top;
	int lineHeight = 0;
	for(int i = 0;i<=lineIndex;i++) {
	    lineHeight = lines[i*LINE_BLOCK_SIZE+LINE_HEIGHT_OFFSET];
	    relY+=lineHeight;
	}
	// Half the line height is taken back so the probe point lies inside the line, not on its
	// bottom edge.
	relY-=lineHeight/2; // should be sure to point inside the line
	// Uses the next entry's chunk start, which for the last line is the trailing totalWidth.
	int relX = lines[(lineIndex+1)*LINE_BLOCK_SIZE+CHUNK_X_OFFSET]-lines[lineIndex*LINE_BLOCK_SIZE+CHUNK_X_OFFSET]-1;

	CSSBox x = getBoxAt(relX, relY, pp);
	pp.x = lines[lineIndex*LINE_BLOCK_SIZE+CHUNK_X_OFFSET]+relX;
	return x;		
    }

    CSSBox getLeftmostBoxInLine(int lineIndex, Point pp) {
	if(lineIndex<0 || lineIndex+LINE_BLOCK_SIZE+CHUNK_X_OFFSET>lines.length)
	    return null;

	int relY = css.border_top_width+css.padding_top;
	int lineHeight = 0;
	for(int i = 0;i<=lineIndex;i++) {
	    lineHeight = lines[i*LINE_BLOCK_SIZE+LINE_HEIGHT_OFFSET];
	    relY+=lineHeight;
	}
	relY-=lineHeight/2; // should be sure to point inside the line
	int relX = css.padding_left+ox+lines[lineIndex*LINE_BLOCK_SIZE+SCREEN_X_OFFSET]+1;

	CSSBox x = getBoxAt(relX, relY, pp);
	pp.x = lines[lineIndex*LINE_BLOCK_SIZE+CHUNK_X_OFFSET];
	return x;
    }

    void findAbsolutePosition(Point pp) {

	if(!isPureBlock) {
	    int lineY = 0;
	    for(int i = 0;i<sizeLines;i+=LINE_BLOCK_SIZE) {
		int screenLeft = lines[i+CHUNK_X_OFFSET];
		// Converts a chunk coordinate into a screen position within the line that holds it.
		int screenRight = lines[i+CHUNK_X_OFFSET+LINE_BLOCK_SIZE];
		if(pp.x>=screenLeft && pp.x<screenRight) {
		    pp.x-=screenLeft;
		    pp.x+=lines[i+SCREEN_X_OFFSET];
		    pp.y+=lineY;
		    break;
		}
		lineY+=lines[i+LINE_HEIGHT_OFFSET];
	    }

	    pp.x+=css.padding_left+css.border_left_width;
	    pp.y+=css.padding_top+css.border_top_width;
	}

	pp.x+=ox;
	pp.y+=oy;

	// For positions 125, 126 and 6 the offsets are not combined with the ancestors' offsets.
	if(css.position!=125 && css.position!=126 && css.position!=6) {
	    if(parentBox!=null)parentBox.findAbsolutePosition_int(pp);
	}
    }

    void findAbsolutePosition_int(Point pp) {
	findAbsolutePosition(pp);
    }

    void findBoundingBox(Rectangle bounds) {
	Point pp = new Point();
	findAbsolutePosition(pp);
	bounds.x = pp.x;
	bounds.y = pp.y;
	bounds.width = width;
	bounds.height = height;		
    }

    void recordBoundingBoxForInline(Rectangle bounds, int offset, int length) {
	int relY = 0;
	int allY = -1;
	for(int i = 0;i<sizeLines;i+=LINE_BLOCK_SIZE) { 
	    int chunkLeft = lines[i+CHUNK_X_OFFSET];
	    int chunkRight = lines[i+CHUNK_X_OFFSET+LINE_BLOCK_SIZE];
	    // A range that spans lines gets the full box width, from the top of its first line to the
	    // bottom of its last.
	    if(allY>=0) {
		// already started 
		if(chunkRight+1>=offset+length) {
		    // ended
		    bounds.x = 0;
		    bounds.width = width;
		    bounds.y = allY;
		    bounds.height = relY-allY+lines[i+LINE_HEIGHT_OFFSET];
		    break;
		}
	    } 
	    else if(offset>=chunkLeft && offset<chunkRight) {
		// starts here?
		// WARN hack 1 pixel. We have to add +1 to chunkRight because 
		// breaker has -1 offset to compensate for rounding errors.
		if(offset+length<=chunkRight+1) {
		    // box is inside this chunk
		    bounds.x = lines[i+SCREEN_X_OFFSET]+offset-chunkLeft;
		    bounds.width = length;
		    bounds.y = relY;
		    bounds.height = lines[i+LINE_HEIGHT_OFFSET];
		    break;
		}
		// not done yet
		allY = relY;
	    }
	    relY+=lines[i+LINE_HEIGHT_OFFSET];
	}

	if(bounds.width>0) {
	    bounds.x+=ox+css.border_left_width+css.padding_left;
	    bounds.y+=oy+css.border_top_width+css.padding_top;
	}
    }

    CSSBox getBoxAt(int absoluteX, int absoluteY, Point pp) {
	if(isPureBlock) {
	    CSSBox x = first;
	    while(x!=null) {
		// skip boxes held out of flow
		if(x.css.position==125) {    
		    x = x.next;
		    continue;
		}

		// Children are in vertical order: those ending above the point are skipped, and the search
		// stops at the first child starting below it.
		if(x.oy+x.height<=absoluteY) {
		    x = x.next;
		    continue;
		}

		if(x.oy>absoluteY) break;

		CSSBox y = x.getBoxAt(absoluteX-x.ox, absoluteY-x.oy, pp);
		if(y!=null)return y;

		if(x.css.clip!=null) {
		    if(absoluteX<x.ox+x.css.clip.left || absoluteX>=x.ox+x.css.clip.right || absoluteY<x.oy+x.css.clip.top || absoluteY>=x.oy+x.css.clip.bottom) {
			x = x.next;
			continue;
		    }		    
		}
		else
		    if(absoluteX<x.ox || absoluteX>=x.ox+x.width || absoluteY<x.oy || absoluteY>=x.oy+x.height) {
			x = x.next;
			continue;
		    }
		// The point is inside a child but hit nothing deeper, so this box is returned.
		break;
	    }
	}
	else {
	    // inline level box

	    int relX = css.border_left_width+css.padding_left;
	    int relY = css.border_top_width+css.padding_top;
	    int lineHeight = 0;

	    for(int i = 0;i<sizeLines;i+=LINE_BLOCK_SIZE) {
		int chunkLeft = relX+lines[i+SCREEN_X_OFFSET];
		int chunkStart = lines[i+CHUNK_X_OFFSET];
		int chunkWidth = lines[i+CHUNK_X_OFFSET+LINE_BLOCK_SIZE]-chunkStart;
		lineHeight = lines[i+LINE_HEIGHT_OFFSET];
		if(absoluteX>=chunkLeft && absoluteX<chunkLeft+chunkWidth &&
		   absoluteY>=relY && absoluteY<relY+lineHeight) {
		    return super.getBoxAt(absoluteX-chunkLeft+chunkStart, absoluteY-relY, pp);
		}
		relY+=lineHeight;
	    }
	}

	pp.x = absoluteX;
	pp.y = absoluteY;
	return this;
    }

    // -- painting

    public void paint(Graphics g) {
	Graphics g2 = g;
	try {

	    CSSRect cl = css.clip;
	    if(cl!=null) {
		// The derived Graphics must be disposed in the finally block; the original g never is.
		g2 = g.create(0,0,width,height);
		g2.clipRect(cl.left, cl.top, cl.right-cl.left, cl.bottom-cl.top);
	    }
	    else if((css.misc&CSSAttribs.MISC_OVERFLOW_HIDDEN)!=0) {
		g2 = g.create(0,0,width,height);			
	    }

	    Rectangle clip = g2.getClipBounds();

	    if((css.misc&CSSAttribs.MISC_VISIBILITY)!=0) {
		// The top box's background is not painted here.
		if(cssLayout.topBox!=this)super.paintBackground(g2,clip, 0, 0, width, height, 0); // background
		paintBorders(g2, clip, 0, 0, width, height, css.border_top_width>0 && css.border_top_style!=8, css.border_bottom_width>0 && css.border_bottom_style!=8, css.border_left_width>0 && css.border_left_style!=8, css.border_right_width>0 && css.border_right_style!=8); // border
	    }

	    OutlinePainter oPainter = cssLayout.outlinePainter;

	    if(isPureBlock) {
		CSSBox x = first;
		while(x!=null) {
		    if(x.css.position==125) {	
			x = x.next;
			continue;
		    }
		    if(x.oy+x.height<clip.y) {
			x = x.next;
		    }
		    else {
			if(x.oy>clip.y+clip.height)break;
			oPainter.drawBox(g2, x, x.ox,x.oy);
			x = x.next;
		    }
		}
	    }
	    else {
		// draw lines
		int relX = css.border_left_width+css.padding_left;
		int relY = css.border_top_width+css.padding_top;
		// Inside a FloatBox the top border is not added to the line offset.
		if(parentBox instanceof FloatBox)relY = css.padding_top;
		int h = 0;
		for(int i = 0, j = 0;i<sizeLines;i+=LINE_BLOCK_SIZE) {
		    h = lines[i+LINE_HEIGHT_OFFSET];
		    if(relY+h<clip.y) {
			relY+=h;
		    }
		    else {
			if(relY>clip.y+clip.height)break;
			// Zero-width chunks, such as the rows skipped beside floaters, only advance the y
			// position.
			if(lines[i+CHUNK_X_OFFSET+LINE_BLOCK_SIZE]==lines[i+CHUNK_X_OFFSET]) {
			    relY+=h;
			}
			else {
		    
			    oPainter.translate(g2, relX-lines[i+CHUNK_X_OFFSET]+lines[i+SCREEN_X_OFFSET], relY);
			    if(j<_lineBoxArray.length)
				super.paintChildren(g2, lines[i+CHUNK_X_OFFSET], lines[i+CHUNK_X_OFFSET+LINE_BLOCK_SIZE]-lines[i+CHUNK_X_OFFSET],_lineBoxArray[j]);

			    oPainter.translate(g2, -relX+lines[i+CHUNK_X_OFFSET]-lines[i+SCREEN_X_OFFSET], -relY);

			    relY+=h;
			}
		    }				
		    if(lines[i+CHUNK_X_OFFSET+LINE_BLOCK_SIZE]!=lines[i+CHUNK_X_OFFSET])j++;
		}
	    }

	    if(markerBefore!=null)
		oPainter.drawBox(g2, markerBefore, markerBefore.ox,0);
	}
	finally {
	    if(g2!=g)g2.dispose();
	}
    }

    CSSBox findChildByIndex(int index, int depth) {
	Point pp = new Point(); // non-absolute correction

	return first.findChildByIndex_r(index, depth, pp);
    }

    public boolean hasMoreThanOneChild() {
	return first!=null && first.next!=null;
    }
}
