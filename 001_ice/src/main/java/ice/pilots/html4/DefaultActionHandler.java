/*
 * Carries out the built-in responses to DOM events in the HTML pilot: following links, raising
 * context-menu, click and double-click events, moving focus, scrolling, zooming, keyboard text
 * selection and clipboard copy. handleEvent is the single entry point. It first runs the event's
 * own action listener, stops if the default has been marked done, and otherwise switches on the
 * event type to the private mouse, key and focus handlers. Focus moves go through the FocusManager
 * and scrolling through the ScrollHandler, both chosen in the constructor from system properties.
 * When a FocusExitHandler is set, it decides what happens once Tab or an arrow key can neither
 * move focus nor scroll. Static initializers record whether the toolkit offers a system selection
 * and whether assistive-technology support is switched on.
 */
package ice.pilots.html4;

import ice.storm.DocPane;
import ice.util.Defs;
import ice.util.JavaVersion;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Handles the default actions for the DOM events of the HTML pilot.
 */
class DefaultActionHandler implements DefaultEventHandler {
    
    /**
     * Key code of Tab; handleKeyEvent stores it plus one when Shift is held, so Tab and Shift+Tab
     * leave different values in lastTabKey.
     */
    static final int KEY_TAB = 9;
    
    /**
     * Sent to the focus exit handler instead of KEY_TAB when Shift+Tab finds no further focus
     * target.
     */
    static final int KEY_SHIFTTAB = 411;
    
    static final int KEY_HELP = 112;
    
    /**
     * Key code that clicks the focused element, or pages down when nothing clickable is focused.
     */
    static final int KEY_ACTION = 32;
    
    /**
     * Either this or KEY_SUBMIT2 starts submit-key handling, in handleKeyPress or in handleKeyUp
     * depending on the Java version.
     */
    static final int KEY_SUBMIT = 10;
    
    static final int KEY_SUBMIT2 = 13;
    
    /**
     * The four arrow keys go to doDirectionKey only when Shift is not held; with Shift they reach
     * the text-selection switch in handleKeyEvent instead.
     */
    static final int KEY_UP = java.awt.event.KeyEvent.VK_UP;
    
    static final int KEY_DOWN = java.awt.event.KeyEvent.VK_DOWN;
    
    static final int KEY_LEFT = java.awt.event.KeyEvent.VK_LEFT;
    
    static final int KEY_RIGHT = java.awt.event.KeyEvent.VK_RIGHT;
    
    /**
     * Page and Home/End keys are passed straight to the scroll handler by scrollByKey; KEY_PGDOWN
     * is also the request made when the action key has nothing to click.
     */
    static final int KEY_PGDOWN = java.awt.event.KeyEvent.VK_PAGE_DOWN;
    
    static final int KEY_PGUP = java.awt.event.KeyEvent.VK_PAGE_UP;
    
    static final int KEY_END = java.awt.event.KeyEvent.VK_END;
    
    static final int KEY_HOME = java.awt.event.KeyEvent.VK_HOME;
    
    /**
     * Step added to or taken from the layout zoom per zoom key: from the reset value 256, one
     * shortcut-plus press gives 272 and one shortcut-minus press gives 240.
     */
    static final int ZOOM_FACTOR = 16;
    
    /**
     * Source of the document, layout, view and pane for every handler; set once by the
     * constructor.
     */
    ThePilot pilot;
    
    FocusManager focusManager;
    
    /**
     * Optional; asked when Tab or an arrow key can neither move focus nor scroll, and a true
     * answer clears the focus.
     */
    FocusExitHandler focusExitHandler = null;
    
    ScrollHandler scrollHandler;
    
    /**
     * True only if the static block below found a non-null system selection clipboard; when it is
     * true, a mouse-down in a text field keeps the current page selection.
     */
    private static boolean hasSystemSelection = false;
    static {
        Toolkit tk = Toolkit.getDefaultToolkit();
        // Loads Toolkit's Class, caches it in toolkitClass and looks up getSystemSelection by
        // name; any exception, including a missing method, leaves hasSystemSelection false.
        Class cls = (DefaultActionHandler.toolkitClass == null) ? (toolkitClass = loadClass("java.awt.Toolkit"))
                : DefaultActionHandler.toolkitClass;
        Class[] argTypes = new Class[0];
        try {
            Method m = cls.getMethod("getSystemSelection", argTypes);
            Clipboard clip = (Clipboard) m.invoke(tk, new Object[] {});
            if (clip != null) hasSystemSelection = true;
        } catch (Exception e) {}
    }
    
    /**
     * Node the cursor was last computed for; updateCursor does nothing while the pointer stays on
     * it.
     */
    private DNode lastCursorNode;
    
