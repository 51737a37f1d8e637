package ice.util.security;

/** Carries an exception, usually a checked one, out of code that may not throw it. */
public class ProxyException extends RuntimeException
{
    /**
     * Also passed to super, so it is the cause shown in stack traces.
     */
    private final Throwable target;

    public ProxyException(Throwable target)
    {
        super(target);
        this.target = target;
    }

    /** The exception carried. */
    public Throwable getTarget()
    {
        return target;
    }
}
