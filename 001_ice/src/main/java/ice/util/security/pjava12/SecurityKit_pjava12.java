/*
 * Supplies the SecurityKit hooks for the pjava12 platform by means of AccessController. It adds a
 * one-time step that ensures a "jar" URL handler before any URLClassLoader_pjava12 is built, with
 * this kit's own loader as that loader's parent. Privileged and untrusted code run directly when
 * no security manager exists. Otherwise they run through the BoxedToAction adapter, and untrusted
 * code is limited to a cached context of one no-location domain. That domain takes its permissions
 * from the Policy, or falls back to read access on ten system properties. Unlike the jdk12 kit,
 * the constructor checks only for AccessController.
 */
package ice.util.security.pjava12;

import ice.util.Defs;
import ice.util.net.URLStreamHandlerFactory;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.PropertyPermission;

/** Security functionality for the pjava12 platform. */
public final class SecurityKit_pjava12 extends SecurityKit
{
    /**
     * Guards handlerRegistered only; accessContext is not accessed under this lock.
     */
    private final Object lock = new Object();

    /** True once a `jar' URL handler is known to be available. */
    private boolean handlerRegistered;

    /** ProtectionDomain-based security context shared by all threads. */
    private AccessControlContext accessContext;

    /** Constructs the security kit.
     * @throws LinkageError If the JDK version used is incompatible.
     */
    public SecurityKit_pjava12()
    {
        if (Defs.getClass("java.security.AccessController") == null)
            throw new LinkageError();
    }

    /**
     * A manager is installed only when none exists; an existing one is left untouched.
     */
    protected void installDefaultSecurityManagerImpl()
    {
        if (System.getSecurityManager() == null)
            System.setSecurityManager(new SecurityManager());
    }

    protected ClassLoader newURLClassLoaderImpl(URL[] urls)
    {
        synchronized (lock) {
            // The probe runs at most once per kit instance.
            if (!handlerRegistered) {
                // Constructing a "jar" URL throws MalformedURLException when no handler for that
                // protocol exists, so the object serves only as a probe.
                try {
                    // If a `jar' handler is already installed, use it ...
                    new URL("jar://test");
                }
                catch (MalformedURLException e) {
                     // Otherwise, register ...
                     URLStreamHandlerFactory.addStreamHandler("jar",
                          "ice.util.pjava12.JarHandler_pjava12");
                }
                // Set whether the probe succeeded or a handler was added, so later calls skip
                // both.
                handlerRegistered = true;
            }
        }
        // The parent is the loader of this kit class.
        return new URLClassLoader_pjava12(urls, getClass().getClassLoader());
    }

    protected Object doPrivilegedImpl(BoxedCode code)
    {
        // Without a security manager there are no access checks, so the code runs directly.
        return System.getSecurityManager() == null
             ? code.run()
             : AccessController.doPrivileged(new BoxedToAction(code));
    }

    protected Object doUntrustedImpl(BoxedCode code)
    {
        // The supplied context limits the code to the no-location domain's permissions.
        return System.getSecurityManager() == null
              ? code.run()
              : AccessController.doPrivileged(new BoxedToAction(code), getAccessContext());
    }

    /**
     * Returns access context to be passed to doPrivileged call to create
     * untrusted code.
     */
    private AccessControlContext getAccessContext()
    {
        // Created lazily and unlocked; concurrent callers may each build one, and the last write
        // is kept.
        AccessControlContext c = accessContext;
        if (c == null) {
            ProtectionDomain untrustedDomain = defaultDomain();
            ProtectionDomain[] domains = { untrustedDomain };
            c = new AccessControlContext(domains);
            accessContext = c;
        }
        return c;
    }

    private static ProtectionDomain defaultDomain()
    {
        // A null location and no certificates describe unsigned code of unknown origin.
        CodeSource source = new CodeSource(null, (Certificate[])(null));
        PermissionCollection permissions = null;

        try {
            // Policy.getPolicy throws SecurityException when the caller lacks permission to read
            // the policy.
            permissions = Policy.getPolicy().getPermissions(source);
        } catch (SecurityException ex) {
            // use default set of permissions otherwise
            String[] properties= {
                "java.version",
                "java.vendor",
                "java.vendor.url",
                "java.class.version",
                "os.name",
                "os.version",
                "os.arch",
                "file.separator",
                "path.separator",
                "line.separator"
            };
            permissions = new Permissions();
            for (int i = 0, n = properties.length; i != n; ++i) {
                // Grants read-only access to each of the ten listed properties.
                permissions.add(new PropertyPermission (properties[i], "read"));
            }
        }
        return new ProtectionDomain(source, permissions);
    }

    /** This class represents a BoxedCode as a PrivilegedAction. */
    private static final class BoxedToAction implements PrivilegedAction
    {
        final BoxedCode boxed;

        BoxedToAction(BoxedCode boxed)
        {
            this.boxed = boxed;
        }

        public Object run()
        {
            // Forwards to the boxed code and returns its result unchanged.
            return boxed.run();
        }
    }
}
