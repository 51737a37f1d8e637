/*
 * Builds the AWT side of a document pane. A panel holds the document panel in its centre and,
 * unless system properties or pane mode 2 turn them off, a vertical and a horizontal scrollbar
 * whose adjustments scroll the document panel. init must run first, because nearly every other
 * method uses panePanel or docPanel. Form controls, scrollers and embedded containers are made as
 * AWT components and added to docPanel, and radio buttons with the same name attribute share one
 * CheckboxGroup kept in two maps that revalidate empties. Focus, key and mouse events from those
 * components come back through onComponentEvent, which turns mouse events into DOM UI events and
 * returns whether the component should go on to its own default handling.
 */
package ice.pilots.html4.awt;

import ice.debug.Debug;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DocPaneXml;
import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ICEDropClient;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ScrollBox;
import ice.storm.ViewportLayoutManager;
import ice.util.Defs;
import ice.util.alg.HashArray;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Cursor;
import java.awt.Scrollbar;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.EventListener;

final class DocView extends DocPaneXml implements AdjustmentListener {
  TheFactory factory;
  PanePanel panePanel;
  /**
   * Both bars are created together in init or not at all, so later code tests only vbar for null
   * before it also uses hbar.
   */
  Scrollbar vbar, hbar;
  DocPanel docPanel;
  private boolean cursorEnabled = true;

  DocView(TheFactory theFactory) {
    factory = theFactory;
  }//theFactory//

  /**
   * The scrollbar decision comes from system properties: ice.browser.pjava turns bars off
   * outright, otherwise ice.pilots.html4.scrollbars decides and defaults to true, and pane mode 2
   * never gets bars. The cursor flag is the inverse of ice.pilots.html4.cssCursor.
   */
  protected void init(int paneMode) {
    panePanel = new PanePanel(this);
    panePanel.setLayout(new BorderLayout());
    docPanel = new DocPanel(this);

    // Default 200; this is the delay postShowChildren passes to runOnEventThreadLater before
    // docPanel shows its children.
    repaintTimeout = Defs.sysPropertyInt("ice.pilots.html4.awt.repaintTimeout", 200);
    boolean scrollbars = !Defs.sysPropertyBoolean("ice.browser.pjava");
    if(scrollbars) scrollbars = Defs.sysPropertyBoolean("ice.pilots.html4.scrollbars", true);
    cursorEnabled = !Defs.sysPropertyBoolean("ice.pilots.html4.cssCursor");
    if(scrollbars && paneMode != 2) {
      vbar = new Scrollbar(Scrollbar.VERTICAL);
      hbar = new Scrollbar(Scrollbar.HORIZONTAL);
    }
    panePanel.add(docPanel, BorderLayout.CENTER);
    if(vbar != null) {
      panePanel.add(vbar, BorderLayout.EAST);
      panePanel.add(hbar, BorderLayout.SOUTH);
      vbar.addAdjustmentListener(this);
      hbar.addAdjustmentListener(this);
      // Wheel support is only attempted when scrollbars exist, because the wheel listener is built
      // around the two bars.
      configureMouseWheel();
    }
  }//init//

  /**
   * Probes for java.awt.event.MouseWheelEvent and only traces if the class is absent. Otherwise it
   * builds ice.util.awt.jdk14.AWTMouseWheelListener through its first public constructor, passing
   * both scrollbars, and attaches that one listener to docPanel and to each bar. Any failure in
   * that step is traced and swallowed, which leaves the pane without wheel scrolling but still
   * working.
   */
  private void configureMouseWheel() {
    try {
      Class.forName("java.awt.event.MouseWheelEvent");

      try {
        Class listenerClass = Class.forName("ice.util.awt.jdk14.AWTMouseWheelListener");
        Constructor mouseWheelConstructor = listenerClass.getConstructors()[0];

        Object[] initargs = new Object[] { vbar, hbar };
        Object[] nullArgs = null;

        /* Note! MouseWheelListener only available in JDK1.4 and above */
        EventListener mouseWheelListener = (EventListener) mouseWheelConstructor.newInstance(initargs);

        addMouseWheel(mouseWheelListener, docPanel);
        addMouseWheel(mouseWheelListener, vbar);
        addMouseWheel(mouseWheelListener, hbar);

        if(Debug.trace) Debug.trace("MouseWheel support found and configured.");

      }
      catch(Throwable ex) {
        if(Debug.trace) Debug.trace("MouseWheel support found, but error occurred during configuration.");
        if(Debug.ex) Debug.ex(ex);
      }

    }
    catch(ClassNotFoundException ex) {
      if(Debug.trace) Debug.trace("MouseWheel support not found."); // JRE1.4 not available
    }
  }//configureMouseWheel//

