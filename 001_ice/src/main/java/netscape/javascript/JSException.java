/*
 * Unchecked exception that holds either a message or a wrapped exception; when one is wrapped,
 * getMessage, toString and the stack trace printers defer to it.
 */
package netscape.javascript;

import java.io.PrintStream;
import java.io.PrintWriter;

/** Wraps exceptions thrown internally */
public class JSException extends RuntimeException {

    public JSException() {
    }

    public JSException(String message) {
	super(message);
    }

    public JSException(String message, 
		       String filename,
		       int lineno,
		       String source,
		       int tokenIndex) {
	// Formats as file:line: message, e.g. "a.js", 3, "bad" gives a.js:3: bad.
	super(filename + ':' + lineno + ": " + message);
    }

    public JSException(Exception e) {
	wrapped = e;
    }

    /** Gets the wrapped exception. */
    public Object getWrappedException() {
	return wrapped;
    }

    public String getMessage() {
	return (wrapped != null) ? wrapped.getMessage() : super.getMessage();
    }

    public String toString() {
	return (wrapped != null) ? wrapped.toString() : super.toString();
    }
    
    public void printStackTrace(PrintStream s) {
	// Prints the wrapped exception's trace first, then this exception's own.
	if (wrapped != null)
	    wrapped.printStackTrace(s);
	super.printStackTrace(s);
    }

    public void printStackTrace(PrintWriter s) {
	if (wrapped != null)
	    wrapped.printStackTrace(s);
	super.printStackTrace(s);
    }

    public void printStackTrace() {
	if (wrapped != null)
	    wrapped.printStackTrace();
	super.printStackTrace();
    }

    private Exception wrapped;
}
