/*
 * An IOException for a 403 Forbidden answer, carrying the given message.
 */
package ice.net;

import java.io.IOException;

/**
 * The server answered 403 Forbidden.
 */
public class ForbiddenException extends IOException {

    public ForbiddenException(String message) {
        super(message);
    }
}