  /**
   * Looks up addMouseWheelListener(MouseWheelListener) on the target's runtime class and invokes
   * it by reflection, so this class needs no compile-time reference to the listener type; any
   * reflection failure propagates to the catch in configureMouseWheel.
   */
  private void addMouseWheel(Object listener, Object target) throws Throwable {
    Class targetClass = target.getClass();
    Class listenerClass = Class.forName("java.awt.event.MouseWheelListener"); // JDK1.4
    Class methodParametersArray[] = { listenerClass };
    Method addListenerMethod = targetClass.getMethod("addMouseWheelListener", methodParametersArray);
    Object initArgs[] = { listener };
    addListenerMethod.invoke(target, initArgs);
  }//addMouseWheel//

  /** AdjustmentListener. */
  public void adjustmentValueChanged(AdjustmentEvent ev) {
    // Both bars are read even when only one moved, so docPanel always receives the full current
    // position.
    docPanel.scroll(hbar.getValue(), vbar.getValue());
  }//adjustmentValueChanged//

  /**
   * Puts the vertical bar on the WEST edge when vbarChanged is true and back on EAST when false.
   * vbarOnEast records the current side so the bar is only removed and re-added when the side
   * really changes; without scrollbars the call does nothing.
   */
  public void updateScrollbars(boolean vbarChanged) {
    if(vbar == null) return;

    if(vbarChanged) {
      if(vbarOnEast) {
        panePanel.remove(vbar);
        panePanel.add(vbar, BorderLayout.WEST);
        vbarOnEast = false;
      }
    }
    else {
      if(!vbarOnEast) {
        panePanel.remove(vbar);
        panePanel.add(vbar, BorderLayout.EAST);
        vbarOnEast = true;
      }
    }
  }//updateScrollbars//

  public int getScrollX() { return docPanel.sx; }
  public int getScrollY() { return docPanel.sy; }

  public int getPaneWidth() { return docPanel.getSize().width; }
  public int getPaneHeight() { return docPanel.getSize().height; }

  /**
   * The inherited getScrollX(int) and getScrollY(int) overloads turn the requested offsets into
   * the values used here. With bars, the bars are set first and docPanel scrolls to the values
   * read back from them, so the range limits the AWT Scrollbar applies in setValue also limit the
   * scroll; without bars the values go to docPanel unchanged.
   */
  public void setScrollPosition(int xo, int yo) {
    int x = getScrollX(xo);
    int y = getScrollY(yo);
    if(vbar != null) {
      hbar.setValue(x);
      vbar.setValue(y);
      docPanel.scroll(hbar.getValue(), vbar.getValue());
    }else{
      docPanel.scroll(x, y);
    }//if//
  }//setScrollPosition//

  public void setPaneBounds(int x, int y, int cx, int cy) {
    panePanel.setBounds(x, y, cx, cy);
  }//setPaneBounds//

  /** Every explicit revalidate sets the ball rolling. */
  public void revalidate() {
    radioGroups.clear();
    radioButtons.clear();
    getPilot().getStorm().runOnEventThreadLater(new Runnable() { public void run() {
      do_revalidate();
    }}, 0);
  }//revalidate//

  /**
   * docPanel is always marked invalid, but it is validated and repainted only when panePanel
   * already sits in a container; a detached pane stays invalid until it is next validated.
   */
  void do_revalidate() {
    docPanel.invalidate();
    if(panePanel.getParent() != null) {
      panePanel.validate();
      docPanel.repaint();
    }//if//
  }//do_revalidate//

  /** Repaint this entire view now. */
  public void reqRepaint() {
	docPanel.repaint();
  }//reqRepaint//

