package ice.pilots.html4;

/**
 * The clip rectangle: its four sides as declared, and in pixels once
 * computed (CSSUtil.cssClipRectToPixels).
 */
class CSSRect {
    /**
     * Only these pixel sides count for equals and hashCode; the declared sides play no part.
     */
    int left;
    int top;
    int right;
    int bottom;

    CSSDecl declLeft;
    CSSDecl declTop;
    CSSDecl declRight;
    CSSDecl declBottom;

    /**
     * Equal pixel sides.
     */
    public boolean equals(Object o) {
        if (!(o instanceof CSSRect)) {
            return false;
        }
        CSSRect r = (CSSRect) o;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
    }

    public int hashCode() {
        // Uses the same four fields as equals, so equal rectangles hash alike; the shifted sides
        // may overlap in bits, which only costs spread.
        return left ^ (top << 8) ^ (right << 16) ^ (bottom << 24);
    }
}
