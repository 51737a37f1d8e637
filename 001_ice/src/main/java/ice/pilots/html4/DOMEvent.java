/*
 * Implements a DOM event that scripts can also reach as a dynamic object. Event type strings map
 * to small integer ids through a switch on length and then one distinguishing character, and an
 * exact string comparison confirms the match. The ids decide the bubbling and cancel rules and
 * give back the canonical type string. Package-private setters fill in the target, current node
 * and phase. Script property reads, writes and method calls all resolve names through propertyId:
 * positive codes are properties, negative codes are methods, and zero falls through to the
 * superclass. The action and the native event may each be set once.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Viewport;
import ice.util.Defs;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Field access from script goes through the dynamic-value overrides below, not through reflection
 * on these fields.
 */
public class DOMEvent extends DynamicObject implements Event {
  // ------------------------------------------------------------------------
  //	Event IDs (for some native event types)
  // ------------------------------------------------------------------------

  public static final int CLICK = 1;
  public static final int DBLCLICK = 2;
  public static final int MOUSEDOWN = 3;
  public static final int MOUSEUP = 4;
  public static final int MOUSEOVER = 5;
  public static final int MOUSEMOVE = 6;
  public static final int MOUSEOUT = 7;
  public static final int KEYPRESS = 8;
  public static final int KEYDOWN = 9;
  public static final int KEYUP = 10;
  public static final int RESIZE = 11;
  public static final int SCROLL = 12;
  public static final int LOAD = 13;
  public static final int UNLOAD = 14;
  public static final int ABORT = 15;
  public static final int ERROR = 16;
  public static final int SELECT = 17;
  public static final int CHANGE = 18;
  public static final int SUBMIT = 19;
  public static final int RESET = 20;
  public static final int FOCUS = 21;
  public static final int BLUR = 22;
  public static final int HELP = 23;
  public static final int CONTEXTMENU = 24;

  public static final int DOMSubtreeModified = 25;
  public static final int DOMNodeInserted = 26;
  public static final int DOMNodeRemoved = 27;
  public static final int DOMAttrModified = 28;
  public static final int CSSModified = 29;

  /** This is not a standard event.
   */
  public static final int GOTO = 30;

  /**
   * One more than the highest id, GOTO = 30. Id 0 is never assigned, and mapEventTypeToId returns
   * -1 for custom types.
   */
  public static final int NUM_EVENTS = 31;

  // ------------------------------------------------------------------------
  //	Event maps
  // ------------------------------------------------------------------------

