package ice.pilots.html4;

import ice.dombase.LexCallbackBase;

/**
 * The callback of {@link Lex2}: the tokens, and how far the input has been read.
 */
interface LexCallback extends LexCallbackBase {

    /**
     * @param pos    characters read so far
     * @param detail the characters of the latest read
     */
    void progress(int pos, ProgressDetail detail);
}
