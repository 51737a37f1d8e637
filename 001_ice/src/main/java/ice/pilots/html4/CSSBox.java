package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/**
 * A node of the box tree that CSSLayout builds from the DOM and the computed styles. A box knows
 * its offset (ox, oy) within its parent, its size, its min/max widths and, for boxes that flow in
 * lines, its width in chunk coordinates (totalWidth) and its break points. The subclasses do the
 * layout, painting and hit testing of each box kind; this class holds what they share.
 */
public abstract class CSSBox {

    CSSAttribs css;
    CSSBox next;
    CSSBox parentBox;
    DElement element;
    CSSLayout cssLayout;

    int ox, oy;
    int width, height;
    int minWidth, maxWidth;
    /** Width of the box in the chunk coordinates of the line it flows in. */
    int totalWidth;
    int numBreaks;
    /** Pseudo class states (hover, active, focus) that have their own style. */
    byte dynamic;
    /** Tells the box apart from the other boxes on a line (see LineBox). */
    int boxId;

    // where the box's text starts among the characters, words and sentences of the document
    int _startingCharOffset;
    int _startingWordOffset;
    int _startingSentenceOffset;

    private static int lastBoxId;

    CSSBox(CSSLayout cssLayout) {
        this.cssLayout = cssLayout;
        boxId = ++lastBoxId;
    }

    CSSBox(DElement element, CSSAttribs css, CSSLayout cssLayout) {
        this(cssLayout);
        this.element = element;
        this.css = css;
    }

    void dispose() {
        parentBox = null;
        next = null;
    }

    DNode getDomNode() {
        return element;
    }

    /** 0 inline, 1 block (and table), 2 float. */
    int getType() {
        return 0;
    }

    public CSSAttribs getCSSAttribs() {
        return css;
    }

    /**
     * Adds a child box. The box that took the child is returned; callers add later children to
     * it.
     */
    CSSBox addChild(CSSBox child) {
        return this;
    }

    CSSBox getFirstChild() {
        return null;
    }

    /** The last child box, or null. */
    CSSBox getLast() {
        CSSBox b = getFirstChild();
        if (b == null) return null;
        while (b.next != null) b = b.next;
        return b;
    }

    CSSBox getParentBox() {
        return parentBox;
    }

    void setParentBox(CSSBox parent) {
        parentBox = parent;
    }

    /** Called once the children of the box are built. */
    void notifyChildrenGenerated() {
    }

    // -- layout

    void layout(int indent, int availableHeight, FloatManager floatManager) {
    }

    /**
     * minWidth is the widest chunk between two break points, maxWidth the widest run between
     * forced breaks.
     */
    void calcMinMaxWidths() {
        calcBreaks();
        int[] br = new int[numBreaks + 1];
        int nb = getBreaks(br, 0);
        int prev = 0, prevForced = 0;
        minWidth = maxWidth = 0;
        for (int i = 0; i < nb; i++) {
            int d = br[i] < 0 ? -br[i] : br[i];
            if (d - prev > minWidth) minWidth = d - prev;
            prev = d;
            if (br[i] < 0) {
                if (d - prevForced > maxWidth) maxWidth = d - prevForced;
                prevForced = d;
            }
        }
        if (totalWidth - prev > minWidth) minWidth = totalWidth - prev;
        if (totalWidth - prevForced > maxWidth) maxWidth = totalWidth - prevForced;
        if (minWidth > maxWidth) maxWidth = minWidth;
    }

    /** Computes totalWidth and the break points; returns their number. */
    int calcBreaks() {
        return numBreaks;
    }

    /**
     * Writes the break positions (negative for a forced break) from breaks[offset] on and returns
     * how many were written.
     */
    int getBreaks(int[] breaks, int offset) {
        return 0;
    }

    /** The descent, ascent and line height of a chunk, packed by wrapDescentAscent; 0 for none. */
    long getChunkDescentAscent(int start, int length, LineBox lineBox) {
        return 0;
    }

    // -- painting

    void paint(Graphics g) {
        paintChunk(g, 0, totalWidth, null, boxId);
    }

    void paintChunk(Graphics g, int start, int length, LineBox lineBox, int id) {
    }

