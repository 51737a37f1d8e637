package ice.storm;

import java.awt.Image;

/**
*  A DocPane represents a publishable document on screen.
*  
*/
public abstract class DocPane  
{
  /**
  *  Must be implemented to return the width of the document.
  *  The returned value must be greater or equal to the return
  *  value returned by {@link #getPaneWidth()}.
  */
  abstract public int getDocWidth();


  /**
  *  Must be implemented to return the height of the document.
  *  The returned value must be greater or equal to the return
  *  value returned by {@link #getPaneHeight()}.
  */
  abstract public int getDocHeight();


  /**
  *  Must be implemented to return current X coordinate of the
  *  top-left corner of physical view.
  */
  abstract public int getScrollX();


  /**
  *  Must be implemented to return current Y coordinate of the
  *  top-left corner of physical view.
  */
  abstract public int getScrollY();


  /**
  *  Must be implemented to return the pane width.
  *  The returned value must be less or equal to the return
  *  value returned by {@link #getDocWidth()}.
  */
  abstract public int getPaneWidth();


  /**
  *  Must be implemented to return the pane height.
  *  The returned value must be less or equal to the return
  *  value returned by {@link #getDocHeight()}.
  */
  abstract public int getPaneHeight();


  /**
  *  Implementor must scroll the physical view to specified
  *  position without calling {@link #updateScrollbars}.
  *  Note that scroll position may be invalid (out of document bounds).
  */
  abstract public void setScrollPosition(int x, int y);



  //--------------------------------------------------------------------------
  /**
  *  Returns maximum X coordinate of the top-left corner of
  *  physical view. Returns non-negative value.
  */
  public final int getScrollMaxX() { 
    // The maximum scroll position equals the document width minus the pane width, so a
    // view can be scrolled until its right edge reaches the document's right edge.
    int dx = getDocWidth() - getPaneWidth(); 
    // A negative result is clamped to 0 so the scroll range never runs
    // backwards.
    if (dx < 0) dx = 0;
    return dx;
  }


  /**
  *  Returns maximum Y coordinate of the top-left corner of
  *  physical view. Returns non-negative value.
  */
  public final int getScrollMaxY() { 
    // Same rule as getScrollMaxX: document height minus pane height, and a negative result is
    // clamped to 0.
    int dy = getDocHeight() - getPaneHeight(); 
    if (dy < 0) dy = 0;
    return dy;
  }


  /**
  *  Return X coordinate (>=0 and <= docWidth) which corresponds to 
  *  prefered view of document.
  */
  public final int getScrollX(int x) { 
    // Negative requests clamp to 0 before the maximum is read; with maxx 800, -5 gives 0, 900
    // gives 800 and 300 stays 300.
    if (x < 0) return 0;
    int maxx = getScrollMaxX();
    if (x > maxx) return maxx;
    return x;
  }


  /**
  *  Return Y coordinate (>=0 and <= docHeight) which corresponds to 
  *  prefered view of document.
  */
  public final int getScrollY(int y) { 
    if (y < 0) return 0;
    int maxy = getScrollMaxY();
    if (y > maxy) return maxy;
    return y;
  }


  /**
  *  Returns true if specified document coordinates are visible.
  */
  public final boolean isVisibleOnScreen(int x, int y) {
    // The horizontal test includes the right edge (x == vx + vWidth counts as visible) while the
    // vertical test below excludes the bottom edge; with vx 100 and width 50, x 150 is visible but
    // with vy 100 and height 50, y 150 is not.
    int vx = getScrollX();
    int vWidth = getPaneWidth();
    int vHeight = getPaneHeight();
    if (vx <= x && x <= vx + vWidth) {
      // Vertical values are read only after the horizontal test passes, saving two calls for
      // points off to the side.
      int vy = getScrollY();
      if (vy <= y && y < vy+vHeight) {
        return true;
      }
    }
    return false;
  }


  /**
  *  Returns true if scrolling to specified coordinates makes
  *  sense.
  */
  public final boolean canScroll(int sx, int sy) {
    // Both bounds are inclusive and use the same limits as getScrollX(int) and getScrollY(int), so
    // a position that passes here is left unchanged by those clamps.
    if (0 <= sx && sx <= getScrollMaxX()) {
      if (0 <= sy && sy <= getScrollMaxY()) {
        return true;
      }
    }
    return false;
  }


  /**
  *  Sets auto-repainting notification flag. This is
  *  hint for implementor of DocPane that each call
  *  to some physical-view-change method should call also
  *  {@link #reqRepaint()}.
  *  Initial value is <code>false</code>
  *  @see #doesAutoRepaint
  */
  abstract public void setAutoRepaint(boolean yes); 


  /**
  *  Returns autorepaint flag, see {@link #setAutoRepaint}.
  */
  abstract public boolean doesAutoRepaint(); 


  /**
  *  Implementor must scroll to prefered view within specified rectangle.
  *  Rectangle coordinates must be within document bounds. Implementor may
  *  however adjust them to get prefered view.
  */
  abstract public void revalidate(int x, int y, int width, int height);   


  /**
  *  Implementor must remove all published data and content
  *  from document pane.
  */     
  abstract public void reqClear(); 


  /**
  *  Notification method. DocView calls this on its DocPane
  *  before DocView is going to describe something interesting 
  *  to sighted users. In esence, Browser is delivered
  *  the control from DocView (when user press tab) and it is
  *  good time for blind-aware DocPane to 
  *  tell blind user, very shortly and in interesting way
  *  (0.5 second) what has just happened. 
  */
  abstract public void reqFocus();


  /**
  *  Implementor must scroll to prefered view and then repaint as 
  *  fast as possible. Actually, this method is not physical-view 
  *  change method therefore calls to this method do not require {@link 
  *  #doesAutoRepaint} to be true.
  */
  abstract public void reqRepaint(); 


  /**
  *  Implementor must scroll to prefered view and then repaint as 
  *  fast as possible. Actually, this method is not physical-view 
  *  change method therefore calls to this method do not require {@link 
  *  #doesAutoRepaint} to be true.
  *  
  *  @see #revalidate(int,int,int,int)
  */
  abstract public void reqRepaint(int x, int y, int width, int height); 


  /**
  *  Implementor must update positions and sizes of scrollbars.
  *  If argument is true then implementor should call {@link
  *  #doesAutoRepaint} to get repaint hint.
  *  <p>
  *  Call this method when one or more of follwing things have
  *  changed:
  *  <ul>
  *  <li>{@link #getDocHeight} return value </li>
  *  <li>{@link #getDocWidth} return value </li>
  *  <li>{@link #getPaneHeight} return value </li>
  *  <li>{@link #getPaneWidth} return value </li>
  *  <li>amount scrolled by {@link #setScrollPosition} or some other physical-view
  *      change method
  *  </li>
  *  </ul>
  *  <code>DocPane implementors should not call this method from within some 
  *  physical change method like {@link #setScrollPosition}. DocView implementor
  *  should do this instead in order to report a little more correctly docwidth/docheight.
  *  <br>
  *  </code>
  */
  public void updateScrollbars(boolean dragInProgress) {}


  /**
  *  Implementor must set displayed mouse cursor.
  *  Cursor ID is <code>ice.designer.Cursor</code> cursor-id. 
  */
  abstract public void setCursor(int cursor);


  /**
  *  Implementor must create offscreen buffer.
  */
  abstract public Image createImage(int w, int h); 
}