    /**
     * Copied from each UI event in handleEvent; while it is set, scrollOnly is true and arrow keys
     * only scroll instead of moving focus.
     */
    private boolean shortcutKeyDown = false;

    /**
     * When true, doDirectionKey never tries to scroll.
     */
    private boolean focusOnlyFlag = false;
    
    /**
     * Last Tab press, stored as the key code plus one if Shift was held, or -1; two equal presses
     * in a row with nothing focused move focus out of the document.
     */
    private long lastTabKey = -1;
    
    /** Value of the <code>ice.pilots.html4.swing.accessible</code> 
     * property for no known assistive technologies. */
    public static final String ACCESSIBILTIY_NONE = "none";

    /** Value of the <code>ice.pilots.html4.swing.accessible</code> 
     * property for the Java Accessibility Helper.*/	
    public static final String ACCESSIBILTIY_JAVA = "java";
    
    /** Value of the <code>ice.pilots.html4.swing.accessible</code> 
     * property for the JAWS support.*/	
    public static final String ACCESSIBILTIY_JAWS = "jaws";
    
    /** The assistive technology flag */
    static String accessibility = ACCESSIBILTIY_NONE;
    
    /**
     * Set when the accessibility property is java or jaws, ignoring case; doDirectionKey then
     * returns false at once, so arrow keys are not consumed.
     */
    static boolean isAccessible = false;
    
    static {
        // Any other value, including the default none, leaves isAccessible false.
        accessibility = Defs.sysProperty("ice.pilots.html4.swing.accessible", ACCESSIBILTIY_NONE);
        if (accessibility.equalsIgnoreCase(ACCESSIBILTIY_JAVA)
            || accessibility.equalsIgnoreCase(ACCESSIBILTIY_JAWS))
            isAccessible = true;
    }
    
    /**
     * ice.browser.directionFocus equal to true, ignoring case, selects DirectionFocusManager, and
     * ice.browser.scroll equal to smooth selects SmoothScrollHandler; unset or other values give
     * the plain classes.
     */
    DefaultActionHandler (ThePilot pilot) {
        this.pilot = pilot;
        CSSLayout layout = pilot.getCSSLayout();
        String prop = (Defs.sysProperty("ice.browser.directionFocus"));
        if (prop != null && prop.equalsIgnoreCase("true"))
            focusManager = new DirectionFocusManager(pilot.getDDocument(),
                    layout, pilot);
        else
            focusManager = new FocusManager(pilot.getDDocument(), layout,
                    pilot);
        // The layout gets the same focus manager, so layout and key handling share one focused
        // box.
        layout.setFocusManager(focusManager);
        
        prop = (Defs.sysProperty("ice.browser.scroll"));
        if (prop != null && prop.equalsIgnoreCase("smooth"))
            scrollHandler = new SmoothScrollHandler(pilot);
        else
            scrollHandler = new ScrollHandler(pilot);
    }
    
    /**
     * Copies the pilot's selected text to the system clipboard; a null or empty selection leaves
     * the clipboard unchanged.
     */
    private void copySelectionToClipboard() {
        String selected = pilot.getSelectedText();
        if (selected != null && selected.length() > 0) {
            Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
            StringSelection ss = new StringSelection(selected);
            clip.setContents(ss, ss);
        }
    }
    
    /**
     * Because these key tests are protected, a subclass can override them to remap the tab,
     * action, submit, direction and zoom keys.
     */
    protected boolean isTabKey(long keyCode) {
        return keyCode == KEY_TAB;
    }
    
    protected boolean isActionKey(long keyCode) {
        return keyCode == KEY_ACTION;
    }
    
    protected boolean isFormSubmitKey(long keyCode) {
        return (keyCode == KEY_SUBMIT) || (keyCode == KEY_SUBMIT2);
    }
    
    protected boolean isDirectionKey(long keyCode) {
        return keyCode == KEY_UP || keyCode == KEY_DOWN || keyCode == KEY_LEFT
                || keyCode == KEY_RIGHT;
    }
    
    /**
     * Zoom keys are recognized here, but handleKeyEvent acts on them only while the shortcut key
     * is held.
     */
    protected boolean isZoomKey(long keyCode) {
        return (keyCode == KeyEvent.VK_0) || (keyCode == KeyEvent.VK_NUMPAD0)
                || (keyCode == KeyEvent.VK_ADD)
                || (keyCode == KeyEvent.VK_EQUALS)
                || (keyCode == KeyEvent.VK_SUBTRACT)
                || (keyCode == KeyEvent.VK_MINUS);
    }
    
    /**
     * True while the shortcut key was down on the latest UI event; doDirectionKey then skips both
     * focus moves.
     */
    protected boolean scrollOnly() {
        return shortcutKeyDown;
    }
    
    protected boolean focusOnly() {
        return focusOnlyFlag;
    }
    