  /** Don't repaint offscreen areas, and use the smallest size possible for the repaint request. */
  public void reqRepaint(int x, int y, int cx, int cy) {
    // Document coordinates become panel coordinates by subtracting the current scroll offset.
    int dx = x - getScrollX();
    int dy = y - getScrollY();

    // Clips a region that starts left of or above the visible area. For example, dx=-30 and cx=50
    // become dx=0 and cx=20, while with cx of 30 or less nothing is visible and the request is
    // dropped.
    if(dx < 0) { if(dx + cx <= 0) return; cx += dx; dx = 0; }
    if(dy < 0) { if(dy + cy <= 0) return; cy += dy; dy = 0; }

    int maxx = getPaneWidth();
    int maxy = getPaneHeight();

    // A region that starts at or past the right or bottom edge is wholly offscreen.
    if( dx >= maxx ||
        dy >= maxy)
      return;

    // Trims the far edges to the pane. For example, a 400-wide pane with dx=350 and cx=100 gives
    // cx=50.
    if( dx + cx > maxx ) cx = maxx-dx;
    if( dy + cy > maxy ) cy = maxy-dy;

    // Catches zero or negative sizes, whether passed in or produced by the clipping above.
    if(cx <= 0 || cy <= 0) return;

    // docPanel's one-shot flag is set just before this region's repaint is queued.
    docPanel.preventOptimisedPaintOnce = true;
    docPanel.repaint(dx, dy, cx, cy);

  }//reqRepaint//

  //////////////////////////////////////////////////////////////////////

  public void setDropClient(ICEDropClient client) {
  }//setDropClient//

  /**
   * Uses the platform's system colours for highlighted text, so selections match native text
   * widgets.
   */
  public java.awt.Color getSelectionColor() {
    return java.awt.SystemColor.textHighlightText;
  }//getSelectionColor//

  public java.awt.Color getSelectionBackground() {
    return java.awt.SystemColor.textHighlight;
  }//getSelectionBackground//

  //////////////////////////////////////////////////////////////////////

  /** Simple wipe-and-scroll-home operation. */
  public void reqClear() {
    // Removes every child component, including form controls, scrollers and embedded containers,
    // and zeroes all four scroll fields; the bars are reset as well so their positions match the
    // home position.
    docPanel.removeAll();
    docPanel.sx = docPanel.sy = docPanel.nsx = docPanel.nsy = 0;
    if(vbar != null) {
      vbar.setValue(0);
      hbar.setValue(0);
    }//if//
  }//reqClear//

  long repaintTimeout;

  //////////////////////////////////////////////////////////////////////

  /** A simple feature flag for automatic repainting. */
  private boolean autoRepaint = true;

  /** A simple feature flag for automatic repainting. */
  public void setAutoRepaint(boolean autoRepaintWanted) { autoRepaint = autoRepaintWanted; }

  /** A simple feature flag for automatic repainting. */
  public boolean doesAutoRepaint() { return autoRepaint; }

  //////////////////////////////////////////////////////////////////////

  public void setCursor(int awtCursor) {
    // When cursorEnabled is false, every cursor request is ignored and docPanel keeps whatever
    // cursor it has.
    if(cursorEnabled) { // don't bother setting the cursor unless we're doing cursors
      Cursor cursor = Cursor.getPredefinedCursor(awtCursor);
      if(cursor == null) return;

      /** Minor improvement that should reduce the AWT overhead of setting the same value to the same object. */
      if(cursor == docPanel.getCursor()) return;

      docPanel.setCursor(cursor);
    }//if//
  }//setCursor//

  //////////////////////////////////////////////////////////////////////

  private boolean vbarOnEast = true;

  public java.awt.Image createImage(int width, int height) {
    return panePanel.createImage(width, height);
  }//createImage//

  /**
   * Maps a radio input's name attribute to its shared CheckboxGroup. radioButtons maps the same
   * name to an extra peer Checkbox in that group; createFormControl fills both maps and revalidate
   * empties them.
   */
  private final HashArray radioGroups = new HashArray();
  private final HashArray radioButtons = new HashArray();

  //////////////////////////////////////////////////////////////////////////////////////////////

  protected java.awt.Component getPaneComponent() { return panePanel; }

  //////////////////////////////////////////////////////////////////////////////////////////////