  static int mapEventTypeToId( String type )
  {
    // Stays 0 when no case matches, for example for a length of 10 or 12.
    int id = 0;
    String name = null;

    // Length plus one character picks at most one candidate name, and the check after the switch
    // confirms the whole string. For example, "mousemove" has length 9 and charAt(5) 'm', so the
    // candidate is "mousemove".
    switch( type.length()) {
    case 4:
      switch( type.charAt( 0 )) {
      case 'b': name = "blur"; id = BLUR; break;
      case 'h': name = "help"; id = HELP; break;
      case 'l': name = "load"; id = LOAD; break;
      case 'g': name = "goto"; id = GOTO; break;
      } // case 4
      break;
    case 5:
      switch( type.charAt( 0 )) {
      case 'a': name = "abort"; id = ABORT; break;
      case 'c': name = "click"; id = CLICK; break;
      case 'e': name = "error"; id = ERROR; break;
      case 'f': name = "focus"; id = FOCUS; break;
      case 'k': name = "keyup"; id = KEYUP; break;
      case 'r': name = "reset"; id = RESET; break;
      } // case 5
      break;
    case 6:
      // Index 4 is the one position that differs among the six-letter names: unloAd, seleCt,
      // chanGe, submIt, scroLl, resiZe.
      switch( type.charAt( 4 )) {
      case 'a': name = "unload"; id = UNLOAD; break;
      case 'c': name = "select"; id = SELECT; break;
      case 'g': name = "change"; id = CHANGE; break;
      case 'i': name = "submit"; id = SUBMIT; break;
      case 'l': name = "scroll"; id = SCROLL; break;
      case 'z': name = "resize"; id = RESIZE; break;
      } // case 6
      break;
    case 7:
      switch( type.charAt( 0 )) {
      case 'k': name = "keydown"; id = KEYDOWN; break;
      case 'm': name = "mouseup"; id = MOUSEUP; break;
      } // case 7
      break;
    case 8:
      switch( type.charAt( 0 )) {
      case 'd': name = "dblclick"; id = DBLCLICK; break;
      case 'k': name = "keypress"; id = KEYPRESS; break;
      case 'm': name = "mouseout"; id = MOUSEOUT; break;
      } // case 8
      break;
    case 9:
      // Index 5 is the letter just after "mouse", so it separates down, move and over.
      switch( type.charAt( 5 )) {
      case 'd': name = "mousedown"; id = MOUSEDOWN; break;
      case 'm': name = "mousemove"; id = MOUSEMOVE; break;
      case 'o': name = "mouseover"; id = MOUSEOVER; break;
      } // case 9
      break;
    case 11:
      switch( type.charAt( 0 )) {
      case 'C': name = "CSSModified"; id = CSSModified; break;
      case 'c': name = "contextmenu"; id = CONTEXTMENU; break;
      } // case 11
      break;
    case 14:
      // Only one known name has 14 characters, so no character test is made. The final comparison
      // still rejects any other 14-character string.
      name = "DOMNodeRemoved"; id = DOMNodeRemoved; break;
    case 15:
      // Index 3 is the letter after "DOM", 'N' or 'A'.
      switch( type.charAt( 3 )) {
      case 'N': name = "DOMNodeInserted"; id = DOMNodeInserted; break;
      case 'A': name = "DOMAttrModified"; id = DOMAttrModified; break;
      } // case 15
      break;
    case 18:
      name = "DOMSubtreeModified"; id = DOMSubtreeModified; break;
    }

    // The identity test is a shortcut when the caller passes the interned instance, for example
    // from internType. Otherwise equals decides. For example, "clack" picks candidate "click",
    // fails equals, and id is cleared.
    if( name != null && name != type && !name.equals( type )) {
      id = 0;
    }
    // Unknown and near-miss names both end here, so the method never returns 0.
    if( id == 0 ) {
      id = -1;  // custom type
    }

    return id;
  }

  /**
   * Returns null for -1 and for any id outside 1..30.
   */
  static String mapEventIdToType( int id )
  {
    switch( id ) {
    case CLICK: return "click";
    case DBLCLICK: return "dblclick";
    case MOUSEDOWN: return "mousedown";
    case MOUSEUP: return "mouseup";
    case MOUSEOVER: return "mouseover";
    case MOUSEMOVE: return "mousemove";
    case MOUSEOUT: return "mouseout";
    case KEYPRESS: return "keypress";
    case KEYDOWN: return "keydown";
    case KEYUP: return "keyup";
    case RESIZE: return "resize";
    case SCROLL: return "scroll";
    case LOAD: return "load";
    case UNLOAD: return "unload";
    case ABORT: return "abort";
    case ERROR: return "error";
    case SELECT: return "select";
    case CHANGE: return "change";
    case SUBMIT: return "submit";
    case RESET: return "reset";
    case FOCUS: return "focus";
    case BLUR: return "blur";
    case HELP: return "help";
    case CONTEXTMENU: return "contextmenu";
    case DOMSubtreeModified: return "DOMSubtreeModified";
    case DOMNodeInserted: return "DOMNodeInserted";
    case DOMNodeRemoved: return "DOMNodeRemoved";
    case DOMAttrModified: return "DOMAttrModified";
    case CSSModified: return "CSSModified";
    case GOTO: return "goto";
    }
    return null;
  }

  /**
   * Returns the canonical String instance for a known type, so a later mapEventTypeToId call on it
   * passes the identity test. A custom type comes back as null.
   */
  static String internType( String type )
  {
    return mapEventIdToType( mapEventTypeToId( type ));
  }

