/*
 * Lays out the fixed boxes in the chain that starts at first and is linked through next, and
 * answers visibility, clipping and point-clipping questions for them by walking each box's
 * ancestors. layout places each box against the nearest ancestor whose position code is not 124.
 * It resolves the CSS offsets, margins and sizes against the available area, lays the box out, and
 * widens maxWidth and maxHeight to cover it. isVisible, applyClippingFromParents and
 * isClippedByParents all skip ancestors with position code 124, so only the other ancestors'
 * visibility flags and clip rectangles count.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A synonym for FloatPainter in case of fixed boxes
 */
class FixedPainter extends FloatPainter {

    /**
     * Scratch rectangle reused for every box in layout. It is zeroed and then filled from the
     * direct parent before the ancestor walk, so no rectangle is allocated per box.
     */
    private Rectangle parentBounds = new Rectangle();

    /**
     * Max width required by floaters.
     */
    int maxWidth = 0;

    /**
     * Max height required by floaters.
     */
    int maxHeight = 0;

    /**
     * Lays out all fixed boxes and records the extent they need.
     *
     * @param maxWidth  available width, also the base for horizontal percentages
     * @param maxHeight available height, also the base for vertical percentages
     */
    void layout(int maxWidth, int maxHeight) {

        // Inside layout, this.maxWidth and this.maxHeight are the results being built up, while
        // the parameters of the same names stay the available size and the percentage base.
        this.maxHeight = 0;
        this.maxWidth = 0;

        for (CSSBox box = first ; box != null ; box = box.next) {

            // cw and ch start as the available area and are replaced by the reference ancestor's
            // size when that ancestor is a BlockBox. They feed innerWidth and innerHeight.
            int cw = maxWidth;
            int ch = maxHeight;

            int topOffset = 0;
            int leftOffset = 0;

            // find the first parent that is not fixed (124) and take its
            // box as reference
            parentBounds.x = 0;
            parentBounds.y = 0;
            parentBounds.width = 0;
            parentBounds.height = 0;

            // Only the direct parent's bounding box is measured, even when the walk below climbs
            // past ancestors coded 124.
            CSSBox parent = box.parentBox;
            if (parent != null) {
                parent.findBoundingBox(parentBounds);
            }

            // Climbs past ancestors coded 124 and stops at the first other one. With no such
            // ancestor, the offsets stay 0 and cw and ch stay the available size.
            while (true) {
                if (parent == null) {
                    break;
                }

                if (parent.css.position == 124) {
                    parent = parent.parentBox;
                }
                else if (parent.css.position == 125) {
                    // For code 125 the reference origin is the measured bounding-box corner, and
                    // parentBounds becomes relative to the ancestor. For example, a corner x of 40
                    // with parent.ox 10 gives leftOffset 40 and parentBounds.x 30.
                    leftOffset = parentBounds.x;
                    topOffset = parentBounds.y;

                    parentBounds.x -= parent.ox;
                    parentBounds.y -= parent.oy;

                    if (parent instanceof BlockBox) {
                        cw = parent.width;
                        ch = parent.height;
                    }

                    break;
                }
                else {
                    // For any other code the ancestor's own ox/oy is the origin, and parentBounds
                    // keeps its measured values.
                    leftOffset = parent.ox;
                    topOffset = parent.oy;

                    if (parent instanceof BlockBox) {
                        cw = parent.width;
                        ch = parent.height;
                    }
                    break;
                }
            }

            // calculate min-max widths, old width might have changed.
            box.calcMinMaxWidths();

            // Horizontal percentages resolve against the available maxWidth, not cw. So left 50%
            // with maxWidth 800 gives 400 even inside a narrower BlockBox.
            int left = CSSBox.getValueOrPercentage(box.css.percentage_flag, CSSAttribs.PERCENTAGE_LEFT, box.css.left, maxWidth);
            int right = CSSBox.getValueOrPercentage(box.css.percentage_flag, CSSAttribs.PERCENTAGE_RIGHT, box.css.right, maxWidth);
            int margleft = CSSBox.getValueOrPercentage(box.css.percentage_flag, CSSAttribs.PERCENTAGE_MARGIN_LEFT, box.css.margin_left, maxWidth);
            int margright = CSSBox.getValueOrPercentage(box.css.percentage_flag, CSSAttribs.PERCENTAGE_MARGIN_RIGHT, box.css.margin_right, maxWidth);
            int width = CSSBox.getValueOrPercentage(box.css.percentage_flag, CSSAttribs.PERCENTAGE_WIDTH, box.css.width, maxWidth);

            int outerWidth = cw;
            // This is the room left for offsets, margins and width after the box's own borders and
            // padding. For example, cw 500 with borders 2+2 and padding 10+10 gives 476.
            int innerWidth = outerWidth -
                             (box.css.border_left_width + box.css.border_right_width +
                              box.css.padding_left + box.css.padding_right);

            // -123456 marks an unset value
            if (left == CSSAttribs.AUTO && right == CSSAttribs.AUTO) {
                // With both horizontal offsets auto, the box takes the horizontal position of its
                // direct parent's bounding box.
                left = parentBounds.x;
            }

            // An auto width turns any remaining auto offset into 0, so the width absorbs the free
            // space further down.
            if (width == CSSAttribs.AUTO) {

                if (left == CSSAttribs.AUTO) {
                    left = 0;
                }

                if (right == CSSAttribs.AUTO) {
                    right = 0;
                }
            }

            // Auto margins survive only when left, right and width are all given; otherwise they
            // become 0.
            if (left == CSSAttribs.AUTO || right == CSSAttribs.AUTO || width == CSSAttribs.AUTO) {
                if (margleft == CSSAttribs.AUTO) {
                    margleft = 0;
                }

                if (margright == CSSAttribs.AUTO) {
                    margright = 0;
                }
            }

            // When both margins are auto, the free space is split evenly. For example, innerWidth
            // 476 with left 0, right 0 and width 300 gives 88 on each side; integer division drops
            // an odd pixel.
            if (margleft == CSSAttribs.AUTO && margright == CSSAttribs.AUTO) {
                margright = (innerWidth - left - right - width) / 2;
                margleft = margright;

            }

            // A single auto margin takes all the remaining space. With no auto margin, whichever
            // of width, left or right is auto is solved from the rest. If none is auto, right is
            // recomputed and the declared right is overridden.
            if (margleft == CSSAttribs.AUTO) {
                margleft = innerWidth - left - right - width - margright;
            }
            else if (margright == CSSAttribs.AUTO) {
                margright = innerWidth - left - right - width - margleft;
            }
            else {
                if (width == CSSAttribs.AUTO) {
                    width = innerWidth - left - right - margleft - margright;

                    // The declared CSS values are tested here, because the local left and right
                    // may already have been zeroed. For example, a computed width of 600 with
                    // box.maxWidth 400 and CSS right auto gives right += 200 and width 400. If
                    // neither side was declared auto, the wider width stays. A width below
                    // minWidth is raised without taking the difference from an offset.
                    if (width > box.maxWidth) {
                        if (box.css.right == CSSAttribs.AUTO) {
                            right += (width - box.maxWidth);
                            width = box.maxWidth;
                        }
                        else
                        if (box.css.left == CSSAttribs.AUTO) {
                            left += (width - box.maxWidth);
                            width = box.maxWidth;
                        }
                    }
                    else
                    if (width < box.minWidth) {
                        width = box.minWidth;
                    }
                }
                else
                if (left == CSSAttribs.AUTO) {
                    left = innerWidth - width - right - margleft - margright;
                }
                else
                if (right == CSSAttribs.AUTO) {
                    right = innerWidth - left - width - margleft - margright;
                }
                else {
                    right = innerWidth - left - width - margleft - margright;
                }
            }

            // top, bottom and height use maxHeight as their percentage base, while the vertical
            // margins use maxWidth; compTop holds the bottom margin.
            int top = CSSBox.getValueOrPercentage(box.css.percentage_flag, CSSAttribs.PERCENTAGE_TOP, box.css.top, maxHeight);
            int bottom = CSSBox.getValueOrPercentage(box.css.percentage_flag, CSSAttribs.PERCENTAGE_BOTTOM, box.css.bottom, maxHeight);
            int margtop = CSSBox.getValueOrPercentage(box.css.percentage_flag, CSSAttribs.PERCENTAGE_MARGIN_TOP, box.css.margin_top, maxWidth);
            int compTop = CSSBox.getValueOrPercentage(box.css.percentage_flag, CSSAttribs.PERCENTAGE_MARGIN_BOTTOM, box.css.margin_bottom, maxWidth);
            int height = CSSBox.getValueOrPercentage(box.css.percentage_flag, CSSAttribs.PERCENTAGE_HEIGHT, box.css.height, maxHeight);

            int outerHeight = ch;
            // The vertical counterpart of innerWidth: ch less the top and bottom borders and
            // padding.
            int innerHeight = outerHeight -
                    (box.css.border_top_width + box.css.border_bottom_width +
                     box.css.padding_top + box.css.padding_bottom);

            // The branches below cover each combination of auto top, height and bottom. Every
            // branch except the all-given one sets auto vertical margins to 0. A height of -1 lets
            // the box grow with its content and skips the height check after layout.
            if (top == CSSAttribs.AUTO && height == CSSAttribs.AUTO && bottom == CSSAttribs.AUTO) {
                top = parentBounds.y;

                if (margtop == CSSAttribs.AUTO) {
                    margtop = 0;
                }
                if (compTop == CSSAttribs.AUTO) {
                    compTop = 0;
                }
                height = -1;      //as much as needed
            }
            else if (top != CSSAttribs.AUTO && height != CSSAttribs.AUTO && bottom != CSSAttribs.AUTO) {
                // With all three given and both margins auto, margtop gets half the free space and
                // compTop is left as it is. For example, innerHeight 600 with top 50, bottom 50
                // and height 300 gives margtop 100.
                if (margtop == CSSAttribs.AUTO && compTop == CSSAttribs.AUTO) {
                    margtop = (innerHeight - top - bottom - height) / 2;

                }
                else if (margtop == CSSAttribs.AUTO) {
                    margtop = innerHeight - bottom - height - top - compTop;
                }
            }
            else if (top == CSSAttribs.AUTO && height == CSSAttribs.AUTO) {
                // calc. from top and margin-top and bottom

                if (margtop == CSSAttribs.AUTO) {
                    margtop = 0;
                }
                if (compTop == CSSAttribs.AUTO) {
                    compTop = 0;
                }

                // Top falls back to the parent's vertical position, and height fills what remains
                // above bottom. For example, innerHeight 600, parent y 20, bottom 30 and zero
                // margins give height 550.
                top = parentBounds.y;
                height = innerHeight - bottom - top - compTop - margtop;
            }
            else if (top == CSSAttribs.AUTO && bottom == CSSAttribs.AUTO) {
                // calc. from height and top / bottom

                if (margtop == CSSAttribs.AUTO) {
                    margtop = 0;
                }
                if (compTop == CSSAttribs.AUTO) {
                    compTop = 0;
                }

                // Only the height is given, so top comes from the parent's bounding box.
                top = parentBounds.y;
            }
            else if (height == CSSAttribs.AUTO && bottom == CSSAttribs.AUTO) {
                // calc. from top and margin-tops and height
                if (margtop == CSSAttribs.AUTO) {
                    margtop = 0;
                }
                if (compTop == CSSAttribs.AUTO) {
                    compTop = 0;
                }

                height = -1; // as much as needed


            }
            else if (height == CSSAttribs.AUTO) {
                // calc. from margins, top and bottom. height = rest space
                if (margtop == CSSAttribs.AUTO) {
                    margtop = 0;
                }
                if (compTop == CSSAttribs.AUTO) {
                    compTop = 0;
                }


                // Height is the rest space. For example, innerHeight 600, top 100, bottom 50 and
                // margins 10 and 10 give 430.
                height = innerHeight - bottom - top - compTop - margtop;
            }
            else if (top == CSSAttribs.AUTO) {
                // calc. from margins, height and bottom. top = rest space
                if (margtop == CSSAttribs.AUTO) {
                    margtop = 0;
                }
                if (compTop == CSSAttribs.AUTO) {
                    compTop = 0;
                }


                // Top is the rest space. For example, innerHeight 600, bottom 50, height 200 and
                // zero margins give top 350.
                top = innerHeight - bottom - height - margtop - compTop;
            }
            else
            if (bottom == CSSAttribs.AUTO) {

                // top and height given, both kept
                if (margtop == CSSAttribs.AUTO) {
                    margtop = 0;
                }
                if (compTop == CSSAttribs.AUTO) {
                    compTop = 0;
                }
            }

            // The origin is the resolved edge plus the margin plus the reference offset; right and
            // bottom only shaped width, height or top.
            box.ox = left + margleft + leftOffset;
            box.oy = top + margtop + topOffset;

            // A PositionedBox lays itself out. Any other box gets a fresh FloatManager spanning 0
            // to width, and skipTill adds the height of floats that still hang below its content.
            if (box instanceof PositionedBox) {
                ((PositionedBox)box).layout(width, height);
            }
            else {

                FloatManager fm = new FloatManager(0, width);
                box.layout(width, height, fm);
                // skip complete floater heights,
                // in case box is higher than floats
                box.height += fm.skipTill(width);

            }

            if (height >= 0) { // height < 0 means: unlimited height. any height is ok

                // A box taller than the resolved height is moved up by the excess if its CSS top
                // was auto. For example, height 200 with box.height 260 moves oy up by 60, while a
                // shorter box is stretched to the height.
                if (box.height > height) { // check if height is ok
                    if (box.css.top == CSSAttribs.AUTO) {
                        box.oy -= (box.height - height);
                    }
                }
                else {
                    box.height = height;
                }
            }

            // The extents include the reference offsets, so they are in the same space as ox/oy.
            if (box.ox + box.width > this.maxWidth) {
                this.maxWidth = box.ox + box.width;
            }

            if (box.oy + box.height > this.maxHeight) {
                this.maxHeight = box.oy + box.height;
            }
        }
    }

