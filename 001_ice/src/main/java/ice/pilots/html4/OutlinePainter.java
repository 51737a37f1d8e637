package ice.pilots.html4;

import ice.debug.Debug;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A painter for outlines and frames.
 */
class OutlinePainter
{
    private LineComputer lineComputer = new LineComputer();
    private Hashtable styleNodes = new Hashtable();
	private int offsetX =0;
    private int offsetY =0;

    /// Set variables to default values, making OutlinePainter ready for a new session.
    void clear() {
        lineComputer = new LineComputer();
        styleNodes = new Hashtable();
		offsetX= offsetY =0;
    }

    // Does the outline vector contain any rectangles?
    boolean hasOutline() {
        return !styleNodes.isEmpty();
    }

    // Paint outline onto graphics context.
    void paint(Graphics g)
    {
        if (hasOutline())
        {
            for (Enumeration nodes = styleNodes.elements() ; nodes.hasMoreElements(); )
            {
                StyleNode node      = (StyleNode)nodes.nextElement();
                Vector lines     = computeOutline(node.rectangles);
                Polygons polys   = new Polygons(lines);
                Vector polygons  = polys.getPolygons();
                // Returns out of the whole paint, so later style nodes are neither drawn nor
                // cleared in this pass, although clear() is then skipped too.
                if (polygons == null)
                    return;
                Enumeration segments = null;
                g.setColor(node.color);
                if (node.color == null)
                    g.setColor(Color.black);
                int lineWidth       = node.width;
                int lineStyle       = node.style;
                // draw each polygon
                for (int i = 0; i < polygons.size(); i ++) {
                    Polygon       currentPly        = (Polygon)polygons.elementAt(i);
                    Polygons lineSplitter = new Polygons();
                    Vector poly      = lineSplitter.getPolyLines(currentPly);
                    // get each segment (line) of polygon
                    segments = poly.elements();
                    while (segments.hasMoreElements())
                    {
                        MyLine elem = (MyLine)segments.nextElement();
                        int x1             = elem.getP1().x;
                        int x2             = elem.getP2().x;
                        int y1             = elem.getP1().y;
                        int y2             = elem.getP2().y;
                        // default increment
                        int xInc           = 1;
                        int yInc           = 1;
                        // if line width is > 1, choose direction (i.e. up or down) in which to draw extra lines
                        lineWidth          = node.width;
                        lineStyle          = node.style;
                        if (lineWidth > 1) {
                            if (x1 == x2) { // vertical line
                                // Extra lines must grow away from the polygon interior; probing
                                // one pixel right of the midpoint tells which side is inside, e.g.
                                // x1 = 10 with the interior to the right gives xInc = -1.
                                if (currentPly.contains(
                                    x1+1, (y1+y2)/2))
                                    xInc = -1;
                            } else {
                                // Same probe for horizontal lines, one pixel below the midpoint.
                                if (currentPly.contains(
                                    (x1+x2)/2, y1+1))
                                    yInc = -1;
                            }
                        }
                        // These three style codes go through the width-aware drawStyledLine
                        // overload, which draws the full width in one call instead of the
                        // parallel-line loop below.
                        boolean using3D = (lineStyle == 168) | (lineStyle == 148) | (lineStyle == 149);
                        if (using3D) {
                            int iX1 = 0;
                            int iY1 = 0;
							// When extra width grows inward, the line is shifted back by the full
							// width so the thick line lies outside the polygon.
							if (xInc == -1) {
								iX1 = -lineWidth;
							}
							if (yInc == -1) {
								iY1 = -lineWidth;
							}
                            CSSUtil.drawStyledLine(g, x1+iX1, y1+iY1, x2+iX1, y2+iY1, lineStyle, node.width);
                            continue;
                        }
                        // using working variables for incrementing/decrementing, so that real values stay unchanged
                        int iX1 = x1;
                        int iX2 = x2;
                        int iY1 = y1;
                        int iY2 = y2;
                        if (node.color == null)
                            g.setColor(Color.black);
                        else
                            g.setColor(node.color);
                        lineWidth = node.width;
                        CSSUtil.drawStyledLine(g, iX1, iY1, iX2, iY2, node.style);
                        if (lineWidth > 1) {
                            // draw a similar parallel line for each line width increment
                            for (int j = 1; j < lineWidth; j++) {
                                if (x1 == x2) {         // vertical line
                                    iX1 += xInc;
                                    iX2 += xInc;
                                    // y-coords are extended individually below, if the point beyond
                                    // the line's end is outside the polygon (cut-off corners problem)
                                    if (iY1 < iY2) {    // - line pointing down
                                        // iY1 - 1, if the point one y-value up from first endpoint is outside polygon
                                        if (! currentPly.contains(iX1, iY1 - 1))
                                            iY1--;
                                        // similarly, other endpoint
                                        if (! currentPly.contains(iX2, iY2 + 1))
                                            iY2++;
                                    }
                                    else {              // - line pointing up
                                        // iY1 + 1, if point one y-value down from first endpoint is outside polygon
                                        if (! currentPly.contains(iX1, iY1 + 1))
                                            iY1++;
                                        // similarly, other endpoint
                                        if (! currentPly.contains(iX2, iY2 - 1))
                                            iY2--;
                                    }
                                }
                                else {                  // horizontal line
                                    iY1 += yInc;
                                    iY2 += yInc;
                                    if (iX1 < iX2) {    // - line pointing right
                                        if (! currentPly.contains(iX1 - 1, iY1))
                                            iX1--;
                                        if (! currentPly.contains(iX2 + 1, iY2))
                                            iX2++;
                                    }
                                    else {              // - line pointing left
                                        if (! currentPly.contains(iX1 + 1, iY1))
                                            iX1++;
                                        if (! currentPly.contains(iX2 - 1, iY2))
                                            iX2--;
                                    }
                                }
                                if (node.color == null)
                                    g.setColor(Color.black);
                                else
                                    g.setColor(node.color);
                                CSSUtil.drawStyledLine(g, iX1, iY1, iX2, iY2, node.style);
                            }
                        }
                    }
                    poly = null;
                }
                lines = null;
            }
            // Rectangles are consumed by computeOutline and nodes are dropped here, so every paint
            // needs a fresh set of addRectangle calls.
            styleNodes.clear();
        }
        // Resets the line computer and also zeroes the offsets accumulated by translate().
        clear();
    }