    /**
     * Adds adjust to the current layout zoom; for example, 256 plus 16 sets 272.
     */
    private void changeZoom(int adjust) {
        CSSLayout css = pilot.getCSSLayout();
        css.setLayoutZoom(css.getLayoutZoom() + adjust);
    }
    
    /**
     * Sets the layout zoom to the fixed value 256, whatever its current value.
     */
    private void resetZoom() {
        CSSLayout css = pilot.getCSSLayout();
        css.setLayoutZoom(256);
    }
    
    /**
     * The event's own action listener runs before the built-in handling, and once the default is
     * marked done nothing further happens.
     */
    public void handleEvent(Event event) {
        DOMEvent devent = (DOMEvent) event;
        
        if (devent.isDefaultDone()) return;
        
        EventListener listener = devent.getAction();
        if (listener != null) {
            listener.handleEvent(devent);
            if (devent.isDefaultDone()) return;
        }
        
        // Only UI events update shortcutKeyDown, so other events keep the previous value.
        if (devent instanceof DOMUIEvent)
            shortcutKeyDown = ((DOMUIEvent) devent).isShortcutKey();
        
        DNode target = devent.target;
        DOMUIEvent uiEvent;
        switch (devent.typeId) {
            // After updating the cursor, MOUSEOVER falls through, so the link walk below can also
            // set the status line.
            case DOMEvent.MOUSEOVER:
                target = devent.target;
                updateCursor(target);
            case DOMEvent.CLICK:
            case DOMEvent.MOUSEMOVE:
            case DOMEvent.MOUSEOUT:
                
                uiEvent = (DOMUIEvent) devent;
                // if this mouse event does not pop up menu. for winodws
                // or, if this event is not menu event
                if (!uiEvent.isPopupTrigger) {
                    target = devent.target;
                    // Walks up the event chain. The first node with tag id 1 or 6 gets link
                    // handling, while on a plain click a node with tag id 15 or 47 receives the
                    // same click event again. Reaching null ends the handling.
                    while (true) {
                        if (target == null) return;
                        int tagId = target.tagId;
                        if (tagId == 1
                            || tagId == 6) {
                            doAction(uiEvent, (DElement) target);
                            return;
                        }
                        
                        if (!uiEvent.isMousePressPopupTrigger) {
                            if (uiEvent.typeId == DOMEvent.CLICK) {
                                if (tagId == 15
                                    || tagId == 47) {
                                    target.dispatchEvent(uiEvent);
                                    return;
                                }
                                
                            }
                        }
                        // This walk follows event-chain parents, unlike the DOM-parent search used
                        // on mouse-down.
                        target = DDocument.getEventChainParent(target, devent);
                        
                    }
                }
                
                // this mouse event is 'pop up menu'
                DOMEvent menuEvent = pilot.getDDocument().createDOMEvent(DOMEvent.CONTEXTMENU);
                ((DOMUIEvent) menuEvent).copyUIDataFrom(devent);
                
                // A popup trigger becomes a CONTEXTMENU event carrying the same UI data; the
                // original event is stopped and its default cancelled before the new one is
                // dispatched to the target.
                devent.stopPropagation();
                devent.preventDefault();
                
                target.dispatchEvent(menuEvent);
                
                break;
            
            // The nearest DOM ancestor with name id 15 replaces the target if one exists; focus
            // then goes to the nearest focusable element on the event chain.
            case DOMEvent.MOUSEDOWN:
                target = devent.target;
                DNode temp = target;
                
                while (temp != null) {
                    if (temp.getNameId() == 15) {
                        target = temp;
                        break;
                    }
                    temp = (DNode) temp.getParentNode();
                }
                
                // focus the nearest focusable element in the event chain
                temp = target;
                while ((temp != null)
                       && !((temp instanceof DElement) && ((DElement) temp).isFocusable())) {
                    temp = DDocument.getEventChainParent(temp, devent);
                }
                // temp is null when no focusable element was found, which clears the focus.
                focusManager.setFocusedBox(temp);
                
                DOMUIEvent uiEventTemp = (DOMUIEvent) devent;
                // A press that is itself a popup trigger also raises CONTEXTMENU, after focus has
                // already moved.
                if ((target != null) && uiEventTemp.isPopupTrigger) {
                    // the focus event is also a popup trigger
                    menuEvent = pilot.getDDocument().createDOMEvent(DOMEvent.CONTEXTMENU);
                    ((DOMUIEvent) menuEvent).copyUIDataFrom(devent);
                    
                    devent.stopPropagation();
                    devent.preventDefault();
                    
                    target.dispatchEvent(menuEvent);
                }
                
                if (target == null) break;
                
                DNode actor = null;
                boolean isTextComponent = false;
                // Name id 82, or name id 47 with type text or password, counts as a text field; a
                // press in one clears the page selection unless the platform has a separate system
                // selection.
                if (target.getNameId() == 82) {
                    isTextComponent = true;
                } else if (target.getNameId() == 47) {
                    actor = target;
                    String type = ((DInputElement) actor).getType();
                    if (type.equals("text") || type.equals("password")) {
                        isTextComponent = true;
                    }
                }
                if (isTextComponent) {
                    if (!hasSystemSelection)
                        pilot.getCSSLayout().clearSelection();
                }

                break;
            case DOMEvent.MOUSEUP:
                // No click is synthesized when the event is not a popup trigger and either the
                // press was a popup trigger or the mouse-buttons value is 4.
                uiEvent = (DOMUIEvent) devent;
                
                // for windows: we ignore mouse event: popup trigger
                if (uiEvent.isPopupTrigger
                    || (!uiEvent.isMousePressPopupTrigger
                        && uiEvent.getMouseButtons() != 4)) {
                    
                    target = devent.target;
                    // find the proper target for 'mouse over' and 'mouse out'
                    // For a input-label element, for the target, we get the input inside by label 
                    DNode related = (DNode) uiEvent.getRelatedNode(); // for label element             	
                    
                    // A related node with name id 43 redirects both target and related to its
                    // first child with name id 13.
                    DNode labelTarget = findLabelTarget(target, related);
                    if (labelTarget != null) {
                        related = labelTarget;
                        target = labelTarget;
                    }
                    // As on mouse-down, an ancestor with name id 15 takes over; it also becomes
                    // the related node, so the equality test below passes.
                    temp = target;
                    while (temp != null) {
                        if (temp.getNameId() == 15) {
                            target = temp;
                            related = temp;
                            break;
                        }
                        temp = (DNode) temp.getParentNode();
                    }
                    // The click is synthesized only when the target equals the related node.
                    if (related == target) {
                        // An odd detail gives CLICK and an even one DBLCLICK: detail 1 or 3 gives
                        // CLICK, detail 2 gives DBLCLICK.
                        int buttonId = uiEvent.getDetail();
                        short type = DOMEvent.CLICK;
                        if ((buttonId & 1) == 0)
                            type = DOMEvent.DBLCLICK;
                        else
                            type = DOMEvent.CLICK;
                        DOMUIEvent menuEventUp = (DOMUIEvent)pilot.getDDocument().createDOMEvent(type);
                        menuEventUp.copyUIDataFrom(devent);
                        
                        target.dispatchEvent(menuEventUp);
                    }
                }                
                break;
            case DOMEvent.KEYPRESS:
                handleKeyPress((DOMUIEvent) devent);
                break;
            case DOMEvent.KEYDOWN:
                handleKeyEvent((DOMUIEvent) devent);
                break;
            // Needed for the form element submit key
            case DOMEvent.KEYUP:
                handleKeyUp((DOMUIEvent) devent);
                
                break;
            case DOMEvent.FOCUS:
                handleFocus((DOMUIEvent) devent);
                break;
            case DOMEvent.BLUR:
                handleBlur((DOMUIEvent) devent);
                break;
        }
    }
    
