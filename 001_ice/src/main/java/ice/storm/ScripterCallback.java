package ice.storm;

/**
 * Hears the errors and warnings of running scripts.
 */
public interface ScripterCallback {

    /**
     * Reports one script error, or a warning when warning is true, with its position in the
     * source.
     */
    public void reportScriptError(Viewport viewport, boolean warning, String message,
                                  String sourceName, int line, String lineSource, int column);
}
