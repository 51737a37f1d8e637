/*
 * Shows scrollable content through an inner block box that holds the background and most children,
 * while this outer box keeps its own place and size. Hit tests shift the point by the scroll
 * offset before asking the inner box. The plain paint does nothing, so the inner content is laid
 * out and drawn only through layoutScrollable and paintScrollable.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

public class ScrollBox extends BlockBox {
    private BlockBox inner;
    private FloatPainter floats = new FloatPainter();
    private int scrollX;
    private int scrollY;

    ScrollBox(DElement e, CSSAttribs a, CSSLayout layout, byte type) {

	super(e,a,layout,type);

	//create a nested box in order to get the insets right
	CSSAttribs a2 = new CSSAttribs(layout.sdata, a);
	a2.display = 41;
	a2.stealBackgroundFrom (a);
	inner  = new BlockBox(e, a2, layout, type);
	inner.setParentBox(this);
		
	if (a2.background_image != null) {
	    // the inner box now owns the background image
	    inner.loadBackgroundImage(layout.doc);
	}
    }
    
    void dispose() {
	inner.dispose();
	inner = null;
	super.dispose();
    }

    CSSBox addChild (CSSBox box) {
	// ObjectBox children stay on the outer box, where getObjectBox finds them as first; all others
	// go into inner, which is replaced by whatever addChild returns. The result is always this
	// box.
	if (box instanceof ObjectBox) {
	    // place it outside the scrollpane
	    super.addChild (box);
	} else {
	    inner = (BlockBox) inner.addChild (box);
	}
	return this;
    }

    CSSBox getBoxAt (int x, int y, Point xy) {
	// The point is moved into inner's scrolled coordinates, e.g. y 10 with scrollY 100 tests y
	// 110; a miss, or a hit on inner itself, answers this box.
	CSSBox retval = inner.getBoxAt(x+scrollX, y+scrollY, xy);
	if(retval == null || retval == inner){
	    retval = this;
	}
	return retval;
    }

    public void setScrollPosition(int scrollX, int scrollY) {
	this.scrollX = scrollX;
	this.scrollY = scrollY;
    }

    public int getScrollX() {
	return scrollX;
    }

    public int getScrollY() {
	return scrollY;
    }

    void findAbsolutePosition_int (Point xy) {
	// the scroller's own position is kept
    }

    void calcMinMaxWidths() {
	// The widths come only from the inner content.
	inner.calcMinMaxWidths();
	minWidth = inner.minWidth;
	maxWidth = inner.maxWidth;
    }

    public void paint (Graphics g) {
	// paint handled elsewhere
    }

    public int getScrollableWidth() {
	return inner.width;
    }

    public int getScrollableHeight() {
	return inner.height;
    }

    public int getHeight() {
	return height;
    }

    public int getWidth() {
	return width;
    }

    public void layoutScrollable (int width, int height) {
	floats.clear();
	int maxWidth = width;
	// The width never drops below the content's minimum, e.g. width 200 with minWidth 250 lays out
	// at 250.
	if (maxWidth < inner.minWidth) maxWidth = inner.minWidth;
	FloatManager fm = new FloatManager (0, maxWidth);
	inner.layout (maxWidth, height, fm);
	int skip = fm.skipTill (maxWidth);
	inner.height += skip;
	CSSBox f = fm.getFirstFloater();
	if (f != null) {
	    floats.add(f);
	}
    }

    public void paintScrollable (Graphics g) {
	inner.paint(g);
    }

    public ScrollBox getAncestorScrollBox() {
	// Walks up the parent chain and returns the nearest ScrollBox ancestor, or null at the root.
	CSSBox b = parentBox;
	while (b != null) {
	    if (b instanceof ScrollBox) {
		return (ScrollBox) b;
	    } else {
		b = b.parentBox;
	    }
	}
	return null;
    }

    public ObjectBox getObjectBox() {
	CSSBox b = first;
	if (b != null && b instanceof ObjectBox) {
	    return (ObjectBox) b;
	}
	return null;
    }
}
