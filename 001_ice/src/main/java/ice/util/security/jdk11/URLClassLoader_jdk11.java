/*
 * Loads classes and resources by searching a fixed list of URLs in order. A URL not ending in "/"
 * is treated as a jar and looked up through the shared JarCache_jdk11 instance. A URL ending in
 * "/" is treated as a directory and read over a URL connection. loadClass tries already-loaded
 * classes, then system classes, then defines bytes found by getResourceAsByteArray. getResource
 * and getResourceAsStream ask the system class loader first and then walk the same list. Directory
 * reads go through readBytes, which opens the stream under SecurityKit.doPrivileged and treats an
 * HTTP status of 400 or more as a missing resource.
 */
package ice.util.security.jdk11;

import ice.debug.Debug;
import ice.util.io.IOKit;
import ice.util.security.BoxedCode;
import ice.util.security.ProxyException;
import ice.util.security.SecurityKit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class loader which can resolve classes and resources from jar files
 * and directories specified as URLs.
 */
final class URLClassLoader_jdk11 extends ClassLoader
{
    /**
     * Parallel arrays: isJarUrl[i] classifies urls[i], and both are fixed by the constructor.
     */
    private URL []    urls;
    private boolean[] isJarUrl;
    ThreadGroup _threadGroup;

    URLClassLoader_jdk11(URL [] urls)
    {
        int length = urls.length;
        this.urls = urls;
        isJarUrl  = new boolean[length];
        for (int i = 0; i != length; ++i) {
            if (!urls[i].toString().endsWith("/"))  isJarUrl[i] = true;
        }
        JarCache_jdk11 cache  = JarCache_jdk11.instance;
        // Jars are registered with the cache only after every URL has been classified.
        for (int i = 0; i != length; ++i) {
            if (isJarUrl[i])  cache.addJarFile(urls[i]);
        }
    }

    public synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
    {
        // First check if class has been previously loaded
        Class c = findLoadedClass(name);
        if (c == null) {
            // Try to load system class
            try {
                // System classes take precedence, so a same-named class in the search path is
                // never defined here.
                return findSystemClass(name);
            } catch (ClassNotFoundException e) {
                try {
                    // For example "a.b.C" becomes the resource "a/b/C.class".
                    byte[] b = getResourceAsByteArray(name.replace('.', '/') + ".class");
                    if (b != null) {
                        // define class
                        c = defineClass(name, b, 0, b.length);
                    }
                } catch (Exception ex) {
                    // An exception while reading or defining is logged and leaves c null, so the
                    // caller gets ClassNotFoundException below.
                    if (Debug.ex) Debug.ex(ex);
                }
            }
        }
        if (c == null)  throw new ClassNotFoundException("Class <"+name+"> not found anywhere");
        if (resolve) resolveClass(c);
        return c;
    }

    /** Returns binary content of a resource found in the search path. */
    public byte[] getResourceAsByteArray(String name)
    {
        byte[] b = null;
        JarCache_jdk11 cache = JarCache_jdk11.instance;
        int i = 0, length = urls.length;
        // Stops at the first URL that yields data, so earlier URLs shadow later ones.
        while (i != length && b == null) {
            URL url  = urls[i];
            if (isJarUrl[i]) {
                b = cache.getJarData(url.toString(), name);
            } else {
                try {
                    b = readBytes(new URL(url, name));
                } catch (IOException ex) {
                    if (Debug.ex) Debug.ex(ex);
                }
            }
            ++i;
        }
        return b;
    }

    public URL getResource(String name)
    {
        URL url = ClassLoader.getSystemResource(name);
        if (url != null)  return url;
        JarCache_jdk11 cache = JarCache_jdk11.instance;
        int length = urls.length;
        for (int i = 0; i != length; ++i) {
            URL codeBase = urls[i];
            if (isJarUrl[i]) {
                String codeBaseStr = codeBase.toString();
                if (null != (cache.getJarData(codeBaseStr, name))) {
                    try {
                        return new URL("jar:"+codeBaseStr+"!/"+name);
                    } catch (IOException ex) {
                        if (Debug.ex) Debug.ex(ex);
                        // A malformed jar URL ends the whole lookup with null instead of trying
                        // later URLs.
                        return null;
                    }
                }
            } else {
                try {
                    URL requested = new URL(codeBase, name);
                    // The whole resource is read just to confirm that it exists.
                    if (null != (readBytes(requested)))  return requested;
                } catch (IOException ex) {
                    if (Debug.ex) Debug.ex(ex);
                }
            }
        }
        return null;
    }

    public InputStream getResourceAsStream(String name)
    {
        InputStream in = ClassLoader.getSystemResourceAsStream(name);
        if (in != null)  return in;
        byte[] data = getResourceAsByteArray(name);
        // The stream wraps bytes that have already been fully read.
        if (data != null)  in = new ByteArrayInputStream(data);
        return in;
    }

    private byte[] readBytes(URL url)
    throws IOException
    {
        final URLConnection conn = url.openConnection();
        InputStream in = null;
        BoxedCode code = null;
        try {
            // The connection is opened outside the privileged block; only getInputStream runs
            // inside it.
            code =
            new BoxedCode() {
                public Object run() { return openStream(conn); }
            };
            in = (InputStream)(SecurityKit.doPrivileged(code));
        } catch (ProxyException ex) {
            // openStream wraps IOException in ProxyException; it is unwrapped here so that callers
            // see the IOException.
            throw (IOException)(ex.getTarget());
        }
        if (in != null) {
            try {
                return IOKit.readAll(in);
            } finally {
                in.close();
            }
        }
        return null;
    }

    /** Returns stream for a connection, or null on an HTTP error status. */
    private static InputStream openStream(URLConnection connection)
    {
        InputStream in = null;
        try {
            in = connection.getInputStream();
            if (connection instanceof HttpURLConnection) {
                // An HTTP error status yields null, which callers treat as not found.
                if (((HttpURLConnection)connection).getResponseCode() >= 400) {
                    in = null;
                }
            }
        } catch (IOException e) {
            throw new ProxyException(e);
        }
        return in;
    }

    /** Returns a security context of a class loader, consisting of its last URL. */
    URL getSecurityContext()
    {
        return (urls.length == 0) ? null : urls[urls.length - 1];
    }

}