    /**
     * Returns the first direct child with name id 13 of a related node with name id 43. Returns
     * null for a null related node, any other name id, or no such child; deeper descendants are
     * not searched.
     */
    private DNode findLabelTarget(DNode target, DNode related) {
        // For a related label element, the first matching child
        // becomes the target.
        DNode result = null;
        if (related != null && related.getNameId() == 43) {
            for(DNode child=related.first; child!=null; child=child.next) {
                if (child.getNameId() == 13) {
                    result = child;
                    break;
                }
            }
        } 
        return result;
    }
    
    
    /**
     * @param target The targeted DNode
     */
    private void updateCursor(DNode target) {
        // The cursor is already set for this node.
        if (lastCursorNode == target) return;
        
        DocPane p = pilot.getDocPane();
        // Without a pane nothing is recorded, so the next call recomputes.
        if (p == null) return;
        // Recorded before the CSS check, so a node whose box sets a cursor is not looked at again
        // until the pointer moves to another node.
        lastCursorNode = target;
        
        CSSBox b = pilot.getCSSLayout().findCSSBox(target);
        // A box with css.cursor above -1 keeps whatever cursor it has, and none of the rules below
        // apply.
        if (b != null && b.css.cursor > -1) return;
        
        // Over text, the ancestors decide. A DHrefElement with attribute 46 gives the hand cursor.
        // A DInputElement stops the walk and sets the default cursor only for type button.
        // Reaching the document gives the text cursor when the pane allows text selection, and
        // otherwise leaves the cursor unchanged.
        if (target instanceof DTextNode) {
            while (target != null) {
                if (target instanceof DDocument) break;
                target = target.getParentDNode();
                
                if (target instanceof DHrefElement
                    && ((DHrefElement) target).getAttribute(46) != null) {
                    p.setCursor(Cursor.HAND_CURSOR);
                    return;
                }
                if (target instanceof DInputElement) {
                    String type = ((DInputElement) target).getType();
                    if (type.equals("button")) p.setCursor(Cursor.DEFAULT_CURSOR);
                    return;
                }
                
            }
            if (((DocPaneXml) p).enableTextSelection)
                p.setCursor(Cursor.TEXT_CURSOR);
            return;
        }
        else if (target != null && target instanceof DAreaElement) {
            // An area element with a non-null href gets the hand cursor; without one it falls
            // through to the default cursor below.
            String href = ((DAreaElement) target).getHref();
            if (href != null) {
                p.setCursor(Cursor.HAND_CURSOR);
                return;
            }
        }
        p.setCursor(Cursor.DEFAULT_CURSOR);
    }
    
