package ice.pilots.html4;

import ice.debug.Debug;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * FramesDivider is a listener for mouse events. Its components
 * are added to the running page as a divider between adjacent frames.
 * When the mouse is released after a drag, the move is passed on to
 * the parent FramesetInfo for handling of resizes.
 */
class FramesDivider implements MouseListener, MouseMotionListener {
  /**
   * Must be set by setFramesetInfo before mouse events arrive; mouseEntered and mouseReleased use
   * it without a check.
   */
  private FramesetInfo framesetInfo;
  private boolean dragged = false;
  private Point pressPoint;
  int x_width = 4;
  int y_width = 4;
  int moved_X = 0;
  int moved_Y = 0;
  /**
   * Null after dispose; every handler that touches it checks for that first.
   */
  Component component = null;
  
  void dispose() {
	if (component != null) {
      component.removeMouseListener( this );
      component.removeMouseMotionListener( this );
    }
    Container cont; 
    // Listeners are removed before the component leaves its parent so no event reaches a
    // half-disposed divider.
    if (component != null && (cont = component.getParent()) != null) {
      cont.remove(component);
    } 
    framesetInfo = null;
	pressPoint = null;
    component = null;
  }
  
  
  FramesDivider(Component component) {
    this.component = component;
  }
 
  public void mouseEntered(MouseEvent event) {
	if (component != null) {
      // orientation 1: rows
      if (framesetInfo.getOrientation() == FramesetInfo.VERTICAL_ORIENTATION){
		Cursor handCursor = new Cursor(Cursor.N_RESIZE_CURSOR );
        component.setCursor(handCursor);
	  } else {
    	Cursor handCursor = new Cursor( Cursor.E_RESIZE_CURSOR);	
		component.setCursor(handCursor);
      }
	}
  }  // end mouseEntered
  
  public void mouseExited(MouseEvent event) {
	// probably not needed.
  } 
  
  public void mouseClicked(MouseEvent event) {
	// nothing to do here.
  } 

  public void mousePressed(MouseEvent event) {
	if (component != null) {
      Cursor handCursor = new Cursor( Cursor.MOVE_CURSOR);
      component.setCursor(handCursor);
      pressPoint = event.getPoint();
    }
  } // end mousePressed()
  
  public void mouseReleased(MouseEvent event) {
	if (component != null) {    
      // A press followed by release without a drag moves nothing.
      if (dragged == true) {
        if (framesetInfo.getOrientation() == FramesetInfo.VERTICAL_ORIENTATION) {
          // The offset is measured from the press point in component coordinates, along y for rows
          // and x for columns.
          framesetInfo.dividerMoved (event.getPoint().y - pressPoint.y, this );
        } else {
          framesetInfo.dividerMoved (event.getPoint().x - pressPoint.x, this );
        } 
      } // endif
      Cursor defaultCursor = new Cursor( Cursor.DEFAULT_CURSOR );
      component.setCursor(defaultCursor);
      dragged = false;
	}
  }  // end mouseReleased
  
  public void mouseMoved(MouseEvent event) {
  } //end mouseMoved
  
  public void mouseDragged(MouseEvent event) {
    dragged = true;
  } //end mouseDragged
  
  void setFramesetInfo(FramesetInfo fsi){
    framesetInfo = fsi;
  } // end setFramesetInfo
  
  Component getComponent(){
    return component;
  }
  
  void setProperty(String name, String value) {
	// "no" or "0" hides the divider by setting both widths to 0.
	if (name.equalsIgnoreCase("frameborder")) {
	  if (value.equalsIgnoreCase("no") || value.equalsIgnoreCase("0")) {
        x_width = 0;
        y_width = 0;
      } // endif
    } else if (name.equalsIgnoreCase("border")) {
	  // keep only the leading digits, dropping any unit such as "px"
      value = value.trim();
      int len = value.length();
      int i;
      // Cuts at the first non-digit, e.g. "5px" gives "5"; a leading non-digit leaves "" and the
      // parse fails, keeping the old widths.
      for (i = 0; i != len; i++) {
        char ch = value.charAt(i);
        if ('0' <= ch && ch <= '9') continue;
          value = value.substring(0, i);
          break;
        } 
      try {
        x_width = Integer.parseInt(value);
        y_width = x_width;
      } catch (Exception ex) {
		if (Debug.trace) {
		  Debug.trace("Bad frame border value: " + value);
        }
      }	
    } 
  } //end setProperty
  
} //end FramesDivider
