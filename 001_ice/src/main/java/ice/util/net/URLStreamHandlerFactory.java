/*
 * Supplies java.net URL stream handlers from a static table mapping protocol names to handler
 * class names. The static block registers seven protocols and sets two default icon-size
 * properties; addStreamHandler and removeStreamHandler edit the shared table, and
 * createURLStreamHandler looks a protocol up and instantiates the named class through Defs.
 */
package ice.util.net;

import ice.debug.Debug;
import ice.util.Defs;

import java.net.URLStreamHandler;
import java.util.Hashtable;

public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory
{
    private static final Hashtable HANDLERS = new Hashtable();

    static
    {
        addStreamHandler("http", "ice.net.HttpURLStreamHandler");
        addStreamHandler("https", "ice.https.HttpsURLStreamHandler");
        addStreamHandler("mailto", "ice.net.mailto.Handler");
        addStreamHandler("news", "ice.net.mailto.Handler");
        addStreamHandler("dom", "ice.pilots.domviewer.Handler");
        addStreamHandler("about", "ice.storm.AboutHandler");
        addStreamHandler("doc", "ice.net.doc.Handler");
        // default icon size
        Defs.setProperty("hotjava.file.iconwidth", "30");
        Defs.setProperty("hotjava.file.iconheight", "24");
    }

    /**
     * Empty; calling it only forces class initialization, which runs the static registrations.
     */
    public static void init()
    {
    }

    public static void unload()
    {
    }

    /**
     * Lookup uses the exact, case-sensitive key. An unregistered protocol or a class Defs cannot
     * instantiate yields null, which java.net.URL takes as a request for its built-in handler.
     */
    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        URLStreamHandler handler = null;

        String handlerClassName = (String) HANDLERS.get(protocol);
        if (handlerClassName != null)
        {
            handler = (URLStreamHandler) Defs.newClassInstance(handlerClassName);
            if (Debug.trace && handler == null)
            {
                Debug.trace("Error: can not find " + handlerClassName + " to handle " + protocol);
            }
        }

        return handler;
    }

    /**
     * Registering a protocol that is already present replaces its class name.
     */
    public static void addStreamHandler(final String protocol, final String className)
    {
        HANDLERS.put(protocol, className);
    }

    public static void addStreamHandler(final String protocol, final Class handlerClass)
    {
        addStreamHandler(protocol, handlerClass.getName());
    }

    public static void removeStreamHandler(final String protocol)
    {
        HANDLERS.remove(protocol);
    }
}
