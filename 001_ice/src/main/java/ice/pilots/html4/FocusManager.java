package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DocPane;
import ice.util.Defs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * A class to manage keyboard form element navigation. Moves focus among form
 * elements, returns node under focus, and other similar chores.
 */
public class FocusManager 
{

  public static final int UP  = 38;
  public static final int DOWN = 40;
  public static final int LEFT = 37;
  public static final int RIGHT = 39;
  public static final int NEXT = 9;
  public static final int PREVIOUS = 411;

  /** Index into the vectors; the focused box. */
  protected int theFocusedElement=-1;
  /** Vector of elements in tabIndex order. */
  protected Vector domnodes=new Vector();
  /** Sensibly parallel to the DOM elements. */
  protected Vector cssboxes=new Vector();

  /** Hashtable for associating accesskeys with nodes. */
  protected Hashtable accesskeys=new Hashtable();

  /** zeroTabCount: elements with tabIndex=0, kept at the front of the vectors.
      tabbedCount: all elements with a tabIndex, kept before the rest. */
  private int zeroTabCount=0, tabbedCount=0;

  protected DDocument doc;

  protected CSSLayout layout;
  protected ThePilot pilot;
  protected DocPane docPane;
  private boolean frameFocused=false;

  protected Point documentScrollPosition = new Point();
  protected Dimension viewDimension   = new Dimension ();
  // Reused scratch rectangle; not safe for use from multiple threads
  private Rectangle boundingBox=new Rectangle();

  public FocusManager(DDocument document, CSSLayout css, ThePilot thePilot) {
    doc=document;
    layout=css;
    pilot=thePilot;
    docPane=css.docPane;
  }

  void clearElements() {
    domnodes.removeAllElements();
    cssboxes.removeAllElements();
    theFocusedElement=-1;
    zeroTabCount=0;
    tabbedCount=0;
  }

  public final void setFrameFocused(boolean onOff) {
    frameFocused = onOff;
    // The layout is revalidated unless the property is set to false.
    if (Defs.sysPropertyBoolean("ice.pilots.html4.documentFocusOutline",true)) {
      layout.validateLayout();
    }
  }
  public final boolean isFrameFocused() {
    // The frame counts as focused only while no element holds focus.
    return frameFocused && theFocusedElement==-1;
  }

  /** Update our state. */
  void layoutComplete() {
    viewDimension.width = pilot.getView().getDocPane().getPaneWidth ();
    viewDimension.height = pilot.getView().getDocPane().getPaneHeight ();
    docPane = layout.docPane;
  }

  /** Return true if the argument rectangle is even partially
      within the visible boundary. */
  protected boolean isOnScreen(Rectangle rect) {
    if (rect==null)
      return false;
    documentScrollPosition.x = docPane.getScrollX ();
    documentScrollPosition.y = docPane.getScrollY ();
    // Only rects lying wholly past an edge are rejected, so partial or edge-touching rects count
    // as on screen.
    if (rect.y > viewDimension.height + documentScrollPosition.y)
      return false;
    if (rect.x > viewDimension.width  + documentScrollPosition.x)
      return false;
    if (rect.y + rect.height < documentScrollPosition.y)
      return false;
    if (rect.x + rect.width  < documentScrollPosition.x)
      return false;
    return true;
  }

  /** If there are boxes, return index of first visible box,
      else return -1 */
  protected int focusDefaultBox() {
    for (int i=0;i<cssboxes.size ();i++) {
      CSSBox csb = (CSSBox)cssboxes.elementAt(i);
      // The rectangle is shared scratch, so it is reset before each bounding-box search.
      boundingBox.width = boundingBox.height 
        = boundingBox.x = boundingBox.y = 0;
      csb.findBoundingBox(boundingBox);
      if (isOnScreen(boundingBox))
        return i;
    }
    return -1;
  }

  protected boolean localDFM(int          id) {
    return false;
  }
  protected boolean globalDFM(int          id) {
    return false;
  }

  /***************************************************************
   * accesskey support methods
   ***************************************************************/

  /** accesskey support; registers the Object value under the first
      character of the accesskey. */
  protected void registerAccesskey(String akey, Object value) {
    if (akey.length() == 0) 
      return;
    // Only the first character is keyed, as a Long of its char code, and a later element with the
    // same character replaces the earlier one. Lookups must build the key the same way. An empty
    // key is ignored.
    long id = akey.charAt (0);
    accesskeys.put(new Long(id), value);
  }

  /** Return the object, DNode? under the access key (id).*/
  protected Object lookupAccesskey(Object id) {
    return accesskeys.get(id);
  }

  /***************************************************************
   * tabIndex support methods
   ***************************************************************/

  protected void setFocusedBox(DNode focused) {
    if (focused==null)
      setFocusedBox(-1);
    else
      setFocusedBox(domnodes.indexOf(focused));
  }

