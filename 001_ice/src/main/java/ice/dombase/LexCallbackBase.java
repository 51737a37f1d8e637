package ice.dombase;

/**
 * Receives the tokens a {@link LexBase} splits its input into.
 * <p/>
 * Names and values are handed on as offsets into the lexer's character
 * buffer, which is only valid during the call.
 */
public interface LexCallbackBase {

    void startDocument();

    void endDocument();

    /**
     * The charset the document declares for itself.
     */
    void documentCharset(String charset);

    /**
     * A start tag: the name stands at <code>symbolLen</code> with length
     * <code>tagLen</code>, of which the first <code>prefixLen</code>
     * characters are the namespace prefix and its colon.
     */
    void startElement(LexBase lex, char[] symbolValue, int symbolLen,
                      int tagLen, int prefixLen, boolean selfClosingTag);

    /**
     * An attribute of the start tag that follows; a value offset equal to the
     * name offset means the attribute had no value.
     */
    void elementAttribute(char[] symbolValue, int symbolLen, int tagLen,
                          int prefixLen, int valueSymbolLen, int valueLen);

    void endElement(LexBase lex, char[] symbolValue, int symbolLen,
                    int tagLen, int prefixLen);

    void textCharacters(char[] chars, int start, int count);

    void cdataBody(char[] chars, int start, int count);

    boolean isStopRequested();
}
