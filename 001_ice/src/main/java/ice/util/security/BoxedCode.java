package ice.util.security;

/**
 * Code handed to SecurityKit. run() may not throw checked exceptions; wrap them in a
 * ProxyException.
 */
public abstract class BoxedCode
{
    /**
     * Its result is what SecurityKit.doPrivileged or doUntrusted returns.
     */
    public abstract Object run();
}
