package ice.pilots.html4;

/**
 * The characters of one read of the lexer: <code>length</code> characters of
 * <code>buf</code> from <code>startpos</code>, decoded with <code>enc</code>.
 */
final class ProgressDetail {
    /**
     * Only length characters from startpos belong to this read.
     */
    char[] buf;
    int startpos;
    int length;
    String enc;
}
