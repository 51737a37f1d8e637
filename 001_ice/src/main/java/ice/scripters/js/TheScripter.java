/*
 * Runs ECMAScript for the browser engine on top of Rhino by turning engine objects into script
 * wrappers and handing script code to the interpreter. Each public entry point (eval,
 * evalEventHandler, evalFunction, evalCallback) first pushes an execution frame, then enters a
 * CustomContext, and releases both in reverse order in finally blocks. Every compile, evaluate or
 * call then goes through runUntrusted, which turns script errors into returned values rather than
 * thrown ones. The shared state is the global scope built by init, which must run first, and the
 * suspended flag, which makes the entry points return early.
 */
package ice.scripters.js;

import ice.debug.Debug;
import ice.scripters.WindowObj;
import ice.storm.DynamicObject;
import ice.storm.Scripter;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.net.URL;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * This class is the main class of the visible interface to the Java ECMAScript implementation It is responsible for
 * entering and leaving the execution frame (that is, the {@link CustomContext} with the corresponding {@link EcmaEnv}
 * and scope), calling to the interpreter (see {@link #evalScript}, {@link #callFunction} and {@link #compileFunction})
 * and handling 'java-to-script' object marshalling.
 *
 * @see ice.storm.StormBase
 */
public class TheScripter extends Scripter implements ErrorReporter {

  /**
   * Set by init; its scripter callback receives every error and warning this class reports.
   */
  StormBase storm;

  /**
   * While true, eval returns null, evalEventHandler returns true and evalCallback returns false,
   * all without running code; dispose sets it and resume clears it.
   */
  boolean suspended;
  private NativeObject globalScope;
  Scriptable functionPrototype;

  final EcmaEnv env = new EcmaEnv(this);
  final DynamicWrapFactory wrapFactory = new DynamicWrapFactory(this);

  /**
   * Only the first occurrence is overwritten, character by character, with the replacement, which
   * has the same length (11 characters), so the rest of the source keeps its offsets.
   */
  private static String evalPattern = "window.eval";
  private static String evalReplacement = "/*FCK*/eval";
  public String scripterName() {
    return "ECMAScript";
  }

  protected Viewport contextViewport() {
    return super.contextViewport();
  }

  Object queryField(Scriptable scope, DynamicObject dynObj, String field) {
    return wrapDynamicResult(scope, dynObj.getDynamicValue(field, env));
  }

  Object querySlot(Scriptable scope, DynamicObject dynObj, String field) {
    return wrapDynamicResult(scope, dynObj.getSlot(field, env));
  }

  Object querySlot(Scriptable scope, DynamicObject dynObj, int field) {
    return wrapDynamicResult(scope, dynObj.getSlot(field, env));
  }

  DynamicMethodWrap wrapDynamicMethod(DynamicObject dynObj, String method) {
    return new DynamicMethodWrap(dynObj, method, this);
  }

  /**
   * A null result stays null and the engine's Defs.NOT_FOUND becomes Rhino's Scriptable.NOT_FOUND,
   * so a missing property reads as absent in script. Anything else is tried with customWrap first,
   * and only a null from it falls back to the wrap factory's default wrapping.
   */
  Object wrapDynamicResult(Scriptable scope, Object obj) {
    if (obj == null)
      return null;
    else if (obj == Defs.NOT_FOUND)
      return Scriptable.NOT_FOUND;
    else {
      Object wrapped = customWrap(obj);
      return (wrapped != null) ? wrapped : wrapFactory.defaultWrap(scope, obj);
    }
  }

  /**
   * Returns null to mean "no special wrapping", which wrapDynamicResult treats as a request for
   * the default wrapper. Strings, numbers, booleans and script objects pass unchanged, a URL
   * becomes its string form, and a Character becomes its numeric code, so 'A' reaches script as
   * 65.
   */
  Object customWrap(Object obj) {
    if (obj == null || obj instanceof String ||
        obj instanceof Number || obj instanceof Boolean || obj instanceof Scriptable)
      return obj;
    else if (obj instanceof DynamicObject)
      return wrapDynamicObject((DynamicObject) obj);
    else if (obj instanceof URL)
      return obj.toString();
    else if (obj instanceof Character)
      return env.wrapInt(((Character) obj).charValue());
    else
      return null;
  }

  /**
   * A window returns null, which makes it the end of the scope chain. Any other object's scope
   * parent is wrapped when it is an engine object, becomes the window wrapper when it is a
   * Viewport, and in every other case falls back to the global scope.
   */
  Scriptable findScopeObject(DynamicObject dynObj) {
    if (dynObj instanceof WindowObj)
      return null;
    Object parent = dynObj.getDynamicScopeParent();
    if (parent instanceof DynamicObject)
      return wrapDynamicObject((DynamicObject) parent);
    if (parent instanceof Viewport)
      return getViewportWrapper((Viewport) parent);
    return globalScope;
  }

  /**
   * A new wrapper is built on each call. Windows get a JS_Window; other objects get a plain
   * dynamic wrapper when they have no reflection target, undefined when the target is
   * Defs.NOT_FOUND, or a wrapper that also exposes the target's Java members.
   */
  Scriptable wrapDynamicObject(DynamicObject dynObj) {
    Scriptable res;
    if (dynObj instanceof WindowObj) {
      res = getWindowWrap((WindowObj) dynObj);
    } else {
      Object reflectionTarget = dynObj.javaReflectionTarget();
      if (reflectionTarget == null)
        res = new JS_Dynamic(dynObj, this);
      else if (reflectionTarget == Defs.NOT_FOUND)
        res = Undefined.SCRIPTABLE_UNDEFINED;
      else
        res = new DynamicWithReflection(globalScope, reflectionTarget, dynObj, this);
    }

    return res;
  }

  JavaScriptException wrapException(Scriptable scope, Throwable ex) {
    return new JavaScriptException(new NativeJavaObject(scope, ex, null));
  }

  JS_Window getWindowWrap(WindowObj win) {
    return new JS_Window(win, this);
  }

  public Scriptable getViewportWrapper(Viewport vp) {
    return getWindowWrap(WindowObj.getWindow(vp));
  }

  /**
   * If <code>o</code> is a Function, return it. Otherwise, try to parse it as a function with event as a formal
   * parameter and the body from <code>o</code>. If it parses, return the resulting function but if it doesn't parse,
   * return <code>o</code>.
   */
  Object wrapEventHandler(DynamicObject dynObj, Object o) {
    // Functions pass through untouched; anything else is compiled in the object's own wrapper as
    // scope, inside a context that is left again before returning.
    if (o instanceof Function) return o;

    Viewport context = contextViewport();
    Scriptable scope = wrapDynamicObject(dynObj);
    CustomContext cx = enterContext();
    try {
      Function fun = compileHandler(context, cx, scope, o);
      return (fun != null) ? fun : o;
    } finally {
      Context.exit();
    }
  }

  /**
   * Initialize this scripter
   */
  public void init(StormBase st) {
    // globalScope and functionPrototype stay null until this runs, so the other entry points
    // depend on it. Any exception during setup is only logged.
    storm = st;

    Context cx = enterContext();
    try {
      globalScope = new NativeObject();
      cx.initStandardObjects(globalScope);

      functionPrototype = ScriptableObject.getClassPrototype(globalScope, "Function");
      // Defines a minimal Image constructor whose instances start complete with empty src and zero
      // size.
      cx.evaluateString(globalScope, "function Image() {this.src=\"\"; this.width=0; this.height=0; this.complete=true;}", null, 0, null);
    } catch (Exception e) {
      if (Debug.ex)
        Debug.ex(e);
    } finally {
      Context.exit();
    }
  }

  public void dispose() {
    suspended = true;
  }

  // ---------------------------------------------------------------

  public void addViewport(Viewport vp) {
  }

  // ---------------------------------------------------------------

  private final String replaceEvalCall(String source) {
    int pos = source.indexOf(evalPattern);
    if (pos == -1) return source;
    String s = "";
    StringBuffer sb = new StringBuffer(source);
    for (int i = 0; i < evalPattern.length(); i++)
      sb.setCharAt(i + pos, evalReplacement.charAt(i));
    return new String(sb);
  }

  private Object runUntrusted(final Viewport context, BoxedCode fun) {
    try {
      // EcmaError is caught before the general RuntimeException handler, so it reaches the script
      // error callback instead of only the debug log.
      return SecurityKit.doUntrusted(fun);
    } catch (final EcmaError err) {
      final ScripterCallback callback = storm.getScripterCallback();
      if (callback != null) {
        // The report runs privileged because the boxed code itself runs unprivileged.
        SecurityKit.doPrivileged(new BoxedCode() {
          public Object run() {
            callback.
                reportScriptError(context, false, err.getMessage(), err.getSourceName(), err.getLineNumber(), err.getLineSource(), err.getColumnNumber());
            return null;
          }
        });
      }
      // Each caught failure is returned, not thrown, so callers must be ready to get an exception
      // object as the result; an Interruptor yields null.
      return err;
    } catch (RuntimeException re) {
      if (Debug.ex) {
        Debug.ex(re);
      }
      return re;
    } catch (Interruptor intr) {
      if (Debug.trace) {
        Debug.trace("Interrupted");
      }
    }
    return null;
  }

  /**
   * Interataion with the script environment.
   */
  public Object eval(Viewport context, String source, String sourceName, int lineno) {
    if (suspended) return null;

    // The frame is pushed before the context is entered and popped after it is left, so the two
    // are released in reverse order even when evaluation fails.
    Object pushed = enterExecutionFrame(context);
    try {
      WindowObj win = WindowObj.getWindow(context);
      CustomContext cx = enterContext();
      try {
        // The script is evaluated with the current window's wrapper as its scope.
        source = replaceEvalCall(source);
        return evalScript(context, cx, getWindowWrap(win), source, sourceName, lineno);
      } finally {
        Context.exit();
      }
    } finally {
      exitExecutionFrame(pushed);
    }
  }

  private Object evalScript(final Viewport context,
                            final Context cx,
                            final Scriptable scope,
                            final String source,
                            final String sourceName, final int lineno) {
    return runUntrusted(context, new BoxedCode() {
      public Object run() {
        try {
          //noinspection deprecation
          return cx.evaluateString(scope, source, sourceName, lineno, null);
        } catch (JavaScriptException ex) {
          if (Debug.ex) {
            Debug.ex(ex);
          }
          return ex;
        }
      }
    });
  }

  public boolean evalEventHandler(Viewport context,
                                  DynamicObject targetForThis,
                                  Object funObj,
                                  DynamicObject eventObj) {
    // A suspended scripter reports that the default action may proceed.
    if (suspended) return true;

    Object result = null;
    WindowObj win = WindowObj.getWindow(context);
    Object pushed = enterWindowFrame(win);
    try {
      CustomContext cx = enterContext();
      try {
        JS_Window windowScope = getWindowWrap(win);
        Scriptable jsThis;
        if (targetForThis == null) {
          jsThis = windowScope;
        } else {
          jsThis = wrapDynamicObject(targetForThis);
        }
        Scriptable jsEvent = wrapDynamicObject(eventObj);

        Scriptable scope;
        Function fun;
        Object[] args = new Object[]{jsEvent};
        // An already compiled function runs in the scope it was defined in. Source text is
        // compiled with the target object as scope, and if it does not compile nothing is called,
        // so the default action stays allowed.
        if (funObj instanceof Function) {
          fun = (Function) funObj;
          scope = fun.getParentScope();
        } else {
          scope = jsThis;
          fun = compileHandler(context, cx, jsThis, funObj);
        }
        if (fun != null)
          result = callFunction(context, fun, cx, scope, jsThis, args);
      } finally {
        Context.exit();
      }
    } finally {
      exitExecutionFrame(pushed);
    }

    // Only a Boolean result can block the default action: a handler body "return false" yields
    // Boolean.FALSE and this method returns false, while undefined, a number or a returned
    // exception leaves it true.
    boolean allowDefault = true;
    if (result instanceof Boolean) {
      allowDefault = ((Boolean) result).booleanValue();
    }
    return allowDefault;
  }

  private Function compileHandler(final Viewport context,
                                  final Context cx,
                                  final Scriptable scope,
                                  Object source) {
    // Wraps the handler text as the body of an anonymous function with one parameter named event.
    // A compile failure comes back from runUntrusted as an exception object, not a Function, so it
    // maps to null.
    String s = "function(event) {\n" + ScriptRuntime.toString(source) + ";\n}";
    Object fun = compileFunction(context, cx, scope, s, "inline function", 0);
    return (fun instanceof Function) ? (Function) fun : null;
  }

  private Object compileFunction(final Viewport context,
                                 final Context cx,
                                 final Scriptable scope,
                                 final String source,
                                 final String sourceName,
                                 final int lineno) {

    return runUntrusted(context, new BoxedCode() {
      public Object run() {
        //noinspection deprecation
        return cx.compileFunction(scope, source, sourceName, lineno, null);
      }
    });
  }

  private Object callFunction(final Viewport context,
                              final Function fun,
                              final Context cx,
                              final Scriptable scope,
                              final Scriptable jsThis,
                              final Object[] args) {

    return runUntrusted(context, new BoxedCode() {
      public Object run() {
        try {
          return fun.call(cx, scope, jsThis, args);
        } catch (JavaScriptException ex) {
          if (Debug.ex) {
            Debug.ex(ex);
          }
          return ex;
        }
      }
    });
  }

  /**
   * Returns the function's result, or the exception if an error was thrown
   */
  public Object evalFunction(Viewport context, Function fun, Object[] args) {

    WindowObj win = WindowObj.getWindow(context);
    Object pushed = enterWindowFrame(win);
    try {
      CustomContext cx = enterContext();
      try {
        JS_Window jsThis = getWindowWrap(win);
        // The function runs in its defining scope with the window wrapper as this; as runUntrusted
        // does, a failure comes back as the result instead of being thrown.
        return callFunction(context, fun, cx, fun.getParentScope(), jsThis, args);
      } finally {
        Context.exit();
      }
    } finally {
      exitExecutionFrame(pushed);
    }
  }

  public boolean evalCallback(Viewport vp, Object obj, Object[] args) {
    if (suspended) return false;
    if (obj instanceof Function) {
      evalFunction(vp, (Function) obj, args);
    } else {
      // String callbacks are run as source named "<timer>". When arguments are given, any argument
      // list in the text is cut at its first '(' and rebuilt from the arguments, so "f(1)" with
      // arguments 2 and 3 becomes "f(2,3)", and "g" with one argument x becomes "g(x)".
      String source = ScriptRuntime.toString(obj);
      String sourceName = "<timer>";
      if (args.length > 0) {
        int i = source.indexOf('(');
        if (i < 0) i = source.length();
        StringBuffer buf = new StringBuffer();
        buf.append(source);
        buf.setLength(i);
        buf.append('(');
        for (i = 0; i != args.length; ++i) {
          if (i != 0) {
            buf.append(',');
          }
          buf.append(env.toStr(args[i]));
        }
        buf.append(')');
        source = buf.toString();
      }
      eval(vp, source, sourceName, 0);
    }
    // Returns true whether or not the callback itself succeeded.
    return true;
  }

  public Object _unwrap(Object o) {
    return env.toNative(o);
  }

  public void addPersistentJavaObject(Object obj, Class ifc, String name, int attr) {
    // The attribute flags are Rhino property attributes; the Java object gets a NativeJavaObject
    // wrapper whose parent is the global scope.
    globalScope.defineProperty(name, new NativeJavaObject(globalScope, obj, ifc), attr);
  }

  // ---------------------------------------------------------------

  public void suspend() {
    suspended = true;
  }

  public void resume() {
    suspended = false;
  }

  // ---------------------------------------------------------------

  Scriptable getTop() {
    return globalScope;
  }


  private Object enterWindowFrame(WindowObj win) {
    Viewport vp = null;
    if (win != null) {
      vp = win.getViewport();
    }
    return enterExecutionFrame(vp);
  }

  public CustomContext enterContext() {
    // Every caller must pair this with Context.exit, which each method here does in a finally
    // block.
    CustomContext cx = (CustomContext) Context.enter(new CustomContext(this));
    cx.prepareForExec();
    return cx;
  }

  static RuntimeException ecmaError(String msgId, Object val) {
    // Builds Rhino's runtime error from a message id and one argument; callers decide whether to
    // throw the returned exception.
    return Context.reportRuntimeError(ScriptRuntime.getMessage(msgId, new Object[]{val}));
  }

  static RuntimeException ecmaError(String msgId, Object val1, Object val2) {
    return Context.reportRuntimeError(ScriptRuntime.getMessage(msgId, new Object[]{val1, val2}));
  }

  static RuntimeException notAFunction(Object obj) {
    // Uses Rhino's "msg.isnt.function" message with the offending value as its argument.
    return ecmaError("msg.isnt.function", obj);
  }

  /**
   * Report a runtime error using the message formated using the getMessage method with messageId argument and optional
   * arguments. The valid range of line and lineSource are vald non null link line source and positive line or
   * <tt>line==0</tt> and <tt>lineSource==null</tt> if not informatin about line is available. The method cretes and
   * throws an exception that should be throws out of the evaluateString method.
   */
  public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int column) {
    // The error goes to the callback as a non-warning first; the returned exception is then for
    // Rhino to throw out of the evaluation.
    ScripterCallback callback = storm.getScripterCallback();
    if (callback != null) {
      callback.reportScriptError(contextViewport(), false, message, sourceName, line, lineSource, column);
    }
    return new EvaluatorException(message);
  }

  /**
   * Report an error using the messge. Line, column and source information may be specifieded. No exception should be
   * throwen by the method.
   */
  public void error(String message, String sourceName, int line, String lineSource, int column) {
    ScripterCallback callback = storm.getScripterCallback();
    if (callback != null) {
      callback.reportScriptError(contextViewport(), false, message, sourceName, line, lineSource, column);
    }
  }

  /**
   * Report a warning using the messge. Line, column and source information may be specifieded. No exception should be
   * throwen by the method.
   */
  public void warning(String message, String sourceName, int line, String lineSource, int column) {
    // Same as error except that the warning flag passed to the callback is true.
    ScripterCallback callback = storm.getScripterCallback();
    if (callback != null) {
      callback.reportScriptError(contextViewport(), true, message, sourceName, line, lineSource, column);
    }
  }

  /**
   * Being an Error and not a RuntimeException, it passes the RuntimeException handler in
   * runUntrusted and is caught there on its own, which makes the run return null.
   */
  static class Interruptor extends Error {
  }

}
