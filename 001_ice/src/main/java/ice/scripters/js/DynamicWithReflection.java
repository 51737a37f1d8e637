/*
 * Joins a DynamicObject and a plain Java object into one script object. Reads and has-checks ask
 * the DynamicObject first, through the scripter's field and slot queries, and fall back to a
 * NativeJavaObject over the target. Writes try setDynamicValue, then a Java member for which the
 * object has no slot, and then a slot. The parent scope is looked up on first use and cached, and
 * getIds lists the object's enumerable ids before the Java ones.
 */
package ice.scripters.js;

import ice.storm.DynamicObject;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
 * A DynamicObject with a Java reflection target: the object's dynamic values and slots come
 * first, then the public members of the target through a NativeJavaObject. It unwraps to the
 * target, so the target's Java methods find their "this".
 */
class DynamicWithReflection implements Scriptable, Wrapper
{
  private final DynamicObject object;
  private final TheScripter scripter;
  private final NativeJavaObject reflection;
  private Scriptable prototype, parentScope;

  DynamicWithReflection(Scriptable scope, Object target, DynamicObject object_,
                        TheScripter scripter_)
  //---------------------------------------------------------------------------
  {
    object = object_;
    scripter = scripter_;
    // The NativeJavaObject is also passed as its own start object in every call below, so Rhino
    // resolves members against the target alone.
    reflection = new NativeJavaObject(scope, target, null);
  }

  public boolean has(String name, Scriptable start)
  //-----------------------------------------------
  {
    return JS_Dynamic.hasMember(object, name, scripter) || reflection.has(name, reflection);
  }

  public boolean has(int index, Scriptable start)
  //---------------------------------------------
  {
    return object.hasSlot(index, scripter.env) || reflection.has(index, reflection);
  }

  public Object get(String name, Scriptable start)
  //----------------------------------------------
  {
    // The order decides conflicts: a dynamic field hides a slot of the same name, and both hide a
    // Java member of the target with that name.
    Object result = scripter.queryField(this, object, name);
    if (result == NOT_FOUND)
      result = scripter.querySlot(this, object, name);
    if (result == NOT_FOUND)
      result = reflection.get(name, reflection);
    return result;
  }

  public Object get(int index, Scriptable start)
  //--------------------------------------------
  {
    Object result = scripter.querySlot(this, object, index);
    if (result == NOT_FOUND)
      result = reflection.get(index, reflection);
    return result;
  }

  public void put(String name, Scriptable start, Object value)
  //----------------------------------------------------------
  {
    // Any result other than SETD_NOT_FOUND, SETD_IGNORE included, means the dynamic object handles
    // the name, so the value is not stored anywhere else.
    if (object.setDynamicValue(name, value, scripter.env) != DynamicObject.SETD_NOT_FOUND)
      return;
    // An existing slot takes precedence over a Java member. With neither, or with only a slot, the
    // value becomes a slot unless readOnlySlots is set, and in that case it is dropped.
    if (!object.hasSlot(name, scripter.env) && reflection.has(name, reflection))
      reflection.put(name, reflection, value);
    else if (!object.readOnlySlots())
      object.setSlot(name, value, scripter.env);
  }

  public void put(int index, Scriptable start, Object value)
  //--------------------------------------------------------
  {
    if (!object.hasSlot(index, scripter.env) && reflection.has(index, reflection))
      reflection.put(index, reflection, value);
    else if (!object.readOnlySlots())
      object.setSlot(index, value, scripter.env);
  }

  public void delete(String name)
  //-----------------------------
  {
    // Both the dynamic value and the slot are cleared, because the name may live in either place.
    object.setDynamicValue(name, null, scripter.env);
    object.deleteSlot(name);
  }

  public void delete(int index)
  //---------------------------
  {
    object.deleteSlot(index);
  }

  public Scriptable getPrototype()  {  return prototype;  }
  public void setPrototype(Scriptable p)  {  prototype = p;  }

  public Scriptable getParentScope()
  //--------------------------------
  {
    if (parentScope == null)
      parentScope = scripter.findScopeObject(object);
    return parentScope;
  }
  public void setParentScope(Scriptable p)  {  parentScope = p;  }

  public Object[] getIds()
  //----------------------
  {
    Object[] own = object.getEnumeratableIds(scripter.env, 0);
    Object[] java = reflection.getIds();
    Object[] ids = new Object[own.length + java.length];
    System.arraycopy(own, 0, ids, 0, own.length);
    System.arraycopy(java, 0, ids, own.length, java.length);
    return ids;
  }

  public Object getDefaultValue(Class hint)
  //---------------------------------------
  {
    return reflection.getDefaultValue(hint);
  }

  public boolean hasInstance(Scriptable instance)  {  return false;  }

  public String getClassName()  {  return "JavaObject";  }

  public Object unwrap()  {  return reflection.unwrap();  }

  public String toString()
  //----------------------
  {
    return object.script_toString(scripter.env);
  }
}
