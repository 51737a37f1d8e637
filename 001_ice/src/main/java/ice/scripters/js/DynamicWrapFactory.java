package ice.scripters.js;

import ice.storm.DynamicObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

/**
 * Wraps Java values for scripts: a DynamicObject gets the scripter's own wrapper, everything else
 * Rhino's Java wrapping. Java wrappers always get the scripter's global scope: Rhino keeps its
 * class cache there, and a window scope has none.
 */
class DynamicWrapFactory extends WrapFactory
{
  private final TheScripter scripter;

  DynamicWrapFactory(TheScripter scripter_)
  //---------------------------------------
  {
    scripter = scripter_;
  }

  public Object wrap(Context cx, Scriptable scope, Object obj, Class staticType)
  //---------------------------------------------------------------------------
  {
    // For a DynamicObject the scope passed in is not used.
    if (obj instanceof DynamicObject)
      return scripter.wrapDynamicObject((DynamicObject)obj);
    return super.wrap(cx, scripter.getTop(), obj, staticType);
  }

  public Scriptable wrapNewObject(Context cx, Scriptable scope, Object obj)
  //-----------------------------------------------------------------------
  {
    // Every Rhino wrapping entry point is overridden, so none of them can give a Java wrapper a
    // window scope.
    return super.wrapNewObject(cx, scripter.getTop(), obj);
  }

  public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject,
                                     Class staticType)
  //-------------------------------------------------------------------------------
  {
    return super.wrapAsJavaObject(cx, scripter.getTop(), javaObject, staticType);
  }

  public Scriptable wrapJavaClass(Context cx, Scriptable scope, Class javaClass)
  //----------------------------------------------------------------------------
  {
    return super.wrapJavaClass(cx, scripter.getTop(), javaClass);
  }

  /**
   * Rhino's wrapping of a value that customWrap leaves.
   */
  Object defaultWrap(Scriptable scope, Object obj)
  //----------------------------------------------
  {
    // Goes through wrap, so a DynamicObject still gets the scripter's wrapper. If no Context has
    // been entered on this thread, the context passed is null.
    return wrap(Context.getCurrentContext(), scope, obj, null);
  }
}
