package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/** Z-orders Elements that appear in the Normal
 *  flow of the Document (statics), and "floats" that are position:
 *  absolute or relative which can appear anywhere. Since its one
 *  giant list, hopefully its not too long.
 **/
class FloatPainter {
  /**
   * The list is singly linked through CSSBox.next and kept in ascending z_index order. first is
   * painted first, at the bottom, and last is painted last, on top.
   */
  protected CSSBox first;
  protected CSSBox last;

  void clear() {
    last  = null;
    first = null;
  }

  CSSBox getFirst() {
    return first;
  }

  /** the list of CSSBox objects is dependent on their z-index
      ordering. We will insert these boxes in the right order.
  */
  void add(CSSBox box) {
    // Strategy #1 - First box (and its chain) becomes the whole list.
    if (first == null) {
      // An empty list takes over the whole chain that hangs off box, so last has to be found by
      // walking to the end of that chain.
      first = box;
      CSSBox run = box;
      while (run.next != null) {
        run = run.next;
      }
      last = run;
    }
    else {
      // Otherwise, iterate through list looking for our position.
      if (box.css.z_index >= first.css.z_index) {
        // Strategy #2 - New Container goes somewhere in the middle of our stack
        CSSBox prev = first;
        CSSBox run  = first.next;
        while (run != null) {
          // Strict less-than: a box goes after every box with an equal z_index, so later additions
          // paint above earlier ones at the same level. Example: with 0,0,2 present, adding 0
          // inserts it just before the 2.
          if (box.css.z_index < run.css.z_index) {
            prev.next = box;
            box.next  = run;
            break;
          }
          else {
            prev = run;
          }
          run = run.next;
        }
        // run is null only when no larger z_index was found. The box is then appended, and last
        // moves to the end of any chain it carries.
        if (run == null) {
          // Strategy #3 - New Container goes on end of our stack.
          last.next = box;
          run = box;
          while (run.next != null) {
            run = run.next;
          }
          last = run;
        }
      }
      else {
        // Strategy #4 - New Container goes on front of our stack.
        CSSBox prev = first;
        // Reached only when the new z_index is below the current head's.
        first = box;
        first.next = prev;
      }
    }

    return;
  }


  protected void do_paint(Graphics g, CSSBox box, boolean ignoreFixed) {
    // 125 is the position value for fixed boxes
    if (ignoreFixed == false && box.css.position == 125) {
      return;
    }
    
    if (!isVisible(box)) return;
    
    // Clips are applied to a copy, so the caller's Graphics keeps its own clip.
    Graphics gr = g.create();
    applyClippingFromParents(gr, box);
    gr.clipRect(box.ox,box.oy,box.width,box.height);
    box.cssLayout.outlinePainter.drawBox(gr,box, box.ox, box.oy);
    gr.dispose();
  }


  /** Draw the z-index<0 items. */
  void paintNegativeZ_Indices(Graphics g) {
    CSSBox next = first;
    while (next != null) {
      if (next.css.z_index < 0) {
        do_paint(g, next, false);
      }
      else {
        // The list is sorted, so the first z_index >= 0 ends the negative run.
        break;
      }
      next = next.next;
    }
  }


  /** Draw the z-index>=0 items. */
  void paintPositiveZ_Indices(Graphics g) {
    CSSBox next = first;
    while (next != null) {
      if (next.css.z_index < 0) {
        next = next.next;
        continue;
      }
      else {
        break;
      }
    }
    // Together with paintNegativeZ_Indices, this paints every box exactly once.
    while (next != null) {
      do_paint(g, next, false);
      next = next.next;
    }
  }

  protected CSSBox do_getBoxAt(int x, int y, Point offset, CSSBox box) {
    CSSBox result = null;
    if (box.css.clip!=null) {
      CSSRect clp=box.css.clip;
      // The hit area is the clip rect offset by the box origin, with right and bottom excluded.
      // Coordinates passed down are relative to the box.
      if (x>=box.ox+clp.left
          && y>=box.oy+clp.top
          && x<box.ox+clp.right
          && y<box.oy+clp.bottom)
        result = box.getBoxAt(x - box.ox, y - box.oy, offset);
    } else {
      if (   x >= box.ox
             && y >= box.oy
             && x <  box.ox + box.width
             && y <  box.oy + box.height) {
        result = box.getBoxAt(x - box.ox, y - box.oy, offset);
      }
    }
    return result;
  }

  /** Recursively iterate over the floats from the top of the
      z-order on down. Return is a valid CSSBox or NULL.
  **/
  CSSBox getBoxAt(int x, int y, Point offset) {
    return findBoxAt(first, x, y, offset);
  }

  private final CSSBox findBoxAt(CSSBox start,
                                 int x, int y, Point offset) {
    CSSBox result = null;
    if (start != null) {
      // Recursing into next first gives the last box, the topmost, the first hit test. Recursion
      // depth equals the list length.
      result = findBoxAt(start.next, x, y, offset);
      if (result == null) {
        if (!isVisible(start))
          return null;
        if (isClippedByParents(start, x, y))
          return null;
        result = do_getBoxAt(x, y, offset, start);
      }
    }
    return result;
  }
  
  /** Hook for subclasses; every box counts as visible here. **/
  protected boolean isVisible(CSSBox box) {
    return true;
  }
  
  protected void applyClippingFromParents(Graphics gr, CSSBox box) {
  }

  protected boolean isClippedByParents(CSSBox start,
                                       int x, int y) {
    return false;
  }
};