    /**
     * Keys are checked in this order: Tab, action key, unshifted arrows, zoom keys, and only then
     * page keys and selection shortcuts.
     */
    private void handleKeyEvent(DOMUIEvent keyEvent) {
        if (keyEvent.isDefaultCancelled()) return;
        
        long kchar = keyEvent.getKeyCode();
        DNode focus;
        
        if (isTabKey(kchar)) {
            // A second identical Tab press with nothing focused moves focus out of the document,
            // but only on Java 1.4 or later. In either case the key does nothing else, and
            // resetting lastTabKey makes a third press start over.
            if (lastTabKey == kchar + (keyEvent.getShiftKey() ? 1 : 0)) {
                if (focusManager.getFocusedElement() == null) {
                    // Second press of the same tab key without a focused element:
                    // move the focus out of the document
                    lastTabKey = -1; 
                    if (  JavaVersion.isV14orGreater() ) {
                        if (keyEvent.getShiftKey()) {
                            focusManager.previousExternalFocus();
                        } else {
                            focusManager.nextExternalFocus();
                        }
                    }
                    return;
                }
            }
            
            // Tab is stored as 9 and Shift+Tab as 10.
            lastTabKey = kchar + (keyEvent.getShiftKey() ? 1 : 0);
            int scrollPos;
            if (keyEvent.getShiftKey()) scrollPos = focusManager.previousFocus();
            else
                scrollPos = focusManager.nextFocus();
            // A result of -1 asks the exit handler; any other result first clears the page
            // selection.
            if (scrollPos != -1) pilot.getCSSLayout().clearSelection();
            boolean cancelFocus = false;
            if (focusExitHandler != null && scrollPos == -1) {
                if (keyEvent.getShiftKey()) cancelFocus = focusExitHandler
                        .focusExit(KEY_SHIFTTAB);
                else
                    cancelFocus = focusExitHandler.focusExit(KEY_TAB);
            }
            
            // Either way the Tab is consumed; a true answer from the exit handler clears the focus
            // instead of applying scrollPos.
            if (cancelFocus) {
                focusManager.setFocusedBox(null);
                keyEvent.preventDefault();
            }
            else {
                focusManager.setFocusedBox(scrollPos);
                keyEvent.preventDefault();
            }
            
            // Pre-select the contents of a focused text field, so that
            // typing replaces them
            focus = focusManager.getFocusedElement();
            if (focus != null && focus instanceof DInputElement) {
                DInputElement dINPUT = (DInputElement)focus;
                if (dINPUT.getType().equals("text")) {
                    dINPUT.select();
                }
            }
            return;
        }
        else if (isActionKey(kchar)) {
            // With nothing focused, or focus on name id 1, the key pages down. Name ids 71 and 82,
            // and name id 47 with no type or type text or password, leave the key unhandled here.
            // Anything else is clicked.
            focus = focusManager.getFocusedElement();
            if (focus == null) {
                scrollHandler.scrollRequest(KEY_PGDOWN);
                return;
            }
            else {
                int nameId = focus.getNameId();
                if (nameId == 1) {
                    scrollHandler.scrollRequest(KEY_PGDOWN);
                    return;
                }
                else if (nameId == 71) {
                    return;
                }
                else if (nameId == 82) {
                    return;
                }
                else if (nameId == 47) {
                    String type = ((DInputElement) focus).getType();
                    if (type == null
                        || type.equalsIgnoreCase("text")
                        || type.equalsIgnoreCase("password")) return;
                }
            }
            
            // doAction dispatches a plain CLICK event to the focused element.
            doAction(focus);
            keyEvent.preventDefault();
        }
        else if (isDirectionKey(kchar) && !keyEvent.getShiftKey()) {
            // The key is consumed only when doDirectionKey took it.
            if (doDirectionKey((int) kchar)) {
                keyEvent.preventDefault();
            }
            return;
        }
        else if (isZoomKey(kchar)) {
            // Handle zoom events
            if (!Defs.booleanProperty(
                    "ice.pilots.html4.disableZoomKeys", false)) {
                // Zoom keys act only with the shortcut key held and unless
                // ice.pilots.html4.disableZoomKeys is true. The branch returns either way, so zoom
                // keys never reach the scroll and selection code.
                switch ((int) kchar) {
                    case KeyEvent.VK_EQUALS:
                    case KeyEvent.VK_ADD:
                        if (keyEvent.isShortcutKey()) {
                            changeZoom(+ZOOM_FACTOR);
                            keyEvent.preventDefault();
                        }
                        break;
                    case KeyEvent.VK_MINUS:
                    case KeyEvent.VK_SUBTRACT:
                        if (keyEvent.isShortcutKey()) {
                            changeZoom(- ZOOM_FACTOR);
                            keyEvent.preventDefault();
                        }
                        break;
                    case KeyEvent.VK_0:
                    case KeyEvent.VK_NUMPAD0:
                        if (keyEvent.isShortcutKey()) {
                            resetZoom();
                            keyEvent.preventDefault();
                        }
                        break;
                }
            }
            return;
        }
        
        // Events that carry an object painter get no scrolling or selection from the keys below.
        if (keyEvent.getObjectPainter() != null) return;
        // Page Up, Page Down, Home and End are consumed when the scroll handler reports that it
        // scrolled. Other keys fall to the selection switch, which consumes only the combinations
        // it handles.
        if (!scrollByKey((int) kchar)) {
            switch ((int) kchar) {
                case KeyEvent.VK_LEFT:
                    // Selection changes happen only when the pane allows text selection, and each
                    // one also posts the new selection through postSelectedToClipboard.
                    if ((((DocPaneXml) pilot.getDocPane()).enableTextSelection)) {
                        if (keyEvent.getCtrlKey() && keyEvent.getShiftKey()) {
                            pilot.getCSSLayout().selectWordLeft();
                            pilot.getCSSLayout().postSelectedToClipboard();
                            keyEvent.preventDefault();
                        } else if (keyEvent.getShiftKey()) {
                            pilot.getCSSLayout().selectCharLeft();
                            pilot.getCSSLayout().postSelectedToClipboard();
                            keyEvent.preventDefault();
                        }
                    }
                    break;
                case KeyEvent.VK_UP:
                    if ((((DocPaneXml) pilot.getDocPane()).enableTextSelection)) {
                        if (keyEvent.getShiftKey()) {
                            pilot.getCSSLayout().selectSentenceLeft();
                            pilot.getCSSLayout().postSelectedToClipboard();
                            keyEvent.preventDefault();
                        }
                        break;
                    }
                case KeyEvent.VK_RIGHT:
                    if ((((DocPaneXml) pilot.getDocPane()).enableTextSelection)) {
                        if (keyEvent.getCtrlKey() && keyEvent.getShiftKey()) {
                            pilot.getCSSLayout().selectWordRight();
                            pilot.getCSSLayout().postSelectedToClipboard();
                            keyEvent.preventDefault();
                        } else if (keyEvent.getShiftKey()) {
                            pilot.getCSSLayout().selectCharRight();
                            pilot.getCSSLayout().postSelectedToClipboard();
                            keyEvent.preventDefault();
                        }
                    }
                    break;
                    
                case KeyEvent.VK_DOWN:
                    if ((((DocPaneXml) pilot.getDocPane()).enableTextSelection)) {
                        if (keyEvent.getShiftKey()) {
                            pilot.getCSSLayout().selectSentenceRight();
                            pilot.getCSSLayout().postSelectedToClipboard();
                            keyEvent.preventDefault();
                        }
                    }
                    break;
                    
                case KeyEvent.VK_A:
                    if ((((DocPaneXml) pilot.getDocPane()).enableTextSelection)) {
                        if (keyEvent.isShortcutKey()) {
                            pilot.getCSSLayout().selectAll();
                            keyEvent.preventDefault();
                        }
                    }
                    break;
                // Insert, C and X with the shortcut key all copy the selection; X removes nothing
                // from the page.
                case KeyEvent.VK_INSERT:
                case KeyEvent.VK_C:
                case KeyEvent.VK_X:
                    if (keyEvent.isShortcutKey()) {
                        copySelectionToClipboard();
                        keyEvent.preventDefault();
                    }
                    break;
            }
            
            return;
        }
        // Reached only when scrollByKey scrolled.
        keyEvent.preventDefault();
    }
    
