package ice.util;

/** Thrown when an operation is not supported in the current state. */
public class UnsupportedOperationException extends RuntimeException
{
    /**
     * Within ice.util, this name hides java.lang.UnsupportedOperationException.
     */
    public UnsupportedOperationException()
    {
    }

    public UnsupportedOperationException(String message)
    {
        super(message);
    }
}
