/*
 * Wraps the contents of a button in a single BlockBox held inside an inline box. Added children go
 * into the block. calcBreaks sizes the block and lays it out at its maximum width, and the button
 * is then placed on a line as one unbreakable chunk that paints the block.
 */
package ice.pilots.html4;

import java.awt.Graphics;

class ButtonBox extends InlineBox {

  private BlockBox block;
  private int counter = 0;

  ButtonBox(DElement elt, CSSAttribs attribs, CSSLayout layout, byte buttonType) {
    super(elt, new CSSAttribs(layout.sdata, attribs), layout, buttonType);
    CSSAttribs blockAttribs;
    // This is the same object, not a copy, so setting display modifies the caller's attribs. The
    // inline box keeps the copy made in the super call.
    blockAttribs = attribs;
    blockAttribs.display = 41;
    block = new BlockBox(elt, blockAttribs, layout, buttonType);
    block.setParentBox(this);
    first = last = block;
  }

  void dispose() {
    block.dispose();
    block = null;
    super.dispose();
  }

  BlockBox getBlock() {
    return block;
  }

  CSSBox addChild(CSSBox child) {
    // The block's addChild may return a different box, so the returned box replaces the field.
    block = (BlockBox)block.addChild(child);
    return this;
  }

  int calcBreaks() {
    block.calcMinMaxWidths();
    minWidth = block.minWidth;
    maxWidth = block.maxWidth;
    totalWidth = block.maxWidth;
    FloatManager fmrg = new FloatManager(0, totalWidth);
    block.layout(block.maxWidth, -1, fmrg);
    // Shifts the block left and up by its own padding and border.
    block.ox = -block.css.padding_left-block.css.border_left_width;
    block.oy = -block.css.padding_top-block.css.border_top_width;
    return 0;
  }

  int getBreaks(int[] dbr, int ind) {
    return 0;
  }

  long getChunkDescentAscent(int fromBreak, int numBreaks, LineBox lbox) {
    // The block height plus top padding and border forms the ascent above the baseline, and the
    // bottom padding and border the descent. A height of 20 with 2 padding and 1 border on each
    // side gives an ascent of 23, a descent of 3 and a line height of 26.
    int ascent = block.height+css.padding_top+css.border_top_width;
    int descent = css.padding_bottom+css.border_bottom_width;
    int lineHeight = descent+ascent;
    return CSSBox.wrapDescentAscent(descent, ascent, lineHeight);
  }

  void paintChunk(Graphics g, int bx, int by, LineBox lbox, int ibreak) {
    if((css.misc&CSSAttribs.MISC_VISIBILITY) == 0)
      return;
    block.paint(g);
  }

}
