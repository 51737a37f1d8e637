package ice.scripters.js;

import ice.storm.DynamicObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

/**
 * Wraps Java values for scripts: a DynamicObject gets the scripter's own wrapper, everything else
 * Rhino's Java wrapping.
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
    if (obj instanceof DynamicObject)
      return scripter.wrapDynamicObject((DynamicObject)obj);
    return super.wrap(cx, scope, obj, staticType);
  }

  /**
   * Rhino's wrapping of a value that customWrap leaves.
   */
  Object defaultWrap(Scriptable scope, Object obj)
  //----------------------------------------------
  {
    return super.wrap(Context.getCurrentContext(), scope, obj, null);
  }
}