  /**
   * The listed non-bubbling ids share the default branch. The mutation ids, CSSModified and -1
   * also give false.
   */
  static boolean canBubbleEvent( int id )
  {
    switch( id ) {
    case CLICK:
    case DBLCLICK:
    case MOUSEDOWN:
    case MOUSEUP:
    case MOUSEOVER:
    case MOUSEMOVE:
    case MOUSEOUT:
    case KEYPRESS:
    case KEYDOWN:
    case KEYUP:
    case RESIZE:
    case SCROLL:
    case ABORT:
    case ERROR:
    case SELECT:
    case CHANGE:
    case SUBMIT:
    case RESET:
    case CONTEXTMENU:
      return true;

    case LOAD:
    case UNLOAD:
    case FOCUS:
    case BLUR:
    case HELP:
    case GOTO:

    default:
      return false;
    }
  }

  /**
   * MOUSEOUT is cancelable while MOUSEMOVE is not. All ids not listed, including -1, give false.
   */
  static boolean canCancelEvent( int id )
  {
    switch( id ) {
    case CLICK:
    case DBLCLICK:
    case MOUSEDOWN:
    case MOUSEUP:
    case MOUSEOVER:
    case KEYPRESS:
    case KEYDOWN:
    case KEYUP:
    case SUBMIT:
    case HELP:
    case CONTEXTMENU:
    case MOUSEOUT:
      return true;

    case MOUSEMOVE:
    case RESIZE:
    case SCROLL:
    case LOAD:
    case UNLOAD:
    case ABORT:
    case ERROR:
    case SELECT:
    case CHANGE:
    case RESET:
    case FOCUS:
    case BLUR:
    case GOTO:

    default:
      return false;
    }
  }

  // ------------------------------------------------------------------------
  //	Structure
  // ------------------------------------------------------------------------
  /** The document this event belongs to.
  */
  protected DDocument doc;

  /**
   * One of the constants, or -1 for a custom type, in which case getType returns null.
   */
  int typeId;
  /**
   * Milliseconds since the epoch, captured once in the constructor.
   */
  long timestamp;

  /** The node the event was dispatched to.
  */
  DNode target;
  /** The node currently handling the event.
  */
  DNode currentNode;
  /** null, or the target after node mapping.
  */
  DNode nodeAfterMap;
  /** The target for the default action.
  */
  protected DNode defaultActionTarget;
  short eventPhase; // Event.CAPTURING_PHASE, AT_TARGET, or BUBBLING_PHASE
  /**
   * Set by stopPropagation, and set or cleared from script through the cancelBubble property.
   */
  boolean cancelBubble = false;
  /**
   * Only preventDefault sets this, only for cancelable types, and nothing resets it.
   */
  private boolean defaultPrevented;

  int posX, posY; // for click events, the exact location of the mouse
  /**
   * Serves as fromElement for mouseover and as toElement for mouseout.
   */
  DNode relatedNode;

  /**
   * Null until setAction assigns it, once.
   */
  private EventListener action;
  private boolean defaultDone;

  /**	The underlying, native event, or null.
  */
  private Object systemEvent;

  // ------------------------------------------------------------------------
  //	Event Probes
  // ------------------------------------------------------------------------

  final public DDocument getDDocument()
  {
    return doc;
  }

  final public Viewport getViewport()
  {
    // Needs doc to be non-null; reaches the viewport through the document's pilot.
    return doc.pilot.getPilotViewport();
  }

  protected DOMEvent( DDocument doc, int typeId )
  {
    this.doc = doc;
    this.typeId = typeId;
    // The timestamp is fixed at construction, not at dispatch.
    this.timestamp = System.currentTimeMillis();
  }

  /** Copy just the UI data: targets, mouse position and related node.
  */
  protected void copyUIDataFrom( DOMEvent n )
  {
    // Type, phase, cancel flags, action and the native event are left as they are. Only node
    // references and coordinates are shared.
    target = n.target;
    currentNode = n.currentNode;
    nodeAfterMap = n.nodeAfterMap;
    defaultActionTarget = n.defaultActionTarget;
    posX = n.posX;
    posY = n.posY;
    relatedNode = n.relatedNode;
  }

  // ------------------------------------------------------------------------
  //	Event methods
  // ------------------------------------------------------------------------

  public int getTypeId()
  {
    return typeId;
  }

  public String getType()
  {
    // Derived from typeId on every call, so a custom type reports null.
    return mapEventIdToType( typeId );
  }

  public EventTarget getTarget()
  {
    return target;
  }

