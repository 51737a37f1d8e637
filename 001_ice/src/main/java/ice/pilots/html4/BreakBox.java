/*
 * Lays out a line break as an inline box that takes one break slot and width 1. It adds its font's
 * descent, ascent and line height to a line only when getBreaks has decided that the break really
 * starts a new line.
 */
package ice.pilots.html4;

import java.awt.FontMetrics;

class BreakBox extends CSSBox {

  private boolean breakBefore;
  private int descent, ascent, lineHeight;

  BreakBox(DElement elt, CSSAttribs attribs, CSSLayout layout) {
    super(elt, attribs, layout);
    breakBefore = false;
    numBreaks = 1;
    totalWidth = 1;
    FontMetrics fm = attribs.getFontMetrics();
    descent = fm.getDescent();
    ascent = fm.getAscent();
    // The font ascent and descent are adjusted for the CSS attributes, packed into one long, then
    // unpacked.
    long dascb = TextBox.calculateCompressedFontSize(ascent, descent, attribs);
    descent = CSSBox.unwrapDescent(dascb);
    ascent = CSSBox.unwrapAscent(dascb);
    lineHeight = TextBox.calculateLineHeight(attribs);
  }

  void dispose() {
    super.dispose();
    element = null;
  }

  DNode getDomNode() {
    return element;
  }

  int calcBreaks() {
    return 1;
  }

  int getBreaks(int[] dbr, int ind) {
    breakBefore = false;
    // breakBefore is reset on every call. At index 0 the parent decides: a block whose node is
    // null or whose name id is not 14, an inline parent where this box is the first child, or any
    // other parent.
    if(ind == 0) {
      if(parentBox instanceof BlockBox) {
        DNode pelt = parentBox.getDomNode();
        if(pelt == null || pelt.getNameId() != 14) {
          breakBefore = true;
        }
      } else if(parentBox instanceof InlineBox) {
        if(((InlineBox)parentBox).first == this) {
          breakBefore = true;
        }
      } else {
        breakBefore = true;
      }
    } else if(dbr[ind - 1] < 0) {
      breakBefore = true;
    }
    // Marking this slot -1 lets a following break box see dbr[ind-1] < 0 and count as breaking
    // too.
    dbr[ind] = -1;
    return 1;
  }

  long getChunkDescentAscent(int fromBreak, int numBreaks, LineBox lbox) {
    if(breakBefore) {
      return CSSBox.wrapDescentAscent(descent, ascent, lineHeight);
    } else {
      // Without a break before it, the box contributes no height to the line.
      return 0;
    }
  }
}