    /** Add new rectangle to be tracked.
     */
    void addRectangle(CSSBox box, int x, int y, int w, int h) {
        if (box == null) { // no outline defined
            return;
        }
        // find the first ancestor that defines its own outline
        CSSBox curBox = box.parentBox;
        // Walks up while the flag bit 2 is set and no outline width is defined; the first box that
        // fails either test supplies width, color and style.
        while (((curBox.css.misc & CSSAttribs.MISC_OUTLINE) != 0) && (curBox.css.outline_width == 0)) {
            curBox = curBox.parentBox;
        }
        int         width  = curBox.css.outline_width;
        Color       color  = curBox.css.outline_color;
        if (color == null) {
            color          = Color.black;
        }
        short       style  = curBox.css.outline_style;
        Rectangle   rect   = new Rectangle(x, y, w, h);

        StyleNode   node   = null;
        if (styleNodes != null)
            node = (StyleNode)styleNodes.get(curBox);
        if (node == null) {
            if (styleNodes == null)
                styleNodes = new Hashtable();
            node = new StyleNode(curBox, style, color, width);
            // The key is the ancestor box that defines the outline, so every rectangle under the
            // same such ancestor is merged into one outline.
            styleNodes.put(curBox, node);
        }
        node.addPointer(rect);

		// the rectangle is translated by the offsets accumulated by translate()
 		rect.x += offsetX;
		rect.y += offsetY;
    }

    /** Computes the outline lines of the given rectangles and empties
     *	the rectangle vector.
     */
    Vector computeOutline(Vector rects) {
        Vector lines = null;
        if (hasOutline()) {
            // Returns null when no style node exists; Polygons then builds nothing and
            // getPolygons() stays null.
            lines = lineComputer.computeLines(lineComputer.digest(rects));
            // Empties the caller's vector, which is the node's own rectangle list.
            rects.removeAllElements();
        }
        return lines;
    }