  public Node getCurrentNode()
  {
    return currentNode;
  }

  public EventTarget getCurrentTarget()
  {
    // Returns the same node as getCurrentNode, viewed as an EventTarget.
    return currentNode;
  }

  public short getEventPhase()
  {
    return eventPhase;
  }

  public boolean getBubbles()
  {
    return canBubbleEvent( typeId );
  }

  public boolean getCancelable()
  {
    return canCancelEvent( typeId );
  }

  public void stopPropagation()
  {
    cancelBubble = true;
  }

  public void preventDefault()
  {
    // Silently ignored for non-cancelable types. For example, on MOUSEMOVE, isDefaultCancelled
    // stays false.
    if( !defaultPrevented && getCancelable()) {
      defaultPrevented = true;
    }
  }

  public void initEvent( String eventTypeArg, boolean canBubbleArg, boolean cancelableArg )
  {
  }

  void setTarget( DNode target )
  {
    this.target = target;
  }

  void setCurrentNode( Node currentNode )
  {
    // The cast throws ClassCastException for a Node that is not a DNode.
    this.currentNode = (DNode)currentNode;
  }

  void setEventPhase( short eventPhase )
  {
    this.eventPhase = eventPhase;
  }

  public boolean isDefaultCancelled()
  {
    return defaultPrevented;
  }

  public long getTimeStamp()
  {
    return timestamp;
  }

  public String toString()
  {
    return( "[event "+ getType()+ "]" );
  }

  // ------------------------------------------------------------------------
  //	Extra properties
  // ------------------------------------------------------------------------

  private DNode getSrcElement()
  {
    // Climbs from the target through parents until it finds a DElement. Gives null if the target
    // is null or no ancestor is an element.
    DNode n= target;
    while( n!= null && !(n instanceof DElement)) {
      n= n.getParentDNode();
    }
    return n;
  }

  /**
    For mouseout the related node, otherwise the target.
  */
  private DNode getToElement()
  {
    DNode n= target;
    // relatedNode may be null, and then toElement is null for mouseout.
    if( typeId== MOUSEOUT ) n= relatedNode;
    return n;
  }

  /**
    For mouseover the related node, otherwise the target.
  */
  private DNode getFromElement()
  {
    DNode n= target;
    if( typeId== MOUSEOVER ) n= relatedNode;
    return n;
  }

  private void setCancelBubble( boolean v )
  {
    cancelBubble= v;
  }

  private boolean isCancelBubble()
  {
    return cancelBubble;
  }

  EventListener getAction()
  {
    return action;
  }

  void setAction( EventListener action )
  {
    // Both null and a second assignment are reported through Defs.badArg before the field changes.
    if( action == null ) Defs.badArg();
    if( this.action != null ) Defs.badArg(); // set once only
    this.action = action;
  }

  /**	Indicates that the default action for this event has already happened.
  */
  public boolean isDefaultDone()
  {
    return defaultDone;
  }

  /**	Marks the default action for this event as performed.
  */
  public void setDefaultDone()
  {
    defaultDone= true;
  }

  public Object getSystemEvent()
  {
    return systemEvent;
  }

  public void setSystemEvent( Object systemEvent )
  {
    if( systemEvent == null ) Defs.badArg();
    if( this.systemEvent != null ) Defs.badArg(); // set once only
    this.systemEvent = systemEvent;
  }

  // ------------------------------------------------------------------------
  //	Dynamic JS methods dispatch
  // ------------------------------------------------------------------------

  public Object getDynamicValue( String name, DynEnv env )
  {
    // A method name yields a wrapped method bound to this event, which execDynamicMethod later
    // runs. A known property yields its value, and any other name goes to the superclass.
    int code= propertyId( name );
    if( code< 0 ) return env.wrapMethod( this, name );
    if( code> 0 ) return getPropertyValue( code, env );
    return super.getDynamicValue( name, env );
  }

  public int setDynamicValue( String name, Object value, DynEnv env )
  {
    int code= propertyId( name );
    // Assigning to a method name returns 2, the same code setPropertyValue gives for an unmatched
    // code.
    if( code< 0 ) return 2;
    if( code> 0 ) return setPropertyValue( code, value, env );
    return super.setDynamicValue( name, value, env );
  }

