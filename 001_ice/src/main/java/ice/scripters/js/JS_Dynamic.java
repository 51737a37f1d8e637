/*
 * Exposes a DynamicObject to Rhino scripts as a Scriptable. Named reads try the scripter's field
 * query and then its slot query. Writes go to the object's dynamic values first and fall back to
 * slots, and deletes clear both. The name "Function" is always reported absent. A call with
 * exactly one argument indexes the object like obj[arg]; construction and any other arity raise
 * not-a-function. The parent scope is looked up through the scripter on first request and cached.
 */
package ice.scripters.js;

import ice.storm.DynamicObject;
import ice.util.Defs;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
A wrapper for DynamicObject.

JS_Dynamic is JavaScriptable.

 */


class JS_Dynamic implements Scriptable, Wrapper, Function
//============================================================
{
  private DynamicObject object;
  private TheScripter scripter;
  /**
   * prototype is only stored and returned; parentScope is null until getParentScope fills it.
   */
  private Scriptable prototype, parentScope;

  JS_Dynamic(DynamicObject object_, TheScripter scripter_)
  //--------------------------------------------
  {
    object = object_;
    scripter = scripter_;
  }

  static boolean shouldAbsent(String id)
  //------------------------------------
  {
    // Matches only the exact name "Function"; the length test is a cheap filter before the string
    // comparison.
    return id.length() == 8 && "Function".equals(id);
            // == "Function".length()
  }
  static boolean hasMember(DynamicObject object, String name,
                                   TheScripter scripter)
  //---------------------------------------------------------------------
  {
    // A member exists if the dynamic value lookup returns anything other than Defs.NOT_FOUND, or
    // if a slot of that name exists.
    if (Defs.NOT_FOUND != object.getDynamicValue(name, scripter.env))
      return true;
    else
      return object.hasSlot(name, scripter.env);
  }

  public boolean has(String name, Scriptable start)
  //-----------------------------------------------
  {
    if (shouldAbsent(name))  return false;
    return hasMember(object, name, scripter);
  }
  public boolean has(int index, Scriptable start)
  //---------------------------------------------
  {
    return object.hasSlot(index, scripter.env);
  }

  public Object get(String name, Scriptable start)
  //----------------------------------------------
  {
    if (shouldAbsent(name))
      return NOT_FOUND;

    // Fields are queried before slots, so a field shadows a slot with the same name.
    Object result = scripter.queryField(this, object, name);
    if (result == NOT_FOUND)
      result = scripter. querySlot(this,object,name);
    return result;
  }
  public Object get(int i, Scriptable start)
  //----------------------------------------------
  {
    return scripter.querySlot(this,object,i);
  }

  public void put(String name, Scriptable start, Object value)
  //---------------------------------------------------------------
  {
    // Only when setDynamicValue returns SETD_NOT_FOUND is the name stored as a slot or passed on.
    if (object.setDynamicValue(name,value,scripter.env)==DynamicObject.SETD_NOT_FOUND)
    {
      boolean t = false;
      // When the write arrives through another object's prototype chain and this object has no
      // such slot, the value goes onto the start object instead, as JS assignment does.
      if (this != start && !object.hasSlot(name,scripter.env))
      {
        start.put(name,start,value);  // standard JS behaviour
        t = true;
      }
      if (!t)
        object.setSlot(name,value,scripter.env);
    }
  }

  public void put(int i, Scriptable start,Object value)
  //------------------------------------------------
  {
    boolean t = false;
    // Same redirection for numeric indices; has(i,this) consults slots only.
    if (this != start && !has(i,this))
    {
      start.put(i,start,value);  // standard JS behaviour
      t = true;
    }
    if (!t)
      object.setSlot(i,value,scripter.env);
  }

  public boolean hasInstance(Scriptable instance)
  //---------------------------------------------
  {
    // instanceof with this object on the right is always false.
    return false;
  }

  public void delete(String name)
  //-----------------------------
  {
    DynamicObject storage = object;
    if (storage != null)
    {
      // The dynamic value is cleared by setting it to null before the slot is removed.
      storage.setDynamicValue(name,null,scripter.env);
      storage.deleteSlot(name);
    }
  }
  public void delete(int i)
  //-----------------------
  {
    DynamicObject storage = object;
    if (storage != null)
      storage.deleteSlot(i);
  }

  public Scriptable getPrototype()
  //------------------------------
  {
    return prototype;
  }
  public void setPrototype(Scriptable p)
  //-------------------------------------
  {
    prototype = p;
  }

  public Scriptable getParentScope()
  //--------------------------------
  {
    // null means not yet looked up; a found scope is cached for later calls.
    if (parentScope==null)
      parentScope = scripter.findScopeObject(object);
    return parentScope;
  }
  public void setParentScope(Scriptable parentScope_)
  //-------------------------------------------------
  {
    parentScope = parentScope_;
  }

  public Object[] getIds()
  //----------------------
  {
    DynamicObject o = object;
    if (o == null)
      return Defs.EMPTY_OBJECT_ARRAY;
    return o.getEnumeratableIds(scripter.env, 0);
  }

  public Object call(Context cx, Scriptable scope, Scriptable thisObj,
                     Object[] args)
    throws JavaScriptException
  {
    if (args.length==1)
    {
      // A single argument makes obj(x) behave like obj[x], going through the same get path.
      return ScriptRuntime.getObjectElem(this, args[0], cx, scope);
    }
    else
      throw TheScripter.notAFunction(this);
  }
  public Scriptable construct(Context cx, Scriptable scope, Object[] args)
    throws JavaScriptException
  {
    throw TheScripter.notAFunction(this);
  }


  public Object unwrap()  {  return object;  }

  public String getClassName()  {  return "JavaObject";  }

  public Object getDefaultValue(Class typeHint)
  //-------------------------------------------
  {
    // A null or String hint gives script_toString. A Boolean hint gives true when the object is
    // non-null. Any other hint, or Boolean with a null object, gives the empty string.
    if (typeHint==null || typeHint==ScriptRuntime.StringClass)
      return toString();
    else if (typeHint == ScriptRuntime.BooleanClass)
    {
      if (object!=null)
        return Boolean.TRUE;
    }
    return ""; // this is what js does
  }

  public String toString()
  //----------------------
  {
    return object.script_toString(scripter.env);
  }
}
