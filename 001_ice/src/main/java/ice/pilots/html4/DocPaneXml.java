/*
 * Abstract document pane that joins a pilot and its CSS layout to a concrete AWT-based pane,
 * passing layout, painting, selection and highlight requests on to the layout. bind must run
 * first: it stores the pilot and layout, gives the layout a back reference to this pane, records
 * the viewport's current document id and reads the emulation mode. Keyboard input goes through
 * processAwtKeyEvent, which may consult a key callback, maps AWT key events to DOM keydown, keyup,
 * keypress and help events, and hands them to uiEvent. uiEvent translates modifiers and mouse
 * buttons and dispatches the event to the layout. The keyDownHandled flag ties a cancelled keydown
 * to the keyup and keypress that follow it under MSIE emulation. For drag and drop, the hyperlink
 * under the pointer is cached between the gesture test and the payload request.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DocPane;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.Emulation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.w3c.dom.events.EventListener;

public abstract class DocPaneXml extends DocPane implements ICEDropClient {

  private ThePilot pilot;
  private CSSLayout cssLayout;
  /**
   * Set from the ice.pilots.html4.enableTextSelection property at construction, with a default of
   * true; it is public and not final, so callers can change it afterwards.
   */
  public boolean enableTextSelection;
  private boolean msieEventEmulation;
  /**
   * Id of the document the viewport held when the pane was bound or last cleared; checkDocumentId
   * compares the viewport's current id against it.
   */
  private int documentId;
  /**
   * Link found under the pointer by the last isGestureListeningEnabled call; getDragPayload
   * returns it and docClearSelection resets it.
   */
  private String hyperlink;
  private KeyEventCallback keyEventCallback;
  private boolean useDefaultDropClient;
  /**
   * True when the last keydown had its default action cancelled; each new key press resets it.
   */
  private boolean keyDownHandled;

  public DocPaneXml() {
    // Both flags come from configuration properties: text selection defaults to on and the default
    // drop client defaults to off.
    this.enableTextSelection = Defs.booleanProperty("ice.pilots.html4.enableTextSelection", true);
    this.useDefaultDropClient = Defs.booleanProperty("ice.pilots.html4.useDefaultDropClient", false);
    this.keyDownHandled = false;
  }

  /**
   * Must run before the other methods, since they dereference pilot and cssLayout. The emulation
   * mode is read only once, here, so later changes to it do not reach this pane.
   */
  final void bind(ThePilot pilot, CSSLayout cssLayout) {
    this.pilot = pilot;
    this.cssLayout = cssLayout;
    this.msieEventEmulation = "ie".equals(Emulation.getEmulationMode());
    documentId = pilot.getPilotViewport().getDocumentId();
    // Back reference that EmbeddedObject uses to reach this pane's factory and tree-check methods
    // through the layout.
    this.cssLayout.docPane = this;
    if (useDefaultDropClient) {
      setDropClient(this);
    }
  }

  /**
   * Refreshes the stored document id so checkDocumentId accepts the viewport's new document, then
   * resets the cursor and requests a clear; does nothing while the pilot has no viewport.
   */
  final void do_clear() {
    Viewport vp = pilot.getPilotViewport();
    if (vp != null) {
      documentId = vp.getDocumentId();
      setCursor(Cursor.DEFAULT_CURSOR);
      reqClear();
    }
  }

  /**
   * A frameset lays out its own frames in the given rectangle; without one, the pane itself takes
   * those bounds. The abstract revalidate runs in both cases.
   */
  public void revalidate(int x, int y, int width, int height) {
    FramesetData frameset = pilot.framesetData;
    if (frameset != null) {
      frameset.layout(x, y, width, height);
    } else {
      setPaneBounds(x, y, width, height);
    }
    revalidate();
  }
  protected abstract void setPaneBounds(int x, int y, int width, int height);

  protected abstract void revalidate();

  protected abstract void init(int count);

  protected abstract Component getPaneComponent();

  public abstract Color getSelectionColor();
  
  public abstract Color getSelectionBackground();

  public void postSelectedToClipboard() {
    cssLayout.postSelectedToClipboard();
  }
  
  protected abstract ObjectPainter createFormControl(DElement node);

  protected abstract ObjectPainter createScroller();

  protected abstract Container createEmbeddedContainer(EmbeddedObject view, Component component);

  protected abstract Component createFramesDividerComponent();

  protected abstract void checkAwtTree(ObjectBox box, Component container);

  /**
   * Returns false when the key callback rejects the event or the DOM default is cancelled, and
   * true when the event is skipped under MSIE emulation. Otherwise it returns whether no default
   * action was done.
   */
  protected final boolean processAwtKeyEvent(Component comp, KeyEvent evt, EventListener action) {
    if (keyEventCallback != null) {
      // A callback veto ends processing before any DOM event is created.
      if (dispatchKeyEvent(evt) == false) {
        return false;
      }
    }
    
    int eventCode = evt.getID();
    int eventType;
    if (eventCode == KeyEvent.KEY_PRESSED) {
      // Each press starts a new key sequence, so a cancel from an earlier keydown cannot suppress
      // later events.
      keyDownHandled = false;
      eventType = DOMEvent.KEYDOWN; // keydown
    } else if (eventCode == KeyEvent.KEY_RELEASED) {
      eventType = DOMEvent.KEYUP; // keyup
      /* MSIE does not process KEYUP when previous keydown has been canceled */
      if (keyDownHandled && is_msie_event_emulation()) {
        return true;
      }
    } else {
      eventType = DOMEvent.KEYPRESS; // keypress
      /* MSIE does not process KEYPRESS when previous keydown has been canceled */
      if (keyDownHandled && is_msie_event_emulation()) {
        return true;
      }
    }

    DOMUIEvent help = null;

    // For KEY_TYPED events AWT gives no key code, so the typed character is used as the key code;
    // typing 'a', for example, gives key 97.
    int key = evt.getKeyCode();
    char keyChar;
    if (eventCode == KeyEvent.KEY_TYPED) {
      keyChar = evt.getKeyChar();
      key = keyChar;
    } else {
      keyChar = evt.getKeyChar();
    }
    // Under MSIE emulation four keys get MSIE-specific codes. F1 also prepares a help event, which
    // fires only if the key event's default is not cancelled.
    if (is_msie_event_emulation()) {
      switch (evt.getKeyCode()) {
        case KeyEvent.VK_ENTER:
          key = DOMUIEvent.MSIE_ENTER_CODE;
          break;
        case KeyEvent.VK_MINUS:
          key = DOMUIEvent.MSIE_MINUS_CODE;
          break;
        case KeyEvent.VK_DELETE:
          key = DOMUIEvent.MSIE_DELETE_CODE;
          break;
        case KeyEvent.VK_INSERT:
          key = DOMUIEvent.MSIE_INSERT_CODE;
          break;
      }
      if (evt.getKeyCode() == KeyEvent.VK_F1) {
        help = createDomUIEvent(DOMEvent.HELP); // help
      }
    }

    DOMUIEvent xmlevt = createDomUIEvent(eventType);
    xmlevt.setKeyCode(key);
    xmlevt.setCharCode(keyChar);
    boolean result = uiEvent(xmlevt, evt, action);

    // Only a cancelled keydown sets the flag. The help event goes straight to the layout, not
    // through uiEvent.
    if (eventCode == KeyEvent.KEY_PRESSED && xmlevt.isDefaultCancelled()) {
      keyDownHandled = true;
    } else if (!xmlevt.isDefaultCancelled() && help != null) {
      cssLayout.handleEvent(help);
    }
    return result;
  }
  
  /**
   * Routes the AWT event to the callback method that matches its id; an event with any other id is
   * let through.
   */
  private boolean dispatchKeyEvent(KeyEvent evt) {
    boolean result = true;
    switch (evt.getID()) {
      case KeyEvent.KEY_PRESSED:
        result = keyEventCallback.onKeyPressed(evt);
        break;
      case KeyEvent.KEY_RELEASED:
        result = keyEventCallback.onKeyReleased(evt);
        break;
      case KeyEvent.KEY_TYPED:
        result = keyEventCallback.onKeyTyped(evt);
        break;
      default:
    }
    return result;
  }
  
  final void setKeyEventCallback(KeyEventCallback keyEventCallback) {
    this.keyEventCallback = keyEventCallback;
  }
  
  /**
   * Fills the DOM event from the AWT input event and lets the layout handle it. A cancelled
   * default consumes the AWT event and returns false; otherwise the result is true unless a
   * default action was already done.
   */
  public final boolean uiEvent(DOMUIEvent evt, InputEvent inputEvent, EventListener action) {
    if (action != null) {
      evt.setAction(action);
    }

    evt.setSystemEvent(inputEvent);

    evt.setAltKey(inputEvent.isAltDown());
    evt.setCtrlKey(inputEvent.isControlDown());
    evt.setShiftKey(inputEvent.isShiftDown());
    evt.setMetaKey(inputEvent.isMetaDown());
    evt.setModifiers(inputEvent.getModifiers());

    int modifiers = inputEvent.getModifiers();
    int buttons = DOMUIEvent.BUTTON_NONE;

    // Folds the three AWT button masks into one DOM button value covering every combination. For
    // example, BUTTON1_MASK plus BUTTON3_MASK gives BUTTON_LEFT_RIGHT, and no mask leaves
    // BUTTON_NONE.
    if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
      if ((modifiers & InputEvent.BUTTON2_MASK) != 0) {
        if ((modifiers & InputEvent.BUTTON3_MASK) != 0) {
          buttons = DOMUIEvent.BUTTON_ALL;
        } else {
          buttons = DOMUIEvent.BUTTON_LEFT_MIDDLE;
        }
      } else if ((modifiers & InputEvent.BUTTON3_MASK) != 0) {
        buttons = DOMUIEvent.BUTTON_LEFT_RIGHT;
      } else {
        buttons = DOMUIEvent.BUTTON_LEFT;
      }
    } else if ((modifiers & InputEvent.BUTTON2_MASK) != 0) {
      if ((modifiers & InputEvent.BUTTON3_MASK) != 0) {
        buttons = DOMUIEvent.BUTTON_RIGHT_MIDDLE;
      } else {
        buttons = DOMUIEvent.BUTTON_MIDDLE;
      }
    } else if ((modifiers & InputEvent.BUTTON3_MASK) != 0) {
      buttons = DOMUIEvent.BUTTON_RIGHT;
    }

    evt.setMouseButtons((short) buttons);

    Component comp = inputEvent.getComponent();
    // Tells the layout which painter component the input came from.
    if (comp instanceof ObjectPainter) {
      evt.setObjectPainter((ObjectPainter) comp);
    }

    cssLayout.handleEvent(evt);

    // For keypress, the char code is written back to the AWT event, so a handler's change to it
    // carries over. The cast relies on keypress events only ever arriving with a KeyEvent.
    switch (evt.typeId) {
      case DOMEvent.KEYPRESS: // keypress
        ((KeyEvent) inputEvent).setKeyChar((char) evt.getCharCode());
        break;
      default:
    }

    if (evt.isDefaultCancelled()) {
      inputEvent.consume();
      return false;
    } else {
      return !evt.isDefaultDone();
    }

  }

  protected abstract void onNodeSelectCall(DNode node);

  protected abstract void onNodeBlurEvent(DOMUIEvent evt, DNode node);

  protected abstract void onNodeFocusEvent(DOMUIEvent evt, DNode node);

  // IMPLEMENTATION OF THE ICEDropClient

  public void packageDropped(String text) {
    // Fragment and file: references are resolved against the document before the scheme test. The
    // resolved url is what gets rendered.
    String url = text;
    if (url.startsWith("#") || url.startsWith("file:")) {
      url = pilot.getDDocument().resolveUrl(url);
    }
    // Only http: and file: urls are rendered, so any other scheme, such as mailto:, is ignored.
    // Loading in this viewport stops before the new content is rendered under the same view name.
    if (url.startsWith("http:") || url.startsWith("file:")) {
      String viewname = pilot.getPilotViewport().getName();
      pilot.getStorm().stopLoading(viewname);
      pilot.getStorm().renderContent(url, "text/html", viewname);
    }
  }

  /**
   * As a side effect, records the link under the point for getDragPayload, passing the current
   * scroll offsets to the layout. A gesture is accepted over a link or inside the selection.
   */
  public boolean isGestureListeningEnabled(int x, int y) {
    hyperlink = cssLayout.getHyperlinkAt(x, y, getScrollX(), getScrollY());
    if (hyperlink != null) {
      return true;
    } else {
      return cssLayout.isInSelection(x, y, getScrollX(), getScrollY());
    }
  }

  /**
   * Prefers the link cached by the last gesture test and falls back to the selected text, so it
   * depends on isGestureListeningEnabled having run first.
   */
  public String getDragPayload() {
    if (hyperlink != null) {
      return hyperlink;
    } else {
      return cssLayout.getSelectedText();
    }
  }

  public abstract void setDropClient(ICEDropClient dc);

  public boolean docIsSelectionActive() {
    return cssLayout.isSelection();
  }

  // ////////////////////////////////////////////////////////////////////// //
  //                                                                        //
  // ///////////////////////////// PILOT status //////////////////////////// //

  public final boolean checkDocumentId() {
    // False when the pilot has no document, the viewport is gone, or the viewport now holds a
    // different document from the one recorded by bind or do_clear.
    Viewport vp = pilot.getPilotViewport();

    if (pilot.getDocument() == null) {
      return false;
    }

    if (vp == null || documentId != vp.getDocumentId()) {
      return false;
    }

    return true;
  }

  public boolean is_msie_event_emulation() {
    return msieEventEmulation;
  }

  public final ThePilot getPilot() {
    return pilot;
  }

  public final boolean isPilotDisposed() {
    return pilot.isDisposed();
  }

  public final int getDocWidth() {
    return cssLayout.getWidth();
  }

  public final int getDocHeight() {
    return cssLayout.getHeight();
  }

  public final void docLayout(int width, int height) {
    // Runtime exceptions from layout are swallowed and are logged only when exception debugging is
    // enabled.
    try {
      cssLayout.layout(width, height);
    } catch (RuntimeException e) {
      if (Debug.ex) {
        Debug.ex(e);
      }
    }
  }

  public final void docPostLayout() {
    cssLayout.postLayout();
  }

  public final void docClearSelection() {
    cssLayout.clearSelection();
    // Also drops the cached hyperlink, so the next drag payload comes from a fresh gesture test.
    hyperlink = null;
  }

  public final void docScrollChanged(int newScrollX, int newScrollY) {
    // Any scroll turns off scroll-to-focus; the new offsets themselves are not used.
    cssLayout.setScrollToFocus(false);
  }

  public final void docMarkDocument(int mouseX, int mouseY) {
    cssLayout.markDocument(mouseX, mouseY, getScrollX(), getScrollY());
  }

  public final void docSetSelection(int startX, int startY, int caretX, int caretY) {
    cssLayout.setSelection(startX, startY, caretX, caretY, getScrollX(), getScrollY());
  }

  public void docHighlightRange(int begIndex, int endIndex) {
    cssLayout.defineHighlight(begIndex, endIndex);
  }

  public void docClearHighlights() {
    cssLayout.clearHighlights();
  }

  /**
   * If document contains fixed elements, refer to <code>docPaintFixed()</code>
   */
  public final boolean docContainsFixedBoxes() {
    return cssLayout.containsFixedBoxes();
  }

  public final void docPaint(Graphics g) {
    cssLayout.paint(g);
  }

  public final void docPaintFixed(Graphics g) {
    cssLayout.paintFixed(g);
  }

  public final DOMUIEvent createDomUIEvent(int typeId) {
    // The cast expects the document to return a UI event for every type id passed here.
    return (DOMUIEvent) pilot.getDDocument().createDOMEvent(typeId);
  }

  public final ObjectPainter getNodePainter(DNode node) {
    return pilot.getView().getNodePainter(node);
  }

  /**
   * Gaining focus also makes the pilot's viewport the active one; losing focus only clears the
   * frame-focused flag.
   */
  protected final void notifyFocusGain() {
    pilot.viewportBecameActive();
    cssLayout.getFocusManager().setFrameFocused(true);
  }

  protected final void notifyFocusLost() {
    cssLayout.getFocusManager().setFrameFocused(false);
  }

}
