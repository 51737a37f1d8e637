/*
 * Carries the UI, keyboard and mouse state of one DOM event and exposes it both through the W3C
 * UIEvent and MouseEvent getters and to the script engine. Native code fills it through the
 * setters, or copyUIDataFrom clones another event's UI fields. Scripts reach the same fields
 * through getDynamicValue, setDynamicValue and execDynamicMethod, which all resolve a name with
 * propertyId and then switch on the resulting id. Mouse buttons are kept as a bit mask and
 * translated to and from the single DOM button number by getButton and setButton. When the
 * document pane emulates MSIE events, scripts see and set the raw mask instead.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.util.Defs;

import java.awt.Toolkit;

import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.events.UIEvent;
import org.w3c.dom.views.AbstractView;

public class DOMUIEvent extends DOMEvent implements UIEvent, MouseEvent
	{
	
    /**
     * Bit flags for mouseButtons are left 1, right 2 and middle 4, and each combination is their
     * sum; for example, left plus middle is 1+4=5.
     */
    public static final short BUTTON_NONE         = 0;
    public static final short BUTTON_LEFT         = 1;
    public static final short BUTTON_RIGHT        = 2;
    public static final short BUTTON_LEFT_RIGHT   = 3;
    public static final short BUTTON_MIDDLE       = 4;
    public static final short BUTTON_LEFT_MIDDLE  = 5;
    public static final short BUTTON_RIGHT_MIDDLE = 6;
    public static final short BUTTON_ALL          = 7;
    
	long keyCode;
	long charCode;
	int modifiers;
	boolean altKey   = false;
	boolean shiftKey = false;
	boolean ctrlKey  = false;
	boolean metaKey  = false;
	int detail;

  /**
   * Scroll offsets recorded by setClientCoords alongside the client position; scripts can
   * overwrite them through scrollX and scrollY.
   */
  int scrollX = 0;
  int scrollY = 0;

  int clientX;
  int clientY;
  int screenX;
  int screenY;

  /**
   * Held as a BUTTON_* mask, not a DOM button number; setButton and getButton convert between the
   * two.
   */
  short mouseButtons = BUTTON_NONE;
	boolean isPopupTrigger            = false;
	boolean isMousePressPopupTrigger  = false;
	ObjectPainter objectPainter       = null;

	AbstractView abstractView         = null;

	static final int MSIE_DELETE_CODE = 46;
	static final int MSIE_ENTER_CODE  = 13;
	static final int MSIE_INSERT_CODE = 45;
	static final int MSIE_MINUS_CODE  = 189;
    
	
	DOMUIEvent(DDocument doc, int id) { super(doc,id); }

	/**
	 * Casts the pilot's doc pane to DocPaneXml, so a pane of another type throws
	 * ClassCastException. It is read on each button access, so the pane's current setting applies
	 * even to events already created.
	 */
	private boolean isMsieEventEmulation() { return ((DocPaneXml) doc.getPilot().getDocPane()).is_msie_event_emulation(); }
    
	/**
	 * Runs after the superclass has copied its own data. If ev is not a DOMUIEvent, every field
	 * declared here keeps its current value. objectPainter and abstractView are shared references,
	 * not copies.
	 */
	protected void copyUIDataFrom(DOMEvent ev)
		{
		super.copyUIDataFrom(ev);
		if (ev instanceof DOMUIEvent)
			{
			DOMUIEvent domem = (DOMUIEvent)ev;
			keyCode    = domem.keyCode;
			charCode   = domem.charCode;
			altKey     = domem.altKey;
			shiftKey   = domem.shiftKey;
			ctrlKey    = domem.ctrlKey;
			metaKey    = domem.metaKey;
			modifiers  = domem.modifiers;
			detail     = domem.detail;
			scrollX    = domem.scrollX;
			scrollY    = domem.scrollY;
			clientX    = domem.clientX;
			clientY    = domem.clientY;
			screenX    = domem.screenX;
			screenY    = domem.screenY;
			mouseButtons = domem.mouseButtons;
			objectPainter = domem.objectPainter;
			abstractView = domem.abstractView;
			isPopupTrigger = domem.isPopupTrigger;
			isMousePressPopupTrigger = domem.isMousePressPopupTrigger;
			}
		}
 
	public AbstractView getView() { return abstractView; }
	public int getDetail() { return detail; }
	public int getScreenX() { return screenX; }
	public int getScreenY() { return screenY; }
	public int getClientX() { return clientX; }
	public int getClientY() { return clientY; }
	public long getCharCode() { return charCode; }
	public long getKeyCode() { return keyCode; }
	public boolean getCtrlKey() { return ctrlKey; }
	public boolean getShiftKey() { return shiftKey; }
	public boolean getAltKey() { return altKey; }
	public boolean getMetaKey() { return metaKey; }
	public int getModifiers() { return modifiers; }
	public boolean isShortcutKey()
		{
		// Returns false when the java.awt.headless property reads true, before touching Toolkit,
		// since asking the default toolkit for the shortcut mask in headless mode throws
		// HeadlessException.
		if (Defs.booleanProperty("java.awt.headless", false)) return false;
		// Requires an exact match, so the shortcut mask plus Shift does not count as a shortcut.
		return modifiers == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		}
  // Maps the button bit mask to a DOM button number (0 left, 1 middle, 2 right)
  public short getButton()
    {
    // Several pressed buttons collapse to one: any mask containing middle reports 1 unless all
    // three are down. For example, right plus middle (6) gives 1, left plus right (3) gives 0 and
    // all three (7) give 0. Masks outside 0..7 also give 0.
    switch(mouseButtons)
      {
      case BUTTON_NONE:            return 0;
      case BUTTON_LEFT:            return 0;
      case BUTTON_MIDDLE:          return 1;
      case BUTTON_RIGHT:           return 2;
      case BUTTON_LEFT_MIDDLE:     return 1;
      case BUTTON_RIGHT_MIDDLE:    return 1;
      case BUTTON_LEFT_RIGHT:      return 0;
      case BUTTON_ALL:             return 0;
      }
    return 0;
    }
  public short getMouseButtons() {return mouseButtons;}
  
	public Node getRelatedNode() { return relatedNode; }
	public EventTarget getRelatedTarget() { return relatedNode; }
	
	/**
	 * Runs initEvent first for type and flags, then stores view and detail.
	 */
	public void initUIEvent(String type, boolean canBubble, boolean cancelable, AbstractView view, int detail) 
		{
		initEvent(type, canBubble, cancelable);
		this.abstractView = view;
		this.detail = detail;
		}

	public void initMouseEvent(String type, boolean canBubble, boolean cancelable, AbstractView view, int detail,
															int screenX, int screenY, int clientX, int clientY,
															boolean ctrlKey, boolean altKey, boolean shiftKey, boolean metaKey,
															short button, EventTarget relatedTarget)
		{
		initUIEvent(type, canBubble, cancelable, view, detail);
		this.screenX    = screenX;
		this.screenY    = screenY;
		this.clientX    = clientX;
		this.clientY    = clientY;
		this.ctrlKey    = ctrlKey;
		this.altKey     = altKey;
		this.shiftKey   = shiftKey;
		this.metaKey    = metaKey;
		// Goes through setButton, so a DOM number outside 0..2 is stored as a left click.
		setButton(button);
		// The target must be a DNode or null; any other EventTarget throws ClassCastException
		// here.
		relatedNode = (DNode) relatedTarget;
		}
	
	/**
	 * Sets both the position fields and the client fields to x and y, so offsetX and posX equal
	 * clientX until setPosX or setPosY changes them.
	 */
	public void setClientCoords(final int x, final int y, final int scrollx, final int scrolly)
		{
		this.posX         = x;
		this.posY         = y;
		this.clientX      = x;
		this.clientY      = y;
    this.scrollX      = scrollx;
    this.scrollY      = scrolly;
		}
	
	public void setScreenCoords(int x, int y) {screenX = x; screenY = y;}
	
	public void setKeyCode(long keyCode) { this.keyCode = keyCode; }
	public void setCharCode(long charCode) { this.charCode = charCode; }
	public void setAltKey(boolean altKey) { this.altKey = altKey; }
	public void setCtrlKey(boolean ctrlKey) { this.ctrlKey = ctrlKey; }
	public void setShiftKey(boolean shiftKey) { this.shiftKey = shiftKey; }
	public void setMetaKey(boolean metaKey) { this.metaKey = metaKey; }
	public void setModifiers(int modifiers) { this.modifiers = modifiers; }
  
  // Maps a DOM button number (0 left, 1 middle, 2 right) to the button bit mask
  public void setButton(short button)
    {
    // For example, button 1 stores mask 4 (BUTTON_MIDDLE). Any value other than 0, 1 or 2,
    // negatives included, stores BUTTON_LEFT.
    switch(button)
      {
    	case 0: mouseButtons = BUTTON_LEFT; break;
    	case 1: mouseButtons = BUTTON_MIDDLE; break;
    	case 2: mouseButtons = BUTTON_RIGHT; break;
      default:
         mouseButtons = BUTTON_LEFT;
      }
    }
  /**
   * Stores the mask unchecked, for callers that already hold BUTTON_* flags.
   */
  public void setMouseButtons(short buttons)
    {
    mouseButtons = buttons;
    }
    
	public boolean isPopupTrigger() { return isPopupTrigger; }
	public boolean isMousePressPopupTrigger() { return isMousePressPopupTrigger; }

	public int getPosX() { return posX; }
	public int getPosY() { return posY; }
  public int getScrollX() {return scrollX; }
  public int getScrollY() {return scrollY; }
	
	public void setPopupTrigger(boolean v) { isPopupTrigger = v; }
	public void setMousePressPopupTrigger(boolean v) { isMousePressPopupTrigger = v; }
	public void setPosX(int x) { posX = x; }
	public void setPosY(int y) { posY = y; }
  private void setScrollXValue(int x) { scrollX = x; }
  private void setScrollYValue(int y) { scrollY = y; }
	
	public void setObjectPainter(ObjectPainter op) { objectPainter = op;	}
	
	public ObjectPainter getObjectPainter() { return objectPainter; }
 
	/**
	 * x and y mirror the client coordinates, while offsetX and offsetY read the position fields.
	 */
	int getX() { return clientX; }
	int getY() { return clientY; }
	int getOffsetX() { return posX; }
	int getOffsetY() { return posY; }

	public Object getDynamicValue(String attrName, DynEnv dyn)
		{
		// Negative ids are methods and come back as wrapped callables, positive ids are properties
		// read here, and 0 defers to DOMEvent.
		final int prop = propertyId(attrName);
		if (prop < 0) return dyn.wrapMethod(this, attrName);
		else if (prop > 0) return getPropertyValue(prop,dyn);
		else return super.getDynamicValue(attrName,dyn);
		}
	
	public int setDynamicValue(String attrName, Object value, DynEnv dyn)
		{
		final int prop = propertyId(attrName);
		// Assigning to a method name is refused with 2 rather than passed to the superclass.
		if (prop < 0) return 2;
		else if (prop > 0) return setPropertyValue(prop,value,dyn);
		else return super.setDynamicValue(attrName,value,dyn);
		}
	
	public Object execDynamicMethod(String methodName, Object[] args, DynEnv dyn)
		{
		final int prop = propertyId(methodName);
		// Any id of 0 or above, known properties included, is passed to DOMEvent.
		if (prop < 0) return callMethod(prop,args,dyn);
		else return super.execDynamicMethod(methodName,args,dyn);
		}
	
	private Object getPropertyValue(int prop, DynEnv dyn)
		{
		switch (prop)
			{
			case 1: return dyn.wrapBoolean(getAltKey());
			case 2: 
        {
        final short b;
        // Under MSIE emulation the raw mask is returned, so a middle click reads 4 instead of 1.
        // Left (1) and right (2) read the same either way.
        if (isMsieEventEmulation()) b = getMouseButtons();
        else b = getButton();
        return dyn.wrapInt(b);
        }
			case 3: return dyn.wrapLong(getCharCode());
			case 4: return dyn.wrapInt(getClientX());
			case 5: return dyn.wrapInt(getClientY());
			case 6: return dyn.wrapBoolean(getCtrlKey());
			case 7: return dyn.wrapInt(getDetail());
			case 8: return dyn.wrapLong(getKeyCode());
			case 9: return dyn.wrapBoolean(getMetaKey());
			// objectPainter, relatedNode, relatedTarget and view are returned unwrapped.
			case 10: return getObjectPainter();
			case 11: return dyn.wrapInt(getOffsetX());
			case 12: return dyn.wrapInt(getOffsetY());
			case 13: return dyn.wrapInt(getPosX());
			case 14: return dyn.wrapInt(getPosY());
			case 15: return getRelatedNode();
			case 16: return getRelatedTarget();
			case 17: return dyn.wrapInt(getScreenX());
			case 18: return dyn.wrapInt(getScreenY());
      case 19: return dyn.wrapInt(getScrollX());
      case 20: return dyn.wrapInt(getScrollY());
			case 21: return dyn.wrapBoolean(getShiftKey());
			case 22: return getView();
			case 23: return dyn.wrapInt(getX());
			case 24: return dyn.wrapInt(getY());
		  default: return null;
			}
		}
	
	private int setPropertyValue(int prop, Object value, DynEnv dyn)
		{
		// Each known id returns 1 and unknown ids return 2. Ids whose case only returns 1 accept
		// the assignment without altering the event.
		switch (prop)
			{
			case 1: return 1;
			case 2: 
        {
        final short toShort = dyn.toShort(value);
        // The value is read as a mask under MSIE emulation and as a DOM number otherwise, matching
        // what getPropertyValue reports.
        if (isMsieEventEmulation()) setMouseButtons(toShort);
        else setButton(toShort);
        }
			  return 1;
			case 3: setCharCode(dyn.toLong(value)); return 1;
			case 4: return 1;
			case 5: return 1;
			case 6: return 1;
			case 7: return 1;
			case 8: setKeyCode(dyn.toLong(value)); return 1;
			case 9: return 1;
			// The converted value is cast, so a script value that is not an ObjectPainter throws
			// ClassCastException.
			case 10: setObjectPainter((ObjectPainter) dyn.toNative(value)); return 1;
			case 11: return 1;
			case 12: return 1;
			case 13: setPosX(dyn.toInt(value)); return 1;
			case 14: setPosY(dyn.toInt(value)); return 1;
			case 15: return 1;
			case 16: return 1;
			case 17: return 1;
			case 18: return 1;
      case 19: setScrollXValue(dyn.toInt(value)); return 1;
      case 20: setScrollYValue(dyn.toInt(value)); return 1;
			case 21: setShiftKey(dyn.toBoolean(value)); return 1;
			case 22: return 1;
			case 23: return 1;
			case 24: return 1;
			default: return 2;
		  }
		}

	
	private Object callMethod(int prop, Object[] args, DynEnv dyn)
		{
		switch (prop)
			{
			// Arguments are read by position with the DynEnv converters, args 0 to 4 in
			// initUIEvent's parameter order.
			case -2: initUIEvent(dyn.toStr(args, 0), dyn.toBoolean(args, 1), dyn.toBoolean(args, 2), (AbstractView)dyn.toNative(args, 3), dyn.toInt(args, 4));
			  break;
    	// Fifteen positional arguments in initMouseEvent's order. The last is cast to EventTarget
    	// here and then to DNode inside initMouseEvent.
    	case -1: initMouseEvent(dyn.toStr(args, 0), dyn.toBoolean(args, 1), dyn.toBoolean(args, 2), (AbstractView)dyn.toNative(args, 3), dyn.toInt(args, 4), dyn.toInt(args, 5), dyn.toInt(args, 6), dyn.toInt(args, 7), dyn.toInt(args, 8), dyn.toBoolean(args, 9), dyn.toBoolean(args, 10), dyn.toBoolean(args, 11), dyn.toBoolean(args, 12), dyn.toShort(args, 13), (EventTarget)dyn.toNative(args, 14));
			}
		// Both methods give the script a void result.
		return dyn.wrapVoid();
		}	
	
	// Maps a script name to its id: negative for methods, positive for properties, 0 if unknown
	private static int propertyId(String attrName)
		{
		int prop = 0;
		String propName = null;
		// Narrows by length and then by one or two characters to a single candidate name, then
		// confirms it with a full comparison, so a name of the same shape yields 0. For example,
		// clientX has length 7, char 3 e, char 0 c and char 6 X, giving id 4. By contrast, dutton
		// has length 6 and first char d, so the candidate is detail, the comparison fails and 0 is
		// returned.
		switch (attrName.length())
			{
			case 1:
				{
				final char c1 = attrName.charAt(0);
				// Single-letter x and y return at once, since one character fully identifies them.
				if (c1 == 'x') return 23;
				else if (c1 == 'y') return 24;
				} break;
			case 4:
				{
				final char c4 = attrName.charAt(3);
				if (c4 == 'X') { propName = "posX"; prop = 13; }
				else if (c4 == 'Y') { propName = "posY"; prop = 14; }
				else if (c4 == 'w') { propName = "view"; prop = 22; }
				} break;
			case 6:
				{
				final char c0 = attrName.charAt(0);
				if (c0 == 'a') { propName = "altKey"; prop = 1; }
				else if (c0 == 'b') { propName = "button"; prop = 2; }
				else if (c0 == 'd') { propName = "detail"; prop = 7; }
				} break;
			case 7:
				{
				// Char 3 separates the seven-letter names: keyCode C, scrollX o, offsetX s,
				// metaKey a, ctrlKey l, and e for both clientX and screenX, which then split on
				// char 0.
				final char c3 = attrName.charAt(3);
				switch (c3)
					{
					case 'e':
						{
						final char c0 = attrName.charAt(0);
						if (c0 == 'c')
							{
							final char c6 = attrName.charAt(6);
							if (c6 == 'X') { propName = "clientX"; prop = 4; }
							else if (c6 == 'Y') { propName = "clientY"; prop = 5; }
							}
						else if (c0 == 's')
							{
							final char c6 = attrName.charAt(6);
							if (c6 == 'X') { propName = "screenX"; prop = 17; }
							else if (c6 == 'Y') { propName = "screenY"; prop = 18; }
							}
						} break;
					case 'C': { propName = "keyCode"; prop = 8; } break;
          case 'o':
            {
            final char c6 = attrName.charAt(6);
            if (c6 == 'X') { propName = "scrollX"; prop = 19; }
            else if (c6 == 'Y') { propName = "scrollY"; prop = 20; }
            } break;
					case 's':
						{
						final char c6 = attrName.charAt(6);
						if (c6 == 'X') { propName = "offsetX"; prop = 11; }
						else if (c6 == 'Y') { propName = "offsetY"; prop = 12; }
						} break;
					case 'a': { propName = "metaKey"; prop = 9; } break;
					case 'l': { propName = "ctrlKey"; prop = 6; } break;
					} break;
				}
			case 8:
				{
				switch (attrName.charAt(0))
					{
					case 'c': { propName = "charCode"; prop = 3; } break;
					case 's': { propName = "shiftKey"; prop = 21; } break;
					}
				} break;
			case 11:
				{
				final char c0 = attrName.charAt(0);
				if (c0 == 'i') {propName = "initUIEvent"; prop = -2;}
				else if (c0 == 'r') {propName = "relatedNode"; prop = 15;}
				} break;
			case 13:
				{
				final char c0 = attrName.charAt(0);
				if (c0 == 'o') {propName = "objectPainter"; prop = 10;}
				else if (c0 == 'r') {propName = "relatedTarget"; prop = 16;}				
				} break;
			case 14:
				{
				propName = "initMouseEvent"; prop = -1;
				} break;
			}
		// The identity test is a quick path for interned names, and equals covers any other string
		// with the same characters. A null attrName has already failed at length().
		if (propName != null && (propName == attrName || propName.equals(attrName))) return prop;
		else return 0;
		}
	
	
	}
