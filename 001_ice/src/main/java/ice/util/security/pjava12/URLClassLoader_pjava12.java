/*
 * Loads classes and resources from urls[0], a code base, and urls[1], a jar whose entries come
 * from the shared JarCache_pjava12. The constructor preloads urls[1] onward into the cache, but
 * lookups consult only urls[1]. loadClass prefers loaded and system classes, then defines bytes
 * inside a privileged block. The defined class gets a CodeSource located at urls[1] when present,
 * else at the code base. getPermissions adds file-read or socket permissions for that location.
 * Resource lookups try the system loader, then the jar entry, then the URL relative to the code
 * base, treating HTTP status 400 and above as absent.
 */
package ice.util.security.pjava12;

import ice.debug.Debug;
import ice.util.io.IOKit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;

/**
 * Class loader which resolves classes and resources from a cached JAR file
 * and from a code base.
 * Loads classes from <code>className.replace('.', '/') + ".class"</code>.
 */
final class URLClassLoader_pjava12 extends SecureClassLoader
{
    /**
     * Set from urls[0]; an empty array makes the constructor throw ArrayIndexOutOfBoundsException.
     */
    private URL codeBase = null;
    private URL[] urls = null;

    URLClassLoader_pjava12(URL[] urls, ClassLoader parent)
    {
        super(parent);
        this.urls = urls;
        this.codeBase = urls[0];
        // Starts at 1, so the code base itself is never added to the jar cache.
        for (int i = 1; i < urls.length; i++) {
            JarCache_pjava12.getInstance().addJarFile(urls[i]);
        }
  }

    protected synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
    {
        // First check if the class has already been loaded
        Class c = findLoadedClass(name);
        if (c == null) {
            try {
                // System classes take precedence over the jar and the code base.
                return findSystemClass(name);
            } catch (ClassNotFoundException e) {
                // If still not found, then try to load it from codeBase
                c = defineFromCodeBase(name);
            }
        }

        // Reached when defineFromCodeBase found no bytes.
        if (c == null) throw new ClassNotFoundException(name);

        if (resolve) resolveClass(c);
        return c;
    }

    private Class defineFromCodeBase(final String className)
    {
        final String resourceName = className.replace('.', '/') + ".class";

        URL url = (urls.length > 1) ? urls[1] : codeBase;
        final CodeSource origin = new CodeSource(url, (Certificate[])(null));

        // Runs privileged so that reading the resource and defining the class use this loader's
        // permissions rather than the caller's.
        return (Class)AccessController.doPrivileged(new PrivilegedAction() {
            private final String resName = resourceName;
            private final String clsName = className;
            private final CodeSource source = origin;
            public Object run()
            {
                byte[] b = readResource(resName);
                if (b != null) {
                    // Defining with a CodeSource lets SecureClassLoader build the protection
                    // domain from getPermissions(source).
                    return defineClass(clsName, b, 0, b.length, source);
                }
                else return null;
            }
        });

    }

    protected PermissionCollection getPermissions(CodeSource source)
    {
        PermissionCollection permissions = super.getPermissions(source);
        // Adds access to the class's own location on top of the policy's permissions.
        addPermissions(permissions, source.getLocation());
        return permissions;
    }

    private void addPermissions(PermissionCollection permissions, URL url)
    {
        // Example: "file:/app/classes/" becomes "/app/classes/-", covering everything below it
        // recursively, with '/' mapped to the platform separator; a URL naming a single file
        // grants read on that file only.
        if (url.getProtocol().equals("file")) {
            String file = url.getFile();
            String path = file;
            if ('/' != File.separatorChar) {
                path = file.replace('/', File.separatorChar);
            }
            if (file.endsWith("/")) path = path + "-";
            permissions.add(new FilePermission (path, "read"));
        } else {
            String host = url.getHost();
            // A URL with no host falls back to "localhost".
            if (host == null || host.length() == 0) host = "localhost";
            // Non-file locations get connect and accept rights to their host on any port.
            permissions.add(new SocketPermission(host, "connect, accept"));
        }
    }

    private byte[] readResource(String resourceName)
    {
        byte[] b = null;
        // Only urls[1] is checked in the cache; later jars are never consulted here.
        if (urls.length > 1) {
            String url = "jar:" + urls[1] + "!/" + resourceName;
            b = JarCache_pjava12.getInstance().getResource(url);
        }
        if ((b == null) && (codeBase != null)) {
            try {
                URL url = new URL(codeBase, resourceName);
                java.io.InputStream in = openStream(url);
                // openStream gives null when the connection fails or HTTP reports an error.
                if (in == null) {
                    return null;
                }
                try {
                    b = IOKit.readAll(in);
                } finally {
                    in.close();
                }
            } catch (IOException ex) {
                if (Debug.ex) Debug.ex(ex);
            }
        }
        return b;
    }

    public URL getResource(String name)
    {
        URL url = ClassLoader.getSystemResource(name);
        if (url != null) return url;

        // Returns the jar URL only when the cache actually holds that entry.
        if (urls.length > 1) {
            try {
                String jarUrl = "jar:" + urls[1] + "!/" + name;
                if (JarCache_pjava12.getInstance().getResource(jarUrl) != null) {
                    return new URL(jarUrl);
                }
            }
            catch (MalformedURLException ex) { }
        }
        // The code-base URL is returned without checking that the resource exists; if it cannot be
        // built, null is returned.
        if (codeBase != null) {
            try {
                url = new URL(codeBase, name);
            }
            catch (Exception ex) { }
        }
        return url;
    }

    public InputStream getResourceAsStream(String name)
    {
        InputStream in = ClassLoader.getSystemResourceAsStream(name);
        if (in != null) return in;

        // readResource checks the jar entry and then the code base.
        if (urls.length > 1) {
            byte[] data = readResource(name);
            if (data != null) in = new ByteArrayInputStream(data);
        }

        if ((in == null) && (codeBase != null)) {
            // The system lookup has already failed here, so this opens the jar URL or the
            // code-base URL directly.
            URL url = getResource(name);
            if (url != null) in = openStream(url);
        }
        return in;
    }

    private InputStream openStream(URL resource)
    {
        // The connection is created outside the privileged block; only getInputStream runs with
        // privileges.
        final URLConnection uc;
        try {
            uc = resource.openConnection();
        } catch (IOException ex) {
            if (Debug.ex) Debug.ex(ex);
            return null;
        }
        return(InputStream) AccessController.doPrivileged(new PrivilegedAction() {
            private final URLConnection conn = uc;
            public Object run()
            {
                return readStream(conn);
            }
        });
    }

    /** Returns stream for a connection, or null if an error occurred. */
    private InputStream readStream(URLConnection connection)
    {
        InputStream in = null;
        try {
            in = connection.getInputStream();
            if (connection instanceof HttpURLConnection) {
                // An HTTP error status makes the resource count as absent.
                if (((HttpURLConnection)connection).getResponseCode() >= 400) in = null;
            }
        } catch (IOException ex) {
            // IOExceptions are logged and turned into a null stream instead of being passed on.
            if (Debug.ex) Debug.ex(ex);
        }
        return in;
    }

}
