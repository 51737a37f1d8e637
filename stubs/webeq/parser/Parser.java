/*
 * Stand-in for the Parser base of the WebEQ equation library (commercial, not on Maven Central),
 * with the members ice.pilots.mathml.ThePilot calls.
 */
package webeq.parser;

import webeq.app.Equation;
import webeq.app.Handler;
import webeq.util.ErrorHandler;

public abstract class Parser {
    protected Handler handler;

    public void init(Handler handler) {
        this.handler = handler;
    }

    /**
     * Reads the source into the root equation.
     */
    public abstract void parse(String source, String systemId, Equation root, ErrorHandler errors)
        throws Exception;
}