    // ---------- Retrieving Arbitrary Document Box Outlines -------------

    /** Paints the box with the graphics context and the outline
     *	rectangles translated by the given offsets.
     */
    void drawBox(Graphics g, CSSBox box, int xOffset, int yOffset) {
        // Rectangles added while the box paints get the same offset as the graphics context; the
        // second translate restores both.
        translate(g, xOffset, yOffset);
        box.paint(g);
        // undo translation
        translate(g, -xOffset, -yOffset);
    }

    /** Moves the graphics context by the given amount and adds it to
     *	the offsets applied to subsequently added rectangles.
     */
    void translate(Graphics g, int xOffset, int yOffset) {
        g.translate(xOffset, yOffset);
        offsetX += xOffset;
        offsetY += yOffset;
    }


    // ---------- Inner Classes -------------
    // StyleNode is a node that keeps track of rectangles in the vector which have the same type of border style.
    class StyleNode {
        int style; // border-style
        Color color; // border-color
        int width; // border-width
        CSSBox initiator; // parent CSSBox which defined the style
        Vector rectangles;

        public StyleNode(CSSBox box, int style, Color c, int w)
        {
            initiator = box;
            this.style = style;
            color = c;
            width = w;
            rectangles = new Vector();
        }

        public void addPointer(Rectangle rect) {
            rectangles.addElement(rect);
        }

        /**
         * Overloads rather than overrides Object.equals, so the Hashtable lookup keyed by CSSBox
         * never calls it.
         */
        public boolean equals(StyleNode node) {
            if (initiator.equals(node.initiator))
                return true;
            return false;
        }
    }

    class Polygons {
        class PointNode {
            String location;
            Point endpoints[];

            public PointNode(String point) {
                location = point;
                endpoints = new Point[2];
            }
        }

        private Hashtable pointNodes;
        private Vector polygons;

        public Polygons(Vector segments)
        {
            if (segments != null) {
                buildPointTable(segments);
                buildPolygons(segments);
            }
        }

        public Polygons() {}

        public Vector getPolygons() {
            return polygons;
        }

        /** Construct all polygons in vector of lines.
         */
        private void buildPolygons(Vector lines)
        {
            boolean finding;
            Point p1, p2;
            String text;
            PointNode pn;
            Polygon poly;

            polygons = new Vector();
            Enumeration segments = lines.elements();
            if (! segments.hasMoreElements())
                return;
            MyLine line = (MyLine)segments.nextElement();
            // Each pass starts from a segment whose first point is still in the table and follows
            // endpoint links until the chain reaches a point already removed.
            while (segments.hasMoreElements() && ! pointNodes.isEmpty()) {
                // get next line segment CONNECTED to an existing line!
                finding = true;
                while (finding && segments.hasMoreElements()) {
                    text = new String();
                    // Keys are the x and y digits concatenated with no separator, so (1,23) and
                    // (12,3) share the key "123" and their PointNodes merge.
                    text = text + line.getP1().x + line.getP1().y;
                    // Only a line whose stored first neighbour equals its own second point starts
                    // a polygon, which fixes the walk direction for that chain.
                    if (pointNodes.containsKey(text) &&
                    ((PointNode)pointNodes.get(text)).endpoints[0].equals(
                    line.getP2())) {
                        finding = false;
                    }
                    else {
                        line = (MyLine)segments.nextElement();
                    }
                }
                p1 = line.getP1();
                p2 = line.getP2();
                String p1x = new String();
                p1x += p1.x;
                String p1y = new String();
                p1y +=p1.y;
                String p2x = new String();
                p2x += p2.x;
                String p2y = new String();
                p2y += p2.y;
                String key = p1x + p1y;
                String key2 = p2x + p2y;
                pn = (PointNode)pointNodes.get(key2);
                // create new poly with first elem.
                poly = new Polygon();
                poly.addPoint(p1.x, p1.y);
                // Removing visited points is what ends the walk: once the chain returns to its
                // start the lookup finds nothing.
                pointNodes.remove(key);

                while (pn != null) {
                    poly.addPoint(p2.x, p2.y);
                    pointNodes.remove(key2);
                    Point temp = p2;
                    // Steps to whichever neighbour of the current point is not the point just
                    // left; each PointNode holds at most two neighbours, as on a closed outline.
                    if (! pn.endpoints[0].equals(p1)) {
                        p2 = pn.endpoints[0];
                    }
                    else {
                        p2 = pn.endpoints[1];
                    }
                    p1 = temp;
                    String nextX = new String();
                    nextX += p2.x;
                    String nextY = new String();
                    nextY += p2.y;
                    key2 = nextX + nextY;
                    pn = (PointNode)pointNodes.get(key2);
                }
                polygons.addElement(poly);
            }
        }

