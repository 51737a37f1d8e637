package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/*
A positioned box is a wrapper for CSSBox's which are positioned
via the CSS position property.

Its attributes are taken from the attributes of the wrapped boxes, i.e.:
position, left, right, z-index and margins (which are treated like left and
right).
*/

class PositionedBox extends BlockBox {
    //The children are positioned inside their parent
    Vector children = new Vector();
    //The box list in which this box occurs
    BoxList list;
    //true for a wrapper box created around another box
    boolean dummy = false;

    private CSSBox wrapped;

    //The box which precedes this box in document order
    CSSBox previousSibling;
	
    private FloatPainter floats = new FloatPainter();

    /**
     * Constructor for a box that is itself positioned. A nonzero margin is folded into the offset
     * on the same side. A defined left margin wins over the right one, and top over bottom, so at
     * most one margin per axis is folded. Example: left 10 and margin-left 5 give left 15. A zero
     * margin is left as it is.
     */
    PositionedBox (DElement e, CSSAttribs a, CSSLayout layout, byte type, CSSBox previousSibling) {
	super (e,a,layout,type);

	//margins are treated like left and right
	if          (a.margin_left != CSSAttribs.AUTO) { // margin_left defined
	    if      (a.margin_left != 0) {
		if (a.left == CSSAttribs.AUTO) {     // and a.left not defined 
		    a.left = a.margin_left;  //  => set a.left to margin_left
		} else {
		    a.left += a.margin_left; //  =>increment a.left by a.margin_left
		}
		// The margin is cleared so it counts only once, inside the offset.
		a.margin_left = CSSAttribs.AUTO;
	    }
	} else if   (a.margin_right != CSSAttribs.AUTO && a.margin_right != 0) { // same again
	    if (a.right == CSSAttribs.AUTO) {  
		a.right = a.margin_right;
	    } else {
		a.right += a.margin_right;
	    }
	    a.margin_right = CSSAttribs.AUTO;
	}
	if          (a.margin_top != CSSAttribs.AUTO) { // margin_top defined
	    if      (a.margin_top != 0) {
		if (a.top == CSSAttribs.AUTO) {      // and a.top not defined 
		    a.top = a.margin_top;    //  => set a.top to margin_top
		} else {
		    a.top += a.margin_top;   //  =>increment a.top by a.margin_top
		}
		a.margin_top = CSSAttribs.AUTO;
	    }
	} else if   (a.margin_bottom != CSSAttribs.AUTO && a.margin_bottom != 0) { // same again
	    if (a.bottom == CSSAttribs.AUTO) {  
		a.bottom = a.margin_bottom;
	    } else {
		a.bottom += a.margin_bottom;
	    }
	    a.margin_bottom = CSSAttribs.AUTO;
	}

	floats = new FloatPainter();
	this.previousSibling = previousSibling;
    }

    // construct the extra positioned box that wraps a styled box
    PositionedBox (CSSBox box, BoxList list) {
	// The wrapper has no element or layout of its own. dummy makes hit testing and painting use
	// the wrapped box instead of this one.
	super (null, null, null, (byte) 0);
	dummy = true;
	if (box != null) {
	    CSSAttribs a = box.css;
	    // Only the positioning fields are copied. Here left and right take the margins, while top
	    // and bottom are copied unchanged.
	    css = new CSSAttribs (box.cssLayout.sdata, null);
	    css.position = a.position;
	    css.left = a.left;
	    if (a.margin_left != CSSAttribs.AUTO && a.margin_left != 0) {
		css.left = (css.left == CSSAttribs.AUTO) ? a.margin_left : css.left + a.margin_left;
	    }
	    css.top = a.top;
	    css.right = a.right;
	    if (a.margin_right != CSSAttribs.AUTO && a.margin_right != 0) {
		css.right = (css.right == CSSAttribs.AUTO) ? a.margin_right : css.right + a.margin_right;
	    }
	    css.bottom = a.bottom;
	    css.display = a.display;
	    css.width = a.width;
	    css.percentage_flag = a.percentage_flag;
	    css.z_index = a.z_index;
	}
	wrapped = box;
	this.list = list;
    }

    /**
     * A wrapper forwards visibility only to the wrapped box. Otherwise this box and every child
     * get it, and the children always get place set.
     */
    void propagateVisibility (short vis, boolean place) {
	if (wrapped == null) {
	    super.propagateVisibility (vis, place);
	    
	    Enumeration e = children.elements();
	    while (e.hasMoreElements()) {
		((CSSBox)e.nextElement()).propagateVisibility(vis,true);
	    }
	} else { 
	    wrapped.propagateVisibility(vis,place);
	}
    }

