/*
 * Lays out, hit-tests and paints an inline box whose children form a singly linked list (first,
 * last, chained through next) treated as one horizontal run. calcBreaks walks the children, stores
 * each child's start offset in ox and sums totalWidth, counting left and right margin, border and
 * padding for type 0 boxes and text_indent otherwise. getBreaks, getChunkDescentAscent,
 * paintChildren and getBoxAt read that totalWidth and use the same left-offset rule to map a
 * [start, start+length) span onto the children. Adding a type 1 child turns this box into a
 * BlockBox through inline2Block, which rebuilds the parent's child list and records the
 * substitution in cssLayout. Mouse and focus events swap the css object for dynamic-state styles
 * and repaint.
 */
package ice.pilots.html4;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

class InlineBox extends CSSBox {
    /**
     * Relative offsets added by findAbsolutePosition and findBoundingBox, and applied as a
     * Graphics translation in paintChunk.
     */
    int relX;
    int relY;
    protected CSSBox first;  // первый потомок
    protected CSSBox last;  // последний потомок

    /**
     * Resume point for getChunkDescentAscent: the child where the last span started and that
     * child's left offset, reused only while restoreChild is true.
     */
    protected CSSBox lastProcessedChild = null;
    protected int lastPosition = 0;

    /**
     * Set when the pressed style (state 2) is applied, so that a later FOCUS re-applies it on top
     * of the focus style; MOUSEOUT and BLUR clear it.
     */
    private boolean restoreStyle;
    /**
     * True when the last measured span ended before totalWidth, so the next getChunkDescentAscent
     * call starts scanning at lastProcessedChild instead of first.
     */
    boolean restoreChild;

    /**
     * Флаг, показывающий, содержит ли данный бокс только инлайновые (прямые)
     * дочерние боксы. Сбрасывается при добавлении неинлайнового потомка.
     */
    boolean containsOnlyInlines = true;

    /**
     * Each child's next link is read before that child is disposed, so the walk does not depend on
     * the child's links afterwards; the element's hack_box back-reference is cleared as well.
     */
    void dispose() {
        CSSBox box, next;
        for (box = first; box != null; box = next) {
            next = box.next;
            box.dispose();
        }
        last = null;
        first = null;
        super.dispose();
        if(element != null) {
            element.hack_box = null;
            element = null;
        }
    }

    DNode getDomNode() {
        return element;
    }

    InlineBox(DElement e, CSSAttribs css, CSSLayout cssLayout, byte dynamic) {
        super(e, css, cssLayout);

        this.dynamic = dynamic;
        last = first = null;
    }

    int getType() {
        return 0;
    }

    /**
     * The parameter first shadows the field. When it is true, this box's own visibility is set
     * first and the recursion stops if setVisibility returns false; children are always called
     * with true.
     */
    void propagateVisibility(short visibility, boolean first) {
        if (first && !setVisibility(visibility))
            return;
        for (CSSBox box = this.first; box != null; box = box.next)
            box.propagateVisibility(visibility, true);
    }

    CSSBox getFirstChild() {
        return first;
    }

    /**
     * Превращает данный инлайновый бокс в блочный.
     *
     * @return вновь созданный бокс
     */
    BlockBox inline2Block() {
        css.display = 41;

        // The new block box shares this box's css object, element, parent, next sibling and whole
        // child list; the element then points to the block box instead of this one.
        BlockBox f = new BlockBox(element, css, cssLayout, dynamic);
        element.hack_box = f;
        f.parentBox = parentBox;
        f.first = first;
        f.last = last;
        f.next = next;

        for (CSSBox box = f.first; box != null; box = box.next)
            box.setParentBox(f);

        CSSBox p = parentBox,
               bx = p.getFirstChild();

        Vector list = new Vector();
        CSSBox next;
        // Unlinks every child of the parent into a vector, putting f where this box was, and
        // clears each next link so that addChild can relink them in the same order.
        for ( ; bx != null; bx = next) {
            next = bx.next;
            bx.next = null;
            if (bx == this) {
                bx = f;
            }
            list.addElement(bx);
        }
        // Обнуляем список детей родителя перед повторным добавлением
        if (p instanceof InlineBox) {
            InlineBox ip = (InlineBox) p;
            ip.last = null;
            ip.first = null;
        }

        for (int i = 0; i < list.size(); i++) {
            // p is reassigned because addChild returns the box that now owns the children, which
            // differs from p when the parent converts itself into a block while re-adding f.
            p = p.addChild((CSSBox) list.elementAt(i));
        }

        // This box is left empty and detached; cssLayout's box list and substBoxes map both point
        // from it to f.
        last = first = null;
        parentBox = null;

        cssLayout.boxList.substitute(this, f);
        cssLayout.substBoxes.put(this, f);
        return f;
    }