  protected void setFocusedBox (int index) {
    // Re-focusing the current index sends no events.
    if (theFocusedElement == index)
      return;

    DOMUIEvent blur=null;
    DOMUIEvent focus=null;

    // create a blur event to send....
    if (theFocusedElement!=-1) {
      DNode dnode  = (DNode)  domnodes.elementAt(theFocusedElement);
      CSSBox csbox = (CSSBox) cssboxes.elementAt(theFocusedElement);
      // The blur is built before theFocusedElement changes because it needs the old node and
      // position.
      blur = (DOMUIEvent)doc.createDOMEvent(DOMEvent.BLUR);
      blur.target  = dnode;
      Point p = new Point();
      csbox.findAbsolutePosition(p);
      blur.setPosX(p.x);
      blur.setPosY(p.y);
    }
    else {
      setFrameFocused(true);
    }

    // Switch to the given index and create a focus event to send
    theFocusedElement = index;
    if (theFocusedElement==-1) {
      setFrameFocused(true);
    }
    else {
      DNode dnode  = (DNode)  domnodes.elementAt(theFocusedElement);
      CSSBox csbox = (CSSBox) cssboxes.elementAt(index);
      focus = (DOMUIEvent)doc.createDOMEvent(DOMEvent.FOCUS);
      focus.target = dnode;
      Point p = new Point();
      csbox.findAbsolutePosition(p);
      focus.setPosX(p.x);
      focus.setPosY(p.y);
      // Related nodes are linked only when both a blur and a focus exist.
      if (blur!=null) {
        focus.relatedNode = blur.target;
        blur.relatedNode  = focus.target;
      }
      pilot.getCSSLayout().markDocument(p.x,
                                        p.y,
                                        0,0);
    }

    // dispatch the events
    if (blur!=null)
      dispatchFocusEvent(blur);
    if (focus!=null)
      dispatchFocusEvent(focus);
  }

  private void dispatchFocusEvent(final DOMUIEvent htmlEvent) {
    htmlEvent.setAction(new EventListener() {      
        public void handleEvent(Event evt) {
          DNode owner = htmlEvent.target;
          // 21 is a focus event, 22 a blur event
          if (htmlEvent.typeId==DOMEvent.FOCUS) {
            // The action picks the focus or blur handler on the pane by typeId.
            layout.docPane.onNodeFocusEvent (htmlEvent, owner);
          }
          else if (htmlEvent.typeId==DOMEvent.BLUR) {
            layout.docPane.onNodeBlurEvent(htmlEvent, owner);
          }
        }
      });
    doc.processEventLater(htmlEvent,0);
  }

  private int tabIndexOf(DElement elem) throws NumberFormatException {
    String attr = elem.getAttribute("tabindex");
    if (attr != null)
      return Integer.valueOf (attr.trim ()).intValue ();
    else 
      throw new NumberFormatException ("Not specified");
  }

  /**
   * Vector layout: the tabIndex=0 block, then non-zero tabIndex sorted ascending, then elements
   * without a usable tabindex in registration order. cssboxes is kept at the same indexes as
   * domnodes.
   */
  void registerNewElement(CSSBox csbox, DElement elem) {
    try {
      int still       = 0;
      // A missing or non-numeric tabindex throws here and jumps to the append in the catch.
      int tabIndex    = tabIndexOf(elem);
      // Non-zero tabIndex: sort in after the tabIndex=0 elements
      if (0 != tabIndex) { 
        // Only the non-zero block is scanned. Equal values keep registration order, so with 1,3,3
        // a new 3 lands after both. A negative tabIndex lands at the front of this block.
        for (still=zeroTabCount;still<tabbedCount;still++) {
          try {
            DElement other  = (DElement)domnodes.elementAt(still);
            int tabIndexOther = tabIndexOf(other);
            if (tabIndexOther > tabIndex)
              break;
          } catch (NumberFormatException e) {
            if (Debug.trace)
              Debug.trace("tabIndex problem");
          }
        }
        domnodes.insertElementAt(elem, still);
        cssboxes.insertElementAt(csbox,still);
        tabbedCount++;        
      }
      else {
        // Goes at the end of the zero block. tabbedCount also grows because it counts both blocks.
        domnodes.insertElementAt(elem, zeroTabCount);
        cssboxes.insertElementAt(csbox,zeroTabCount);
        zeroTabCount++;
        tabbedCount++;
      }
    } catch (NumberFormatException e) {
      // Untabbed elements go after every tabbed one, and both counters are left unchanged.
      domnodes.addElement(elem);
      cssboxes.addElement(csbox);
    }

    String akey;
    if ((akey=elem.getAttribute(4)) != null)
      registerAccesskey(akey, elem);     
  }

  /** Focus the element registered under the accesskey.  Return true
      if action has been taken. */
  boolean processAccessKey(long id) {
    Object  obj = lookupAccesskey(new Long(id));
    if (null == obj)
      return false;
    DNode node = (DNode) obj;
    setFocusedBox(node);
    return true;
  }