    /**
     * Tries a local-group focus move, then scrolling, then the exit handler, then a global focus
     * move, and returns true when one of them took the key. The shortcut key skips both focus
     * moves. Once an exit handler is set, the global move is never tried and the handler's answer
     * is returned as is.
     */
    protected boolean doDirectionKey(int direction) {
        
        // disable direction keys if accessibility support is enabled
        if (isAccessible) return false;
        
        // try local (same component) group focus
        if (!scrollOnly() && focusManager.localDFM(direction)) return true;
        
        // try scrolling (if either scrollable area has focus or no focus)
        if (!focusOnly() && scrollHandler.scrollRequest(direction)) return true;
        
        if (focusExitHandler != null) {
            boolean cancelFocus = focusExitHandler.focusExit(direction);
            if (cancelFocus) focusManager.setFocusedBox(null);
            
            return cancelFocus;
        }
        
        if (!scrollOnly() && focusManager.globalDFM(direction)) return true;
        
        // the directionKey has not been performed
        return false;
        
    }
    
    /**
     * A focused text or password field asks its form to submit, and the key is consumed only if
     * submitUsingSubmitkey returns true. Types button, submit, image and reset, and any
     * DHrefElement, are clicked. With nothing focused, or any other type, the key is left alone.
     */
    private void handleSubmitKey(DOMUIEvent keyEvent) {
        DNode focus = focusManager.getFocusedElement();
        if (focus == null) return;
        
        if (focus instanceof DInputElement) {
            DInputElement inputElem = (DInputElement) focus;
            String type = inputElem.getType();
            if (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("password")) {
                DFormElement form = inputElem.getDForm();
                if (form != null && form.submitUsingSubmitkey()) {
                    keyEvent.preventDefault();
                }
            } else if (type.equalsIgnoreCase("button") || 
                    type.equalsIgnoreCase("submit") || 
                    type.equalsIgnoreCase("image") || 
                    type.equalsIgnoreCase("reset")) {
                doAction(focus);
                keyEvent.preventDefault();
            }
        } else if (focus instanceof DHrefElement) {
            doAction(focus);
            keyEvent.preventDefault();
        } 
    }
    
