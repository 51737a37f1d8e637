/*
 * Exposes a WindowObj to Rhino as a window scope. Named reads try, in order, the window's slots,
 * the scripter's top scope, the window's fields, its frames (by field, then by frame name), and
 * finally the document's properties, so document members resolve as bare names. Writes arriving
 * through another object's prototype chain are redirected to that object. Otherwise dynamic values
 * are tried before slots. The prototype is the wrapper of the parent window, computed on first
 * request and cached, while parent scope is always null and the id list always empty.
 */
package ice.scripters.js;

import ice.scripters.FramesList;
import ice.scripters.WindowObj;
import ice.storm.DynamicObject;
import ice.util.Defs;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/* 
A wrapper for the top level DynamicObject.
*/

public class JS_Window implements Scriptable, Wrapper
{
  private WindowObj window;
  private TheScripter scripter;
  /**
   * Undefined.SCRIPTABLE_UNDEFINED marks "not yet computed", since null is a valid result for a window without
   * a parent.
   */
  private Scriptable prototype = Undefined.SCRIPTABLE_UNDEFINED;

  public JS_Window(WindowObj theWindow, TheScripter theScripter)
  //----------------------------------------
  {
    window = theWindow;
    scripter = theScripter;
  }

  private DynamicObject getDocument()
  //---------------------------------
  {
    Object doc;
    DynamicObject dobj=null;
    // The document is fetched on each call, not cached; any value that is not a DynamicObject
    // yields null.
    doc = window.getDynamicValue("document",scripter.env);
    if (doc instanceof DynamicObject)
      dobj = (DynamicObject)doc;
    return dobj;
  }

  private Scriptable getDocumentWrap()
  //----------------------------------
  {
    Scriptable d = null;
    DynamicObject doc = getDocument();
    if (doc != null)
      d = scripter.wrapDynamicObject(doc);
    return d;
  }

  private Object getFrameObject(String key)
  //----------------------------------
  {
    FramesList frames = window.getFrames();
    // Frame fields are tried first; only on NOT_FOUND is the key looked up as a frame name, whose
    // match is wrapped.
    Object    x = scripter.queryField(this,frames,key);
    if (x == Scriptable.NOT_FOUND)
    {
      DynamicObject dobj = frames.getFrameByName(key);
      if (dobj == null)
        x = Scriptable.NOT_FOUND;
      else
        x = scripter.wrapDynamicResult(this,dobj);
    }
    return x;
  }

  private Object getDocumentProperty(String key)
  //-------------------------------
  {
    Object       result = Scriptable.NOT_FOUND;
    Scriptable doc;
    doc = getDocumentWrap();
    // With no document the result stays NOT_FOUND.
    if (doc != null)
      result = doc.get(key, doc);
    return result;
  }

  private boolean hasWindowProperty(String key)
  //----------------------------------
  {
    // Checks slots, dynamic values and the top scope only; frames, fields and document properties
    // that get can reach are not consulted.
    if (window.hasSlot(key,scripter.env))
      return true;
    if (Defs.NOT_FOUND != window.getDynamicValue(key,scripter.env))
      return true;
    else
    {
      Scriptable top = scripter.getTop();
      return top.has(key, top);
    }
  }

  public boolean has(String key, Scriptable start)
  //---------------------------------------
  {
    return hasWindowProperty(key);
  }

  public boolean has(int i, Scriptable start)
  //--------------------------------
  {
    return window.hasSlot(i, scripter.env);
  }

  public Object get(String name, Scriptable start)
  //---------------------------------
  {
    Object sl;
    // "Function" skips only the slot query; the later lookup stages still run for it.
    if (JS_Dynamic.shouldAbsent(name))
      sl = Scriptable.NOT_FOUND;
    else
      sl = scripter.querySlot(this,window,name);

    if (sl == Scriptable.NOT_FOUND)
    {
      // The top scope is consulted before window fields, so a top-level binding shadows a field
      // with the same name.
      Scriptable top = scripter.getTop();
      sl = top.get(name, top);

      if (sl == Scriptable.NOT_FOUND)
      {
        sl = scripter.queryField(this, window, name);
        if (sl == Scriptable.NOT_FOUND)
        {
         sl = getFrameObject(name);
          if (sl == Scriptable.NOT_FOUND)
            sl = getDocumentProperty(name);
        }
      }
    }
    return sl;
  }

  public Object get(int i, Scriptable start)
  //----------------------------------
  {
    // A numeric index is looked up in the window's slots first and then in the frames list at the
    // same index.
    Object t = scripter.querySlot(this, window, i);
    if (t == Scriptable.NOT_FOUND)
      t = scripter.querySlot(this, window.getFrames(), i);
    return t;
  }

  public void put(String name, Scriptable start, Object value)
  //---------------------------------------------
  {
    boolean t =false;
    if (this != start)
    {
      // A start object that is itself a window always receives the write. Any other start receives
      // it only when this window lacks the name.
      if (start instanceof JS_Window
          || !hasWindowProperty(name))
      {
        start.put(name, start, value);  // standard JS behaviour
        t = true;
      }
    }
    // A return of SETD_OK means the dynamic value took it; anything else stores a slot.
    if (!t && window.setDynamicValue(name,value,scripter.env)!=DynamicObject.SETD_OK)
      window.setSlot(name,value,scripter.env);
  }

  public void put(int i, Scriptable start,Object value)
  //--------------------------------------
  {
    boolean t =false;
    if (this != start)
    {
      if ((start instanceof JS_Window)
          || !window.hasSlot(i,scripter.env))
      {
        start.put(i, start, value);  // standard JS behaviour
        t = true;
      }
    }
    if (!t)
      window.setSlot(i,value,scripter.env);
  }

  public boolean hasInstance(Scriptable instance)
  //---------------------------------------------
  {
    return false;
  }

  public void delete(String name)
  //-----------------------------
  {
    // Deleting clears the dynamic value by setting it to null, then removes the slot.
    window.setDynamicValue(name,null,scripter.env);
    window.deleteSlot(name);
  }
  public void delete(int i)
  //-----------------------
  {
    window.deleteSlot(i);
  }

  public Scriptable getPrototype()
  //--------------------------------------
  {
    // The sentinel is replaced on first call; a window with no parent caches null and never
    // recomputes.
    if (prototype==Undefined.SCRIPTABLE_UNDEFINED)
    {
      WindowObj p = window.getParent();
      if (p == null)
        prototype = null;
      else
        prototype = scripter.getWindowWrap(p);
    }
    return prototype;
  }
  public void setPrototype(Scriptable proto) { /* unused */ }

  public Scriptable getParentScope()
  //--------------------------------------
  {
    return null;
  }
  public void setParentScope(Scriptable parent) { /* unused */ }

  public Object[] getIds()
  //----------------------
  {
    // No ids are reported, so enumerating the window yields nothing.
    return Defs.EMPTY_OBJECT_ARRAY;
  }

  public Object getDefaultValue(Class typeHint)
  //--------------------------------------
  {
    // A string or null hint gives window.toString(), a Boolean hint always gives true, and any
    // other hint gives the empty string.
    if (typeHint==null || typeHint==ScriptRuntime.StringClass)
      return window.toString();
    else if (typeHint == ScriptRuntime.BooleanClass)
      return Boolean.TRUE;
    return "";
  }

  public String getClassName()  {  return "Window";               }
  public Object unwrap()        {  return window;                 }
  public String toString()      {  return window.toString();      }

}
