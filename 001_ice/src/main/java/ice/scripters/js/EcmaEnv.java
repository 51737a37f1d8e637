/*
 * Adapts the DynEnv conversion contract to Rhino. Values going into scripts are boxed (int as
 * Integer, long and double as Double, void as null) or handed to the scripter for wrapping. Script
 * values coming out are converted with ScriptRuntime rules. The array-indexed variants read one
 * argument of a call and return a fixed default when the index is past the end of the array. toInt
 * truncates toward zero and rejects NaN, infinities, null and values outside int range, while
 * nativeIndexTest accepts only canonical array-index strings.
 */
package ice.scripters.js;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

/**
Environment for ECMAScript.
 */


final class EcmaEnv extends DynEnv
//==============================================================================
{
  /**
   * Scripter that wraps objects, methods and event handlers; set once by the constructor.
   */
  private TheScripter scripter;

  EcmaEnv(TheScripter scripter_)
  //----------------------------------
  {
    scripter = scripter_;
  }

  public Scripter getScripter()
  //----------------------------
  {
    return scripter;
  }

  public RuntimeException wrapException(Exception x)
  //----------------------------
  {
    return new WrappedException(x);
  }

  public Integer wrapInt(int n)
  //---------------------------------
  {
    return new Integer(n);
  }

  public Object wrapLong(long n)
  //---------------------------------
  {
    // Longs become Double, so magnitudes above 2^53 lose precision, for example 2^53+1 is
    // delivered as 2^53.
    return new Double((double)n);
  }

  public Object wrapDouble(double d)
  //---------------------------------
  {
    return new Double(d);
  }

  public Object wrapMethod(DynamicObject obj, String slotName)
  //---------------------------------------------
  {
    return scripter.wrapDynamicMethod(obj,slotName);
  }

  public Object wrapDynamic(DynamicObject obj)
  //-----------------------------------------
  {
    return scripter.wrapDynamicObject(obj);
  }

  public Object wrapGeneralObject(Object p)
  //-----------------------------------------
  {
    // DynamicObject and String arguments trigger Debug.bug; any other object reaches scripts
    // unchanged.
    if (p instanceof DynamicObject)  Debug.bug();
    if (p instanceof String)         Debug.bug();
    return p;
  }

  public Object wrapVoid()
  //------------------------
  {
    return null;
  }

  public Object wrapEventHandler(DynamicObject obj, Object eh)
  //----------------------------------------------------------
  {
    return scripter.wrapEventHandler(obj,eh);
  }

  public boolean toBoolean(Object x)
  //------------------------------
  {
    return ScriptRuntime.toBoolean(x);
  }

  public double toDouble(Object x)
  //-------------------------------
  {
    return ScriptRuntime.toNumber(x);
  }

  public int toInt(Object x)
  //-------------------------------
  {
    // toPossibleInt signals failure with -1 and otherwise returns the int masked to unsigned, so
    // the (int) cast restores negatives: -5 comes back as 4294967291 and is cast back to -5.
    long n = toPossibleInt(x);
    if (n >= 0)
      return (int)n;
    else
      throw TheScripter.ecmaError("msg.conversion.not.allowed",
                                  ScriptRuntime.toString(x), "int");
  }

  public long toPossibleInt(Object x)
  //-------------------------------
  {
    int n;

    if (x != null)
    {
      double d = toDouble(x);
      // d == d is false only for NaN.
      if (d == d && !Double.isInfinite(d))
      {
        // Truncates toward zero: 2.7 becomes 2 and -2.7 becomes -2.
        double d2 = (d > 0) ? Math.floor(d) : Math.ceil(d);
        n = (int)d2;
        // The (int) cast saturates, so 3e9 becomes 2147483647, differs from d2 and falls through
        // to -1. The unsigned mask keeps negative ints from colliding with that -1 marker.
        if (n == d2)
          return 0xffffffffL&(long)n;
      }
    }
    return -1L;
  }

  public int checkBound(int i, int lo, int hi)
  //-----------------------------------------
  {
    // Both bounds are inclusive; checkBound(5,0,4) throws with the text "int in [0,4]".
    if (lo<=i && i<=hi)
      return i;
    else
      throw TheScripter.ecmaError("msg.conversion.not.allowed",
                                  Integer.toString(i),
                                  "int in ["+lo+","+hi+"]");
  }

  public long toLong(Object x)
  //--------------------------
  {
    double d = toDouble(x);
    if (d == d && !Double.isInfinite(d))
    {
      d = (d > 0) ? Math.floor(d) : Math.ceil(d);
      long l = (long)d;
      // Same truncation as toPossibleInt; a value such as 1e20 saturates the long cast, no longer
      // equals d and reaches the error below.
      if (l == d)
        return l;
    }
    throw TheScripter.ecmaError("msg.conversion.not.allowed",
                                ScriptRuntime.toString(x), "long");
  }

  public String toStr(Object x)
  //-----------------------------
  {
    // Null and undefined both map to Java null rather than to the strings "null" or "undefined".
    return  (x == null || Undefined.isUndefined(x))
           ? null : ScriptRuntime.toString(x);
  }

  public Object toNative(Object x)
  //----------------------------------
  {
    // Rhino wrappers are unwrapped, so a JS_Dynamic yields its DynamicObject.
    if (x instanceof Wrapper)
      return ((Wrapper)x).unwrap();
    else
      return x;
  }

  /**
   * Missing-argument defaults differ by type: false here, NaN for double, 0 for int and long, null
   * for strings and natives.
   */
  public boolean toBoolean(Object[] a, int i)
  //---------------------------------------
  {
    return (i<a.length)  ?  toBoolean(a[i])  :  false;
  }

  public double toDouble(Object[] a, int i)
  //----------------------------------------
  {
    return (i<a.length)  ?  toDouble(a[i])  :  Double.NaN;
  }

  public int toInt(Object[] a, int i)
  //---------------------------------
  {
    return (i<a.length)  ?  toInt(a[i])  :  0;
  }

  public long toLong(Object[] a, int i)
  //---------------------------------
  {
    return (i<a.length)  ?  toLong(a[i])  : 0L;
  }

  public String toStr(Object[] a, int i)
  //-----------------------------------
  {
    return (i<a.length)  ?  toStr(a[i])  :  null;
  }

  public Object toNative(Object[] a, int i)
  //---------------------------------------
  {
    return (i<a.length)  ?  toNative(a[i])  :  null;
  }

  public Object getRawObject(Object[] a, int i)
  //-------------------------------------------
  {
    // Returns Undefined.instance rather than null for a missing argument, keeping the script-level
    // difference between absent and null.
    return (i<a.length) ? a[i] : Undefined.instance;
  }

  public int nativeIndexTest(Object id)
  //====================================
  {
    
    String idStr = ScriptRuntime.toString(id);
    double idd = ScriptRuntime.toNumber(idStr);
    long iddl = ScriptRuntime.toUint32(idd);
    // The id counts as an index only if it round-trips. "5" gives 5. "05" gives -1 because
    // numberToString yields "5". "-1" gives -1 because toUint32 makes 4294967295, which is not
    // equal to -1. Anything above Integer.MAX_VALUE also gives -1.
    return iddl<=Integer.MAX_VALUE && iddl==idd
      && ScriptRuntime.numberToString(idd, 10).equals(idStr)
    ? (int)iddl : -1;
  }
}
