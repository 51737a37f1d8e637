package ice.util;

import java.io.IOException;

/**
 * An error identified by a code triple: the area (for example 1 browser, 2 HTTP, 3 SSL), the
 * category within it, and the error code.
 */
public class ICEException extends IOException
{
    public ICEException(int area, int category, int code)
    {
        // Area 2, category 1, code 5 gives "ICE error 2.1.5".
        super("ICE error " + area + "." + category + "." + code);
    }
}