    /**
     * Paints the background color and image over the rectangle. The image is placed by the
     * background position (shifted down by yOffset) and tiled as the background flags say.
     */
    void paintBackground(Graphics g, Rectangle clip, int x, int y, int w, int h, int yOffset) {
        if (css == null || w <= 0 || h <= 0) return;
        Rectangle area = new Rectangle(x, y, w, h);
        if (clip != null) area = area.intersection(clip);
        if (area.isEmpty()) return;

        Color c = css.background_color;
        if (c != null && c != CSSAttribs.COLOR_TRANSPARENT) {
            g.setColor(c);
            g.fillRect(area.x, area.y, area.width, area.height);
        }

        if (!(css.background_image instanceof Image)) return;
        Image img = (Image) css.background_image;
        int iw = img.getWidth(null);
        int ih = img.getHeight(null);
        if (iw <= 0 || ih <= 0) return;

        int params = css.background_params;
        int ix = x, iy = y + yOffset;
        if ((params & CSSAttribs.BACKGROUND_FIXED) != 0 && cssLayout != null && cssLayout.docPane != null) {
            ix = cssLayout.docPane.getScrollX();
            iy = cssLayout.docPane.getScrollY();
            w = cssLayout.docPane.getPaneWidth();
            h = cssLayout.docPane.getPaneHeight();
        }
        if ((params & CSSAttribs.BACKGROUND_POSITIONED_IN_X) != 0)
            ix += css.background_position_x;
        else if ((params & CSSAttribs.BACKGROUND_ALIGN_RIGHT) != 0)
            ix += w - iw;
        else if ((params & CSSAttribs.BACKGROUND_ALIGN_CENTER) != 0 && (params & (CSSAttribs.BACKGROUND_ALIGN_LEFT)) == 0)
            ix += (w - iw) / 2;
        if ((params & CSSAttribs.BACKGROUND_POSITIONED_IN_Y) != 0)
            iy += css.background_position_y;
        else if ((params & CSSAttribs.BACKGROUND_ALIGN_BOTTOM) != 0)
            iy += h - ih;
        else if ((params & CSSAttribs.BACKGROUND_ALIGN_CENTER) != 0 && (params & CSSAttribs.BACKGROUND_ALIGN_TOP) == 0)
            iy += (h - ih) / 2;

        boolean repeatX = (params & CSSAttribs.BACKGROUND_NOREPEAT_X) == 0;
        boolean repeatY = (params & CSSAttribs.BACKGROUND_NOREPEAT_Y) == 0;
        // first tile at or before the left/top edge of the painted area
        int x0 = ix, y0 = iy;
        if (repeatX) x0 = area.x - mod(area.x - ix, iw);
        if (repeatY) y0 = area.y - mod(area.y - iy, ih);

        Graphics g2 = g.create();
        try {
            g2.clipRect(area.x, area.y, area.width, area.height);
            for (int ty = y0; ty < area.y + area.height; ty += ih) {
                for (int tx = x0; tx < area.x + area.width; tx += iw) {
                    g2.drawImage(img, tx, ty, null);
                    if (!repeatX) break;
                }
                if (!repeatY) break;
            }
        } finally {
            g2.dispose();
        }
    }

    private static int mod(int a, int b) {
        int m = a % b;
        return m < 0 ? m + b : m;
    }

    /** Paints the sides of the border whose flags are set, each in its width, style and color. */
    void paintBorders(Graphics g, Rectangle clip, int x, int y, int w, int h,
                      boolean top, boolean bottom, boolean left, boolean right) {
        if (css == null) return;
        if (top)
            paintBorderSide(g, x, y, x + w, y, css.border_top_width, css.border_top_style, css.border_top_color, 0, 1);
        if (bottom)
            paintBorderSide(g, x, y + h - css.border_bottom_width, x + w, y + h - css.border_bottom_width,
                            css.border_bottom_width, css.border_bottom_style, css.border_bottom_color, 0, -1);
        if (left)
            paintBorderSide(g, x, y, x, y + h, css.border_left_width, css.border_left_style, css.border_left_color, 1, 0);
        if (right)
            paintBorderSide(g, x + w - css.border_right_width, y, x + w - css.border_right_width, y + h,
                            css.border_right_width, css.border_right_style, css.border_right_color, -1, 0);
    }

    private void paintBorderSide(Graphics g, int x0, int y0, int x1, int y1, int bw, int style,
                                 Color c, int dx, int dy) {
        if (bw <= 0) return;
        g.setColor(c != null ? c : (css.color != null ? css.color : Color.black));
        if (style == 148 || style == 149) {
            // dotted and dashed
            CSSUtil.drawStyledLine(g, x0, y0, x1, y1, style, bw);
        } else if (y0 == y1) {
            g.fillRect(x0, y0, x1 - x0, bw);
        } else {
            g.fillRect(x0, y0, bw, y1 - y0);
        }
    }

