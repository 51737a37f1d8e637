package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
 * A singular list for non-normal-flow children boxes.
 */

class BoxList {

	int maxWidth = 0;
	int maxHeight = 0;


  /*
   * Note this is not a real element a PostionBox is just a universal
   * layout manager with strait behaviour, like a Compound.
   */
  PositionedBox topBox;
  {
    // The top box has no element and refers back to this list; every positioned child is added
    // below it.
    topBox = new PositionedBox(null, this);
  }

  void substitute(CSSBox oldCSS, CSSBox newCSS) {
    topBox.substitute(oldCSS, newCSS);
  }

  CSSBox findCSSBox(DNode e) {
    return topBox.findCSSBox(e);
  }

  void clear() {
    topBox.dispose();
  }

  void paint(Graphics g) {
    topBox._paint(g);
  }

  void layout(CSSBox parent) {
    // Both extents are reset so only this layout's positioned boxes can grow the parent.
    maxHeight = 0;
    maxWidth = 0;
    topBox.layout(parent);
    /*
     * grow the parent box to the largest extent reached by the
     * positioned boxes
     */
    if(maxWidth > parent.width)
      parent.width = maxWidth;
    if(maxHeight > parent.height)
      parent.height = maxHeight;
  }

  CSSBox getBoxAt(int px, int py, Point result) {
    return topBox._getBoxAt(px, py, result);
  }

  void addChild(CSSBox child, CSSBox parentBox) {
    PositionedBox pbox = topBox;
    CSSBox cpb = parentBox;
    while(cpb != null) {
      // Walks up the ancestors; the first one with position 125 or 126 that topBox already holds
      // becomes the container. Ancestors it doesn't hold are passed over, and with none found the
      // child goes under topBox.
      if(cpb.css.position == 125 || cpb.css.position == 126) {
        pbox = topBox.findBox(cpb);
        if(pbox == null)
          pbox = topBox;
        else
          break;
      }
      cpb = cpb.parentBox;
    }
    // The child keeps its original parentBox whichever container is chosen.
    pbox.add(child, parentBox);
  }
}
