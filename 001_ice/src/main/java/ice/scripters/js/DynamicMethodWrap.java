/*
 * Presents one named method of a DynamicObject to Rhino as a callable function with no properties
 * of its own. call runs execDynamicMethod with the scripter's env, turns host runtime exceptions
 * into script exceptions and wraps the result. construct always fails, so the function cannot be
 * used with new. Prototype and parent scope fall back to the scripter's function prototype and top
 * scope until they are set.
 */
package ice.scripters.js;

import ice.storm.DynamicObject;
import ice.util.Defs;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * A method of a DynamicObject as a script function. A call goes to execDynamicMethod of the
 * object it was read from, whatever "this" the script gives.
 */
class DynamicMethodWrap implements Function
{
  private final DynamicObject object;
  private final String name;
  private final TheScripter scripter;
  private Scriptable prototype, parentScope;

  DynamicMethodWrap(DynamicObject object_, String name_, TheScripter scripter_)
  //---------------------------------------------------------------------------
  {
    object = object_;
    name = name_;
    scripter = scripter_;
  }

  public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
  //---------------------------------------------------------------------------------
  {
    Object result;
    try {
      result = object.execDynamicMethod(name, args, scripter.env);
    } catch (RhinoException ex) {
      // Rhino exceptions, script errors among them, pass through unchanged so they are not wrapped
      // a second time.
      throw ex;
    } catch (RuntimeException ex) {
      // A Java exception from the host becomes a script value that a script try can catch.
      throw scripter.wrapException(scripter.getTop(), ex);
    }
    // NOT_FOUND means the object has no such method, so the call becomes a not-a-function error
    // instead of returning a value.
    if (result == Defs.NOT_FOUND)
      throw TheScripter.notAFunction(name);
    return scripter.wrapDynamicResult(scope, result);
  }

  public Scriptable construct(Context cx, Scriptable scope, Object[] args)
  //----------------------------------------------------------------------
  {
    throw TheScripter.notAFunction(name);
  }

  public String getClassName()  {  return "Function";  }

  /**
   * Property access is empty: reads give NOT_FOUND, has gives false, and writes and deletes are
   * dropped, so a script cannot attach fields to the function.
   */
  public Object get(String name, Scriptable start)  {  return NOT_FOUND;  }
  public Object get(int index, Scriptable start)  {  return NOT_FOUND;  }
  public boolean has(String name, Scriptable start)  {  return false;  }
  public boolean has(int index, Scriptable start)  {  return false;  }
  public void put(String name, Scriptable start, Object value)  {  }
  public void put(int index, Scriptable start, Object value)  {  }
  public void delete(String name)  {  }
  public void delete(int index)  {  }

  public Scriptable getPrototype()
  //------------------------------
  {
    return prototype != null ? prototype : scripter.functionPrototype;
  }
  public void setPrototype(Scriptable prototype_)  {  prototype = prototype_;  }

  public Scriptable getParentScope()
  //--------------------------------
  {
    return parentScope != null ? parentScope : scripter.getTop();
  }
  public void setParentScope(Scriptable parent)  {  parentScope = parent;  }

  public Object[] getIds()  {  return Defs.EMPTY_OBJECT_ARRAY;  }

  public Object getDefaultValue(Class hint)
  //---------------------------------------
  {
    // In a boolean context the function counts as true; any other hint gets the native-code text
    // from toString.
    if (hint == ScriptRuntime.BooleanClass)
      return Boolean.TRUE;
    return toString();
  }

  public boolean hasInstance(Scriptable instance)  {  return false;  }

  public String toString()
  //----------------------
  {
    return "function " + name + "() { [native code] }";
  }
}