  protected boolean isDisabled(int index) {
    // Out-of-range indexes count as disabled, which keeps the skip loops inside the vectors.
    if (index < 0 || index >= domnodes.size())
      return true;
    DNode dde = (DNode) domnodes.elementAt(index);
    return (dde instanceof DElement 
            && ((DElement)dde).getAttribute("disabled") != null);
  }
  
  /***************************************************************
   * The focus manager model
   ***************************************************************/

  /** Move to the next focusable DOM element.  */
  protected int nextFocus() {
    if (domnodes.size() == 0)
      return -1;
    else if (theFocusedElement<zeroTabCount && zeroTabCount<domnodes.size())
      return zeroTabCount;
    else if (theFocusedElement==-1)
      return 0;

    // Tabbing past the last element hands focus back to the pane and clears element focus.
    if (domnodes.elementAt(theFocusedElement) == domnodes.lastElement()) {
      requestDocPaneFocus();
      return -1;
    }

    int index = theFocusedElement + 1, count;
    // Disabled entries are skipped. Running off the end returns focus to the pane.
    for (count=1; count!=0;) {
      if (index == domnodes.size()) {
        requestDocPaneFocus();
        return -1;
      }
      if (isDisabled(index)) {
        index++;
      }
      else {
        count=0;
      }
    }
    DElement srcElem = (DElement) domnodes.elementAt(theFocusedElement);
    DElement tgtElem = (DElement) domnodes.elementAt(index);
    // Leaving a form control for a non-form element also refocuses the pane, but the index is
    // still returned.
    if (srcElem.isFormControl() && !tgtElem.isFormControl()) {
      requestDocPaneFocus();
    }
    
    return index;
  }

  protected int previousFocus() {
    if (domnodes.size() == 0)
      return -1;
    else if (theFocusedElement==-1)
      return domnodes.indexOf(domnodes.lastElement());

    int index = theFocusedElement-1, count;
    for (count=1; count!=0;) {
      // Backward moves never enter the zero block; reaching it returns -1.
      if (index < zeroTabCount) {
        requestDocPaneFocus();
        return -1;
      }
      if (isDisabled (index))
        index--;
      else
        count = 0;
    }

    DElement srcElem = (DElement) domnodes.elementAt(theFocusedElement);
    DElement tgtElem = (DElement) domnodes.elementAt(index);
    if (srcElem.isFormControl() && !tgtElem.isFormControl()) {
      requestDocPaneFocus();
    }
    return index;
  }

  /** Give the focus back to the document pane. */
  private void requestDocPaneFocus() {
    docPane.reqFocus();
  }

  // - return the DNode (DElement) that is under "focus"
  public DNode getFocusedElement () {
    if (theFocusedElement==-1)
      return null;
    return (DNode) domnodes.elementAt(theFocusedElement);
  }

  /** Request focus for the painter component of the focused node. */
  public boolean requestFocus () {
    if (theFocusedElement==-1) 
      return false;
    DNode node = (DNode) domnodes.elementAt(theFocusedElement);
    ObjectPainter painter = pilot.getView().getNodePainter(node);
    if (painter instanceof Component) {
      Component component = (Component) painter;
      component.requestFocus();
      return true;
    }
    return false;
  }


  /***************************************************************
   * Invoke method for Focus Manager
   ***************************************************************/

  /** Move keyboard focus to the previous AWT component. */
  protected void previousExternalFocus() {
    invokeFocusMethod("focusPreviousComponent");
  }
  protected void nextExternalFocus() {
    invokeFocusMethod("focusNextComponent");
  }

  /**
   * keyboardFocusManager is cached after the first successful lookup. A failed lookup leaves it null, and it is
   * retried on the next call.
   */
  private Object keyboardFocusManager; // cached keyboard focus manager
  private void invokeFocusMethod(String methodName) {
    if (keyboardFocusManager==null) {
      lookupFocusManager();
      if (keyboardFocusManager==null) return;
    }

    try {
      // The call goes through reflection, so any failure is only logged and focus stays where it
      // was.
      Defs.getMethod("java.awt.KeyboardFocusManager",
                     methodName,
                     null).invoke(keyboardFocusManager, Defs.EMPTY_OBJECT_ARRAY);
    } catch (Exception e) {
      if (Debug.ex)
        Debug.ex(e);
      if (Debug.trace) 
        Debug.trace(e.getMessage());
    }
  }

  private void lookupFocusManager() {
    try {
      keyboardFocusManager = Defs.getMethod("java.awt.KeyboardFocusManager",
                          "getCurrentKeyboardFocusManager",
                          null).invoke(null, null);
    } catch (Exception e) {
      keyboardFocusManager = null;
      if (Debug.ex) 
        Debug.ex(e);
      if (Debug.trace) 
        Debug.trace(e.getMessage());
    }
  }
}