    /**
     * Shifts this box and every descendant by the same delta. Nested positioned boxes recurse so
     * that their own children move too.
     */
    void changeTopAndLeft (int deltax, int deltay) {
	oy += deltay;
	ox += deltax;
	if (wrapped != null) {
	    wrapped.oy += deltay;
	    wrapped.ox += deltax;
	}
	for (Enumeration e = children.elements(); 
	     e.hasMoreElements();) {
	    Object o = e.nextElement();
	    if (o instanceof PositionedBox) {
		((PositionedBox)o).changeTopAndLeft(deltax,deltay);
	    } else {
		((CSSBox)o).oy += deltay;
		((CSSBox)o).ox += deltax;
	    }
	}
    }

    // replaces an inline parent box with a block box,
    // but only for position:absolute boxes
    void setParentBox(CSSBox parent) {
	super.setParentBox (parent);
	if ((parentBox.getType()==0)
	    && (css.position==126))
	    parentBox = ((InlineBox)parentBox).inline2Block();
    }

    /**
     * Replaces old with nu, either as the wrapped box or anywhere in the child tree, depth first,
     * and stops at the first match. The replacement joins this box's list.
     */
    boolean substitute (CSSBox old, CSSBox nu) {
	if (wrapped == old) {
	    wrapped = nu;
	    return true;
	} else {
	    for (int i = 0; i < children.size(); i++) {
		PositionedBox t = (PositionedBox)children.elementAt(i);
		if (t == old) {
		    ((PositionedBox) nu).list = list;
		    children.setElementAt (nu, i);
		    return true;
		}
		if (t.substitute (old, nu)) return true;
	    }
	    return false;
	}
    }

    /**
     * Drops the wrapped box and empties the whole subtree, clearing the children first.
     */
    void clear() {
	wrapped = null;
	for (int i = 0; i < children.size(); i++) {
	    PositionedBox t = (PositionedBox)children.elementAt(i);
	    t.clear();
	}
	children.removeAllElements();
    }

    /**
     * Inline boxes are tested by their bounding box instead of ox, oy, width and height. With a
     * clip, only the clip rectangle counts, not the box size. The point passed on is relative to
     * the box origin.
     */
    private CSSBox hitTestBox (int x,int y, Point xy, CSSBox t) {
	int ox = t.ox,
	    oy = t.oy,
	    width = t.width,
	    height = t.height;
	
	if(t.getType() == 0) {
	    InlineBox iBox = (InlineBox) t;
	    Rectangle r = new Rectangle();

	    iBox.findBoundingBox(r);
	    ox = r.x;
	    oy = r.y;
	    width = r.width;
	    height = r.height;
	}

	CSSBox retval = null;
	//If clip exists then only return box when it is
	//in the "clip rectangle"
	CSSRect clip = t.css.clip;
	if(clip != null) {
	    if(x >= ox+clip.left &&
	       y >= oy+clip.top  &&
	       x < ox+clip.right &&
	       y < oy+clip.bottom) {
		retval = t.getBoxAt (x-ox,y-oy,xy);
	    }
	    else
		retval = null;
	}
	//if no clip box exists
	else if (x >= ox && 
		 y >= oy && 
		 x < ox+width && 
		 y < oy+height) {
	    retval = t.getBoxAt (x-ox,y-oy,xy);
	}
	return retval;
    }

    /**
     * Children are kept in ascending z-index, so walking from the end finds the topmost hit first.
     * The box itself is tested only when no child was hit.
     */
    CSSBox _getBoxAt (int x, int y, Point xy) {
	CSSBox retval = null;
	CSSBox t = wrapped;
	if (t==null) {
	    int i;
	    for (i = children.size()-1;i >= 0 && retval == null; i--) {
		// descend in reverse z-index order
		retval = ((PositionedBox)children.elementAt(i))
		    ._getBoxAt(x, y, xy);
	    }
	}
	// A dummy without a wrapped box has nothing of its own to hit.
	if (!dummy) t = this;
	if ( (retval == null) && (t != null) 
	     && isPaintable (t)
	     && !isClippedByAncestors (x, y, t)) {
	    retval = hitTestBox(x,y,xy,t);
	}
	return retval;
    }

    /**
     * Inline boxes get no outline here. Clips are applied to a copy of the graphics, so the
     * caller's clip stays unchanged.
     */
    private void paintOutline (Graphics g, CSSBox t) {
	if (t != null && isPaintable (t) && t.getType()  != 0) {
	    Graphics g2 = g.create();
	    applyAncestorClips (g2, t); 
	    g2.clipRect (t.ox, t.oy, t.width, t.height);
	    t.cssLayout.outlinePainter.drawBox (g2, t, t.ox, t.oy);
	    g2.dispose();
	}
    }