    /**
     * Returns the box that now owns new_child, which is the new BlockBox when a type 1 child
     * forces a conversion, so callers must continue with the returned box. When the list is empty,
     * last is null, so the child's next becomes null.
     */
    CSSBox addChild(CSSBox new_child) {
        CSSBox old_child;

        // Any child whose type is not 0 clears containsOnlyInlines, and nothing here sets it back.
        if (new_child.getType() != 0) {
            containsOnlyInlines = false;
        }

        // блочный потомок превращает инлайновый бокс в блочный
        if (new_child.getType() == 1 &&
            !(this instanceof BlockBox)) {

            old_child = inline2Block();
            old_child.addChild(new_child);

            return old_child;
        }

        if (first == null) {
            new_child.next = last;
            last = new_child;
            first = new_child;
        }
        else {
            new_child.next = last.next;
            last.next = new_child;
            last = new_child;
        }
        new_child.setParentBox(this);

        return this;
    }

    /**
     * A type 0 box adds its left margin, border and padding plus relX/relY; other types add only
     * text_indent before the parent chain adds its own offsets.
     */
    void findAbsolutePosition(Point p) {
        if (getType() == 0) {
            p.x += css.margin_left + css.border_left_width + css.padding_left;
            p.x += relX;
            p.y += relY;
        }
        else {
            p.x += css.text_indent;
        }
        super.findAbsolutePosition(p);
    }

    /**
     * Climbs the parent chain, summing each box's left edge (or text_indent) and ox until it
     * reaches the nearest type 1 ancestor. That BlockBox records this inline's rectangle into b. A
     * zero width means nothing was recorded, so the block's own bounding box is used instead.
     * Otherwise b becomes absolute unless the block's position is 126 or 6. With no type 1
     * ancestor, b is left unchanged.
     */
    void findBoundingBox(Rectangle b) {
        CSSBox box = this;

        int ox = 0;
        while (box.parentBox != null) {
            if (box.getType() == 0)
                ox += box.css.margin_left + box.css.border_left_width + box.css.padding_left + box.ox;
            else
                ox += box.css.text_indent;

            if (box.getType() != 1) {
                box = box.parentBox;
                continue;
            }

            BlockBox bbox = (BlockBox) box;
            bbox.recordBoundingBoxForInline(b, ox, totalWidth);
            if (b.width == 0) {
                b.x = b.y = b.width = b.height = 0;
                bbox.findBoundingBox(b);
            }
            else {
                if (box.css.position != 126
                    && box.css.position != 6) {
                    Point p = new Point();
                    CSSBox cb = box.parentBox;
                    if (cb != null)
                        cb.findAbsolutePosition(p);
                    b.x += p.x;
                    b.y += p.y;

                    b.x += relX;
                    b.y += relY;
                }

            }
            break;
        }
    }

    /**
     * Finds the first child whose horizontal span contains x and queries it with x made relative
     * to that child. For example, with a left edge of 6 and child widths 10 and 20, x=20 reaches
     * the second child at local x 4. If that child returns null, the search ends and the
     * superclass answers. Children with position 125 are skipped unless they are text boxes.
     */
    CSSBox getBoxAt(int x, int y, Point d) {
        int ox = 0;
        if (getType() == 0)
            ox += css.margin_left + css.border_left_width + css.padding_left;
        else
            ox += css.text_indent;

        for (CSSBox box = first; box != null; box = box.next) {
            if (box.css.position == 125 && !(box instanceof TextBox))
                continue;

            if (x >= ox && x < ox + box.totalWidth) {
                CSSBox b = box.getBoxAt(x - ox, y, d);
                if (b != null)
                    return b;
                break;
            }
            ox += box.totalWidth;
        }
        return super.getBoxAt(x, y, d);
    }