  /**
	 ** Develop a functional AWT component for the requested form control element.
	 */
  protected ObjectPainter createFormControl(DElement element) {
	java.awt.Component component = null;
    String name = element.getLocalName();

    // The control is chosen by local name and type, ignoring case. An input with no type or type
    // text becomes a text field, and password is the same field with a '*' echo character. An
    // unknown element or input type leaves component null, so nothing is added and null is
    // returned.
    if(name.equalsIgnoreCase("input")) {
	  String type = element.getAttribute("type");
	  if((type == null) || type.equalsIgnoreCase("text")) {
	  component = new FormInputText(this, element);
      }else if(type.equalsIgnoreCase("password")) {
        component = new FormInputText(this, element);
        ((TextField)component).setEchoChar('*');
      }else if(type.equalsIgnoreCase("button")) {
		component = new FormInputButton(this, element, "button");
      }else if(type.equalsIgnoreCase("submit")) {
		component = new FormInputButton(this, element, "submit");
      }else if(type.equalsIgnoreCase("reset")) {
		component = new FormInputButton(this, element, "reset");
      }else if(type.equalsIgnoreCase("file")) {
        component = new FormInputUpload(this, element);
      }else if(type.equalsIgnoreCase("checkbox")) {
		// The checkbox starts in the element's current checked state.
		component = new FormInputCheckbox(this, element, null);
		((Checkbox)component).setState(((DInputElement)element).getChecked());
      }else if(type.equalsIgnoreCase("radio")) {
		// Radios with the same name share one CheckboxGroup. The first radio of a name creates the
		// group and a peer Checkbox, which is not added to docPanel here, starts with that radio's
		// checked state and is handed to every radio of that name. A radio without a name gets a
		// group of its own, so it never unchecks any other radio.
		String radioGroupName = element.getAttribute("name");
        if(radioGroupName != null) {
          Checkbox groupPeer = (Checkbox)radioButtons.get(radioGroupName);
          CheckboxGroup cbg = (CheckboxGroup)radioGroups.get(radioGroupName);
          if(cbg == null) {
            cbg = new CheckboxGroup();
            groupPeer = new Checkbox();
            groupPeer.setCheckboxGroup(cbg);
            groupPeer.setState(((DInputElement)element).getChecked());
            radioGroups.put(radioGroupName, cbg);
            radioButtons.put(radioGroupName, groupPeer);
          }//if//
          component = new FormInputCheckbox(this, element, groupPeer);
          ((Checkbox)component).setCheckboxGroup(cbg);
        }else{
          component = new FormInputCheckbox(this, element, null);
          ((Checkbox)component).setCheckboxGroup(new CheckboxGroup());
        }//if//
        ((Checkbox)component).setState(((DInputElement)element).getChecked());
      }
	}else if(name.equalsIgnoreCase("textarea")) {
	  component = new FormTextArea(this, element);
	}else if(name.equalsIgnoreCase("select")) {
	  // A size of 1 or less gives a drop-down Choice, while a larger size such as 4 gives a list
	  // showing that many rows.
	  int size = element.getAttributeAsInt("size");
	  if(size <= 1) component = new FormSelectChoice(this, element);
      else component = new FormSelectList(this, element, size);
    }//if//

    // The cast requires every control class above to implement ObjectPainter; a null component
    // passes through as null.
    if(component != null) docPanel.add(component);
    return (ObjectPainter)component;
  }//createFormControl//

  //////////////////////////////////////////////////////////////////

  protected ObjectPainter createScroller() {
    // Scroller areas live on docPanel like the other controls, and checkAwtTree later moves nested
    // controls into their views.
    Scroller scroller = new Scroller(this);
    docPanel.add(scroller);
    return scroller;
  }//createScroller//

  /**
   * Wraps the child in a container sized to the embedded object's preferred size and laid out by a
   * ViewportLayoutManager over that object. After adding it to docPanel, it queues validation of
   * the container's parent with a delay of 100.
   */
  protected java.awt.Container createEmbeddedContainer(EmbeddedObject embeddedObject, java.awt.Component child) {
    EmbeddedObjectContainer container = new EmbeddedObjectContainer(embeddedObject);
    container.setLayout(new ViewportLayoutManager(embeddedObject));
    container.setSize(embeddedObject.getPrefWidth(), embeddedObject.getPrefHeight());
    container.add(child);
    docPanel.add(container);
    validateLater(container.getParent());
    return container;
  }//createEmbeddedContainer//

  /**
   * A plain light grey panel drawn between frames.
   */
  protected java.awt.Component createFramesDividerComponent() {
    java.awt.Component divider = new java.awt.Panel();     // just a divider
    divider.setBackground(new java.awt.Color(200, 200, 200));
    return divider;
  }//createFramesDividerComponent//

  /**
   * Moves a control to where its box is. With no scrolling ancestor box it belongs directly on
   * docPanel and is added only if it is not already there. Inside a scroll box it goes into that
   * box's Scroller view, and if the ancestor's painter is not a Scroller the child is left where
   * it is; a null parent box does nothing.
   */
  protected void checkAwtTree(ObjectBox parent, java.awt.Component child) {
	if(parent == null) return;

    ScrollBox scrollParent = parent.getAncestorScrollBox();
	if(scrollParent == null) {
      if(docPanel != child.getParent()) docPanel.add(child);
    }else{
	  ObjectPainter parentPainter = scrollParent.getObjectBox().getObjectPainter();
      if(parentPainter instanceof Scroller)
      ((Scroller)parentPainter).getView().add(child);
    }//if//
  }//checkAwtTree//

