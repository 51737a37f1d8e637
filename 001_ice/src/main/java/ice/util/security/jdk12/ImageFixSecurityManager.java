package ice.util.security.jdk12;

/**
 * Security manager which checks a connection without a security context
 * when none is given.
 */
public class ImageFixSecurityManager extends SecurityManager
{
    public void checkConnect(String host, int port, Object context)
    {
        // A null context is checked against the current thread's access context instead.
        if (context == null) {
            super.checkConnect(host, port);
        }
        else {
            super.checkConnect(host, port, context);
        }
    }
}
