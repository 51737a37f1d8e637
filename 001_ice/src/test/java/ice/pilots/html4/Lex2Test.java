/*
 * Runs Lex2 against Recorder, a callback that records every token as a string, and compares the
 * joined token list. One test splits tags, attributes, comments and text from a reader. Another
 * decodes UTF-8 bytes from an InputStream and checks the final progress position. The third pushes
 * generated content from inside startElement, which must be lexed before the rest of the page.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ice.dombase.LexBase;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class Lex2Test {

    /** Writes each token as one line. */
    static class Recorder implements LexCallback {
        /**
         * Tokens in the order the lexer reports them.
         */
        final List<String> tokens = new ArrayList<String>();
        /**
         * The last position passed to progress; it is overwritten on every call.
         */
        int progress;

        public void progress(int pos, ProgressDetail detail) {
            progress = pos;
        }
        public void startDocument() { tokens.add("start"); }
        public void endDocument() { tokens.add("end"); }
        public void documentCharset(String charset) { tokens.add("charset " + charset); }
        public void startElement(LexBase lex, char[] s, int off, int len, int prefixLen, boolean selfClosing) {
            tokens.add("<" + new String(s, off, len) + (selfClosing ? "/" : "") + ">");
        }
        public void elementAttribute(char[] s, int off, int len, int prefixLen, int valOff, int valLen) {
            // An attribute without a value arrives with valOff equal to off, so it is recorded as
            // the bare name, as with checked.
            tokens.add(new String(s, off, len) + (valOff == off ? "" : "=" + new String(s, valOff, valLen)));
        }
        public void endElement(LexBase lex, char[] s, int off, int len, int prefixLen) {
            tokens.add("</" + new String(s, off, len) + ">");
        }
        public void textCharacters(char[] s, int off, int len) { tokens.add("'" + new String(s, off, len) + "'"); }
        public void cdataBody(char[] s, int off, int len) { tokens.add("cdata " + new String(s, off, len)); }
        public boolean isStopRequested() { return false; }
    }

    @Test
    public void splitsTagsAttributesAndText() throws Exception {
        Recorder r = new Recorder();
        Lex2 lex = new Lex2(r);
        lex.setReader(new StringReader("<P class=x id='a b' checked>one<!-- c --><BR/>two</p>"));
        lex.parse();
        // Attributes are reported before their element's start token. The comment yields no token,
        // tag case is kept as written, and <BR/> is marked self-closing.
        String all = String.join("|", r.tokens);
        assertEquals("start|class=x|id=a b|checked|<P>|'one'|<BR/>|'two'|</p>|end", all);
    }

    @Test
    public void readsBytesInTheGivenEncodingAndReportsProgress() throws Exception {
        Recorder r = new Recorder();
        Lex2 lex = new Lex2(r);
        // The input is 13 bytes but 11 characters, because each of the two non-ASCII letters takes
        // two bytes. The expected progress of 11 therefore counts decoded characters.
        byte[] bytes = "<b>gr\u00fc\u00df</b>".getBytes("UTF-8");
        lex.setInputStream(new ByteArrayInputStream(bytes), "UTF-8");
        lex.parse();
        assertTrue(r.tokens.contains("'gr\u00fc\u00df'"));
        assertEquals(11, r.progress);
    }

    @Test
    public void textWrittenAtATagLargerThanTheReadBufferIsParsedAfterIt() throws Exception {
        final StringBuilder written = new StringBuilder();
        for (int i = 0; i < 3000; i++) written.append('w');
        Recorder r = new Recorder() {
            public void startElement(LexBase lex, char[] s, int off, int len, int prefixLen, boolean selfClosing) {
                super.startElement(lex, s, off, len, prefixLen, selfClosing);
                // When the x tag starts, 3000 characters of text and an i tag are appended as
                // generated content. This is more text than the 2000 p characters still left in
                // the page.
                if (s[off] == 'x') {
                    ((Lex2) lex).appendGeneratedContent(written.toString());
                    ((Lex2) lex).appendGeneratedContent("<i>");
                }
            }
        };
        Lex2 lex = new Lex2(r);
        StringBuilder page = new StringBuilder("<x>");
        for (int i = 0; i < 2000; i++) page.append('p');
        lex.setReader(new StringReader(page.toString()));
        lex.parse();
        String all = String.join("|", r.tokens);
        // The generated text and <i> must come straight after <x>, before the page's own p
        // characters.
        assertTrue(all, all.startsWith("start|<x>|'" + written + "'|<i>|'pp"));
    }
}