        /** [private] Construct references between all connecting points.
         *	The resulting hashtable contains points, and their connections
         *	to other points.
         */
        private void buildPointTable(Vector lines)
        {
            PointNode tempNode;
            pointNodes = new Hashtable();
            Enumeration segments = lines.elements();
            while (segments.hasMoreElements()) {
                MyLine line = (MyLine)segments.nextElement();
                Point p1 = line.getP1();
                Point p2 = line.getP2();
                String p1x = new String();
                p1x += p1.x;
                String p1y = new String();
                p1y +=p1.y;
                String key = p1x + p1y;
                // Point 1 -------------------------------------------------
                if (pointNodes.containsKey(key)) { // already a PointNode
                    ((PointNode)pointNodes.get(key)).endpoints[1] = p2;
                }
                else {
                    PointNode pn = new PointNode(key);
                    pn.endpoints[0] = p2;
                    pointNodes.put(key, pn);
                }

                // Point 2 --------------------------------------------------
                String p2x = new String();
                p2x += p2.x;
                String p2y = new String();
                p2y +=p2.y;
                key = p2x + p2y;
                tempNode = null;
                if (pointNodes.containsKey(key)) { // already a PointNode
                    ((PointNode)pointNodes.get(key)).endpoints[1] = p1;
                }
                else {
                    PointNode pn = new PointNode(key);
                    pn.endpoints[0] = p1;
                    pointNodes.put(key, pn);
                }
            }
        }

        /** getPolyLines(Polygon poly)
         *	returns the enclosed lines as a vector of MyLine-Objects
         */
        Vector getPolyLines(Polygon poly) {
            Vector v = new Vector();
            // Fewer than two points yield no edges; otherwise n points give n edges including the
            // closing edge back to point 0.
            if (poly.npoints < 2)
                return v;
            int i = 1, j = 0;
            while (i < poly.npoints) {
                MyLine l = new MyLine(poly.xpoints[j], poly.ypoints[j], poly.xpoints[i], poly.ypoints[i]);
                v.addElement(l);
                i++;
                j++;
            }
            MyLine l = new MyLine(poly.xpoints[poly.npoints-1], poly.ypoints[poly.npoints-1], poly.xpoints[0], poly.ypoints[0]);
            v.addElement(l);
            return v;
        }
    }

    class LineComputer {
        Vector lines;           // result vector with MyLine objects
        Vector outline;         // temporary vector with MyLine objects
        /**
         * Lines at most 5 pixels apart count as aligned, and lines 5 pixels long or shorter never
         * merge.
         */
        int xoffset = 5;
        int yoffset = 5;

        // Standard Constructor
        public LineComputer() {
            lines = null;
        }

        // Constructor, uses Rectangles
        public LineComputer(Vector v) {
            if (v != null) {
                lines = digest(v);
                outline = computeLines(lines);
            } else {
                if (Debug.trace)
                    Debug.trace("WARNING: rectangle vector is null");
            }
        }

