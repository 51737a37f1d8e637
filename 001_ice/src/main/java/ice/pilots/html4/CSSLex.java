/*
 * Turns CSS text into a sequence of calls on a CSSLexCallback. parse reads the whole input into
 * the char array text, then walks it with the cursor pos and the current character ch, handing
 * whitespace, comments, at-rules, selectors and declaration blocks to helper methods.
 * parseInlineDeclaration runs only the declaration part, on a string. The helpers share pos, end
 * and ch: each leaves pos on the first character it did not consume, and callers test ch right
 * after the call. The callback must be set before either entry point is used.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

class CSSLex
{
    private Reader reader = null;
    private InputStream stream = null;
    private char[] text = null;
    private int pos = 0;
    private int end = 0;
    private char ch = 0;
    /**
     * Number of at-rule blocks opened with '{' and not yet closed; a top-level '}' closes one only
     * while this is positive.
     */
    private int depth = 0;
    private CSSLexCallback callback = null;

    /**
     * Compared backwards against the end of a declaration value to detect and cut the important
     * marker.
     */
    private final static char important[] = { '!', 'i', 'm', 'p', 'o', 'r', 't', 'a', 'n', 't' };

    /**
     * Open quote kind for skipString, where true means double quote.
     */
    private boolean quotes[] = new boolean[32];

    public CSSLex() {
    }

    /**
     * Every event of a parse goes to this single callback, so it must be set first.
     */
    public void setLexCallback(CSSLexCallback l) {
        this.callback = l;
    }

    void setReader(Reader r) {
        this.reader = r;
    }

    /**
     * Parses a style attribute value such as "color: red; margin: 0", which has no selectors or
     * braces. Reading stops when parseDeclaration returns false: at the end of the text, at a '}',
     * or after a declaration that no ';' follows. text is released afterwards.
     */
    public void parseInlineDeclaration(String decl) {
        this.text = decl.toCharArray();
        this.depth = 0;
        this.pos = 0;
        this.end = text.length;
        //parse declarations
        while(parseDeclaration()) {
            // empty
        }
        this.text = null;
    }

    /**
     * Reads all input first, then scans it once; each branch of the loop consumes one construct
     * and leaves pos after it.
     */
    public void parse() throws IOException {
        //read input stream
        readInput();
        //validate
        if(text == null) {
            return;
        }
        //start parse
        callback.startStylesheet();
        //init parser
        depth = 0; pos = 0; end = text.length;
        //previous position
        int pp = 0;
        //parse buffer
        while(pos < end) {
            ch = text[pos];
            //parser loop
            if(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f') {
                skipWhitespace();
            }
            else {
                // The look-ahead at pos + 1 is taken only when a character follows.
                if(ch == '/' && pos + 1 < end && text[pos + 1] == '*') {
                    skipComment();
                }
                else {
                    if(ch == '/' && pos + 1 < end && text[pos + 1] == '/') {
                        skipLineComment();
                    }
                    else {
                        if(ch == '@') {
                            parseAtRule();
                        }
                        else {
                            if(ch == '}') {
                                // With depth 0 there is no open at-rule block, so the '}' is
                                // consumed without a callback.
                                if(depth > 0) {
                                    depth--;
                                    callback.endBlock();
                                }
                                pos++;
                            }
                            else {
                                // Skips four characters, the length of "<!--", starting at the
                                // "<!" marker.
                                if(ch == '<' && pos + 1 < end && text[pos + 1] == '!') {
                                    // ignore
                                    pos += 4;
                                }
                                else {
                                    // Skips three characters, the length of "-->", and tells the
                                    // callback to drop any partly built selector. parseSelectors
                                    // and parseSimpleSelector return early at "--" so that this
                                    // branch handles it on the next pass.
                                    if(ch == '-' && pos + 1 < end && text[pos + 1] == '-') {
                                        // ignore
                                        pos += 3;
                                        callback.resetSelector();
                                    }
                                    else {
                                        // Anything else starts a rule: the selectors run up to
                                        // '{', and only then is the declaration block parsed.
                                        // parseDeclaration stops at '}' without consuming it,
                                        // which is why pos is stepped over the brace afterwards.
                                        parseSelectors();
                                        if(ch == '{') {
                                            callback.startDeclBlock();
                                            //skip '{' char
                                            pos++;
                                            //parse declaration
                                            while(parseDeclaration()) {
                                                // empty
                                            }
                                            callback.endDeclBlock();
                                            //skip '}' char
                                            pos++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            //make sure the parser always advances
            if(pp == pos) pos++;
            pp = pos;
        }
        //done
        callback.endStylesheet();
    }

    private final void skipComment() {
        pos += 2;
        while(pos < end) {
            ch = text[pos];
            //look for a comment end '*/' from the start tag
            if(ch == '*' && pos + 1 < end && text[pos + 1] == '/') {
                //skip past the comment end '*/'
                pos += 2;
                if(pos < end) {
                    ch = text[pos];          //look ahead
                }
                break;
            }
            pos++;
        }
    }

    /**
     * Scans to the first '\n', '\r' or '\f' and moves pos two characters beyond it, so a "\r\n"
     * pair counts as one line end; with no line break it stops at the end of the text.
     */
    private final void skipLineComment() {
        while(pos < end) {
            ch = text[pos];
            if(ch == '\n' || ch == '\r' || ch == '\f') {
                //skip past new line
                pos += 2;
                if(pos < end) {
                    ch = text[pos];        //look ahead
                }
                break;
            }
            pos++;
        }
    }

    /**
     * Leaves ch on the first non-whitespace character. At the end of the text, ch still holds the
     * last character read, so callers that test ch also need pos < end.
     */
    private final void skipWhitespace() {
        while(pos < end) {
            ch = text[pos];
            if(ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f') {
                pos++;
            }
            else {
                break;
            }
        }
    }

    private final void parseAtRule() {
        int pp = pos;
        //search end
        while(pos < end) {
            ch = text[pos];
            //statement end or '{'
            if(ch == ';' || ch == '{') {
                break;
            }
            //skip strings
            if(ch == '\'' || ch == '"') skipString();
            else pos++;
        }
        callback.atRule(text, pp + 1, pos - pp - 1);
        //depth
        if(ch == '{') {
            depth++; //depth
            callback.startBlock();
        }
        //skip ;{
        pos++;
    }

    /**
     * Reports one or more comma-separated selectors, each wrapped in startSelector and
     * endSelector. For "a.x > b, c {" the calls are: start, type a, class x, combinator '>', type
     * b, end, start, type c, end. Whitespace between two simple selectors with no explicit
     * combinator becomes the descendant combinator ' '. The method stops with ch on '{', or at a
     * "--" marker without calling endSelector.
     */
    private final void parseSelectors() {
        callback.startSelector();
        //parse simple selectors
        while(pos < text.length - 1) {
            //simple selector
            parseSimpleSelector();
            //read next character
            skipWhitespace();
            //skip comment
            if(ch == '/' && pos + 1 < end && text[pos + 1] == '*') skipComment();
            if(ch == '/' && pos + 1 < end && text[pos + 1] == '/') skipLineComment();
            //css hack
            if(ch == '-' && pos + 1 < end && text[pos + 1] == '-') {
                // Returning here leaves the "--" for the main loop, which skips it and calls
                // resetSelector.
                return;
            }
            //selector end '{'
            if(ch == '{') {
                break;
            }
            //combinator
            if(ch == '+' || ch == '>') {
                callback.selectorCombinator(ch);
                //skip combinator char
                pos++;
                //skip spaces
                skipWhitespace();
                //skip comment
                if(ch == '/' && pos + 1 < end && text[pos + 1] == '*') skipComment();
                if(ch == '/' && pos + 1 < end && text[pos + 1] == '/') skipLineComment();
                // The continue bypasses the branch below, so no descendant combinator is added
                // after an explicit one.
                continue;
            }
            //new selector
            if(ch == ',') {
                // So "h1, h2" yields two selectors with one type selector each.
                callback.endSelector();
                //skip ',' char
                pos++;
                //start selector
                callback.startSelector();
                //skip spaces
                skipWhitespace();
                //skip comment
                if(ch == '/' && pos + 1 < end && text[pos + 1] == '*') skipComment();
                if(ch == '/' && pos + 1 < end && text[pos + 1] == '/') skipLineComment();
            }
            else {
                //combinator
                callback.selectorCombinator(' ');
            }
        }
        //finish
        callback.endSelector();
    }

    /**
     * Reads one compound selector: an optional element name, then any run of class, id,
     * pseudo-class and attribute parts. Whitespace, '+', '>', ',' or '{' right after the name ends
     * the compound at once. '.', '#', '[' or ':' starts the parts, and the parts end at the first
     * character none of them handles, such as whitespace, which hands control back to
     * parseSelectors.
     */
    private final void parseSimpleSelector() {
        int selector_start = pos;
        int element_offset = 0;
        // parse element name
        boolean breakup = false;
        while(pos < end) {
            ch = text[pos];
            //selector end
            if(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f') {
                breakup = true;
                break;
            }
            //element end '+' or '>'
            if(ch == '+' || ch == '>') {
                breakup = true;
                break;
            }
            //element end
            if(ch == ',') {
                breakup = true;
                break;
            }
            //selector end '{'
            if(ch == '{') {
                breakup = true;
                break;
            }
            //element end '.' or '#' or '[' or ':'
            if(ch == '.' || ch == '#' || ch == '[' || ch == ':') {
                break;
            }
            //namespace offset plus '|'
            if(ch == '|') {
                // element_offset counts the characters up to and including '|'. For "svg|rect" it
                // is 4, the start of the local name within the reported type selector.
                element_offset = pos - selector_start + 1;
            }
            //css hack
            else if(ch == '-' && pos + 1 < end && text[pos + 1] == '-') {
                // Returns without reporting the name and leaves the "--" for the caller.
                return;
            }
            pos++;
        }
        //elemet name
        if(selector_start < pos) {
            callback.typeSelector(text, selector_start, pos - selector_start, element_offset);
        }
        //check selector end
        if(breakup) {
            return;
        }
        //attributes and/or ids and/or classes
        while(pos < end)
        {
            //skip comment
            if(ch == '/' && pos + 1 < end && text[pos + 1] == '*') skipComment();
            if(ch == '/' && pos + 1 < end && text[pos + 1] == '/') skipLineComment();
            //selector end '{'
            if(ch == '{') break;
            //alternate
            if(ch == ',') break;
            //class
            if(ch == '.') {
                pos++;
                //read class name
                int start = pos;
                // A class name ends at whitespace, a combinator, the start of another part, '/',
                // '{', ',' or ':'; an empty name is not reported. The id and pseudo-class loops
                // below use the same stop set.
                while(pos < end) {
                    ch = text[pos];
                    //className end
                    if(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f' || ch == '+' || ch == '>') break;
                    if(ch == '.' || ch == '#' || ch == '[' || ch == '/' || ch == '{' || ch == ',' || ch == ':') break;
                    pos++;
                }
                if(pos > start) {
                    callback.classSelector(text, start, pos - start);
                }
                continue;
            }
            //id
            if(ch == '#') {
                //read id name
                pos++;
                int start = pos;
                while(pos < end) {
                    ch = text[pos];
                    //idName end
                    if(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f' || ch == '+' || ch == '>') break;
                    if(ch == '.' || ch == '#' || ch == '[' || ch == '/' || ch == '{' || ch == ',' || ch == ':') break;
                    pos++;
                }
                if(pos > start) {
                    callback.idSelector(text, start, pos - start);
                }
                continue;
            }
            //pseudo class
            if(ch == ':'){
                //read pseudo class name
                pos++;
                // Because ':' ends a name, "a:hover:focus" gives two pseudoSelector calls, hover
                // and focus.
                int start = pos;
                while(pos < end) {
                    ch = text[pos];
                    //pseudo class name end
                    if(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f' || ch == '+' || ch == '>') break;
                    if(ch == '.' || ch == '#' || ch == '[' || ch == '/' || ch == '{' || ch == ',' || ch == ':') break;
                    pos++;
                }
                if(pos > start) {
                    callback.pseudoSelector(text, start, pos - start);
                }
                continue;
            }
            //attributes
            if(ch == '[') {
                //read attribute name
                pos++;
                // The reported text is everything between '[' and ']'. Quoted parts are skipped
                // whole, so "[title='x]']" reports "title='x]'" instead of stopping at the quoted
                // ']'.
                int start = pos;
                while(pos < end) {
                    ch = text[pos];
                    //attribute end
                    if(ch == ']') {
                        break;
                    }
                    //skip strings
                    if(ch == '\'' || ch == '"') skipString();
                    else pos++;
                }
                if(pos > start) {
                    callback.attributeSelector(text, start, pos - start);
                }
                //skip ']' char
                pos++;
                continue;
            }
            //unknown
            break;
        }
    }

    /**
     * Parses a declaration from the stream.
     * @return False if there are no more declarations
     */
    private final boolean parseDeclaration() {
        //skip spaces
        skipWhitespace();
        //skip comment
        while(ch == '/' && pos + 1 < end && text[pos + 1] == '*') {
            skipComment();
            skipWhitespace();
        }
        while(ch == '/' && pos + 1 < end && text[pos + 1] == '/') {
            skipLineComment();
        }
        //check input end
        if(pos >= end) {
            return false;                       //no declaration
        }
        //check block end
        if(ch == '}') {
            // The '}' is left for the caller to consume.
            return false;                       //no declaration
        }
        //skip ;
        if(ch == ';') {
            // A stray ';', as in "color:red;;", is consumed and more declarations are still
            // expected.
            pos++;
            return true;
        }
        //property name
        int start = pos;
        // The name ends at whitespace, a '/', ':', '=' or ';'; '=' is accepted as a separator
        // alongside ':'.
        while(pos < end) {
            //read current char
            ch = text[pos];
            //skip property name
            if(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\r' || ch == '\f') break;
            //comment or separator ends the name
            if(ch == '/' || ch == ':' || ch == '=' || ch == ';') break;
            pos++;
        }
        //skip name
        if(pos >= end) {
            return false; //no declaration
        }
        //name length
        int name_len = pos - start;
        //property value
        boolean found_value = false;
        // Skips any mix of ':', '=', whitespace and comments between name and value. found_value
        // records that a separator was seen, so "color red;" yields no declaration.
        while(pos < end) {
            //get current
            ch = text[pos];
            //skip equal sign
            if(ch == ':' || ch == '=') {
                found_value = true;
                pos++;
                continue;
            }
            //skip comment
            if(ch == '/' && pos + 1 < end && text[pos + 1] == '*') {
                skipComment();
                continue;
            }
            //skip comment
            if(ch == '/' && pos + 1 < end && text[pos + 1] == '/') {
                skipLineComment();
                continue;
            }
            //skip white space
            if(ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f') {
                pos++;
                continue;
            }
            //done
            break;
        }
        //check name/value end
        if(pos >= end) {
            return false;
        }
        //value start
        int value_offset = pos;
        //value start and end
        while(pos < end) {
            //current char
            ch = text[pos];
            //block end
            if(ch == '}') break;
            //next declaration
            if(ch == ';') break;
            //skip strings
            if(ch == '\'' || ch == '\"') {
                // Quoted text is skipped whole, so a ';' or '}' inside quotes stays part of the
                // value; the loop reloads ch because skipString does not update the field.
                skipString();
                continue;
            }
            pos++;
        }
        //check value end
        if(pos > end) {
            return false;                       //no declaration
        }
        //value end
        int value_end = pos;
        //check '!important',
        int p = value_end;
        // Walks back from the value end while the tail matches the end of the marker, and a
        // mismatch puts p back at value_end. For "red !important", p stops ten characters before
        // the end, the trim below drops the space, and the value reported is "red"; no separate
        // flag is passed to the callback.
        while(p > value_offset) {
            p--;
            //reached !important length?, group length
            if((value_end - p) >= important.length) {
                break;
            }
            //is equal
            if(text[p] != important[important.length - (value_end - p)]) {
                p = value_end;
                break;
            }
        }
        //trim-right
        while(p > value_offset) {
            // Trailing whitespace is dropped by walking p back to the last non-whitespace
            // character and stepping forward one.
            p--;
            char c = text[p];
            if(c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != '\f') {
                p++;
                break;
            }
        }
        //value length
        int value_len = p - value_offset;
        //property expected
        if(value_len == 0 || !found_value) {
            // A declaration without a value or separator is dropped; parsing goes on only if a ';'
            // follows.
            if(ch == ';') {
                pos++;
                return true;
            }
            return false;
        }
        //trim dquotes
        char ch1 = text[value_offset + 0];
        // A value wrapped in matching single or double quotes is reported without them: for 'a b'
        // the callback gets a b, starting one character later and two characters shorter.
        char ch2 = text[value_offset + value_len - 1];
        if((ch1 == '\'' && ch2 == '\'') || (ch1 == '"' && ch2 == '"')) {
            callback.declaration(text, start, name_len, value_offset + 1, value_len - 2);
        }
        else {
            callback.declaration(text, start, name_len, value_offset, value_len);
        }
        //handler declaration
        if(ch == ';') {
            //skip char
            pos++;
            return true;
        }
        // A declaration directly before '}' or the end of the text returns false, which ends the
        // callers' loops, and the '}' stays in place.
        return false;
    }

    /**
     * Skips a quoted string up to the matching quote, the other quote kind being plain text;
     * returns at once if pos is not on a quote.
     */
    private final void skipString() {
        // Only quotes[0] is used: level starts at 1 and only falls, so the first closing quote of
        // the same kind ends the scan, with pos just past it.
        char quote = text[pos];
        int level;
        if(quote == '\'') {
            level = 1;
            quotes[0] = false;
        }
        else {
            //signal the loop
            if(quote == '\"') {
                level = 1;
                quotes[0] = true;
            }
            else {
                return;
            }
        }
        pos++;       //skip start quote
        while(level > 0 && pos < end) {
            // This local ch hides the field, so the field still holds the opening quote afterwards
            // and callers reload it from text[pos].
            char ch = text[pos++];
            if(ch == '\'') {
                if(quotes[level - 1] == false) {
                    level--;
                }
            }
            else {
                if(ch == '\"') {
                    if(quotes[level - 1] == true) {
                        level--;
                    }
                }
            }
        }
    }

    /**
     * read input char[]
     */
    private final void readInput() throws IOException {
        // Reads into a buffer that doubles when full, for example from 2048 to 4096 entries, until
        // read returns no more, then copies exactly pos entries into text. pos serves as the fill
        // count here, and parse resets it to 0 afterwards.
        pos = 0;
        // read text input
        if(reader != null) {
            char in[] = new char[2048];
            int read = reader.read(in, pos, in.length - pos);
            while(read > 0) {
                pos += read;
                if(pos == in.length) {
                    char next[] = new char[in.length * 2];
                    System.arraycopy(in, 0, next, 0, in.length);
                    in = next;
                }
                read = reader.read(in, pos, in.length - pos);
            }
            // input
            text = new char[pos];
            System.arraycopy(in, 0, text, 0, pos);
            reader.close();
            reader = null;
        }
        // read binary input
        else {
            byte in[] = new byte[2048];
            int read = stream.read(in, pos, in.length - pos);
            while(read > 0) {
                pos += read;
                if(pos == in.length) {
                    byte next[] = new byte[in.length * 2];
                    System.arraycopy(in, 0, next, 0, in.length);
                    in = next;
                }
                read = stream.read(in, pos, in.length - pos);
            }
            stream.close();
            stream = null;
            // input
            text = new char[pos];
            // Each byte becomes one char by a plain cast, with no character decoding.
            for(int p = 0; p < pos; p++) {
                text[p] = (char)in[p];
            }
        }
    }
}