    /**
     * Paint order follows z-index: children with negative z-index first, then this box, then the
     * rest. This relies on add keeping the children sorted.
     */
    void _paint (Graphics g) {
	if (wrapped != null) {
	    paintOutline (g, wrapped);
	} else {
	    int i;
	    int n = children.size();
	    for (i = 0; i < n; i++) {
		PositionedBox p = (PositionedBox)children.elementAt(i);
		// i stops at the first non-negative z-index, and the second loop starts from there.
		if (p.css.z_index >= 0) break;
		p._paint(g);
	    }
	    if (!dummy) {
		paintOutline (g, this);
	    }
	    for (;i < n; i++) {			
			((PositionedBox)children.elementAt(i))._paint (g);
	    }
	}
    }
    
    // answers whether the box and all its ancestors are static
    // or have the misc flag 1 set
    private boolean isPaintable (CSSBox t) {
	// Fails as soon as one box in the chain is non-static and lacks bit 1 of misc. A null box
	// counts as paintable.
	while (t != null) {
	    if (t.css.position != 124
		&& (t.css.misc & CSSAttribs.MISC_VISIBILITY) == 0) {
		return false;
	    }
	    t = t.getParentBox();
	}
	return true;
    }

    // applies the clip rectangles of the non-static ancestors
    private static void applyAncestorClips (Graphics g, CSSBox t) {
	CSSBox p = t.getParentBox();
	while (p != null) {
	    if (p.css.position != 124) {
		CSSRect clip = p.css.clip;
		if (clip != null) {
		    g.clipRect (p.ox + clip.left, p.oy + clip.top, 
				clip.right - clip.left, clip.bottom - clip.top);
		}
	    }
	    p = p.getParentBox();
	}
    }

    // answers whether the point (x,y) is outside any of
    // the enclosing box clip rectangles
    private boolean isClippedByAncestors (int x, int y, CSSBox t) {
	CSSBox p = t.getParentBox();
	while (p != null) {
	    if (p.css.position != 124) {
		CSSRect clip = p.css.clip;
		if (clip != null) {
		    // Right and bottom edges are exclusive, matching hitTestBox.
		    if (x < p.ox + clip.left || y < p.oy + clip.top
			|| x >= p.ox + clip.right || y >= p.oy + clip.bottom) {
			return true;
		    }
		}
	    }
	    p = p.getParentBox();
	}
	return false;
    }

    /**
     * A relative box is shifted by abs and an absolute box is laid out against its containing
     * block. Every child is then laid out against the same parent. A dummy with no wrapped box
     * only passes layout down. A null parent skips the whole subtree.
     */
    void layout (CSSBox parent) {
	if (parent == null) return;
	if (!dummy || wrapped != null) {
	    if (css.position == 125) {
		abs ();
	    } else if (css.position == 126) {
		layoutAbsoluteBox (parent.width, parent.height);
	    }
	}
	if (wrapped == null) {
	    for (int i = 0; i < children.size(); i++) {
		PositionedBox child = (PositionedBox)children.elementAt(i);
		child.layout (parent);
	    }
	}
    }

    /**
     * A wrapper matches only its wrapped box and never searches its children.
     */
    CSSBox findCSSBox (DNode node) {
	if (wrapped != null) {
	    if (wrapped.getDomNode() == node) {
		return wrapped;
	    } else {
		return null;
	    }
	}
	if (getDomNode () == node) return this;

	for (int i = 0; i < children.size(); i++) {
	    PositionedBox child = (PositionedBox)children.elementAt(i);
	    CSSBox retval = child.findCSSBox (node);
	    if (retval != null) return retval;
	}
	return null;
    }
    
    /**
     * Wrappers are never returned, and their children are not searched.
     */
    PositionedBox findBox (CSSBox b) {
	if (wrapped != null) {
	    return null;
	}
	if (b == this) return this;
	PositionedBox retval = null;
	for (int i = 0; i < children.size(); i++) {
	    PositionedBox child = (PositionedBox)children.elementAt(i);
	    retval = child.findBox (b);
	    if (retval != null) break;
	}
	return retval;
    }

