package ice.util;

import java.lang.reflect.Method;

/**
 * Shared constants, System property access that never throws a SecurityException, and reflection
 * helpers that return null instead of throwing.
 */
public final class Defs
{
    /** Unique sentinel for "no such value"; compared by identity. */
    public static final Object NOT_FOUND = new Object() {
        // Only for readable output. Callers must compare with ==.
        public String toString() { return "NOT_FOUND"; }
    };

    /** Lock argument that makes a table unsynchronized (see HashArray). */
    public static final Object NO_SYNCHRONIZATION = null;

    /**
     * These are zero-length, so sharing them cannot carry changes between callers.
     */
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private Defs() { }

    /**
     * Always throws an IllegalArgumentException, with no message.
     */
    public static void badArg()
    {
        throw new IllegalArgumentException();
    }

    // ---- System properties ----

    /** Returns the System property, or null if it is unset or may not be read. */
    public static String sysProperty(String key)
    {
        try {
            return System.getProperty(key);
        } catch (SecurityException ex) {
            return null;
        }
    }

    /**
     * def is used only when the property is unset or unreadable. An empty value is returned as it
     * is.
     */
    public static String sysProperty(String key, String def)
    {
        String value = sysProperty(key);
        return value != null ? value : def;
    }

    public static boolean sysPropertyBoolean(String key)
    {
        return sysPropertyBoolean(key, false);
    }

    /** "true" and "false" in any case; anything else gives def. */
    public static boolean sysPropertyBoolean(String key, boolean def)
    {
        String value = sysProperty(key);
        if (value != null) {
            // Surrounding white space is ignored, so " TRUE " reads as true.
            value = value.trim();
            if (value.equalsIgnoreCase("true")) return true;
            if (value.equalsIgnoreCase("false")) return false;
        }
        return def;
    }

    /**
     * Unset, unreadable or non-numeric values give def, and so does a value outside the int range.
     * " 42 " gives 42.
     */
    public static int sysPropertyInt(String key, int def)
    {
        String value = sysProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException ex) {
            }
        }
        return def;
    }

    /** Sets the System property; null clears it. Ignored if it may not be set. */
    public static void setSystemProperty(String key, String value)
    {
        try {
            // System.setProperty throws on a null value, so clearing goes through the Properties
            // table.
            if (value == null) System.getProperties().remove(key);
            else System.setProperty(key, value);
        } catch (SecurityException ex) {
        }
    }

    /**
     * The property methods below are plain aliases of the sysProperty methods.
     */
    public static String property(String key)
    {
        return sysProperty(key);
    }

    public static String property(String key, String def)
    {
        return sysProperty(key, def);
    }

    public static boolean booleanProperty(String key)
    {
        return sysPropertyBoolean(key, false);
    }

    public static boolean booleanProperty(String key, boolean def)
    {
        return sysPropertyBoolean(key, def);
    }

    public static int intProperty(String key, int def)
    {
        return sysPropertyInt(key, def);
    }

    public static void setProperty(String key, String value)
    {
        setSystemProperty(key, value);
    }

    // ---- Reflection ----

    /** Loads the class, or returns null on any failure. */
    public static Class getClass(String className)
    {
        // Catches Throwable, so linkage and initializer errors also give null.
        try {
            return Class.forName(className);
        } catch (Throwable ex) {
            return null;
        }
    }

    /** Creates an instance with the no-argument constructor, or returns null on any failure. */
    public static Object newClassInstance(String className)
    {
        Class cls = getClass(className);
        return cls != null ? newClassInstance(cls) : null;
    }

    /**
     * A null class, or an exception thrown by the constructor, also gives null.
     */
    public static Object newClassInstance(Class cls)
    {
        try {
            return cls.newInstance();
        } catch (Throwable ex) {
            return null;
        }
    }

    /** Returns the public method, or null if the class or the method is missing. */
    public static Method getMethod(String className, String name, Class[] params)
    {
        Class cls = getClass(className);
        return cls != null ? getMethod(cls, name, params) : null;
    }

    /**
     * Only public methods are found, inherited ones included. params must match the declared types
     * exactly.
     */
    public static Method getMethod(Class cls, String name, Class[] params)
    {
        try {
            return cls.getMethod(name, params);
        } catch (Throwable ex) {
            return null;
        }
    }
}
