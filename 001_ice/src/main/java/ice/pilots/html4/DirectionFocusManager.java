package ice.pilots.html4;

import java.awt.Rectangle;

/**
 * Focus manager for arrow-key (spatial) navigation, used when ice.browser.directionFocus is
 * "true": an arrow key moves the focus to the nearest focusable box that lies in that direction
 * from the focused one. localDFM looks only at the boxes on screen; globalDFM at all of them.
 */
class DirectionFocusManager extends FocusManager {

  DirectionFocusManager(DDocument document, CSSLayout css, ThePilot pilot) {
    super(document, css, pilot);
  }

  protected boolean localDFM(int direction) {
    return moveFocus(direction, true);
  }

  protected boolean globalDFM(int direction) {
    return moveFocus(direction, false);
  }

  private Rectangle bounds(int index) {
    Rectangle r = new Rectangle();
    ((CSSBox) cssboxes.elementAt(index)).findBoundingBox(r);
    return r;
  }

  /**
   * Without a focused box, the first box on screen takes the focus. Otherwise the candidates are
   * the enabled boxes whose centre lies past the focused box's centre in the direction; the one
   * nearest along the direction, with the distance across it counted twice, wins.
   */
  private boolean moveFocus(int direction, boolean onScreenOnly) {
    int count = cssboxes.size();
    if (count == 0) {
      return false;
    }
    // An index outside the box list counts as no focused box.
    if (theFocusedElement < 0 || theFocusedElement >= count) {
      // Only the on-screen search picks a starting box; the global one gives up.
      if (!onScreenOnly) {
        return false;
      }
      int first = focusDefaultBox();
      if (first < 0) {
        return false;
      }
      setFocusedBox(first);
      return true;
    }
    Rectangle from = bounds(theFocusedElement);
    // Centres use integer halves, so odd sizes round down.
    int fx = from.x + from.width / 2;
    int fy = from.y + from.height / 2;
    int best = -1;
    long bestDistance = Long.MAX_VALUE;
    for (int i = 0; i < count; i++) {
      if (i == theFocusedElement || isDisabled(i)) {
        continue;
      }
      Rectangle r = bounds(i);
      if (onScreenOnly && !isOnScreen(r)) {
        continue;
      }
      int dx = r.x + r.width / 2 - fx;
      int dy = r.y + r.height / 2 - fy;
      int along;
      int across;
      switch (direction) {
        case RIGHT: along = dx; across = dy; break;
        case LEFT: along = -dx; across = dy; break;
        case DOWN: along = dy; across = dx; break;
        case UP: along = -dy; across = dx; break;
        // An unknown direction moves nothing.
        default: return false;
      }
      // A box level with or behind the focused centre is never a candidate.
      if (along <= 0) {
        continue;
      }
      // Counted in long so large coordinates cannot overflow. A box 10 along and 5 across scores
      // 20 and beats one 25 straight ahead.
      long distance = (long) along + 2L * Math.abs(across);
      // Strictly less, so on a tie the box found first in the list wins.
      if (distance < bestDistance) {
        bestDistance = distance;
        best = i;
      }
    }
    if (best < 0) {
      return false;
    }
    setFocusedBox(best);
    return true;
  }
}
