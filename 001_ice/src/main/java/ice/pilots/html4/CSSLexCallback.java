package ice.pilots.html4;

/**
 * Receives what {@link CSSLex} reads from a style sheet or a style attribute.
 * Text is handed on as offsets into the lexer's buffer.
 */
interface CSSLexCallback {

    void startStylesheet();

    void endStylesheet();

    /** An at-rule: the name and everything up to its block or semicolon. */
    void atRule(char[] in, int offset, int length);

    /** The block of an at-rule starts. */
    void startBlock();

    void endBlock();

    void startSelector();

    void endSelector();

    /** ' ', '>' or '+' between two simple selectors. */
    void selectorCombinator(char combinator);

    /** An element name; <code>ns_offset</code> is where the name follows a namespace prefix. */
    void typeSelector(char[] in, int offset, int length, int ns_offset);

    void attributeSelector(char[] in, int offset, int length);

    void classSelector(char[] in, int offset, int length);

    void pseudoSelector(char[] in, int offset, int length);

    void idSelector(char[] in, int offset, int length);

    void startDeclBlock();

    void endDeclBlock();

    /** The selector read so far is dropped. */
    void resetSelector();

    void declaration(char[] in, int name_offset, int name_len, int value_offset, int value_len);
}