    boolean isEmpty() {
        if (first == null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Starts at the box itself and walks up through every ancestor. Any box not coded 124 whose
     * MISC_VISIBILITY bit is clear makes the result false; boxes coded 124 are not checked.
     */
    protected boolean isVisible(CSSBox fixedBox) {
        CSSBox box = fixedBox;

        while (box != null) {
            if (box.css.position != 124 &&
                ((box.css.misc & CSSAttribs.MISC_VISIBILITY) == 0)) {

                return false;
            }

            box = box.getParentBox();
        }
        return true;
    }

    /**
     * Intersects g's clip with the clip of each ancestor not coded 124, excluding the box itself.
     * Clip edges are offsets from the ancestor's ox/oy, so a clip from 10 to 110 at ox 50 limits x
     * to 60 through 160.
     */
    protected void applyClippingFromParents(Graphics g, CSSBox fixedBox) {
        CSSBox parentBox = fixedBox.getParentBox();
        while (parentBox != null) {
            if (parentBox.css.position != 124 &&
                  parentBox.css.clip != null) {

                g.clipRect(parentBox.ox + parentBox.css.clip.left,	   // x
                           parentBox.oy + parentBox.css.clip.top,	   // y
                           (parentBox.css.clip.right -
                            parentBox.css.clip.left),			       // width
                           (parentBox.css.clip.bottom -
                            parentBox.css.clip.top)			           // height

                           );
            }

            parentBox = parentBox.getParentBox();
        }
    }

    /**
     * Uses the same ancestor walk as a point test. Left and top edges count as inside, right and
     * bottom edges as outside, and falling outside any one rectangle is enough.
     */
    protected boolean isClippedByParents(CSSBox fixedBox, int absoluteX, int absoluteY) {

        CSSBox parentBox = fixedBox.getParentBox();

        while (parentBox != null) {

            if (parentBox.css.position != 124 && parentBox.css.clip != null) {

                if ((absoluteX < parentBox.ox + parentBox.css.clip.left) ||
                     (absoluteY < parentBox.oy + parentBox.css.clip.top) ||
                     (absoluteX >= parentBox.ox + parentBox.css.clip.right) ||
                     (absoluteY >= parentBox.oy + parentBox.css.clip.bottom)) {

                    return true;
                }
            }

            parentBox = parentBox.getParentBox();
        }

        return false;
    }
}
