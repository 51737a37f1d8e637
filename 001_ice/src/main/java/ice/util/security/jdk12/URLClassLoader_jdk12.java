package ice.util.security.jdk12;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.io.IOKit;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/** JDK 1.2-specific class loader. */
public final class URLClassLoader_jdk12 extends URLClassLoader
{
    /** Browser classes defined from bundled ".bin" stubs in plugin mode. */
    private static final String[] browserClasses = {
        "netscape.javascript.JSObject",
        "netscape.javascript.JSException"
    };

    /**
     * Set once in the constructor from the "browser" system property.
     */
    private boolean pluginMode = false;

    /**
     * Constructs a class loader with a parent instead of a system one by default.
     */
    public URLClassLoader_jdk12(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
        String browser = Defs.sysProperty("browser");
        // Any "browser" value containing "plugin" enables plugin mode.
        if (browser != null && browser.indexOf("plugin") != -1) {
            pluginMode = true;
        }
    }

    protected synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
    {
        // First check if a given class has been previously loaded
        Class c = findLoadedClass(name);
        // In plugin mode the listed browser classes are defined by this loader before delegation
        // to the parent.
        if ((c == null) && pluginMode) {
            // browser classes come from the bundled stubs
            c = loadBrowserClass(name, resolve);
        }
        if (c == null) {
            try {
                c = super.loadClass(name, resolve);
            }
            catch (LinkageError e) {
                // a class that fails to link is reported as not found
                if (Debug.trace) Debug.trace("Assuming ClassNotFoundException for " + e);
                // Link failures are turned into ClassNotFoundException so callers deal with only
                // one failure kind.
                throw new ClassNotFoundException(e.toString());
            }
        }
        return c;
    }

    private Class loadBrowserClass(String name, boolean resolve)
    {
        Class c = null;
        for (int i = 0; i < browserClasses.length; i++) {
            // Names not listed return null and fall through to normal loading.
            if (name.equals(browserClasses[i])) {
                byte[] bytecode = loadBinary(name);
                if (bytecode != null) {
                    // A missing stub leaves c null, so the class is then looked up through
                    // delegation.
                    c = defineClass(name, bytecode, 0, bytecode.length);
                }
                if ((c != null) && resolve) resolveClass(c);
                break;
            }
        }
        return c;
    }

    private byte[] loadBinary(String name)
    {
      byte[] result = null;
      // For example "netscape.javascript.JSObject" becomes "/netscape/javascript/JSObject.bin", an
      // absolute resource name.
      String resName = "/" + name.replace('.', '/') + ".bin";
      InputStream in = getClass().getResourceAsStream(resName);
      if (in == null) {
        if (Debug.trace) {
          Debug.trace("WARNING: failed to load resource: " + resName);
        }
      }
      else {
        try {
          try {
            result = IOKit.readAll(in);
          }
          finally {
            in.close();
          }
        }
        catch(IOException e) {
          if (Debug.ex) Debug.ex(e);
        }
      }
      return result;
    }

}