        // Converts a Vector of Rectangles into a Vector of their edge lines
        Vector digest(Vector rectangles) {
            MyLine line = null;
            Vector outline = new Vector();
            Enumeration rects = rectangles.elements();
            while (rects.hasMoreElements()) {
                Rectangle rect = (Rectangle)rects.nextElement();
                // top, bottom, left and right edge
                line = new MyLine(rect.x, rect.y, rect.x+rect.width, rect.y);
                outline.addElement(line);
                line = new MyLine(rect.x, rect.y+rect.height, rect.x+rect.width, rect.y+rect.height);
                outline.addElement(line);
                line = new MyLine(rect.x, rect.y, rect.x, rect.y+rect.height);
                outline.addElement(line);
                line = new MyLine(rect.x+rect.width, rect.y, rect.x+rect.width, rect.y+rect.height);
                outline.addElement(line);
            }
            // This loop only reads the edges and has no effect on the result.
            Enumeration edges = outline.elements();
            while (edges.hasMoreElements()) {
                line = (MyLine)edges.nextElement();
            }
            return outline;
        }


        // Each line is checked against the lines collected so far. If an aligned line is found,
        // that line is removed and replaced by the smaller lines that result from cutting the
        // two lines; otherwise the line is added as it is.
        // This is repeated until no more lines are cut, leaving the outline of the rectangles.
        Vector computeLines(Vector lines) {
            // Repeats passes until one pass cuts nothing; each cut replaces two lines by up to
            // four pieces, so several passes may be needed.
            boolean dirty = true;
            outline = null;
            // if the number of resulting lines is still changing, compute again
            while (dirty) {
                // initial setup
                dirty = false;
                // set up new Vector
                Enumeration en1 = lines.elements();
                while (en1.hasMoreElements()) {
                    // insert lines from old Vector
                    if (outline == null) {
                        outline = new Vector();
                        // Seeds the working outline with the first four lines, one rectangle's
                        // edges; fewer than four input lines would throw here.
                        for(int i = 0; i < 4; i++) {
                            MyLine line = (MyLine)en1.nextElement();
                            outline.addElement(line);
                        }
                    }
                    if (! en1.hasMoreElements())
                        break;
                    MyLine l1 = (MyLine)en1.nextElement();
                    boolean queryFinished = false;
                    MyLine l2;
                    MyLine results[] = new MyLine[4];
                    Enumeration en2 = outline.elements();
                    while (en2.hasMoreElements() && !queryFinished) {
                        l2 = (MyLine)en2.nextElement();
                        if (verticallyAligned(l1, l2)) {
                            queryFinished = true;
                            outline.removeElement(l2);
                            results = cutVerticalLines(l1, l2);
                        }
                        else if (horizontallyAligned(l1, l2)) {
                            queryFinished = true;
                            outline.removeElement(l2);
                            results = cutHorizontalLines(l1, l2);
                        }
                    }
                    if (! queryFinished)
                        outline.insertElementAt(l1, 0);
                    else {
                        dirty=true;
                        // add resulting lines to new Vector
                        for (int i = 0; i < results.length; i++) {
                            if (results[i] != null)
                                outline.insertElementAt(results[i], 0);
                        }
                    }
                }
                if (dirty) {
                    // The next pass reprocesses this pass's result from an empty outline.
                    lines = outline;
                    outline = new Vector();
                }
            }
            return outline;
        }

        /** Detects if two lines are vertically aligned: both lines are vertical,
         *	at most xoffset apart, longer than xoffset and overlapping. Lines at
         *	different x-coordinates that only touch in one endpoint are not aligned.
         */
        boolean verticallyAligned(MyLine line1, MyLine line2) {
            // check if orientation of lines is valid
            if (! (line1.getP1().x == line1.getP2().x) || !(line2.getP1().x == line2.getP2().x))
                return false;
            // check if lines are (nearly) 'on top of each other'
            if (Math.abs(line1.getP1().x - line2.getP1().x) > xoffset)
                return false;
            int a, b, c, d, t;
            a  = line1.getP1().y;
            b  = line1.getP2().y;
            c  = line2.getP1().y;
            d  = line2.getP2().y;
            // fix order, so that lines are defined as [a,b], [c,d]
            if (b < a) {
                t = b;
                b = a;
                a = t;
            }
            if (d < c) {
                t = d;
                d = c;
                c = t;
            }
            // lines not longer than xoffset are never aligned
            if ((b - a <= xoffset) | (d - c <= xoffset))
                return false;

            // True when the ranges [a,b] and [c,d] overlap, including touching at one end.
            if (!((a <= c && c <= b) | (c < a && a <= d)))
                return false;

            // not aligned if the lines lie on different coordinates and only touch in one endpoint
            if ((xoffset > 0) && (line1.getP1().x != line2.getP1().x) &&
            ((c == b) | (a == d)))
                return false;
            return true;
        }

