package ice.storm;

/**
 * The bridge between script values and Java values, handed to every DynamicObject call. A
 * scripter implements the wrap and conversion methods for its engine; the rest are built on them.
 */
public abstract class DynEnv {

    public abstract Scripter getScripter();

    /**
     * Returns an exception that carries x into the script, for the caller to throw.
     */
    public abstract RuntimeException wrapException(Exception x);

    /**
     * As wrapException(Exception); an Error is thrown on as it is.
     */
    public RuntimeException wrapException(Throwable x) {
        if (x instanceof Error) {
            // An Error leaves through this call instead of being wrapped for the script.
            throw (Error)x;
        }
        return wrapException((Exception)x);
    }

    public abstract Integer wrapInt(int n);

    public abstract Object wrapLong(long n);

    public abstract Object wrapDouble(double d);

    public abstract Object wrapMethod(DynamicObject obj, String slotName);

    public abstract Object wrapDynamic(DynamicObject obj);

    public abstract Object wrapGeneralObject(Object obj);

    public abstract Object wrapVoid();

    public abstract Object wrapEventHandler(DynamicObject obj, Object handler);

    public abstract boolean toBoolean(Object x);

    public abstract double toDouble(Object x);

    public abstract int toInt(Object x);

    /**
     * Returns x as an unsigned 32-bit value, or -1 when it is no integer.
     */
    public abstract long toPossibleInt(Object x);

    public abstract int checkBound(int i, int lo, int hi);

    public abstract long toLong(Object x);

    public abstract String toStr(Object x);

    public abstract Object toNative(Object x);

    public abstract boolean toBoolean(Object[] a, int i);

    public abstract double toDouble(Object[] a, int i);

    public abstract int toInt(Object[] a, int i);

    public abstract long toLong(Object[] a, int i);

    public abstract String toStr(Object[] a, int i);

    public abstract Object toNative(Object[] a, int i);

    public abstract Object getRawObject(Object[] a, int i);

    /**
     * Returns the index an id names, or -1 when it is no array index.
     */
    public abstract int nativeIndexTest(Object id);

    public Object wrapBoolean(boolean b) {
        // Uses the shared Boolean constants, so no new object is made per call.
        return b ? Boolean.TRUE : Boolean.FALSE;
    }

    public Object wrapStr(String s) {
        // Strings pass through unchanged. A scripter whose engine needs its own string type
        // overrides this.
        return s;
    }

    /**
     * A string that is a number becomes that number, as "12" gives 12; any other stays a string.
     */
    public Object wrapDoubleOrString(String s) {
        try {
            // Surrounding blanks are ignored, so " 12 " also gives 12. parseDouble also accepts
            // forms such as "1e3" and "NaN".
            return wrapDouble(Double.parseDouble(s.trim()));
        } catch (NumberFormatException ex) {
            // The original string is returned, not the trimmed one.
            return s;
        }
    }

    public short toShort(Object x) {
        // Values outside the short range wrap, so 40000 becomes -25536.
        return (short)toInt(x);
    }

    public short toShort(Object[] a, int i) {
        return (short)toInt(a, i);
    }

    /**
     * Joins the string values of all arguments, as document.write does.
     */
    public String fuseArgsToString(Object[] args) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < args.length; i++) {
            final String s = toStr(args[i]);
            // An argument whose string is null is left out rather than written as "null".
            if (s != null) {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    /**
     * The result of a script feature that is not implemented: the void value.
     */
    public Object onNotImplemented() {
        return wrapVoid();
    }
}