    /**
     * Returns false when there is no layout or no style exists for the state. States 0 and 4 are
     * pushed down to inline children so that nested inline boxes reset or take on focus together.
     */
    protected final boolean changeDynamicStyle(int state) {
        if (cssLayout == null) {
            return false;
        }

        CSSAttribs s = cssLayout.getDynamicStyle(this, state);
        if (s == null) {
            return false;
        }

        css = s;
        if (state == 0 || state == 4) {
            for (CSSBox ch = first; ch != null; ch = ch.next)
                if(ch instanceof InlineBox) {
                    ((InlineBox) ch).changeDynamicStyle(state);
                }
        }
        return true;
    }

    /**
     * MOUSEOVER applies state 1 and MOUSEDOWN state 2. MOUSEUP tries state 1 and falls back to 0.
     * FOCUS applies state 4, then 2 again if restoreStyle is set. MOUSEOUT and BLUR reset the
     * cursor when css.cursor is non-negative and return to state 0. Boxes with dynamic 0 defer to
     * the superclass.
     */
    void applyDynamicStyle(int etype) {
        if (dynamic > 0) {
            if (etype == DOMEvent.MOUSEOVER) {
                if (changeDynamicStyle(1)) {
                    reqRepaint();
                }
            }
            else if (etype == DOMEvent.MOUSEDOWN) {
                if (changeDynamicStyle(2)) {
                    restoreStyle = true;
                    reqRepaint();
                }
            }
            else if (etype == DOMEvent.MOUSEUP) {
                if (changeDynamicStyle(1)) {
                    reqRepaint();
                }
                else if (changeDynamicStyle(0)) {
                    reqRepaint();
                }
            }
            else if (etype == DOMEvent.FOCUS) {
                if (changeDynamicStyle(4)) {
                    if (restoreStyle) {
                        changeDynamicStyle(2);
                        restoreStyle = false;
                    }
                    reqRepaint();
                }
            }
            else if (etype == DOMEvent.MOUSEOUT || etype == DOMEvent.BLUR) {
                if (css.cursor >= 0) {
                    cssLayout.docPane.setCursor(Cursor.DEFAULT_CURSOR);
                }
                if (changeDynamicStyle(0)) {
                    restoreStyle = false;
                    reqRepaint();
                }
            }
        }
        else
            super.applyDynamicStyle(etype);
    }

    /**
     * For example, margin_left 2, border 1 and padding 3 give a left edge of 6. Children 10 and 20
     * wide get ox 6 and 16, and a right edge of 4 makes totalWidth 40. numBreaks is the sum of the
     * children's counts.
     */
    int calcBreaks() {
        int ww = 0;
        int w = 0;

        if (getType() == 0) {
            ww += css.margin_left + css.border_left_width + css.padding_left;
            w += css.margin_right + css.border_right_width + css.padding_right;
        }
        else
            ww += css.text_indent;

        totalWidth = ww;
        numBreaks = 0;
        for (CSSBox box = first; box != null; box = box.next) {
            numBreaks += box.calcBreaks();
            box.ox = totalWidth;
            totalWidth += box.totalWidth;
        }
        totalWidth += w;
        return numBreaks;
    }

    /**
     * Each child writes nb entries starting at breaks[sum], and this box shifts them by the
     * child's left offset, moving negative entries further from zero so their sign is kept. A
     * leading 0 from the first child stays 0 when there is a left edge.
     */
    int getBreaks(int[] breaks, int sum) {
        int ofs = 0;
        if (getType() == 0)
            ofs += css.margin_left + css.border_left_width + css.padding_left;

        else
            ofs += css.text_indent;

        for (CSSBox box = first; box != null; box = box.next) {
            int nb = box.getBreaks(breaks, sum);
            for (int i = (box == first && ofs > 0 && nb > 0 && breaks[sum + 0] == 0) ? 1 : 0; i < nb; i++) {
                if (breaks[sum + i] >= 0) {
                    breaks[sum + i] += ofs;
                }
                else {
                    breaks[sum + i] -= ofs;
                }
            }
            ofs += box.totalWidth;
            sum += nb;
        }

        return numBreaks;
    }

