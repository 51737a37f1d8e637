package ice.util.security;

import ice.util.Defs;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Runs code with the engine's own permissions or with those of untrusted code, and makes the URL
 * class loaders for pilots and applets. The statics hand on to the first platform kit that can be
 * constructed (jdk12, then pjava12; a kit throws LinkageError on the wrong platform). With no kit
 * the code runs directly.
 */
public abstract class SecurityKit
{
    private static final String[] KITS = {
        "ice.util.security.jdk12.SecurityKit_jdk12",
        "ice.util.security.pjava12.SecurityKit_pjava12"
    };

    private static SecurityKit kit;
    private static boolean kitSearched;

    /**
     * Synchronized so that two threads cannot both search and end with different kits.
     */
    private static synchronized SecurityKit getKit()
    {
        if (!kitSearched) {
            // Set before the search, so a failed search is not repeated and every later call runs
            // the code directly.
            kitSearched = true;
            // Stops at the first class that gives an instance; the order of KITS is the
            // preference.
            for (int i = 0; i != KITS.length && kit == null; ++i) {
                kit = (SecurityKit) Defs.newClassInstance(KITS[i]);
            }
        }
        return kit;
    }

    /** Runs the code with the engine's permissions, whatever code called into the engine. */
    public static Object doPrivileged(BoxedCode code)
    {
        SecurityKit k = getKit();
        return k != null ? k.doPrivilegedImpl(code) : code.run();
    }

    /** Runs the code with the permissions of code of unknown origin. */
    public static Object doUntrusted(BoxedCode code)
    {
        SecurityKit k = getKit();
        return k != null ? k.doUntrustedImpl(code) : code.run();
    }

    /** Returns a class loader over the given class path (directories end in '/', others are jars). */
    public static ClassLoader newURLClassLoader(URL[] urls)
    {
        SecurityKit k = getKit();
        // Without a kit, the new loader's parent is the loader that loaded the engine.
        return k != null ? k.newURLClassLoaderImpl(urls)
                         : new URLClassLoader(urls, SecurityKit.class.getClassLoader());
    }

    protected abstract Object doPrivilegedImpl(BoxedCode code);

    protected abstract Object doUntrustedImpl(BoxedCode code);

    protected abstract ClassLoader newURLClassLoaderImpl(URL[] urls);
}