    /**
     * Alt plus a character goes to processAccessKey, and the key is consumed only if that returns
     * true.
     */
    private void handleKeyPress(DOMUIEvent keyEvent) {
        if (keyEvent.isDefaultCancelled()) return;
        
        long kchar = keyEvent.getKeyCode();
        // On Java 1.2 or later the submit key is handled here. Otherwise handleKeyUp handles
        // it, so it is handled only once.
        if (JavaVersion.isV12orGreater()) {
            if (isFormSubmitKey(kchar)) {
                handleSubmitKey(keyEvent);
                return;
            }
        }
        
        if (keyEvent.getAltKey()) {
            // For example, Alt+S without Shift gives char code 83, which becomes 115, so the
            // lookup uses the lowercase letter.
            long kc = keyEvent.getCharCode();
            
            // Shift char codes from 'A' to ']' up by 32 before the access key lookup
            if (!keyEvent.getShiftKey() && kc >= (long) 'A' && kc <= (long) ']')
                kc += (long) ('a' - 'A');
            if (focusManager.processAccessKey(kc)) keyEvent.preventDefault();
        }
    }
    
    /**
     * Handles the submit key only before Java 1.2, the opposite condition to handleKeyPress, so
     * each press is acted on once.
     */
    private void handleKeyUp(DOMUIEvent keyEvent) {
        if (keyEvent.isDefaultCancelled()) return;
        
        long kchar = keyEvent.getKeyCode();
        
        if (!JavaVersion.isV12orGreater()) {
            if (isFormSubmitKey(kchar)) {
                handleSubmitKey(keyEvent);
                return;
            }
        }
    }
    
    /**
     * Scrolls the pane so the newly focused node comes into view, using its position from
     * findPosition and its height from findBoundingBox.
     */
    private void handleFocus(DOMUIEvent focusEvent) {
        // Handle CSS Scrolling (this is internal event)
        DocPane pane = pilot.getDocPane();
        Rectangle r = new Rectangle();
        pilot.getView().findBoundingBox((DNode) focusEvent.getTarget(), r);
        Point p = new Point();
        pilot.getView().findPosition((DNode) focusEvent.getTarget(), p);
        
        int scrollX = pane.getScrollX();
        int scrollY = pane.getScrollY();
        int scrollWidth = pane.getPaneWidth();
        int scrollHeight = pane.getPaneHeight();
        
        int nx = scrollX, ny = scrollY;
        
        // Only the node's left edge is tested. A node left of the view is aligned with the left
        // edge; one right of it ends up 5 pixels inside the right edge. For example, scrollX 0,
        // width 600 and p.x 700 give nx 105.
        if (p.x < scrollX || p.x > scrollX + scrollWidth) {
            if (p.x < scrollX)
                nx = p.x;
            else
                nx = 5 + p.x - scrollWidth;
        }
        
        // A node above the view is aligned with the top; one below has its bottom aligned with the
        // bottom. For example, scrollY 0, height 400, p.y 500 and r.height 20 give ny 120.
        if (p.y < scrollY || p.y > scrollY + scrollHeight) {
            if (p.y < scrollY)
                ny = p.y;
            else
                ny = r.height + p.y - scrollHeight;
        }
        // Scrolling is requested only when a coordinate changed, and the layout is then flagged as
        // scrolled to focus.
        if (nx != scrollX || ny != scrollY) {
            scrollHandler.scrollRequest(nx, ny);
            pilot.getCSSLayout().setScrollToFocus(true);
        }
    }
    