        /** Detects if two lines are horizontally aligned, bearing the same
         *	conditions as for verticallyAligned(l1, l2) with yoffset.
         */
        boolean horizontallyAligned(MyLine line1, MyLine line2) {
            // check if orientation of lines is valid
            if (! (line1.getP1().y == line1.getP2().y) || !(line2.getP1().y == line2.getP2().y))
                return false;
            // check if lines are (nearly) 'on top of each other'
            if (Math.abs(line1.getP1().y - line2.getP1().y) > yoffset)
                return false;
            int a, b, c, d, t;
            a  = line1.getP1().x;
            b  = line1.getP2().x;
            c  = line2.getP1().x;
            d  = line2.getP2().x;
            // fix order, so that lines are defined as [a,b], [c,d]
            if (b < a) {
                t = b;
                b = a;
                a = t;
            }
            if (d < c) {
                t = d;
                d = c;
                c = t;
            }
            // lines not longer than yoffset are never aligned
            if ((b - a <= yoffset) | (d - c <= yoffset))
                return false;

            if (!((a <= c && c <= b) | (c < a && a <= d)))
                return false;

            // not aligned if the lines lie on different coordinates and only touch in one endpoint
            if ((yoffset > 0) && (line1.getP1().y != line2.getP1().y) &&
            ((c == b) | (a == d)))
                return false;
            return true;
        }

