/*
 * Supplies the SecurityKit hooks by means of java.security.AccessController. When no security
 * manager is installed, privileged and untrusted code both run directly. Otherwise privileged code
 * runs through AccessController with the BoxedToAction adapter. Untrusted code is further limited
 * to a cached AccessControlContext built from one protection domain with no code location. That
 * domain's permissions come from the installed Policy, or else from read access to ten standard
 * system properties.
 */
package ice.util.security.jdk12;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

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

/** JDK 1.2-specific security functionality. */
public final class SecurityKit_jdk12 extends SecurityKit
{
    /** ProtectionDomain-based security context shared by all threads. */
    private AccessControlContext accessContext;

    /** Constructs the security kit.
     * @throws LinkageError If the JDK version used is wrong.
     */
    public SecurityKit_jdk12()
    {
        // Defs.getClass returning null for either class makes the constructor fail with
        // LinkageError.
        if (Defs.getClass("java.security.AccessController") == null
            || Defs.getClass("java.net.URLClassLoader") == null)
        {
            throw new LinkageError();
        }
    }

    protected void installDefaultSecurityManagerImpl()
    {
        // The property defaults to false. If the image-fix manager installs, any earlier manager
        // has been replaced and the method returns.
        if (Defs.booleanProperty("ice.util.security.jdk12.urlImageFix", false)) {
            if (installURLImageFixSecurityManager()) return;
        }
        // An already installed manager is kept; one is created only when none exists.
        if (System.getSecurityManager() == null)
            System.setSecurityManager(new SecurityManager());
    }

    protected boolean installURLImageFixSecurityManager()
    {
        try {
            // Replaces the current manager unconditionally; if that manager refuses with
            // SecurityException, the refusal is logged and false is returned.
            System.setSecurityManager(new ImageFixSecurityManager());
            return true;
        }
        catch (SecurityException ex) {
            if (Debug.ex) Debug.ex(ex);
        }
        return false;
    }

    protected ClassLoader newURLClassLoaderImpl(URL[] urls)
    {
        // Use caller's class loader as parent
        return new URLClassLoader_jdk12(urls, getClass().getClassLoader());
    }

    protected Object doPrivilegedImpl(BoxedCode code)
    {
        // With no security manager there are no access checks, so the code simply runs on the
        // caller's stack.
        return System.getSecurityManager() == null
             ? code.run()
             : AccessController.doPrivileged(new BoxedToAction(code));
    }

    protected Object doUntrustedImpl(BoxedCode code)
    {
        // Passing a context limits the code to the permissions that context grants, here those of
        // the no-location domain.
        return System.getSecurityManager() == null
              ? code.run()
              : AccessController.doPrivileged(new BoxedToAction(code), getAccessControlContext());
    }

    /**
     * Returns a thread-independent AccessControlContext belonging to
     * an untrusted security domain to be passed to doPrivileged.
     */
    private AccessControlContext getAccessControlContext()
    {
        // Built lazily without locking, so two threads may each build a context; the last write is
        // kept.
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
            // Policy.getPolicy throws SecurityException when the caller may not read the policy.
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
            // Grants read-only access to each of the ten properties listed above.
            for (int i = 0, n = properties.length; i != n; ++i) {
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
            return boxed.run();
        }
    }

}