    /**
     * Replaces the background image URL of the style by the image, loaded through the pilot's
     * object pool. The box is repainted as the image arrives.
     */
    void loadBackgroundImage(DDocument doc) {
        if (css == null || !(css.background_image instanceof String) || doc == null || doc.pilot == null)
            return;
        String url = doc.resolveUrl((String) css.background_image);
        Image img = doc.pilot.objectPool.loadImage(url);
        css.background_image = img;
        if (img != null) {
            ThePilot.prepareImage(img, new ImageObserver() {
                public boolean imageUpdate(Image i, int flags, int x, int y, int w, int h) {
                    if ((flags & (ALLBITS | FRAMEBITS)) != 0) reqRepaint();
                    return (flags & (ALLBITS | ERROR | ABORT)) == 0;
                }
            });
        }
    }

    // -- requests to the view

    /** Asks the document pane to repaint the area of the box. */
    public void reqRepaint() {
        if (cssLayout == null || cssLayout.docPane == null) return;
        Rectangle r = new Rectangle();
        findBoundingBox(r);
        if (r.width <= 0 || r.height <= 0) {
            cssLayout.docPane.reqRepaint();
        } else {
            int ow = cssLayout.maxOutlineWidth;
            cssLayout.docPane.reqRepaint(r.x - ow, r.y - ow, r.width + 2 * ow, r.height + 2 * ow);
        }
    }

    /** Asks for a new layout of the document. */
    public void reqReflow() {
        if (cssLayout != null) cssLayout.refresh();
    }

    /** Drops the min/max widths of the box and its ancestors, so the next layout computes them again. */
    public void invalidate() {
        for (CSSBox b = this; b != null; b = b.parentBox)
            b.minWidth = 0;
    }

    /** Applies the style of a pseudo class state change (event type etype); plain boxes pass it up. */
    void applyDynamicStyle(int etype) {
        if (parentBox != null) parentBox.applyDynamicStyle(etype);
    }

    // -- visibility

    void propagateVisibility(short visibility, boolean first) {
        if (first) setVisibility(visibility);
    }

    /**
     * Takes the visibility bit of the given misc flags, unless the box has its own visibility.
     * Returns true if the visibility changed.
     */
    boolean setVisibility(short visibility) {
        if (css == null || (css.misc & CSSAttribs.MISC_INHERIT) == 0) return false;
        int v = visibility & CSSAttribs.MISC_VISIBILITY;
        if ((css.misc & CSSAttribs.MISC_VISIBILITY) == v) return false;
        css.misc = (short) ((css.misc & ~CSSAttribs.MISC_VISIBILITY) | v);
        return true;
    }

    // -- hit tests and positions

    /** The box at the point (relative to this box); p gets the point relative to the box found. */
    CSSBox getBoxAt(int x, int y, Point p) {
        p.x = x;
        p.y = y;
        return this;
    }

    /** Adds the position of the box in the document to p. */
    void findAbsolutePosition(Point p) {
        p.x += ox;
        p.y += oy;
        if (parentBox != null) parentBox.findAbsolutePosition_int(p);
    }

    /** Adds the position of this box as the parent of a box asking for its own position. */
    void findAbsolutePosition_int(Point p) {
        findAbsolutePosition(p);
    }

    /** Sets r to the area of the box in document coordinates. */
    void findBoundingBox(Rectangle r) {
        Point p = new Point();
        findAbsolutePosition(p);
        r.x = p.x;
        r.y = p.y;
        r.width = width;
        r.height = height;
    }

    // -- text access (characters, words and sentences, as AccessibleText counts them)

    /** Counts the units of the given type in the box and advances p.x by that count. */
    int getCount(int type, Point p) {
        return 0;
    }

    /** The text box holding the unit index of the given type, or null; p.x counts the units passed. */
    CSSBox findChildByIndex_r(int type, int index, Point p) {
        return null;
    }

    String getText(int type, int index, AccessPosition position) {
        return null;
    }

    int getStartingCharacterOffset() {
        return _startingCharOffset;
    }

    public void highlightArea(int from, int to) {
    }

    public void clearHighlights() {
    }

    // -- statics

    /** v, or v percent of max if the bit is set in the percentage flags. */
    static int getValueOrPercentage(int flags, int bit, int v, int max) {
        if ((flags & bit) != 0) return v * max / 100;
        return v;
    }

    private static final long MASK21 = 0x1FFFFFL;

    /** Packs descent, ascent and line height (21 bits each) into one long. */
    static long wrapDescentAscent(int descent, int ascent, int lineHeight) {
        return ((lineHeight & MASK21) << 42) | ((ascent & MASK21) << 21) | (descent & MASK21);
    }

    static int unwrapDescent(long v) {
        return signed21(v);
    }

    static int unwrapAscent(long v) {
        return signed21(v >> 21);
    }

    static int unwrapLineHeight(long v) {
        return signed21(v >> 42);
    }

    private static int signed21(long v) {
        return ((int) (v & MASK21) << 11) >> 11;
    }
}