        /** Returns an array of MyLine objects which result from disjuncting two
         *	vertically aligned lines by cutting the coinciding part.
         */
        MyLine[] cutVerticalLines(MyLine line1, MyLine line2) {
            MyLine temp;
            Point tempPoint;
            MyLine results[] = new MyLine[4];
            // fix order such that line1 is always the longer line
            if (Math.abs(line1.getP2().y - line1.getP1().y) <
            Math.abs(line2.getP2().y - line2.getP1().y)) {
                temp = line1;
                line1 = line2;
                line2 = temp;
            }
            // store the concerning points of both lines
            Point p1 = line1.getP1();
            Point p2 = line1.getP2();
            Point p3 = line2.getP1();
            Point p4 = line2.getP2();
            // lines are aligned such that p1 <= p2 and p3 <= p4
            if (p1.y > p2.y) {
                tempPoint = p1;
                p1 = p2;
                p2 = tempPoint;
            }
            if (p3.y > p4.y) {
                tempPoint = p3;
                p3 = p4;
                p4 = tempPoint;
            }
            int y1 = p1.y;
            int y2 = p2.y;
            int y3 = p3.y;
            int y4 = p4.y;
            // initialize result array of lines
            for (int i = 0; i < 4; i++)
                results[i] = null;
            // now there are four different conditions under which two aligned lines
            // might be posititioned, to adequately cut them into reduced lines:
            // - line2 is east or west of line1
            // - line2 is completely overlapping line1 (or other way 'round)
            // - line2 is partially overlapping line1 (two cases caused by alignment)
            if ((y1 <= y3 && y3 <= y2)) {
                // Both lines start at the same y; with equal ends too, identical lines cancel
                // entirely, leaving no result.
                if (y3 == y1) {     // if 1 east of 2 or completely overlapping
                    if (y4 == y2) { // exactly overlapping
                        // Lines at different x only get short joining segments at both ends
                        // instead of vanishing.
                        if ((xoffset > 0) && (p1.x != p3.x)) {
                            results[0] = new MyLine(p1.x, p1.y, p3.x, p3.y);
                            results[1] = new MyLine(p2.x, p2.y, p4.x, p4.y);
                        }
                    }
                    else {      // freely overlapping
                        if ((xoffset > 0) && (p1.x != p3.x)) {
                            results[1] = new MyLine(p1.x, p1.y, p3.x, p3.y);
                            results[2] = new MyLine(p4.x, p4.y, p2.x, p4.y);
                            results[3] = new MyLine(p1.x, p4.y, p2.x, p2.y);
                        }
                        else {
                            results[0] = new MyLine(p4, p2);
                        }
                    }
                }
                else if (y3 == y2) {    // partially overlapping (one instance)
                    // Touching end to start on the same x: the two merge into one line from p1 to
                    // p4.
                    if ((xoffset <= 0) || (p1.x == p3.x))
                        results[0] = new MyLine(p1, p4);
                }
                else {              // partially overlapping (second instance)
                    if ((xoffset > 0) && (p1.x != p3.x)) {
                        results[0] = new MyLine(p1.x, p1.y, p1.x, p3.y);
                        results[1] = new MyLine(p3.x, p3.y, p1.x, p3.y);
                        if (y2 > y4) {
                            results[2] = new MyLine(p4.x, p4.y, p1.x, p4.y);
                            results[3] = new MyLine(p1.x, p4.y, p2.x, p2.y);
                        }
                        else {
                            results[2] = new MyLine(p2.x, p2.y, p4.x, p2.y);
                            if (y2 != y4)
                                results[3] = new MyLine(p4.x, p2.y, p4.x, p4.y);
                        }
                    }
                    else {
                        // Overlap on the same x keeps only the uncovered pieces, e.g. [0,20] and
                        // [10,30] leave [0,10] and [20,30].
                        results[0] = new MyLine(p1, p3);
                        if (y2 == y4)
                            results[1] = null;
                        else
                            results[1] = new MyLine(p2, p4);
                    }
                }
            }
            else if ((y3 < y1 && y1 <= y4)) { // mirrored
                if (y1 == y4) { // line2 has reduced line
                    if ((xoffset <= 0) || (p1.x == p3.x)) // return only new line2
                        results[0] = new MyLine(p3, p2);
                }
                else if ((yoffset > 0) && (p1.x != p3.x)) {
                    results[0] = new MyLine(p3.x, p3.y, p3.x, p1.y);
                    results[1] = new MyLine(p3.x, p1.y, p1.x, p1.y);
                    results[2] = new MyLine(p4.x, p4.y, p2.x, p4.y);
                    results[3] = new MyLine(p2.x, p4.y, p2.x, p2.y);
                }
                else { // return 2 new lines for old line 1 / 2
                    results[0] = new MyLine(p3, p1);
                    results[1] = new MyLine(p4, p2);
                }
            }
            return results;
        }
        // cutHorizontalLines
        // cuts two horizontally aligned lines into disjunct lines, handling the
        // same conditions as cutVerticalLines(...)
        MyLine[] cutHorizontalLines(MyLine line1, MyLine line2) {
            MyLine temp;
            Point tempPoint;
            MyLine results[] = new MyLine[4];
            // fix order such that line1 is always the longer line
            if (Math.abs(line1.getP2().x - line1.getP1().x) <
            Math.abs(line2.getP2().x - line2.getP1().x)) {
                temp = line1;
                line1 = line2;
                line2 = temp;
            }
            // store the concerning points of both lines
            Point p1 = line1.getP1();
            Point p2 = line1.getP2();
            Point p3 = line2.getP1();
            Point p4 = line2.getP2();
            // lines are aligned such that p1 <= p2 and p3 <= p4
            if (p1.x > p2.x) {
                tempPoint = p1;
                p1 = p2;
                p2 = tempPoint;
            }
            if (p3.x > p4.x) {
                tempPoint = p3;
                p3 = p4;
                p4 = tempPoint;
            }
            int x1 = p1.x;
            int x2 = p2.x;
            int x3 = p3.x;
            int x4 = p4.x;
            // initialize result array of lines
            for (int i = 3; i >= 0; i--)
                results[i] = null;
            // now there are four different conditions under which two aligned lines
            // might be posititioned, to adequately cut them into reduced lines:
            // - line2 is east or west of line1
            // - line2 is completely overlapping line1 (or other way 'round)
            // - line2 is partially overlapping line1 (two cases caused by alignment)
            if ((x1 <= x3 && x3 <= x2)) {
                // Mirrors the vertical case with x and y swapped; see cutVerticalLines for the
                // worked cases.
                if (x3 == x1) {             // if 1 is east of 2 or completely overlapping
                    if (x4 == x2) {         // exactly overlapping
                        if ((yoffset > 0) && (p1.y != p3.y)) {
                            results[0] = new MyLine(p1.x, p1.y, p3.x, p3.y);
                            results[1] = new MyLine(p2.x, p2.y, p4.x, p4.y);
                        }
                    }
                    else {              // freely overlapping
                        if ((yoffset > 0) && (p1.y != p3.y)) {
                            results[1] = new MyLine(p1.x, p1.y, p3.x, p3.y);
                            results[2] = new MyLine(p4.x, p4.y, p4.x, p2.y);
                            results[3] = new MyLine(p4.x, p2.y, p2.x, p2.y);
                        }
                        else {
                            results[0] = new MyLine(p4, p2);
                        }
                    }
                }
                else if (x3 == x2) {        // partially overlapping (one instance)
                    if (yoffset <= 0 || p1.y == p3.y) {
                        results[0] = new MyLine(p1, p4);
                    }
                }
                else {                      // partially overlapping (second instance)
                    if ((yoffset > 0) && (p1.y != p3.y)) {
                        results[0] = new MyLine(p1.x, p1.y, p3.x, p1.y);
                        results[1] = new MyLine(p3.x, p1.y, p3.x, p3.y);
                        if (x2 > x4) {
                            results[2] = new MyLine(p4.x, p4.y, p4.x, p2.y);
                            results[3] = new MyLine(p4.x, p2.y, p2.x, p2.y);
                        }
                        else {
                            results[2] = new MyLine(p2.x, p2.y, p2.x, p4.y);
                            if (x4 != x2)
                                results[3] = new MyLine(p2.x, p4.y, p4.x, p4.y);
                        }
                    }
                    else {
                        results[0] = new MyLine(p1, p3);
                        if (x2 == x4)
                            results[1] = null;
                        else
                            results[1] = new MyLine(p2, p4);
                    }
                }
            }
            else if (x3 < x1 && x1 <= x4) { // mirrored
                if (x1 == x4) {             // line2 has reduced line
                    if (yoffset > 0 && p1.y != p3.y) {
                        // Touching offset lines are returned unchanged, though each call still
                        // counts as a cut.
                        results[0] = line1;
                        results[1] = line2;
                    }
                    else {                  // return only new line2
                        results[0] = new MyLine(p3, p2);
                    }
                }
                else if ((yoffset > 0) && (p1.y != p3.y)) {
                    results[0] = new MyLine(p3.x, p3.y, p1.x, p3.y);
                    results[1] = new MyLine(p1.x, p3.y, p1.x, p1.y);
                    results[2] = new MyLine(p4.x, p4.y, p4.x, p2.y);
                    results[3] = new MyLine(p4.x, p2.y, p2.x, p2.y);
                }
                else {          // return 2 new lines for old line 1 / 2
                    results[0] = new MyLine(p3, p1);
                    results[1] = new MyLine(p4, p2);
                }
            }
            return results;
        }

    }

    // End Inner Classes


    /**
     * Representation of a line with two variables of type Point, p1 and p2.
     */
    class MyLine
    {
        private Point p1;
        private Point p2;

        public MyLine() {
            p1 = null;
            p2 = null;
        }

        public MyLine(Point p1, Point p2) {
            this.p1 = p1;
            this.p2 = p2;
        }

        public MyLine(int p1x, int p1y, int p2x, int p2y) {
            this.p1 = new Point(p1x, p1y);
            this.p2 = new Point(p2x, p2y);
        }

        public Point getP1() {
            return p1;
        }

        public Point getP2() {
            return p2;
        }
    }
}