  public Object execDynamicMethod( String name, Object[] args, DynEnv env )
  {
    int code= propertyId( name );
    // Only negative codes are executed here. Property names and unknown names go to the
    // superclass.
    if( code< 0 ) return execMethod( code, args, env );
    return super.execDynamicMethod( name, args, env );
  }

  private Object getPropertyValue( int code, DynEnv env )
  {
    switch( code ) {
    // Case numbers must stay in step with the positive codes in propertyId.
    case 1: return env.wrapBoolean( getBubbles());
    case 2: return env.wrapBoolean( getCancelable());
    case 3: return env.wrapBoolean( isCancelBubble());
    case 4: return getCurrentNode();
    case 5: return getCurrentTarget();
    case 6: return env.wrapInt( getEventPhase());
    case 7: return getFromElement();
    case 8: return getSrcElement();
    case 9: return getTarget();
    case 10: return env.wrapLong( getTimeStamp());
    case 11: return getToElement();
    case 12: return getType();
    }
    return null;
  }

  private int setPropertyValue( int code, Object value, DynEnv env )
  {
    switch( code ) {
    // Read-only properties return 1 and discard the value. Only codes 3, 6 and 9 change state.
    case 1: return 1;
    case 2: return 1;
    case 3: setCancelBubble( env.toBoolean( value )); return 1;
    case 4: return 1;
    case 5: return 1;
    case 6: setEventPhase( env.toShort( value )); return 1;
    case 7: return 1;
    case 8: return 1;
    // A script value whose native form is not a DNode makes the cast throw ClassCastException.
    case 9: setTarget( (DNode)env.toNative( value )); return 1;
    case 10: return 1;
    case 11: return 1;
    case 12: return 1;
    }
    return 2;
  }

  private Object execMethod( int code, Object[] args, DynEnv env )
  {
    switch( code ) {
    // Arguments are converted from positions 0, 1 and 2 of args.
    case -1: initEvent( env.toStr( args, 0 ), env.toBoolean( args, 1 ), env.toBoolean( args, 2 )); break;
    case -2: return env.wrapBoolean( isDefaultCancelled());
    case -3: preventDefault(); break;
    case -4: stopPropagation(); break;
    }
    // Every method except isDefaultCancelled returns the void wrapper.
    return env.wrapVoid();
  }

  /** Positive codes are properties, negative ones methods, 0 is unknown. */
  private static int propertyId( String name )
  {
    int code= 0;
    String s= null;
    // This uses the same length-then-character scheme as mapEventTypeToId. For example,
    // "toElement" has length 9 and charAt(1) 'o', which gives code 11.
    switch( name.length()) {
    case 4:
      s= "type"; code= 12;
      break;
    case 6:
      s= "target"; code= 9;
      break;
    case 7:
      s= "bubbles"; code= 1;
      break;
    case 9:
      // Index 1 separates tImeStamp, iNitEvent and tOElement.
      switch( name.charAt( 1 )) {
      case 'i': s= "timeStamp"; code= 10; break;
      case 'n': s= "initEvent"; code= -1; break;
      case 'o': s= "toElement"; code= 11; break;
      }
      break;
    case 10:
      switch( name.charAt( 0 )) {
      case 'c': s= "cancelable"; code= 2; break;
      case 'e': s= "eventPhase"; code= 6; break;
      case 's': s= "srcElement"; code= 8; break;
      }
      break;
    case 11:
      switch( name.charAt( 0 )) {
      case 'c': s= "currentNode"; code= 4; break;
      case 'f': s= "fromElement"; code= 7; break;
      }
      break;
    case 12:
      s= "cancelBubble"; code= 3;
      break;
    case 13:
      s= "currentTarget"; code= 5;
      break;
    case 14:
      s= "preventDefault"; code= -3;
      break;
    case 15:
      s= "stopPropagation"; code= -4;
      break;
    case 18:
      s= "isDefaultCancelled"; code= -2;
      break;
    }
    // Matching is case-sensitive. For example, "Type" picks the candidate "type", fails equals,
    // and gives 0, so the superclass handles it.
    if( s== null || !(s== name || s.equals( name ))) code= 0;
    return code;
  }
}