    /**
     * The return value is always 0; the work is done through mainChunk.treatInlineBox for each
     * child touched by the span, and _inheritedContentHeight is set from this box or the parent
     * font size. In the non-wrapping case, a span ending inside text_indent returns at once.
     */
    long getChunkDescentAscent(int start, int length, LineBox mainChunk) {
        CSSBox box;

        boolean wrap = (getType() == 0);

        if(parentBox != null)
            if(this instanceof TableCellBox)
                mainChunk._inheritedContentHeight = css.font_size;
            else
                mainChunk._inheritedContentHeight = parentBox.css.font_size;

        int pos;
        if (wrap) {
            pos = css.margin_left + css.border_left_width + css.padding_left;
        }
        else {
            pos = css.text_indent;
            if ((start + length) <= pos)
                return 0;
        }
        box = first;
        if (restoreChild && lastProcessedChild != null) {
            box = lastProcessedChild;
            pos = lastPosition;
        }

        // Skips children that lie wholly before start, but stops on a zero-width child sitting
        // exactly at start. For example, with pos 6 and widths 10 and 20, start=16 skips the first
        // child and stops at pos 16.
        while (box != null
               && (pos + box.totalWidth) <= start
               && (pos != start || box.totalWidth != 0)
            ) {
            pos += box.totalWidth;
            box = box.next;
        }
        if (box == null) {
            return 0;
        }
        // Запоминаем последнего обработанного потомка
        lastProcessedChild = box;
        lastPosition = pos;
        // Вычисляем, нужно ли восстанавливать позицию и ребенка в следующий раз
        if (start + length < totalWidth) {
            restoreChild = true;
        }
        else {
            restoreChild = false;
        }

        // Only the first child is measured from an inner offset rel; later children are measured
        // from 0 until length runs out. Continuing the example with length 10, rel is 0 and nlen
        // is min(20, 10) = 10.
        int rel = start - pos;
        int nlen = box.totalWidth - rel;

        if (nlen > length) {
            nlen = length;
        }

        long size;
        size = box.getChunkDescentAscent(rel, nlen, mainChunk);

        mainChunk.treatInlineBox(size, box.boxId, css.vertical_align_type);

        box = box.next;
        pos += nlen;
        length -= nlen;

        for(;length > 0 && box != null;) {
            nlen = box.totalWidth;
            if (nlen > length)
                nlen = length;

            size = box.getChunkDescentAscent(0, nlen, mainChunk);

            mainChunk.treatInlineBox(size, box.boxId, css.vertical_align_type);

            length -= nlen;
            pos += nlen;
            box = box.next;
        }
        return 0l;
    }

    void paintChunk(Graphics g, int start, int length, LineBox maincChunk, int infoIndex) {
        // Background and borders are drawn only when the visibility bit is set, there are at least
        // two children and a LineBox is given. The left border is drawn only on the chunk starting
        // at 0, and the right border only on the chunk reaching totalWidth, so a box split across
        // lines has open ends. Children are painted in every case.
        if ((css.misc & CSSAttribs.MISC_VISIBILITY) != 0) {            
            if (relX != 0 || relY != 0) {
                g = g.create();
                g.translate(relX, relY);
            }
            Rectangle clip = g.getClipBounds();
            int x = start, w = length;
            if (start == 0) {
                x = css.margin_left;
                w -= x;
            }

            if (start + length == totalWidth)
                w -= css.margin_right;

            if (hasMoreThanOneChild()) {
                FontMetrics fm = css.getFontMetrics();
                int ascent = fm.getAscent();
                int descent = fm.getDescent();

                int h = 2 + css.font_size
                        + css.padding_top
                        + css.padding_bottom;

                if(maincChunk != null) {
                    long cs = TextBox.calculateCompressedFontSize(ascent, descent, css);
                    // The top is the line's baseline minus the ascent and top padding, and the
                    // height covers font_size, the vertical padding and 2 extra pixels.
                    int y = maincChunk.getNormalizedBaseline() - CSSBox.unwrapAscent(cs)
                            - css.padding_top;
                    
                    paintBackground(g, clip, x, y, w, h, 0);                
                    paintBorders(g, clip,
                                 x, y - css.border_top_width,
                                 w, h + css.border_top_width + css.border_bottom_width,
                                 css.border_top_width > 0 && css.border_top_style != 8,
                                 css.border_bottom_width > 0 && css.border_bottom_style != 8,
                                 (css.border_left_width > 0 && css.border_left_style != 8) && start == 0,
                                 (css.border_right_width > 0 && css.border_right_style != 8) && start + length == totalWidth
                    );                    
                }              
            }          
        }
        paintChildren(g, start, length, maincChunk);
    }

