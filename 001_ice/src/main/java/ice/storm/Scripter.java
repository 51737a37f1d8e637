package ice.storm;

import ice.util.alg.ThreadVar;

/**
 * A script engine of a StormBase, created by the ScripterFactory for a language alias. Scripts run
 * in an execution frame: enterExecutionFrame pushes the viewport the script runs for on a
 * per-thread stack, and exitExecutionFrame pops it, so contextViewport names the viewport of the
 * innermost running script.
 */
public abstract class Scripter {

    /**
     * One stack per thread, so scripts running on different threads each see their own context
     * viewport.
     */
    private static final ThreadVar contextViewports = ThreadVar.create();

    public void init(StormBase base) {
    }

    public void dispose() {
    }

    public void suspend() {
    }

    public void resume() {
    }

    /**
     * Runs the source in the context of the viewport and returns its result.
     */
    public abstract Object eval(Viewport context, String source, String sourceName, int lineno);

    /**
     * Runs an event handler with targetForThis as "this" and returns false when the handler
     * cancels the event's default action.
     */
    public abstract boolean evalEventHandler(Viewport context, DynamicObject targetForThis,
                                             Object handler, DynamicObject event);

    /**
     * Runs a code location such as "javascript:f()": the text after the first ':' is evaluated in
     * the viewport, and a String result is shown there as the new text/html content.
     */
    public void evalCodeLocation(Viewport viewport, String location) {
        // Without a ':' idx is -1, so the whole location is evaluated as source.
        final int idx = location.indexOf(':');
        final String source = location.substring(idx + 1);
        final Object result = eval(viewport, source, location, 0);
        // A result that is not a String, null included, leaves the viewport's content unchanged.
        if (result instanceof String) {
            viewport.getStormBase().renderStringContent((String)result, "text/html", viewport);
        }
    }

    /**
     * Pushes the viewport as the context of the scripts this thread runs from now on. The result
     * must be handed to exitExecutionFrame.
     */
    protected Object enterExecutionFrame(Viewport context) {
        return contextViewports.push(context);
    }

    /**
     * Puts the stack back to the state saved by the matching enterExecutionFrame. Frames must be
     * exited innermost first.
     */
    protected void exitExecutionFrame(Object saved) {
        contextViewports.restore(saved);
    }

    protected Viewport contextViewport() {
        return contextViewportImpl();
    }

    /**
     * Returns the viewport of the innermost script running on this thread, or null.
     */
    public static Viewport contextViewportImpl() {
        return (Viewport)contextViewports.get();
    }
}
