package ice.pilots.html4.swing;

import ice.debug.Debug;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.Html4DocumentAccess;
import ice.pilots.html4.ICEDragClient;
import ice.pilots.html4.ICEDropClient;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ScreenReaderStatusComponent;
import ice.util.Defs;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;

import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

class DocPanel extends JPanel
implements
    ICEDragClient
  {
  DocView docView = null;
  /**
   * sx/sy are the current scroll offsets used for painting and child placement. nsx/nsy hold the
   * requested ones, and scroll() sets both to the same value.
   */
  int sx = 0, sy = 0, nsx = 0, nsy = 0;
  // 0 = left button, 1 = right button, negative = disabled
  private int selectButton = 0;
  private int scrollButton = 1;
  
  private int dragX = -1;
  private int dragY = -1;
  private int anchorX = -1;
  private int anchorY = -1;
  private int vScrollDistance;
  private int hScrollDistance;
  private int scrollTimeout = 30;
  private long lastScrollTime;
  private int pressY;
  private boolean gestureListening;
  private ICEDropClient dropClient;
  private boolean pressHandled;

  // Class objects used for dynamic loading:
  static Class dragClientClass, componentClass, dropClientClass, docViewClass;
  static Class accessibleContextClass, screenReaderStatusClass, thePilotClass;

  /**
   * Constructs a DocPanel linked to the given DocView.
   * @param docView the owning view
   */
  DocPanel(DocView docView)
    {
    this.docView = docView;
    enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
                 AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    setLayout(null);

    vScrollDistance = Defs.sysPropertyInt("ice.pilots.html4.vScrollDistance", 0);
    hScrollDistance = Defs.sysPropertyInt("ice.pilots.html4.hScrollDistance", 0);
    scrollTimeout = Defs.sysPropertyInt(
        "ice.pilots.html4.scrollTimeout", scrollTimeout);

    String button = Defs.sysProperty("ice.pilots.html4.selectButton");
    // When selection is disabled, "none" is parsed instead of the property value.
    if (!docView.enableTextSelection) button = "none";
    selectButton = ComponentFactory.parseButton(button, selectButton);

    scrollButton = ComponentFactory.parseButton(Defs.sysProperty(
        "ice.pilots.html4.scrollButton"), scrollButton);

    if (Defs.booleanProperty("ice.pilots.html4.enableTextSelection", true))
      {
      installDragSource();
      }
    }

  public boolean isGestureListeningEnabled()
    {
    // Reflects the decision made at the last select-button press.
    return gestureListening;
    }

  
  public String getDragPayload()
    {
    return docView.getDragPayload();
    }
  
  
  void setDropClient(ICEDropClient dropClient)
    {
    // Only the first drop client is kept, and it is kept even if installing the target fails.
    // Later calls do nothing.
    if (this.dropClient == null)
      {
      this.dropClient = dropClient;
      installDropTarget();
      }
    }

  private void installDragSource()
    {
    Object agent = null;
    try
      {
      // Loaded by reflection, so a missing dnd package only disables dragging. Failures are traced
      // and the panel works without them.
      agent = Class.forName("ice.pilots.html4.swing.dnd.DragSourceAgent").
          getConstructor(new Class[] {
              (dragClientClass == null)? (dragClientClass = classForName("ice.pilots.html4.ICEDragClient")) : dragClientClass, 
              (componentClass == null)? (componentClass = classForName("java.awt.Component")) : componentClass }).
          newInstance(new Object[] { this, this });
      }
    catch (ClassNotFoundException ecnf)
      {
      Debug.trace("DnD Class not found: "+ecnf);
      }
    catch (NoSuchMethodException enf)
      {
      Debug.trace("DnD Constructor not found: "+enf);
      }
    catch (InstantiationException ein)
      {
      Debug.trace("DnD instantiation exception: "+ein);
      }
    catch (IllegalAccessException eia)
      {
      Debug.trace("DnD IllegalAccessException: "+eia);
      }
    catch (InvocationTargetException eit)
      {
      Debug.trace("DnD InvocationTargetException: "+eit);
      }
    catch (Error e)
      {
      // ignored: drag and drop support is optional
      }
    }

  private void installDropTarget()
    {
    Object agent = null;
    try
      {
      agent = Class.forName("ice.pilots.html4.swing.dnd.DropTargetAgent").
          getConstructor(new Class[] {
              (dropClientClass == null)? (dropClientClass = classForName("ice.pilots.html4.ICEDropClient")) : dropClientClass, 
              (componentClass == null)? (componentClass = classForName("java.awt.Component")) : componentClass }).
          newInstance(new Object[] { dropClient, this });
      }
    catch (ClassNotFoundException ecnf)
      {
      Debug.trace("DnD Class not found: "+ecnf);
      }
    catch (NoSuchMethodException enf)
      {
      Debug.trace("DnD Constructor not found: "+enf);
      }
    catch (InstantiationException ein)
      {
      Debug.trace("DnD instantiation exception: "+ein);
      }
    catch (IllegalAccessException eia)
      {
      Debug.trace("DnD IllegalAccessException: "+eia);
      }
    catch (InvocationTargetException eit)
      {
      Debug.trace("DnD InvocationTargetException: "+eit);
      }
    }

  //=============================================================//
  // Focus traversal                                             //
  //=============================================================//

  /**
   * Returning false lets this component receive the focus traversal keys itself.
   */
  public boolean getFocusTraversalKeysEnabled()
    {
    return false;
    }
  public boolean isFocusable()
    {
    return true;
    }
  public boolean isFocusTraversable()
    {
    return true;
    }
  public boolean isManagingFocus()
    {
    return true;
    }

  //=====================================================================//
  //                    Update positions of lightweights                 //
  //=====================================================================//

  void scrollLightweightChildren()
    {
    int count = getComponentCount();
    try
    {
    // The count is read once. If children are removed meanwhile, getComponent throws
    // ArrayIndexOutOfBoundsException, which ends the loop.
    for (int i = 0; i < count; i++)
      {
      Component child = getComponent(i);
      if (child == null || !(child instanceof JComponent)) continue;

      if (child instanceof Movable)
        {
        Movable m = (Movable)child;
        ObjectBox box = m.getBox();
        if (box != null)
          {
          Point p = new Point(0, 0);
          box.findAbsolutePosition(p);
          // Movable children are placed at their absolute document position minus the scroll
          // offset. For example, a box at y = 900 with sy = 300 lands at y = 600.
          m.syncDom(p.x - sx, p.y - sy, box.checkIfVisible());
          }
        }
      else if (!child.isVisible()) child.setVisible(true); 
      }
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
    // ignored
    }
    }

  //=====================================================================//
  //                   Doc Layout & Painting & Scrolling                 //
  //=====================================================================//

  public void doLayout()
    {
    Dimension size = getSize();
    int width = size.width;
    int height = size.height;
    // A zero or negative size, as before the panel is shown, falls back to the headless layout
    // size.
    if (size.width <= 0) width = DocView.headlessLayoutWidth;
    if (size.height <= 0) height = DocView.headlessLayoutHeight;
    doLayout(width, height);
    }

  public void doLayout(int width, int height)
    {
    if (docView.isPilotDisposed()) return;
    
    // Layout document.
    docView.docLayout(width, height);
    
    // Set scroll range to reflect the new document size
    JScrollBar vbar = docView.vbar;
    JScrollBar hbar = docView.hbar;
    if (vbar != null && isVisible())
      {
      boolean layoutInvalid = false;

      int v = vbar.getValue();
      int docHeight = docView.getDocHeight();
      int myHeight = height;
      if (myHeight > docHeight) myHeight = docHeight;
      int max = docHeight;
      // Clamps so the view never runs past the document end. For example, docHeight 1000, height
      // 400 and value 800 give v = 600, and sy follows. The extent is capped at docHeight, so v
      // never goes below 0.
      if (v + myHeight > max)
        {
        v = max - myHeight;
        sy = v;
        nsy = sy;
        }
      vbar.setValues(v, myHeight, 0, max);
      vbar.setBlockIncrement(myHeight);
      vbar.setUnitIncrement(20);
      
      // hbar is used without a null check, so it must be set whenever vbar is.
      int h = hbar.getValue();
      int docWidth = docView.getDocWidth();
      int myWidth = width;
      if (myWidth > docWidth) myWidth = docWidth;
      max = docWidth;
      if (h + myWidth > max)
        {
        h = max - myWidth;
        sx = h;
        nsx = sx;
        }
      hbar.setValues(h, myWidth, 0, max);
      hbar.setBlockIncrement(myWidth);
      hbar.setUnitIncrement(20);
      
      if (docHeight <= myHeight)
        {
        // If doc is not taller than panel, hide scrollbar
        if (vbar.isVisible())
          {
          // if invalid nested Html4Layout has run only once
          if (docView.validateTreeNesting <= 1)
            {
            vbar.setVisible(false);
            layoutInvalid = true;
            }
          }
        }
      else
        {  
        // If vert scrollbar is needed and not visible, then show it.
        if (!vbar.isVisible()) 
          {          
          vbar.setVisible(true);
          layoutInvalid = true;
          }
        }
      
      if (docWidth <= myWidth)
        {
        // If doc is not wider than panel, then hide the scrollbar
        if (hbar.isVisible())
          {
          // if invalid nested Html4Layout has run only once
          if (docView.validateTreeNesting <= 1)
            {
            hbar.setVisible(false);
            layoutInvalid = true;
            }
          }
        }
      else
        {  
        // If horiz scrollbar is needed and not visible, then show it.
        if (!hbar.isVisible()) 
          {          
          hbar.setVisible(true);
          layoutInvalid = true;
          }
        }
      
      // Validate tree in order to reposition contentPanel in viewport.
      // This happens when scrollbar is turned on/off.
      if (layoutInvalid)
        {
        // After a scrollbar appears or disappears, this pass stops here, so docPostLayout and the
        // pending scroll reset are skipped until a pass with no change.
        docView.panePanel.validateTree();
        return;
        }
      } // vbar != null && isVisible()
        
    // Reset values (now that layout is valid!!!)
    if (docView.pendingScrollUpdate)
      {
      if (vbar != null) vbar.setValue(0);
      if (hbar != null) hbar.setValue(0);
      docView.pendingScrollUpdate = false;
      }
    
    docView.docPostLayout();
    scrollLightweightChildren();
    }

  /**
   * Scroll to a document point.
   * @param nsx new x
   * @param nsy new y
   */
  void scroll(int nsx, int nsy)
    {
    if (!docView.canScroll(nsx, nsy)) return;
    this.nsx = nsx;
    this.nsy = nsy;
    // Offsets are stored before the hooks run, so docScrollChanged and the child sync see the new
    // position.
    sx = this.nsx;
    sy = this.nsy;
    docView.docScrollChanged(nsx, nsy);
    scrollLightweightChildren();
    repaint();
    }

  //==========================================================//
  //         Test for screen-reader accessibility             //
  //==========================================================//

  public AccessibleContext getAccessibleContext()
    {    
    // Returns null when accessibility is off. A built context is cached in the inherited
    // accessibleContext field.
    if (!DocView.isAccessible) return null;

    if (accessibleContext == null)
      {
        try
        {
        // "java" and "jaws" select different classes and constructor arguments. Any other value
        // leaves the context null, so it is tried again on the next call.
        if (DocView.accessibility.equalsIgnoreCase("java"))
          {
          accessibleContext = (AccessibleContext)Class.forName(
              "ice.pilots.html4.swing.AccessibleHypertextPanel")
              .getConstructor( new Class[] { // Java 1.1-friendly
                  (docViewClass == null)? (docViewClass = classForName("ice.pilots.html4.swing.DocView")) : docViewClass,
                  (accessibleContextClass == null)? (accessibleContextClass = classForName("javax.accessibility.AccessibleContext")) : accessibleContextClass, 
                  (screenReaderStatusClass == null)? (screenReaderStatusClass = classForName("ice.pilots.html4.ScreenReaderStatusComponent")) : screenReaderStatusClass } )
              .newInstance( new Object[] {
                  docView, 
                  super.getAccessibleContext(),
                  createScreenReaderStatus() } );
          }
        
        if (DocView.accessibility.equalsIgnoreCase("jaws"))
          {
          accessibleContext = (AccessibleContext)Class.forName(
              "ice.pilots.html4.AccessibleHyperPanel")
              .getConstructor( new Class[] { // Java 1.1-friendly
                  (thePilotClass == null)? (thePilotClass = classForName("ice.pilots.html4.ThePilot")) : thePilotClass,
                  (accessibleContextClass == null)? (accessibleContextClass = classForName("javax.accessibility.AccessibleContext")) : accessibleContextClass,
                  (screenReaderStatusClass == null)? (screenReaderStatusClass = classForName("ice.pilots.html4.ScreenReaderStatusComponent")) : screenReaderStatusClass } )
              .newInstance( new Object[] { // Java 1.1-friendly
                  docView.getPilot(), 
                  super.getAccessibleContext(),
                  createScreenReaderStatus() } );
          }
        }
        catch (Exception e)
        {
          Debug.trace("Missing accessibility library.");
          Debug.ex(e);
        }      
        }
      if (Debug.trace)
        Debug.trace("AccessibleContext <" + DocView.accessibility + 
                    " > created for "+ this);
      return accessibleContext;
    }
  
  private ScreenReaderStatusComponent createScreenReaderStatus()
                                      throws ClassNotFoundException,
                                             NoSuchMethodException,
                                             IllegalAccessException,
                                             InvocationTargetException,
                                             InstantiationException
    {
    Component comp = (Component)Class.forName(
        "ice.pilots.html4.swing.SwingScreenReaderStatusPanel")
        .getConstructor(new Class[] {}).newInstance(new Object[] {}); // Java 1.1-friendly
    // Each call adds one more hidden component to panePanel, including calls whose constructor
    // later fails.
    docView.panePanel.add(comp, BorderLayout.NORTH);
    comp.setVisible(false);
    return (ScreenReaderStatusComponent)comp;
    }

  //=====================================================================//
  //                           LowLevel Event Piloting                   //
  //=====================================================================//

  /**
   * Draw the document.
   * @param g the graphics context in which to render
   */
  public void paintComponent(Graphics g)
    {
    if (docView.isPilotDisposed()) return;

    long time = System.currentTimeMillis();
    
    // If there is no clip, use the current size of this component.
    Rectangle clip = g.getClipBounds();
    if (clip == null)
      {
      g.setClip(0, 0, getSize().width, getSize().height);
      clip = g.getClipBounds();
      }
    paintDocument(g, clip);
    scrollLightweightChildren();

    time = System.currentTimeMillis()-time;
    }

  /**
   * Paint the entire document.
   * @param g The paint graphics.
   * @param clip A clipping rectangle which can be used for optimization.
   */
  private void paintDocument(Graphics g, Rectangle clip)
    {
    // Start with a white rectangle
    g.setColor(Color.white);
    g.fillRect(clip.x, clip.y, clip.width, clip.height);
    // The fill above is in panel coordinates. After translating, the clip is shifted into document
    // coordinates. For example, sy = 300 and clip (0,0,800,600) give a document clip of
    // (0,300,800,600).
    g.translate(-sx, -sy);

    // Compute document clip rect
    g.setClip(clip.x+sx, clip.y+sy, clip.width, clip.height);

    // Scrolling paint hook
    docView.docPaint(g);

    // Non-Scrolling (fixed) paint hook
    g.translate(sx, sy);

    // Drawn after translating back, so fixed content ignores the scroll offset.
    docView.docPaintFixed(g);
    }

  //==========================================//
  //               Mouse Events               //
  //==========================================//

  /**
   * Drag to scroll or to extend the selection.
   */
  private void onMouseDragged(MouseEvent e)
    {
    // Any drag marks the press as handled, so the release keeps the selection.
    pressHandled = true;
    if (gestureListening) return;

    // Updating pressY on each drag invalidates DelayedScroll tasks queued by earlier drag events.
    pressY = e.getY();

    // If scroll button was dragged -- we are scrolling.
    if (matchesButton(scrollButton, e))
      {
      // dragX is -1 after release or exit, so the first drag event only records the position.
      if (dragX >= 0)
        {
        int dx = dragX - e.getX();
        int dy = dragY - e.getY();

        // Scroll only along the dominant axis.
        if (Math.abs(dx) > Math.abs(dy))
          {
          dy = 0;
          }
        else
          {
          dx = 0;
          }
        docView.setScrollPosition(sx + dx, sy + dy);
        }
      dragX = e.getX();
      dragY = e.getY();
      }

    // If select button was dragged -- we are selecting text.
    else if (matchesButton(selectButton, e))
      {
      if (anchorX < 0) return;
      int dx = 0, dy = 0;
      Dimension size = getSize();

      int y = e.getY();
      // Past an edge, scrolls by the configured distance, or by the overshoot when it is 0. For
      // example, height 400, y = 430 and vScrollDistance 0 gives dy = 30.
      if (y > size.height)
        {
        dy = vScrollDistance > 0 ? vScrollDistance : y - size.height;
        }
      else if (y < 0)
        {
        dy = vScrollDistance > 0 ? -vScrollDistance : y;
        }
      int x = e.getX();
      if (x > size.width)
        {
        dx = hScrollDistance > 0 ? hScrollDistance : x - size.width;
        }
      else if (x < 0)
        {
        dx = hScrollDistance > 0 ? -hScrollDistance : x;
        }
      // Arguments are dy before dx, the reverse of setScrollPosition and docSetSelection.
      scrollBy(dy, dx, e.getX(), e.getY());
      }
    }

  private void scrollBy(int dy, int dx, int x, int y)
    {
    if (dy != 0 || dx != 0)
      {
      long time = System.currentTimeMillis();
      // Throttles scrolling to one step per scrollTimeout ms (30 by default). A DelayedScroll is
      // queued whether or not this step ran, so holding the pointer still outside the panel keeps
      // scrolling.
      if (time - lastScrollTime > scrollTimeout)
        {
        if (docView.vbar == null || docView.hbar == null)
          return;
        int max = docView.vbar.getMaximum();
        int block = docView.vbar.getVisibleAmount();
        int value = docView.vbar.getValue();
        // If already at bottom, no scroll.
        if (dy > 0 && value + block == max)
          return;
        // If already at top, no scroll.
        if (dy < 0 && value == 0)
          return;
        // If already at right, no scroll.
        if (dx > 0 && docView.hbar.getValue() + docView.hbar.getVisibleAmount()
            == docView.hbar.getMaximum())
          return;
        // If already at left, no scroll
        if (dx < 0 && docView.hbar.getValue() == 0)
          return;
        
        docView.setScrollPosition(sx + dx, sy + dy);
        lastScrollTime = time;
        // Moves the anchor against the scroll, so it stays on the same document point after the
        // content shifts by dy/dx.
        anchorY -= dy;
        anchorX -= dx;
        // pressY is not changed in this method.
        }
      // If the scroll action is too fast, we allow the timer
      // in the swing-thread queue to execute the delayed scroll
      docView.getPilot().getStorm().runOnEventThreadLater(new DelayedScroll(this, x, y, dy, dx), scrollTimeout + 10);
      }
    // The selection end lies dx/dy beyond the pointer, matching the distance just scrolled.
    docView.docSetSelection(anchorX, anchorY, x+dx, y+dy);
    }

    /**
     * Allow a scroll if the latest mouse that set the timer wasn't released
     */
    private void scrollDelayed(DelayedScroll data)
      {
      // anchorX is reset to -1 on release, and pressY changes on every drag event. Either change
      // makes an older queued scroll stop here.
      if (anchorX == -1 || data.pressY != pressY) {
        return; // mouse was released
      }
      scrollBy(data.deltaY, data.deltaX, data.pressX, data.pressY);
    }
    
    private static class DelayedScroll implements Runnable
      {
  
      private final DocPanel panel;
  
      private final int pressY;
  
      private final int pressX;
  
      private final int deltaY;
  
      private final int deltaX;
  
      DelayedScroll(DocPanel panel, int pressX, int pressY, int deltaY, int deltaX)
        {
        this.panel = panel;
        this.pressY = pressY;
        this.pressX = pressX;
        this.deltaY = deltaY;
        this.deltaX = deltaX;
        }
  
      public void run()
        {
        panel.scrollDelayed(this);
        }
      }
  
  private void onMousePressed(MouseEvent e)
    {
    requestFocus();
    pressHandled = false;

    // Check to see if primary button was pressed
    // Skip the following if it was a context-menu click.
    if (matchesButton(selectButton, e) && !e.isPopupTrigger())
      {
      // Gesture mode is decided once per press. While true, drags are ignored here and no
      // anchor-based selection is made. The anchor is still saved below.
      gestureListening = docView.isGestureListeningEnabled(e.getX(), e.getY());
      if (!gestureListening)
        {
        // Determine if we have clicked in a selectable region.
        docView.docClearSelection();
        docView.docMarkDocument(e.getX(), e.getY());
        gestureListening = false;
        // Marks the press handled so the release does not clear the selection just started.
        pressHandled = true;
        }

      // Save the anchor
      anchorX = e.getX();
      anchorY = e.getY();
      }
    }

  private void onMouseReleased(MouseEvent e)
    {
    // Reset for every button, not only the select button, so no drag state or delayed scroll
    // survives a release.
    dragX = -1;
    anchorX = -1;
    // Posts the selection before it may be cleared. A gesture press with no drag leaves
    // pressHandled false and clears it.
    docView.postSelectedToClipboard();
    if (matchesButton(selectButton, e) && !pressHandled)
      {
      docView.docClearSelection();
      }
    }

  private void onMouseExited(MouseEvent e)
    {
    dragX = -1;
    }

  private void onMouseClicked(MouseEvent e)
    {
    if (matchesButton(selectButton, e))
      {
      int n_clicks = e.getClickCount();
      int x = e.getX();
      int y = e.getY();

      Html4DocumentAccess docAccess = new Html4DocumentAccess(docView.getPilot());
      // Only 2 and 4 clicks act. Any other count does nothing here.
      switch (n_clicks)
        {
        case 2:
          docAccess.setSelection(2, x, y);
          break;
        case 4:
          docAccess.setSelection(0, x, y);
          break;
        }
      }
    }

  private boolean matchesButton(int buttonType, InputEvent e)
    {
    // A negative button type disables the action.
    if (buttonType < 0) return false;

    // buttonType is 0 (left button) or 1 (right button)
    int modifiers = e.getModifiers();

    // Left button: no modifiers at all, or the BUTTON1 modifier.
    if (buttonType == 0 &&
        (modifiers == 0 ||
         ((modifiers & InputEvent.BUTTON1_MASK) != 0)))
      {
      return true;
      }

    else if (buttonType == 1 && ((modifiers & InputEvent.BUTTON3_MASK) != 0))
      {
      return true;
      }

    return false;
    }

  //==========================================//
  //               AWT Events                 //
  //==========================================//

  protected void processEvent(AWTEvent e)
    {
    // A false result drops the event before listeners and the handlers below see it.
    if (!docView.onComponentEvent(this, e)) return;

    // Registered listeners see the event before the internal mouse handling.
    super.processEvent(e);

    switch (e.getID())
      {
      case MouseEvent.MOUSE_CLICKED:
        onMouseClicked((MouseEvent)e);
        break;
      case MouseEvent.MOUSE_PRESSED:
        onMousePressed((MouseEvent)e);
        break;
      case MouseEvent.MOUSE_RELEASED:
        onMouseReleased((MouseEvent)e);
        break;
      case MouseEvent.MOUSE_EXITED:
        onMouseExited((MouseEvent)e);
        break;
      case MouseEvent.MOUSE_DRAGGED:
        onMouseDragged((MouseEvent)e);
        break;
      }
    }

  // Loads a class, reporting a missing class as NoClassDefFoundError.
  static Class classForName(String className)
    {
    try
      {
      return Class.forName(className);
      }
    catch (ClassNotFoundException cnfe)
      {
      throw new NoClassDefFoundError(cnfe.getMessage());
      }
    }

  }