    public boolean hasMoreThanOneChild() {
        return first != null && first.next != null;
    }
    /**
     * Рисует детей данного бокса. 
     * @param g Graphics
     * @param start int
     * @param length int
     * @param maincChunk LineBox
     */
    protected void paintChildren(Graphics g, int start, int length, LineBox maincChunk) {
        // Uses the same span mapping as getChunkDescentAscent. Right edges are removed from length
        // when the span reaches totalWidth, and left edges are removed when it starts at 0. Each
        // child is painted with the Graphics translated by its offset and by the LineBox vertical
        // deflection (non-inline children only), and the translation is undone after each child.
        int origin = 0, rw = 0;
        int pos;
        boolean isBlockInline = (getType() == 0);

        if (isBlockInline) {
            pos = origin + css.margin_left + css.border_left_width + css.padding_left;
            rw += css.margin_right + css.border_right_width + css.padding_right;

            if (start + length <= pos)
                return;
        }
        else {
            pos = origin + css.text_indent;
            if (start + length <= pos)
                return;
        }

        if (start + length == totalWidth)
            length -= rw;
        if (start == 0)
            length -= pos;

        CSSBox box = first;
        while (box != null && (pos + box.totalWidth) <= start) {
            pos += box.totalWidth;
            box = box.next;
        }
        if (box == null)
            return;

        int rel = (start - pos);
        if (rel < 0)
            rel = 0;

        int nlen = box.totalWidth - rel;
        if (nlen > length)
            nlen = length;

        OutlinePainter op = cssLayout.outlinePainter;
        int deflection = 0;

        if (!(box instanceof InlineBox) && maincChunk != null)
            deflection = maincChunk.getYDeflectionOfChunk(box.boxId);

        op.translate(g, pos, deflection);
        box.paintChunk(g, rel, nlen, maincChunk, box.boxId);
        op.translate(g, -pos, -deflection);            

        pos += box.totalWidth;
        box = box.next;
        length -= nlen;

        while (length > 0 && box != null) {
            nlen = box.totalWidth;
            if(nlen > length)
                nlen = length;

            deflection = 0;

            if (!(box instanceof InlineBox) && maincChunk != null)
                deflection = maincChunk.getYDeflectionOfChunk(box.boxId);

            op.translate(g, pos, deflection);
            box.paintChunk(g, 0, nlen, maincChunk, box.boxId);
            op.translate(g, -pos, -deflection);

            length -= nlen;
            pos += nlen;
            box = box.next;
        }
    }

    /**
     * Sums the counts reported by every child; an empty box returns 0.
     */
    int getCount(int type, Point expr_vars) {
        int count = 0;
        for (CSSBox b = first; b != null; b = b.next)
            count += b.getCount(type, expr_vars);
        return count;
    }

    /**
     * Depth-first search over the children, returning the first non-null match, or null when no
     * child has one.
     */
    CSSBox findChildByIndex_r(int index, int type, Point expr_vars) {
        for (CSSBox b = first; b != null; b = b.next) {
            CSSBox b2 = b.findChildByIndex_r(index, type, expr_vars);
            if (b2 != null)
                return b2;
        }
        return null;
    }
}