    /**
     * A plain box gets a new wrapper, while a positioned box joins this list directly.
     */
    void add (CSSBox t, CSSBox parent) {		
		PositionedBox pb = null;
		if (!(t instanceof PositionedBox)) {
			pb = new PositionedBox(t, list);
		} else {
			pb = (PositionedBox)t;
			pb.list = list;
		}

	pb.setParentBox(parent);

	// keep the children sorted by z-index
	for (int i = 0; i < children.size(); i++) {
	    PositionedBox b = (PositionedBox)children.elementAt (i);
	    // Strict less-than places a box after others with the same z-index, so equal z-indexes
	    // keep insertion order.
	    if (t.css.z_index < b.css.z_index) {
		children.insertElementAt (pb, i);
		return;
	    }
	}
	children.addElement (pb);
    }

    /** moves a relatively positioned box by its left/right and top/bottom offsets **/
    private void abs() {
	// When both left and right are set, the one with the larger magnitude wins. Right and bottom
	// move the box the opposite way. Example: left 5 and right -8 give childx 8.
	CSSBox t = (wrapped != null ? wrapped : this);

	int childx = 0, childy = 0;
	if (t.css.left != CSSAttribs.AUTO) {
	    childx = t.css.left;
	}
	if (t.css.right != CSSAttribs.AUTO 
		&& Math.abs(t.css.right)>Math.abs(childx)) {
	    childx = -t.css.right;
	}

	if (t.css.top != CSSAttribs.AUTO) {
	    childy = t.css.top;
	}
	if (t.css.bottom != CSSAttribs.AUTO
		&& Math.abs(t.css.bottom)>Math.abs(childy)) {
	    childy = -t.css.bottom;
	}


	//relatively positioned INLINE boxes only record their offsets
	if (t.getType() == 0) {
	    ((InlineBox)t).relX = childx;
	    ((InlineBox)t).relY = childy;
	    return;
	}

	Point xy = new Point();
	xy.x = t.ox;
	xy.y = t.oy;
	// The parent adjusts xy before the offset is added.
	if (t.parentBox != null) t.parentBox.findAbsolutePosition (xy);
	t.ox = xy.x + childx;
	t.oy = xy.y + childy;

	if (t.parentBox != null && t.parentBox.minWidth == t.parentBox.maxWidth){
	}
    }