    private void handleBlur(DOMUIEvent blurEvent) {
    }
    
    /**
     * Sends a new CLICK event created by the document to the element; nothing happens while the
     * pilot has no document.
     */
    protected void doAction(DNode focusedElement) {
        DDocument document = (DDocument) pilot.getDocument();
        if (document == null) return;
        
        DNode target = focusedElement;
        
        target.dispatchEvent(document.createDOMEvent(DOMEvent.CLICK));
    }
    
    /**
     * Returns the scroll handler's answer for Page Down, Page Up, End and Home, and false for
     * every other key.
     */
    private boolean scrollByKey(int keyCode) {
        if (keyCode == KeyEvent.VK_PAGE_DOWN
            || keyCode == KeyEvent.VK_PAGE_UP
            || keyCode == KeyEvent.VK_END || keyCode == KeyEvent.VK_HOME)
            return scrollHandler.scrollRequest(keyCode);
        return false;
    }
    
    /**
     * Link handling for the element with tag id 1 or 6 found by the mouse walk: attribute 46 is
     * resolved against the document, clicks open it and hover events drive the status line.
     * Without attribute 46 nothing happens.
     */
    private void doAction(DOMUIEvent nodeEvent, DElement target) {
        String href = target.getAttribute(46);
        if (href == null) return;
        // An href of exactly # never navigates and gets no map coordinates, but it still shows on
        // hover.
        boolean hashOnly = href.equals("#");
        boolean isMap = false;
        // Clicking an isMap image inside tag id 1 appends the pointer position: href a at x 10, y
        // 20 becomes a?10,20.
        if (target.tagId == 1) {
            DNode t = nodeEvent.target;
            if (t instanceof DImageElement && !hashOnly) {
                DImageElement im = (DImageElement) t;
                boolean isMapLink = im.getIsMap();
                if (isMapLink) {
                    href = href+ "?" + nodeEvent.posX + ","
                        + nodeEvent.posY;
                    isMap = true;
                }
            }
        }
        
        DDocument document = pilot.getDDocument();
        
        String dest = document.resolveUrl(href);
        
        switch (nodeEvent.typeId){
            case DOMEvent.CLICK:
                // Ignored for a press popup trigger and for any button value other than 0.
                if (hashOnly || nodeEvent.isMousePressPopupTrigger || nodeEvent.getButton() != 0)
                    return;
                // A missing or empty attribute 108 falls back to the document's base target.
                String target_win = target.getAttribute(108);
                if (target_win == null || target_win.length()==0) {
                    target_win = document.getBaseTarget();
                }
                
                pilot.renderContent(dest, null, target_win);
                
                break;  
            case DOMEvent.MOUSEOVER:
                pilot.firePropertyChange("statusLine", null, dest);
                break;
            case DOMEvent.MOUSEMOVE:
                // Map link URLs change with every pointer move because they carry the coordinates,
                // so only map links refresh the status line on movement.
                if (isMap) {
                    pilot.firePropertyChange("statusLine", null, dest);
                }
                break;
            case DOMEvent.MOUSEOUT:
                // Leaving the link clears the status line with an empty string.
                pilot.firePropertyChange("statusLine", null, "");
                break;
        }
    }
    
    
    public FocusExitHandler getFocusExitHandler() {
        return focusExitHandler;
    }
    
    /**
     * With null, Tab and the arrow keys never consult an exit handler.
     */
    public void setFocusExitHandler(FocusExitHandler fexit) {
        focusExitHandler = fexit;
    }
    
    /**
     * Turns a missing class into NoClassDefFoundError, so the static initializer that calls it
     * needs no checked-exception handling.
     */
    static Class loadClass (String name) {
        try {
            return Class.forName (name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError (e.getMessage ());
        }
    }
    
    /*
     * The Class 'Toolkit' is accessed through reflection, because the
     * getSystemSelection method is looked up at runtime.
     */
    static Class toolkitClass;

}