  boolean onComponentEvent(java.awt.Component from, AWTEvent event) {
    return onComponentEvent(from, event, null);
  }//onComponentEvent//

  boolean onComponentEvent(java.awt.Component from, AWTEvent event, org.w3c.dom.events.EventListener listener) {
    // When checkDocumentId fails the event is not handled, and false also stops the component's
    // default processing.
    if(!checkDocumentId()) return false;

    int ID = event.getID();

    // The ranges cover the AWT mouse event IDs (MOUSE_FIRST to MOUSE_DRAGGED) and key event IDs
    // (KEY_FIRST to KEY_LAST); the returned flag decides whether the component goes on to its own
    // default handling.
    if(MouseEvent.MOUSE_FIRST <= ID && ID <= MouseEvent.MOUSE_DRAGGED) return handleMouseEvent(from, ID, (MouseEvent)event, listener);
    if(KeyEvent.KEY_FIRST <= ID && ID <= KeyEvent.KEY_LAST) return handleKeyEvent(from, ID, (KeyEvent)event, listener);
    // Focus changes are reported to the pane, and default handling is still allowed; any other
    // event type passes through untouched.
    if(ID == FocusEvent.FOCUS_GAINED) notifyFocusGain();
    else if(ID == FocusEvent.FOCUS_LOST) notifyFocusLost();
    return true;
  }//onComponentEvent//


  /**
   * A click, or any ID without a DOM mapping, produces a null event and goes straight to the
   * component's own handling.
   */
  private boolean handleMouseEvent(java.awt.Component from, int ID, MouseEvent event, org.w3c.dom.events.EventListener listener) {
    DOMUIEvent domEvent = createMouseDomEvent(ID, event);
    if(domEvent == null) return true;

    return uiEvent(domEvent, event, listener);
  }//handleMouseEvent//

  private DOMUIEvent createMouseDomEvent(int ID, MouseEvent event) {
    DOMUIEvent domEvent = null;
    int pointX = documentX(event);
    int pointY = documentY(event);
    int eventID = -1;

    // A click produces no DOM event; it only moves focus to docPanel, and only when docPanel
    // itself was the source. Press, release, move or drag, enter and exit map to mousedown,
    // mouseup, mousemove, mouseover and mouseout.
    switch(ID) {
      case MouseEvent.MOUSE_CLICKED:
        if(event.getSource() == docPanel) docPanel.requestFocus();
        break;
      case MouseEvent.MOUSE_PRESSED: eventID = DOMEvent.MOUSEDOWN; break;   // mouse down
      case MouseEvent.MOUSE_RELEASED: eventID = DOMEvent.MOUSEUP; break;  // mouse up
      case MouseEvent.MOUSE_MOVED: /* NO BREAK */
      case MouseEvent.MOUSE_DRAGGED: eventID = DOMEvent.MOUSEMOVE; break;   // mouse move
      case MouseEvent.MOUSE_ENTERED: eventID = DOMEvent.MOUSEOVER; break;   // mouse over
      case MouseEvent.MOUSE_EXITED: eventID = DOMEvent.MOUSEOUT; break;    // mouse out
    }//switch//

    if(eventID >= 0) {
      domEvent = createDomUIEvent(eventID);
      boolean isPopupTrigger = event.isPopupTrigger();
      if(isPopupTrigger) domEvent.setPopupTrigger(isPopupTrigger);
      // mousePressPopupTrigger carries over between events and is copied into each DOM event
      // before it is updated. A mousedown that is a popup trigger sets it, and the moves and the
      // mouseup after it report true; that mouseup then clears it.
      domEvent.setMousePressPopupTrigger(mousePressPopupTrigger);
      if(eventID == DOMEvent.MOUSEUP && mousePressPopupTrigger)
        mousePressPopupTrigger = false;
      else if(eventID == DOMEvent.MOUSEDOWN && isPopupTrigger)
        mousePressPopupTrigger = true;

      // Client coordinates are relative to docPanel, and the scroll offset goes with them so that
      // document positions can be derived.
      domEvent.setClientCoords(pointX, pointY, docPanel.sx, docPanel.sy);
      // Screen coordinates are set only when the source is showing, since AWT's
      // getLocationOnScreen throws otherwise; any exception here leaves the screen coordinates
      // unset.
      try {
        java.awt.Component comp = event.getComponent();
        if(comp.isShowing()) {
          java.awt.Point point = comp.getLocationOnScreen();
          domEvent.setScreenCoords(point.x + event.getX(), point.y + event.getY());
        }//if//
      }//try//
      catch(Exception ignore) {}

    }//if//
    return domEvent;
  }//createMouseDomEvent//