    /** layout an absolutely positioned box **/
    void layoutAbsoluteBox (int pw, int ph) {
	// The containing block is the nearest non-static ancestor, or the topmost ancestor when all of
	// them are static.
	CSSBox t = (wrapped != null ? wrapped : this);

	Rectangle cb = new Rectangle();
	CSSBox parent = t.parentBox;
	if (parent != null) {
	    while (parent != null) {
		if (parent.css.position == 124
		    && parent.parentBox != null) {
		    // keep looking for a non position:static
		    // with a parent
		    parent = parent.parentBox;
		} else {
		    // found a non position:static box or
		    // reached the root: dock here
		    break;
		}
	    }
	} else {
	    parent = this.parentBox;
	}
	parent.findBoundingBox (cb);

	// Without top or bottom, the box goes just below its previous sibling. Example: cb.y 100,
	// sibling y 120 and height 30 give yadd 50. A float sibling is measured by its block.
	int xadd = 0;
	int yadd = 0;
	if (t instanceof PositionedBox) {
	    CSSBox sib = ((PositionedBox)t).previousSibling;
	    if (sib != null) {
		Rectangle r = new Rectangle();
		if (sib.getType() == 2) {
		    sib = ((FloatBox)sib).getBlock();
		}
		sib.findBoundingBox (r);
		yadd = r.y - cb.y + r.height;
	    }
	}

	int x = 0;
	if (t.css.left != CSSAttribs.AUTO) {
	    x = getValueOrPercentage (t.css.percentage_flag, CSSAttribs.PERCENTAGE_LEFT, t.css.left, parent.width);
	}

	int x1 = 0;
	if (t.css.right != CSSAttribs.AUTO) {
	    x1 = getValueOrPercentage (t.css.percentage_flag, CSSAttribs.PERCENTAGE_RIGHT, t.css.right, parent.width);
	}

	int y = 0;
	if (t.css.top != CSSAttribs.AUTO) {
	    y = getValueOrPercentage (t.css.percentage_flag, CSSAttribs.PERCENTAGE_TOP, t.css.top, parent.width);
	}
		

	int y1 = 0;
	if (t.css.bottom != CSSAttribs.AUTO) {
	    y1 = getValueOrPercentage (t.css.percentage_flag, CSSAttribs.PERCENTAGE_BOTTOM, t.css.bottom, parent.width);
	}

	int w = 0;
	if (t.css.width != CSSAttribs.AUTO) {
	    w = getValueOrPercentage (t.css.percentage_flag, CSSAttribs.PERCENTAGE_WIDTH, 
							t.css.width, parent.width);
	}

	int h = 0;
	if (t.css.height != CSSAttribs.AUTO) {
	    h = getValueOrPercentage (t.css.percentage_flag, CSSAttribs.PERCENTAGE_HEIGHT, t.css.height, parent.width);
	}
	    
	t.calcMinMaxWidths();

	//now lay out the element
	int clw = 0;
	int chh = 0;
	
	// Without a set width or height, both offsets on that axis shrink the space left for the
	// content.
	if (this.css.width == CSSAttribs.AUTO) {
	    clw += x+x1;
	}
	if (this.css.height == CSSAttribs.AUTO) {
	    chh += y+y1;
	}
	

	if (t instanceof PositionedBox) {
	    int availWidth = parent.width;
	    int availHeight = parent.height;

	    //this is a hack for handling of absolutely positioned
	    //stuff in tables
	    if (availWidth == 0 || availHeight == 0) {
		availWidth = pw;
		availHeight = ph;
	    }

	    // Without an explicit width, the width is held between the minimum and maximum widths. If
	    // the two conflict, the minimum wins.
	    int layoutWidth = availWidth - (clw);
	    int layoutHeight = availHeight - (chh);

	    if (t.css.width == CSSAttribs.AUTO) {
		if (layoutWidth > t.maxWidth) {
		    layoutWidth = t.maxWidth;
		}
		if (layoutWidth < t.minWidth) {
		    layoutWidth = t.minWidth;
		}
	    }
	    ((PositionedBox)t).layout(layoutWidth, layoutHeight);
	} else {
	    // Other boxes are laid out at the resolved width and height, and their height grows by
	    // fm.skipTill's result.
	    int w1 = w;
	    int h1 = h;
	    FloatManager fm = new FloatManager (0, w1);
	    t.layout (w1, h1, fm);
	    int skip = fm.skipTill (w1);
	    t.height += skip;
	}

	// Offsets are added to the containing block origin. left takes precedence over right, and top
	// over bottom.
	t.ox = parent.ox + xadd;
	if (css.left != CSSAttribs.AUTO) {
	    t.ox += x;
	} else if (css.right != CSSAttribs.AUTO) {
	    // parent.x+parent.width-x1 == the right side (border-box) of the block
	    t.ox += parent.width - x1 -
		(t.width + t.css.padding_right + t.css.border_right_width);
	}

	t.oy = parent.oy;
	if (css.top != CSSAttribs.AUTO) {
	    t.oy += y;
	} else if (css.bottom != CSSAttribs.AUTO) {
	    t.oy += parent.height - y1 - t.height;
	} else {
	    t.oy += yadd;
	}

	//an absolutely positioned element with a height is stretched
	//to that height, or moved up when its content is taller
	if (h >= 0) {
	    if (t.height > h) {
		if (y == CSSAttribs.AUTO) {
		    t.oy -= t.height - h;
		}
	    } else {
		t.height = h;
	    }
	}

	// The list's extent grows so that it includes this box.
	if ((t.ox + t.width) > list.maxWidth)
	    list.maxWidth  = t.ox + t.width;
	if ((t.oy + t.height) > list.maxHeight)
	    list.maxHeight = t.oy + t.height;

    }

    /**
     * Disposes this box and then the whole subtree. The wrapped box is only dropped, not disposed.
     */
    void dispose() {
	super.dispose();
	wrapped = null;
	for (int i = 0; i < children.size(); i++) {
	    PositionedBox child = (PositionedBox)children.elementAt(i);
	    child.dispose();
	}
	children.removeAllElements();
    }

    /**
     * Floats are tested before the content because they are painted after it.
     */
    CSSBox getBoxAt(int x, int y, Point xy) {
	CSSBox retval = floats.getBoxAt(x, y, xy);
	if (retval == null)
	    retval = super.getBoxAt(x, y, xy);
	return retval;
    }

    /**
     * Floats are collected anew on each layout, and only the first floater is handed to the
     * painter.
     */
    void layout(int maxWidth, int viewportHeight) {
	floats.clear();
	FloatManager fm = new FloatManager (0, maxWidth);
	super.layout (maxWidth, viewportHeight, fm);
	int skip = fm.skipTill (maxWidth);
	height += skip;
	CSSBox f = fm.getFirstFloater();
	if (f != null) {
	    floats.add(f);
	}
    }
	
    public void paint(Graphics g) {
	super.paint(g);
	floats.paintNegativeZ_Indices(g);
	floats.paintPositiveZ_Indices(g);
    }
}
