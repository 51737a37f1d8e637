package netscape.javascript;

import ice.pilots.applet.ThePilot;
import ice.scripters.js.TheScripter;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.applet.Applet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * This class represents a JavaScript object, upon which method calls to
 * access properties and methods can be made.  JSObjects are not created
 * directly by Java/JavaScript applet developers, but as the result objects
 * of a <code>getWindow()</code> call or as parameters passed in as the
 * arguments to JavaScript callbacks made to applets.
 */
public class JSObject {

    /**
     * Returns null if the applet has no pilot, no ECMAScript scripter or no viewport. When the
     * applet's viewport has a parent, the parent is used, so the result wraps the enclosing
     * window.
     */
    public static JSObject getWindow(Applet a) {
        Pilot appletPilot = ThePilot.getAppletPilot(a);
        if (appletPilot != null) {
            TheScripter scripter = (TheScripter) appletPilot.getStorm().getScripter("ECMAScript");
            if (scripter != null) {
                Viewport v = appletPilot.getPilotViewport();
                if (v != null) {
                    Viewport parent = v.getParent();
                    if (parent != null)
                        v = parent;
                    Scriptable s = scripter.getViewportWrapper(v);
                    return new JSObject(scripter, s);
                }
            }
        }
        return null;
    }

    /**
     * Construct a JSObject.  This is used only internally by the client
     * runtime engine.
     */
    public JSObject(TheScripter scripter, Scriptable object) {
	_scripter = scripter;
	_object = object;
    }

    /**
     * Retrieve a named member of a JavaScript object.
     */
    public Object getMember(String name) {
        // Every access enters a script context and exits it in finally, so enter and exit stay
        // paired even when the property access throws.
        _scripter.enterContext();
        try {
            return wrapValue(ScriptableObject.getProperty(_object, name));
        }
        finally {
            Context.exit();
        }
    }

    /**
     * Retrieve an indexed member of a JavaScript object.
     */
    public Object getSlot(int index) {
        _scripter.enterContext();
        try {
            return wrapValue(ScriptableObject.getProperty(_object, index));
        }
        finally {
            Context.exit();
        }
    }

    /**
     * Set a named member of a JavaScript object.
     */
    public void setMember(String name, Object value) {
        _scripter.enterContext();
        try {
            // JSObject values are unwrapped and Applets are wrapped before being stored, so
            // scripts see native objects.
            value = toScriptValue(value);
            ScriptableObject.putProperty(_object, name, value);
        }
        finally {
            Context.exit();
        }
    }

    /**
     * Set an indexed member of a JavaScript object.
     */
    public void setSlot(int index, Object value) {
        _scripter.enterContext();
        try {
            value = toScriptValue(value);
            ScriptableObject.putProperty(_object, index, value);
        }
        finally {
            Context.exit();
        }
    }

    public void removeMember(String name) {
        _scripter.enterContext();
        try {
            ScriptableObject.deleteProperty(_object, name);
        }
        finally {
            Context.exit();
        }
    }

    /**
     * Calls a JavaScript method.
     */
    public Object call(String methodName, Object[] args) throws CloneNotSupportedException {
        _scripter.enterContext();
        try {
            args = toScriptArgs(args);
            try {
                return wrapValue(ScriptableObject.callMethod(_object, methodName, args));
            }
            catch (JavaScriptException jse) {
                // Only JavaScriptException is turned into the unchecked JSException. Other runtime
                // exceptions pass through unchanged.
                throw new JSException(jse);
            }
        }
        finally {
            Context.exit();
        }
    }

    /**
     * Evaluate a JavaScript expression.  The expression is contained in
     * the String <code>s</code>.
     */
    public Object eval(String s) {
        Context cx = _scripter.enterContext();
        try {
            try {
                // Evaluated with source name "JSObject", line 0 and a null security domain.
                return wrapValue(cx.evaluateString(_object, s, "JSObject", 0, null));
            }
            catch (JavaScriptException jse) {
                throw new JSException(jse);
            }
        }
        finally {
            Context.exit();
        }
    }

    /**
     * Convert this object's value to its equivalent String representation.
     *
     * @see java.lang.String
     */
    public String toString() {
        return _object.toString();
    }

    /**
     * Undefined becomes null. A Scriptable that wraps an Applet yields the Applet itself, and any
     * other Scriptable yields a new JSObject. All other values pass through unchanged.
     */
    private Object wrapValue(Object value) {
        if (Undefined.isUndefined(value))
            value = null;
        else if (value instanceof Scriptable) {
            boolean wrapped = false;
            if (value instanceof Wrapper) {
                Object unwrapped = ((Wrapper) value).unwrap();
                if (unwrapped instanceof Applet) {
                    value = unwrapped;
                    wrapped = true;
                }
            }
            if (!wrapped) {
                value = new JSObject(_scripter, (Scriptable) value);
            }
        }
        return value;
    }

    /**
     * Inverse of wrapValue. An Applet is wrapped as a Java object by the context's wrap factory,
     * for this object's top-level scope.
     */
    private Object toScriptValue(Object value) {
        if (value instanceof JSObject) {
            value = ((JSObject) value)._object;
        }
        else if (value instanceof Applet) {
            Scriptable scope = ScriptableObject.getTopLevelScope(_object);
            value = Context.javaToJS(value, scope);
        }
        return value;
    }

    /**
     * The caller's array is copied only on the first changed element, so it is never modified. A
     * null array becomes Rhino's empty argument array.
     */
    private Object[] toScriptArgs(Object[] args) throws CloneNotSupportedException {
        if (args != null) {
            boolean cloned = false;
            for (int i = args.length; i-- != 0;) {
                Object arg = args[i];
                Object conv = toScriptValue(arg);
                if (conv != arg) {
                    if (!cloned) {
                        cloned = true;
                        args = args.clone();
                    }
                    args[i] = conv;
                }
            }
        }
        else {
            args = ScriptRuntime.emptyArgs;
        }
        return args;
    }

    TheScripter _scripter;
    Scriptable _object;
}