  /**
   * Adds the x location of the source component and of each ancestor below docPanel to the event's
   * own x, giving a position relative to docPanel. For example, a button at x=20 inside a
   * container at x=100, clicked at x=5, gives 125. If docPanel is not an ancestor, the sum runs up
   * to the top of the hierarchy.
   */
  private int documentX(MouseEvent event) {
    java.awt.Component comp = event.getComponent();
    java.awt.Point point;
    int dx = 0;

    while(comp != null && comp != docPanel) {
      point = comp.getLocation();
      dx += point.x;
      comp = comp.getParent();
    }//while//
    return dx + event.getX();
  }//documentX//

  /**
   * Same walk as documentX, applied to y locations.
   */
  private int documentY(MouseEvent event) {
    java.awt.Component comp = event.getComponent();
    java.awt.Point point;
    int dy = 0;

    while(comp != null && comp != docPanel) {
      point = comp.getLocation();
      dy += point.y;
      comp = comp.getParent();
    }//while//
    return dy + event.getY();
  }//documentY//


  /**
   * Key handling belongs to the inherited processAwtKeyEvent, and its result is the
   * default-handling flag.
   */
  private boolean handleKeyEvent(java.awt.Component from, int ID, KeyEvent event, org.w3c.dom.events.EventListener listener) {
    return processAwtKeyEvent(from, event, listener);
  }//handleKeyEvent//


  /** Whether the last mouse press was a popup trigger. */
  private boolean mousePressPopupTrigger = false;

  //////////////////////////////////////////////////////////////////

  /** Validates the given component shortly afterwards on the event thread. */
private void validateLater(final java.awt.Component comp) {
    getPilot().getStorm().runOnEventThreadLater(new Runnable() { public void run() {
     comp.validate();
    }}, 100);
  }//validateLater//


  //////////////////////////////////////////////////////////////////

  int validateTreeNesting = 0;

  /**
   * Shows the children of the panel that is passed in, on the event thread, after repaintTimeout.
   */
  void postShowChildren(final DocPanel docPanel) {
    getPilot().getStorm().runOnEventThreadLater(new Runnable() { public void run() {
      docPanel.showChildren();
    }}, repaintTimeout);
  }//postShowChildren//

  /**
   * Only text components respond to a DOM select call, by selecting all of their text.
   */
  protected void onNodeSelectCall(ice.pilots.html4.DNode eventNode) {
	ObjectPainter painter = getNodePainter(eventNode);
	if(painter instanceof java.awt.Component) {
	  java.awt.Component comp = (java.awt.Component)painter;
      if(comp instanceof TextComponent) ((TextComponent)comp).selectAll();
    }//if//
  }//onNodeSelectCall//

  /**
   * When focus leaves a control with no related target, focus goes to the control's parent so the
   * control really loses it; with a related target this method does nothing.
   */
  protected void onNodeBlurEvent(ice.pilots.html4.DOMUIEvent e, ice.pilots.html4.DNode eventNode) {
	ObjectPainter painter = getNodePainter(eventNode);
	if(painter instanceof java.awt.Component && e.getRelatedTarget() == null) {
      ((java.awt.Component)painter).getParent().requestFocus();
	}//if//
  }//onNodeBlurEvent//

  /**
   * A DOM focus on a control's node moves AWT focus to that control; nodes painted without a
   * component are ignored.
   */
  protected void onNodeFocusEvent(ice.pilots.html4.DOMUIEvent e, ice.pilots.html4.DNode eventNode) {
	ObjectPainter painter = getNodePainter(eventNode);
	if(painter instanceof java.awt.Component) ((java.awt.Component)painter).requestFocus();
  }//onNodeFocusEvent//

  public void reqFocus() { docPanel.requestFocus(); }

  public void dispose() { docPanel.dispose(); }

  //////////////////////////////////////////////////////////////////

}//DocView//
