/*
 * Collects the declarations of one inline style into a linked CSSDecl list and ignores every
 * selector, block and at-rule event from the lexer. Each declaration is parsed through
 * CSSLookup.parseDeclaration, and getDeclarations hands over the list and resets the builder for
 * the next style.
 */
package ice.pilots.html4;

/**
 * Builds a CSS definitions for a single inline style
 */

class CSSInlineBuilder implements CSSLexCallback
{
    private StormData data;
    private CSSDecl next = null;

    CSSInlineBuilder(StormData s) {
        this.data = s;
    }

    /**
     * Returns null when no declaration was accepted since the previous call.
     */
    CSSDecl getDeclarations() {
        CSSDecl n = next;
        next = null;
        return n;
    }

    public void startStylesheet() {
    }

    public void endStylesheet() {
    }

    public void atRule(char[] in, int offset, int length) {
    }

    public void startBlock() {
    }

    public void endBlock() {
    }

    public void startSelector() {
    }

    public void endSelector() {
    }

    public void selectorCombinator(char combinator) {
    }

    public void typeSelector(char[] in, int offset, int length, int ns_offset) {
    }

    public void attributeSelector(char[] in, int offset, int length) {
    }

    public void classSelector(char[] in, int offset, int length) {
    }

    public void pseudoSelector(char[] in, int offset, int length) {
    }

    public void idSelector(char[] in, int offset, int length) {
    }

    public void startDeclBlock() {
    }

    public void endDeclBlock() {
    }

    public void resetSelector() {
    }

    /**
     * A parsed declaration may be a chain: its tail is linked to the list built so far and its
     * head becomes the new head. Declarations therefore come out in reverse source order, so "a:1;
     * b:2" yields the chain of b before that of a.
     */
    public void declaration(char[] in, int name_offset, int name_len, int value_offset, int value_len) {
        CSSDecl decl = CSSLookup.parseDeclaration(this.data,in, name_offset, name_len,  value_offset,  value_len);
        if(decl != null) {
            //add declarations
            CSSDecl n = decl;
            while(n.next != null) n = n.next;
            n.next = next;
            next = decl;
        }
    }
}
