/*
 * Splits HTML-like markup read from a Reader into callback events for text runs, start tags with
 * their attributes, end tags and raw element bodies. parse drives lexLoop, which dispatches on
 * lexerState to one scanner per state; each scanner consumes from char_buf between mark and
 * bufEnd, fires a callback and sets the state for the next pass. Input arrives through fill and
 * ensure, which compact the buffer and call readAtLeast, and the shared lexer_eof exception
 * signals that input is used up. While a tag callback runs, the buffer is swapped for an empty one
 * and merged back afterwards by restoreBuffer, so parse calls made from callbacks run above
 * nesting level one and never read the reader.
 */
package ice.dombase;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.JavaVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The HTML lexical analyzer base class.
 * <p/>
 * Implements a state machine which takes characters from an input reader
 * and splits them into tokens.  These tokens are passed through a callback
 * interface to some desired component for further processing.
 */
public abstract class LexBase extends java.io.InputStream {

    /**
     * An empty character array used to efficiently implement a private buffer
     * when recursive parsing becomes necessary.
     */
    protected static final char[] EMPTY_CHAR_ARRAY = new char[0];

    /**
     * Callback object which receives parsed tokens.
     */
    protected LexCallbackBase callback;

    /**
     * An end of input indication thrown to facilitate simple exception based
     * flow control.
     */
    protected static final IOException lexer_eof = new IOException();

    /**
     * The stream from which text is read.
     */
    protected InputStream sourceInputStream;

    /**
     * A count of characters read from the input.
     */
    protected int inputReadProgress;

    /**
     * The reader from which text is read.
     */
    protected Reader reader;

    /**
     * A character buffer holding input that has not yet been tokenized.
     */
    protected char[] char_buf;

    /**
     * The current beginning point of unconsumed input in <code>char_buf</code>.
     */
    protected int mark;

    /**
     * The end of valid data in <code>char_buf</code>.
     */
    protected int bufEnd;

    // States

    /**
     * The parse text state.
     */
    protected static final int TEXT_STATE = 0;

    /**
     * The parse markup start state.
     */
    protected static final int MARKUP_START_STATE = 1;

    /**
     * The parse markup declaration state (after "&lt;!").
     */
    protected static final int META_MARKUP_START_STATE = 2;

    /**
     * The parse XML comment state.
     */
    protected static final int IN_XML_COMMENTS_STATE = 3;

    /**
     * The parse script state.
     */
    protected static final int SCRIPT_STATE = 4;

    /**
     * The parse TEXTAREA state.
     */
    protected static final int TEXTAREA_STATE = 5;

    /**
     * The parse CDATA state.
     */
    protected static final int CDATA_STATE = 6;

    /**
     * The parse embedded XML state.
     */
    protected static final int EMBEDDED_XML_STATE = 7;

    /**
     * The current state of the lexer state machine.  Determines what kind of
     * text must be read for the next token.
     */
    protected int lexerState;

    /**
     * The sub-state of the parse comment state.
     */
    private int commentState;

    /**
     * Set when no more will be received from the input stream.
     */
    protected boolean done;

    /**
     * The lexical analysis nesting level.  This counts nested calls to
     * <code>parse</code>.
     */
    protected int lexerNestingLevel;

    /**
     * A counter available for periodic memory checks.
     */
    protected int memoryCheckCounter;

    /**
     * The current input line number.
     */
    public int lineNumber;

    /**
     * Intermediate buffer used when input is not read directly into
     * <code>char_buf</code>.
     */
    private char[] copyBuf;

    /**
     * Read through <code>copyBuf</code> on MRJ runtimes older than Java 1.2.
     */
    private static final boolean useCopyBuffer = Defs.sysProperty("mrj.version") != null && !JavaVersion.isV12orGreater();

    // Character codes
    private static final char CR = '\r';
    /**
     * CR and LF are the only line break characters that handleLineBreak counts; TAB is normalized
     * by attribute decoding and numeric references, and FF is folded into LF only inside TEXTAREA
     * bodies.
     */
    private static final char LF = '\n';
    private static final char TAB = '\t';
    private static final char FF = '\f';

    /**
     * Create a new instance of the Lex class.
     *
     * @param callback the callback object to which parsed tokens are passed
     */
    protected LexBase(LexCallbackBase callback) {
        // The callback is stored without a null check; parse and lexLoop dereference it before any
        // input is read, so a null callback fails at the first startDocument or stop-request poll.
        this.callback = callback;
    }

    /**
     * Set the reader to process.  Once the reader has been processed it may
     * not be reused.
     *
     * @param reader the reader to set
     */
    public void setReader(Reader reader) {
        // readAtLeast reads only through this reader. If both it and sourceInputStream are null,
        // ensure throws lexer_eof as soon as the buffer runs out, so parsing then works on already
        // buffered text alone.
        this.reader = reader;
    }

    /**
     * Request that the next token be parsed as CDATA.
     */
    public void reqCdata() {
        // Only lexerState changes here; lexLoop picks lexRawText on its next pass. CDATA_STATE
        // checks no end tag name, so the raw body ends at the first '</' seen outside a '<!-- -->'
        // comment.
        lexerState = CDATA_STATE;
    }

    /**
     * Request that the next token be parsed as embedded XML, ending at
     * the &lt;/XML&gt; tag.
     */
    public void reqEmbeddedXml() {
        // lexRawText ends this body at '</xml' in any letter case followed by '>' or whitespace,
        // and passes the text to cdataBody without decoding entities.
        lexerState = EMBEDDED_XML_STATE;
    }

    /**
     * Request that the next token be parsed as like HTML &lt;SCRIPT&gt;
     * tag.
     */
    public void reqScriptCdata() {
        // The body ends at '</script' in any letter case followed by '>' or whitespace; an end tag
        // inside a '<!-- -->' comment is skipped, and entities are left undecoded.
        lexerState = SCRIPT_STATE;
    }

    /**
     * Request that the next token be parsed as like HTML &lt;TEXTAREA&gt;
     * tag.
     */
    public void reqTextareaCdata() {
        // Unlike the other raw states, a TEXTAREA body has its entities decoded and its line
        // breaks folded by collapseLineEnds before cdataBody receives it.
        lexerState = TEXTAREA_STATE;
    }

    /**
     * Restore the state of the input buffer.
     *
     * @param char_buf the buffer which may have been consumed
     * @param mark     the mark of the first unconsumed input
     *                 in the <code>char_buf</code>
     * @param bufEnd   the end of valid data in <code>char_buf</code>
     */
    protected void restoreBuffer(char[] char_buf, int mark, int bufEnd) {
        // Pending text is whatever is still unconsumed in the current buffer, between this.mark
        // and this.bufEnd, after callbacks ran on the temporary buffer. It must be read before the
        // saved outer input, so it is placed in front of the saved mark. With nothing pending the
        // saved buffer and positions are simply reinstated.
        if (this.mark != this.bufEnd) {
            int pending = this.bufEnd - this.mark;
            // When the consumed region in front of the saved mark is large enough, pending text is
            // copied into it and the mark moves back without touching saved data. Example: a saved
            // mark of 10 with 4 pending characters puts them at 6 to 9 and sets mark to 6.
            if (pending <= mark) {
                mark -= pending;
                System.arraycopy(this.char_buf, this.mark, char_buf, mark,
                        pending);
            } else {
                // Otherwise the saved unread tail is shifted right by the pending length and the
                // pending text goes to the front. Example: saved mark 2, bufEnd 10 and 5 pending
                // give tail 8 and needed 13; in a 16-character buffer the tail moves to 5 to 12,
                // pending fills 0 to 4, mark becomes 0 and bufEnd 13.
                int tail = bufEnd - mark;
                int needed = pending + tail;
                int length = char_buf.length;
                if (needed <= length) {
                    // The tail must move before the pending text is written, because writing the
                    // pending text to index 0 first could overwrite tail characters that start
                    // below the pending length; System.arraycopy handles the overlapping shift
                    // within one array.
                    System.arraycopy(char_buf, mark, char_buf, pending, tail);
                    System.arraycopy(this.char_buf, this.mark, char_buf, 0,
                            pending);
                } else {
                    // A buffer too small for needed is replaced by one of twice its length, or of
                    // exactly needed if doubling still falls short; length 16 with needed 40 gives
                    // 40.
                    int grown = length * 2;
                    if (needed > grown) {
                        grown = needed;
                    }
                    char[] cs = new char[grown];
                    System.arraycopy(char_buf, mark, cs, pending, tail);
                    System.arraycopy(this.char_buf, this.mark, cs, 0, pending);
                    char_buf = cs;
                }
                mark = 0;
                bufEnd = needed;
            }
        }
        // The fields are assigned last, because the code above still reads the pending range
        // through this.char_buf, this.mark and this.bufEnd, which refer to the temporary buffer.
        this.char_buf = char_buf;
        this.mark = mark;
        this.bufEnd = bufEnd;
    }

    /**
     * Obtain at least one character from the current input stream.
     *
     * @param pos the current input position in the array
     * @return the input position to be used for future read operations
     * @throws IOException if the stream could not be read
     */
    private int fill(int pos) throws IOException {
        // Requesting one character at pos means callers use this only when pos has reached bufEnd;
        // they must adopt the returned position because ensure may slide the buffer contents down.
        return ensure(pos, 1);
    }

    /**
     * Obtain characters from the current input stream.
     *
     * @param pos   the current input position in the array
     * @param count the number of characters required
     * @return the input position to be used for future read operations
     * @throws IOException if the stream could not be read
     */
    private int ensure(int pos, int count) throws IOException {
        // short_ is the number of characters missing beyond bufEnd; for pos 98, count 3 and bufEnd
        // 100 it is 1. Zero or less means the data is already buffered and nothing is read or
        // moved.
        int short_ = pos + count - bufEnd;
        if (short_ > 0) {
            // Nested parses and lexers without any input source may not read more, so missing data
            // is reported as end of input; a nested parse therefore stops at the end of whatever
            // text its buffer holds.
            if (lexerNestingLevel > 1
                    || (sourceInputStream == null && reader == null)) {
                throw lexer_eof;
            }
            // Before reading, the unconsumed data from mark onward moves to index 0 so consumed
            // text does not make the buffer grow; pos shifts by the same amount and mark becomes
            // 0. Scanners that use this.mark as a token start must read the field again after this
            // call rather than keep an old copy.
            if (mark != 0) {
                System.arraycopy(char_buf, mark, char_buf, 0, bufEnd - mark);
                pos -= mark;
                bufEnd -= mark;
                mark = 0;
            }
            // readAtLeast either appends at least short_ more characters or throws lexer_eof; it
            // may also replace char_buf, so callers must re-read the field after this returns.
            readAtLeast(short_);
        }
        return pos;
    }

    /**
     * Re-allocate the input buffer as required and read input.  If the
     * buffer is too small it grows to double its size, or to the required
     * size if that is larger.
     *
     * @param count the number of characters required
     * @throws IOException if the input could not be read
     */
    protected void readAtLeast(int count) throws IOException {
        // wanted is the array size needed to hold count more characters after bufEnd; char_buf
        // must already be allocated because its length is read. Example: length 8, bufEnd 7 and
        // count 5 need 12, and doubling gives 16.
        int wanted = bufEnd + count;
        int length = char_buf.length;
        if (wanted > length) {
            length *= 2;
            if (wanted > length) {
                length = wanted;
            }
            char[] cs = new char[length];
            // Only the valid prefix up to bufEnd is carried over; when called from ensure this
            // prefix already begins with the unconsumed text, because ensure compacted it first.
            System.arraycopy(char_buf, 0, cs, 0, bufEnd);
            char_buf = cs;
        }
        int unused1 = 0, unused2 = 0;
        // The loop repeats until count characters have arrived, so a reader returning short reads
        // is called again; each pass asks for all free space up to the array end, which may bring
        // in more than was requested.
        do {
            int space = length - bufEnd;
            int read;
            // On this path input is read into copyBuf, which is reallocated whenever it is shorter
            // than char_buf, and then copied into char_buf at bufEnd.
            if (useCopyBuffer) {
                if (copyBuf == null || copyBuf.length < char_buf.length) {
                    copyBuf = new char[char_buf.length];
                }
                read = reader.read(copyBuf, 0, space);
                System.arraycopy(copyBuf, 0, char_buf, bufEnd, space);
            } else {
                read = reader.read(char_buf, bufEnd, space);
            }
            // A negative count means the reader is exhausted; the shared lexer_eof lets lexLoop
            // tell end of input from real read errors by identity, and characters added in earlier
            // passes stay in the buffer.
            if (read < 0) {
                throw lexer_eof;
            }
            bufEnd += read;
            // inputReadProgress grows by every character read, including any beyond the requested
            // count, so it measures input taken from the reader rather than input tokenized.
            inputReadProgress += read;
            count -= read;
        } while (count > 0);
    }

    /**
     * Indicate that no further data is to be received from the input stream.
     */
    void stopParsing() {
        // Setting done ends lexLoop before its next state step, while the scanner already running
        // still finishes; parse then fires endDocument only when this happens at the outermost
        // level with fireEnd set.
        done = true;
    }

    /**
     * Read parse tokens from the input and fire events.
     *
     * @throws IOException if the input could not be read
     */
    public final void parse()
            throws IOException {
        // Both document events are requested, and they fire only when this is the outermost parse
        // call.
        parse(true, true);
    }

    /**
     * Read parse tokens from the input and fire events.
     *
     * @param fireStart indicates whether to call startDocument
     * @param fireEnd   indicates whether to call endDocument
     * @throws IOException if the input could not be read
     */
    public void parse(boolean fireStart, boolean fireEnd)
            throws IOException {
        try {
            // The level is raised before any callback so callbacks running during this call see
            // it; the finally block lowers it again even when a callback or a read throws.
            lexerNestingLevel++;
            // startDocument fires only for the outermost call; nested calls leave document events
            // to it.
            if (lexerNestingLevel == 1 && fireStart) {
                callback.startDocument();
            }
            lexLoop(fireEnd);
            // endDocument also needs done: an outer call that returns because the callback asked
            // to stop, with done still false, fires no endDocument.
            if (done && lexerNestingLevel == 1 && fireEnd) {
                callback.endDocument();
            }
        } finally {
            lexerNestingLevel--;
        }
    }

    /**
     * Parse tokens and fire events.
     *
     * @param fireEnd indicates whether to flush remaining text at end of input
     * @throws IOException if the input could not be read
     */
    private void lexLoop(boolean fireEnd)
            throws IOException {
        try {
            // The stop request is polled before every scanner step, so it takes effect between
            // tokens. checkMemory may end parsing by throwing an IOException other than lexer_eof,
            // which the catch below logs and rethrows.
            while (!done && !callback.isStopRequested()) {
                checkMemory();
                // Each scanner advances mark and sets lexerState for the following pass; the four
                // raw states share lexRawText, which reads lexerState to choose the end tag name
                // it looks for.
                switch (lexerState) {
                case TEXT_STATE:
                    lexText();
                    break;
                case MARKUP_START_STATE:
                    lexMarkupStart();
                    break;
                case META_MARKUP_START_STATE:
                    lexMarkupDecl();
                    break;
                case IN_XML_COMMENTS_STATE:
                    lexComment();
                    break;
                case SCRIPT_STATE:
                case TEXTAREA_STATE:
                case CDATA_STATE:
                case EMBEDDED_XML_STATE:
                    lexRawText();
                    break;
                }
            }
        } catch (IOException e) {
            // Identity comparison separates the shared end-of-input marker from real I/O failures,
            // which are logged through Debug.ex and passed on to the caller.
            if (e != lexer_eof) {
                Debug.ex(e);
                throw e;
            }
            // At end of input only the outermost call with fireEnd flushes text still between mark
            // and bufEnd and sets done. A nested call just returns, leaving done false and its
            // unconsumed text in the buffer, and an outer call with fireEnd false keeps that text
            // for a later parse.
            if (lexerNestingLevel == 1 && fireEnd) {
                // Text of an unterminated comment is dropped rather than emitted. Passing 0 as the
                // ampersand offset makes emitText decode entities from the start of the remaining
                // text, since no first-ampersand position was recorded for it.
                if (lexerState != IN_XML_COMMENTS_STATE) {
                    emitText(char_buf, mark, bufEnd, 0);
                }
                done = true;
            }
        }
    }

    /**
     * Check if memory is getting low.
     *
     * @throws IOException when memory is low.
     */
    protected void checkMemory()
            throws IOException {
    }

    /**
     * Count a line break found at the given position.  A CR followed by LF
     * is counted once, at the LF.  Lines are only counted at the outermost
     * nesting level.
     *
     * @param ch  the line break character
     * @param pos the current position in <code>char_buf</code>
     * @return the position, adjusted if the buffer was compacted
     * @throws IOException if the input stream could not be read
     */
    private int handleLineBreak(int ch, int pos)
            throws IOException {
        // Lines are counted only at the outermost level, so text scanned by nested parses never
        // changes lineNumber.
        if (lexerNestingLevel == 1) {
            if (ch == CR) {
                // Telling a lone CR from a CR-LF pair needs the next character in the buffer;
                // ensure may read input and compact the buffer, which is why the adjusted position
                // is returned. Reading past the end here can throw lexer_eof.
                if (pos + 1 == bufEnd) {
                    pos = ensure(pos, 2);
                }
                // The CR of a CR-LF pair is not counted; the LF is counted when the scanner
                // reaches it, so CR-LF adds one line and a lone CR adds one line.
                if (char_buf[pos + 1] == LF) {
                    return pos;
                }
            }
            lineNumber++;
        }
        return pos;
    }

    // Plain text

    /**
     * Parse plain text.
     * A call to <code>emitText</code> is made after text has been read.
     * The resulting state is MARKUP_START_STATE when a tag follows.
     *
     * @throws IOException if the input could not be read
     */
    private void lexText()
            throws IOException {
        // The scan uses a local cursor while this.mark keeps the start of the text run. Compaction
        // in fill or handleLineBreak keeps them consistent, because it moves this.mark to 0 and
        // shifts the returned cursor by the same amount.
        int mark = this.mark;
        // ampPos holds the first ampersand as an offset from this.mark rather than an index, so it
        // stays valid when the buffer is compacted; -1 tells emitText to skip entity decoding.
        int ampPos = -1;
        for (; ; ) {
            if (mark == bufEnd) {
                mark = fill(mark);
            }
            char ch = char_buf[mark];
            if (ch == CR || ch == LF) {
                mark = handleLineBreak(ch, mark);
            }
            // From here mark points past ch; when ch is '<', mark is the index of the character
            // after it.
            mark++;
            if (ch == '<') {
                // A '<' at the end of the buffered data needs one more character to decide whether
                // it opens markup, so input is read before that character is examined.
                if (mark == bufEnd) {
                    mark = fill(mark);
                }
                char ch1 = char_buf[mark];
                if (ch1 == CR || ch1 == LF) {
                    mark = handleLineBreak(ch1, mark);
                }
                // A '<' followed by whitespace, '%', '-' or another '<' stays part of the text, so
                // 'a < b' and '<<' come out as characters. Anything else ends the run before the
                // '<' and leaves mark just after it for lexMarkupStart; in 'ab<p>' the text is
                // 'ab' and mark points at 'p'.
                if (!isWhitespace(ch1) &&
                        ch1 != '%' && ch1 != '-' && ch1 != '<') {
                    int textStart = this.mark;
                    int textEnd = mark - 1;
                    // Mark and state are updated before the callback runs, so an exception thrown
                    // from textCharacters still leaves the text counted as consumed and the lexer
                    // positioned on the markup.
                    this.mark = mark;
                    lexerState = MARKUP_START_STATE;
                    emitText(char_buf, textStart, textEnd, ampPos);
                    return;
                }
            } else if (ch == '&' && ampPos < 0) {
                // Only the first ampersand is recorded; decodeEntities scans onward from it and
                // handles any later ones, so characters before it are never rewritten. The -1
                // compensates for mark already pointing past the '&'.
                ampPos = mark - this.mark - 1;
            }
        }
    }

    /**
     * Emit CHARACTERS event for plain text.
     *
     * @param cs     the array
     * @param start  the start of the text
     * @param end    the end of the text
     * @param ampPos the offset of the first ampersand, or -1 if there is none
     */
    private void emitText(char[] cs, int start, int end, int ampPos) {
        // An empty run fires no event. Decoding rewrites the array in place and returns a shorter
        // end, so the callback gets the decoded length: 'a&amp;b' at 0 to 7 with ampPos 1 becomes
        // 'a&b' with length 3.
        if (start != end) {
            if (ampPos >= 0) {
                end = decodeEntities(cs, start + ampPos, end);
            }
            callback.textCharacters(cs, start, end - start);
        }
    }

    // CDATA, SCRIPT, TEXTAREA elements

    /**
     * States of scripts, CDATA, TEXTAREA element recognizer.
     */
    private static final int
            STATE0 = 0,   // any text
            STATE1 = 1,   // '<' encountered
            STATE2 = 2,   // '<!' sequence encountered
            STATE3 = 3,   // '<!-' sequence encountered
            STATE4 = 4,   // '<!--' sequence encountered
            STATE5 = 5,   // '<!--...-' sequence encountered
            STATE6 = 6;   // '<!--...--' sequence encountered

    /**
     * Parse raw text of a cdata section.
     * End tags inside &lt;!-- --&gt; comments are ignored by this scanner.
     * At entry, <code>lexerState</code> contains the desired state to be used.
     *
     * @throws IOException if input cannot be received
     */
    private void lexRawText()
            throws IOException {
        // The body spans from this.mark to the '<' of the end tag. mark is a local cursor, and
        // step tracks progress through '<', '<!', '<!-', '<!--' and a closing '--', so that end
        // tags inside comments are skipped.
        int mark = this.mark;

        // These locals are compile-time constant variables, which makes them valid case labels in
        // the switch below.
        final int s0 = STATE0, s1 = STATE1, s2 = STATE2,
                s3 = STATE3, s4 = STATE4, s5 = STATE5, s6 = STATE6;

        int step = s0;

        while (true) {

            if (mark == bufEnd) {
                mark = fill(mark);
            }
            char ch = char_buf[mark];
            if (ch == CR || ch == LF) {
                mark = handleLineBreak(ch, mark);
            }
            // As in lexText, the cursor advances before the switch, so in every case ch is the
            // character just before mark.
            mark++;

            switch (step) {
            case s0:        // Any text

                // Only '<' can begin an end tag or a comment opener; every other character keeps
                // the scanner in s0.
                if (ch == '<') {
                    step = s1;
                }
                continue;

            case s1:        // '<'

                // After '</' the end tag name for the current state is compared; CDATA_STATE has
                // no name, so matched stays true and any '</' ends its body.
                if (ch == '/') {
                    boolean matched = true;
                    String s = null;
                    if (lexerState == EMBEDDED_XML_STATE) {
                        s = "xml";
                    } else if (lexerState == SCRIPT_STATE) {
                        s = "script";
                    } else if (lexerState == TEXTAREA_STATE) {
                        s = "textarea";
                    }
                    if (s != null) {
                        int length = s.length();
                        // The name and one character after it must be buffered; this may read
                        // input and compact the buffer, so char_buf is fetched into a local only
                        // after the call.
                        mark = ensure(mark, length + 1);
                        char[] char_buf = this.char_buf;
                        for (int k = 0; k != length; k++) {
                            char ch1 = char_buf[mark + k];
                            char ch2 = s.charAt(k);
                            // Each input letter may equal the lowercase name letter or its
                            // uppercase form, found by shifting from 'a' to 'A'; '</SCRIPT' and
                            // '</Script' both match.
                            if (ch1 != ch2 && ch1 != (ch2 - 'a') + 'A') {
                                matched = false;
                                break;
                            }
                        }
                        if (matched) {
                            char ch1 = char_buf[mark + length];
                            // A longer name such as '</scripts>' is not the end tag, because the
                            // character after the name must be '>' or whitespace.
                            if (ch1 != '>' && !isWhitespace(ch1)) {
                                matched = false;
                            }
                        }
                    }
                    if (matched) {
                        // Rewinding to the '<' leaves the end tag unconsumed, so in TEXT_STATE
                        // lexText and then lexEndTag read it and report it through endElement.
                        mark -= 2;      // Rewind backward two characters '</'
                        int textStart = this.mark;
                        int textEnd = mark;
                        // Only TEXTAREA content is decoded; decoding and line folding work in
                        // place and can only shrink textEnd, while this.mark stays at the '<'
                        // because nothing after it is touched.
                        if (lexerState == TEXTAREA_STATE) {
                            int decodedEnd =
                                    decodeEntities(char_buf, textStart, textEnd);
                            textEnd = collapseLineEnds(char_buf, textStart, decodedEnd);
                        }
                        lexerState = TEXT_STATE;
                        this.mark = mark;
                        // State and mark are updated before cdataBody runs, in the same order as
                        // lexText, so the body counts as consumed even if the callback throws.
                        callback.cdataBody(char_buf, textStart, textEnd - textStart);
                        return;
                    } else continue;
                } else if (ch == '!') {
                    step = s2;
                    continue;
                }
                // Any other character after '<' is read again in s0 by stepping the cursor back,
                // so the second '<' of '<<' can still begin an end tag.
                mark--;
                step = s0;
                continue;

            case s2:        // '<!'

                // Only '<!-' leads on toward a comment; a different character is read again in s0
                // so it can start a new '<'.
                if (ch == '-') {
                    step = s3;
                    continue;
                }
                mark--;
                step = s0;
                continue;

            case s3:        // '<!-'

                if (ch == '-') {
                    step = s4;
                    continue;
                }
                mark--;
                step = s0;
                continue;

            case s4:        // '<!--'

                // Inside the comment only '-' matters; '<' and any end tag are ignored until '--'
                // is followed by '>'.
                if (ch == '-') {
                    step = s5;
                }
                continue;

            case s5:        // '<!--...-'

                if (ch == '-') {
                    step = s6;
                    continue;
                }
                // A single '-' not followed by another returns to comment text.
                step = s4;
                continue;

            case s6:        // '<!--...--'

                // '-->' closes the comment and the search for the end tag resumes; more dashes as
                // in '--->' keep s6, and any other character goes back into comment text.
                if (ch == '>') {
                    step = s0;
                    continue;
                }
                if (ch != '-') {
                    step = s4;
                }
                continue;
            }
        }
    }

    // Tag markup

    /**
     * Handle the character after '&lt;': '!' starts a markup declaration,
     * anything else is parsed as a tag.
     *
     * @throws IOException if the input could not be read
     */
    private void lexMarkupStart()
            throws IOException {
        // Entered with mark just past '<'. A '!' is consumed and handed to lexMarkupDecl; any
        // other character, including the '/' of an end tag, is left for lexEndTag, which reads
        // both start and end tags.
        int mark = this.mark;
        if (mark == bufEnd) {
            mark = fill(mark);
        }
        if (char_buf[mark] == '!') {
            this.mark = mark + 1;
            lexerState = META_MARKUP_START_STATE;
        } else {
            lexEndTag();
        }
    }

    /**
     * Parse a declaration or comment.
     */
    // <!name comment-string>
    private void lexMarkupDecl()
            throws IOException {
        // Two characters after '<!' are needed to recognise '--'; ensure may read input and shift
        // the buffer, so the returned position is used and mark is set from it.
        int pos = ensure(mark, 2);
        if (char_buf[pos] == '-' && char_buf[pos + 1] == '-') {
            // The comment body begins after '<!--', and commentState restarts at 0 so the state of
            // an earlier comment cannot carry into this one.
            mark = pos + 2;
            lexerState = IN_XML_COMMENTS_STATE;
            commentState = 0;
        } else {
            // Other declarations, such as a doctype, are skipped with no callback, and lexing
            // resumes with text after their closing '>'.
            mark = skipDeclaration(pos);
            lexerState = TEXT_STATE;
        }
    }

    /**
     * Skip a markup declaration which is not a comment.  A '&gt;' inside
     * brackets or inside a "--" comment does not end the declaration.
     *
     * @return the position from which processing should continue
     */
    private int skipDeclaration(int pos)
            throws IOException {
        int unused1 = 0, unused2 = 1, unused3 = 2, unused4 = 3, unused5 = 4, unused6 = 5;
        // step follows dash pairs: 0 is plain text, 1 follows one '-', 2 follows '--' which opens
        // a comment, 3 is inside it, 4 follows a '-' inside it, 5 follows the closing '--'. A '>'
        // ends the declaration only in steps 0, 1, 2 and 5, and only while bracket is 0.
        int step = 0;
        // bracket is a flag, not a depth: '[' sets it and the first ']' clears it, so with nested
        // brackets a '>' after the inner ']' already ends the declaration.
        int bracket = 0;
        for (; ; ) {
            if (pos == bufEnd) {
                pos = fill(pos);
            }
            char ch = char_buf[pos];
            if (ch == CR || ch == LF) {
                pos = handleLineBreak(ch, pos);
            }
            pos++;
            switch (step) {
            case 0:
                // pos already points past the '>', so the returned position is where text scanning
                // resumes.
                if (ch == '>' && bracket == 0) {
                    return pos;
                }
                if (ch == '-') {
                    step = 1;
                }
                break;
            case 1:
                if (ch == '>' && bracket == 0) {
                    return pos;
                }
                if (ch == '-') {
                    step = 2;
                    break;
                }
                step = 0;
                break;
            case 2:
                if (ch == '>' && bracket == 0) {
                    return pos;
                }
                // In step 2 any character other than '-' enters the comment; further dashes stay
                // in step 2, and a '>' right after '--' still ends the declaration.
                if (ch != '-') {
                    step = 3;
                }
                break;
            // Example: in '<!x -- a > b -- >' the first '--' reaches step 2, the space moves to
            // step 3, the '>' there is ignored, the second '--' reaches step 5, the next space
            // returns to step 0 and the final '>' ends the declaration.
            case 3:
                if (ch == '-') {
                    step = 4;
                }
                break;
            case 4:
                if (ch == '-') {
                    step = 5;
                    break;
                }
                step = 3;
                break;
            case 5:
                if (ch == '>' && bracket == 0) {
                    return pos;
                }
                // After the closing '--', more dashes stay in step 5 and any other character
                // leaves the comment.
                if (ch != '-') {
                    step = 0;
                }
                break;
            }
            // Brackets count everywhere except inside a comment; the test uses the step just
            // updated, so a '[' right after a closing '--' moves to step 0 and already counts.
            if (step != 3) {
                if (ch == '[') {
                    bracket = 1;
                } else if (ch == ']') {
                    bracket = 0;
                }
            }
        }
    }

    /**
     * Skip the contents of an XML comment.  Characters are skipped up to
     * a terminating "--&gt;".  If the input ends first, the comment ends at
     * the first '&gt;' seen inside it.
     *
     * @throws IOException if an error occurs
     */
    private void lexComment()
            throws IOException {

        // endPos records the position just past the first '>' met inside the comment body, used as
        // a fallback end if input runs out; savedMark lets the finally blocks detect whether the
        // buffer was compacted.
        int mark = this.mark, endPos = -1, savedMark = 0;

        final int s0 = 0, s1 = 1, s2 = 2, s3 = 3;

        try {

            for (; ; ) {

                if (mark == bufEnd) {
                    try {
                        savedMark = this.mark;
                        mark = fill(mark);
                    } finally {
                        // Compaction moves this.mark from savedMark to 0 and shifts the data down
                        // by the same amount, so the absolute endPos is shifted too. Doing it in
                        // finally keeps endPos correct even when fill throws lexer_eof, which the
                        // catch below relies on.
                        if (endPos != -1 && this.mark != savedMark) {
                            endPos -= savedMark - this.mark;
                        }
                    }
                }
                char ch = char_buf[mark];
                if (ch == CR || ch == LF) {
                    try {
                        savedMark = this.mark;
                        mark = handleLineBreak(ch, mark);
                    } finally {
                        if (endPos != -1 && this.mark != savedMark) {
                            endPos -= savedMark - this.mark;
                        }
                    }
                }
                mark++;
                switch (commentState) {
                // A '>' directly after '<!--', or after further dashes as in '<!--->', ends the
                // comment at once; dashes keep s0 and any other character starts the comment text.
                case s0:        // Start of comment
                    if (ch == '>') {
                        // This break leaves only the switch; the break after the switch then ends
                        // the loop with mark just past the '>'.
                        break;
                    }
                    if (ch != '-') {
                        commentState = s1;
                    }
                    continue;
                case s1:        // Comment text
                    if (ch == '-') {
                        commentState = s2;
                        continue;
                    }
                    // A '>' not preceded by '--' does not close the comment, but the first such
                    // '>' is kept as the fallback end.
                    if (ch == '>') {
                        if (endPos == -1) {
                            endPos = mark;
                        }
                    }
                    continue;
                case s2:        // '-' seen
                    if (ch == '-') {
                        commentState = s3;
                        continue;
                    }
                    if (ch == '>') {
                        if (endPos == -1) {
                            endPos = mark;
                        }
                    }
                    commentState = s1;
                    continue;
                // '-->' closes the comment; longer dash runs such as '--->' still close at the
                // '>', because extra dashes keep s3.
                case s3:        // '--' seen
                    if (ch == '>') {
                        break;
                    }
                    if (ch != '-') {
                        commentState = s1;
                    }
                    continue;
                }
                break;
            }

        } catch (IOException e) {
            if (e != lexer_eof) {
                throw e;
            }
            // If input ends with no '>' seen inside the comment, the end-of-input marker is
            // rethrown; lexLoop then drops the comment text because the state is still
            // IN_XML_COMMENTS_STATE.
            if (endPos == -1) {
                throw e;
            }
            // Otherwise the comment is taken to end at its first '>', and everything after it is
            // scanned again as text; '<!-- a > b' at end of input resumes at ' b'.
            mark = endPos;
        }

        this.mark = mark;
        lexerState = TEXT_STATE;
    }

    /**
     * Read a start or end tag up to its closing '&gt;' and pass it to the
     * callback.
     *
     * @throws IOException if an error occurs
     */
    private void lexEndTag()
            throws IOException {
        // Entered with mark just past '<'; the loop scans to the first '>' outside quotes, then
        // hands the tag text without its brackets to endElement or parseTag.
        int mark = this.mark;
        char quote = 0;
        for (; ; ) {
            // This loop ensures that quotes are not treated as part of the tag
            // so that they do not hide a subsequent '>' character from the
            // parse function.
            if (mark == bufEnd) {
                mark = fill(mark);
            }
            char ch = char_buf[mark];
            if (ch == CR || ch == LF) {
                mark = handleLineBreak(ch, mark);
            }
            // A quote opens only after whitespace or '=', as in a="x>y", so an apostrophe inside a
            // word does not hide the closing '>'. Only the same quote character closes it; the
            // other kind inside is plain text.
            if (ch == '\'' || ch == '"') {
                if (quote == ch) {
                    quote = 0;
                } else if (quote == 0) {
                    char prev = char_buf[mark - 1];
                    if (isWhitespace(prev) || prev == '=') {
                        quote = ch;
                    }
                }
            } else if (ch == '>' && quote == 0) {
                // tagStart is taken from this.mark, which compaction has kept in step with the
                // cursor; this.mark then moves past '>' so the tag counts as consumed before any
                // callback runs.
                mark++;
                int tagStart = this.mark;
                this.mark = mark;
                lexerState = TEXT_STATE; // Set default continuing state
                char[] char_buf = this.char_buf;
                // The outer buffer and its positions are saved and the lexer gets an empty buffer
                // while callbacks run. Any parse call made meanwhile runs above nesting level one,
                // so it cannot read the reader and sees only text put into the temporary buffer.
                int savedMark = this.mark;
                int savedEnd = this.bufEnd;
                this.char_buf = EMPTY_CHAR_ARRAY;
                this.mark = this.bufEnd = 0;
                try {
                    // A leading '/' marks an end tag; its name runs to the first whitespace or to
                    // the '>', and anything after the name is ignored.
                    if (char_buf[tagStart] == '/') {
                        tagStart++;
                        int colon = 0;
                        int k = tagStart;
                        while (k < mark) {
                            char ch2 = char_buf[k];
                            k++;
                            if (ch2 == ':') {
                                // colon becomes the prefix length including the ':', measured
                                // after k has moved past it; '</x:y>' gives 2, and a name without
                                // ':' gives 0.
                                colon = k - tagStart;
                            }
                            if (isWhitespace(ch2)) {
                                break;
                            }
                        }
                        // k has moved one past the character that stopped the name, whitespace or
                        // the final '>', hence the -1; '</b>' gives a name length of 1.
                        callback.endElement(this, char_buf, tagStart, k - tagStart - 1, colon);
                    } else {
                        parseTag(char_buf, tagStart, mark - tagStart - 1);
                    }
                } finally {
                    // restoreBuffer runs even when a callback throws, putting any unconsumed
                    // temporary text in front of the outer input.
                    restoreBuffer(char_buf, savedMark, savedEnd);
                }
                return;
            }
            mark++;
        }
    }

    /**
     * Parse a start tag with its attributes and pass them to the callback.
     *
     * @param cs    the buffer holding the tag
     * @param start the start position of the tag content not including
     *              the leading '&lt;' marker
     * @param len   the length of the tag content not including the
     *              trailing '&gt;' marker
     */
    private void parseTag(char[] cs, int start, int len) {

        int nameStart = 0;
        boolean empty = false;

        // The last character before '>' decides the form: a trailing '/' marks an empty element
        // and is cut off, and a trailing '?' is cut off as well.
        char ch = cs[start + len - 1];
        if (ch == '/') {
            empty = true;
            len--;
            ch = cs[start];
            char ch1 = cs[start + 1];
            if (((ch == 'a' || ch == 'A') && ch1 == 0x20)
                    || ((ch == 'b' || ch == 'B') && (ch1 == 'a' || ch1 == 'A') && cs[start + 4] == 0x20)
                    || ((ch == 'o' || ch == 'O') && (ch1 == 'p' || ch1 == 'P') && cs[start + 6] == 0x20)
                    || ((ch == 'f' || ch == 'F') && (ch1 == 'o' || ch1 == 'O') && cs[start + 4] == 0x20)
                    ) {
                // Tags with these name patterns are not treated as empty
                // even when they end with "/".
                empty = false;
                // len is restored, so the '/' stays in the tag text and is read by the attribute
                // scan below as part of the last attribute.
                len++;
            }
        } else if (ch == '?') {
            len--;
        }
        // prefixLen is the length up to and including the last ':' of the element name, so
        // 'svg:rect' gives 4 and a name without ':' gives 0.
        int k = start, end = start + len, prefixLen = 0;
        for (; k < end; k++) {
            ch = cs[k];
            if (isWhitespace(ch)) {
                break;
            }
            if (ch == ':') {
                prefixLen = k - start + 1;
            }
        }
        int nameStartIdx = start;
        int nameLen = k - start;
        // Each pass reads one attribute: skip whitespace, read the name up to whitespace or '=',
        // then skip whitespace and any '=' signs, so several '=' in a row act as one.
        while (k < end) {
            for (; k < end; k++) {
                ch = cs[k];
                if (!isWhitespace(ch)) {
                    break;
                }
            }
            // attrPrefix, like prefixLen for the element name, is the length through the last ':'
            // of the attribute name.
            int attrStart = k;
            int attrPrefix = 0;
            for (; k < end; k++) {
                ch = cs[k];
                if (isWhitespace(ch) || ch == '=') {
                    break;
                }
                if (ch == ':') {
                    attrPrefix = k - attrStart + 1;
                }
            }
            int attrNameLen = k - attrStart;
            boolean hasEq = false;
            for (; k < end; k++) {
                ch = cs[k];
                if (ch == '=') {
                    hasEq = true;
                } else if (!isWhitespace(ch)) {
                    break;
                }
            }
            // An attribute without '=' is reported with its own name as its value, as for
            // 'checked'; the cursor already sits at the next attribute, and an empty name is not
            // reported.
            if (!hasEq) {
                if (attrNameLen > 0) {
                    callback.elementAttribute(cs,
                            attrStart, attrNameLen, attrPrefix, attrStart, attrNameLen);
                }
                continue;
            }
            int valueStart = k;
            // hasEntity starts as a 0 or 1 flag and is later reused to hold the number of
            // characters decoding removed.
            int hasEntity = 0;
            char quote = 0;
            // The first character after '=' decides whether the value is quoted.
            if (ch == '\'' || ch == '"') {
                quote = ch;
            }
            // An unquoted value may contain quote characters, and it cannot contain '>' because
            // lexEndTag ended the tag text at the first unquoted '>'; only '&' calls for decoding.
            if (quote == 0) {
                // Unquoted value ends at whitespace
                for (; k < end; k++) {
                    ch = cs[k];
                    if (isWhitespace(ch)) {
                        break;
                    }
                    if (ch == '&') {
                        hasEntity = 1;
                    }
                }
            } else {
                // The opening quote is skipped and the value runs to the matching quote, which is
                // consumed; whitespace inside is kept. CR, LF and TAB also call for decoding,
                // since decodeAttribute normalizes them.
                k++;
                // Quoted value ends at the matching quote
                for (; k < end; k++) {
                    ch = cs[k];
                    if (ch == quote) {
                        k++;
                        break;
                    }
                    if (ch == '&' || ch == LF || ch == CR || ch == TAB) {
                        hasEntity = 1;
                    }
                }
            }
            boolean isEvent = false;
            // Names longer than two characters starting with 'on' in either case count as event
            // handlers, whose line breaks and tabs are kept; 'on' alone does not. isEvent only
            // matters when decoding runs.
            if (hasEntity > 0 && attrNameLen > 2
                    && (cs[attrStart] == 'o' || cs[attrStart] == 'O')
                    && (cs[attrStart + 1] == 'n' || cs[attrStart + 1] == 'N')) {
                isEvent = true;
            }
            // valueLen spans from the first value character to k, so for a quoted value it
            // includes both quote characters.
            int valueLen = k - valueStart;
            if (quote != 0) {
                // Values shorter than two characters are not reported; an empty pair of quotes has
                // length 2 and is reported as an empty value.
                if (valueLen >= 2) {
                    if (hasEntity > 0) {
                        // decodeAttribute returns the number of characters removed, which is taken
                        // off the reported length; the quoted value x&amp;y has inner length 7,
                        // loses 4 and is reported as 'x&y'.
                        hasEntity = decodeAttribute(cs, valueStart + 1, valueLen - 2, isEvent);
                    }
                    callback.elementAttribute(cs,
                            attrStart, attrNameLen, attrPrefix,
                            valueStart + 1, valueLen - 2 - hasEntity);
                }
            } else {
                if (hasEntity > 0) {
                    hasEntity = decodeAttribute(cs, valueStart, valueLen, isEvent);
                }
                callback.elementAttribute(cs,
                        attrStart, attrNameLen, attrPrefix,
                        valueStart, valueLen - hasEntity);
            }
        }
        // startElement fires after every attribute of the tag, so the callback receives the
        // attributes before the element they belong to; all offsets refer to cs, the outer input
        // buffer.
        callback.startElement(this, cs, nameStartIdx, nameLen, prefixLen, empty);
    }

    /**
     * Translate character entities in an attribute value in place.  Unless
     * the attribute is an event handler, CR and LF are dropped and tabs
     * become spaces.
     *
     * @param cs      the buffer holding the value
     * @param start   the start of the value
     * @param len     the length of the value
     * @param isEvent true for event handler attributes
     * @return the number of characters by which the value shrank
     */
    private int decodeAttribute(char[] cs, int start, int len, boolean isEvent) {
        // The value is copied to src first, so the decoded result can be written back into cs
        // while every read comes from the unchanged copy.
        char[] src = new char[len];
        System.arraycopy(cs, start, src, 0, len);
        // removed counts how many characters the value shrinks by; the caller subtracts it from
        // the value length.
        int removed = 0;
        int out = start;
        for (int i = 0; i < len; i++) {
            char ch = src[i];
            // For ordinary attributes CR and LF are dropped and tabs become spaces; event handler
            // values keep them unchanged.
            if (!isEvent) {
                // Drop CR and LF, turn tabs into spaces
                if (ch == CR || ch == LF) {
                    removed++;
                    continue;
                } else if (ch == TAB) {
                    cs[out++] = ' ';
                    continue;
                }
            }
            if (ch == '&') {
                // An entity name runs from after '&' to a ';' or to the end of the value. Each ';'
                // and then the value end is tried in turn until lookupEntity accepts the name, so
                // for '&amp;' the name 'amp' is tried at the first ';'.
                int j = i + 1;
                for (; j <= len; j++) {
                    if (j == len || src[j] == ';') {
                        int k = j - i - 1;
                        int code = lookupEntity(src, i + 1, k);
                        if (code >= 0) {
                            // i jumps to the ';' or to the value end, and the loop increment then
                            // steps past it.
                            i = j;
                            cs[out++] = (char) code;
                            // The '&' slot receives the decoded character, so the value shrinks by
                            // the name length plus one when a ';' ended it: '&amp;' loses 4, and a
                            // final '&lt' without ';' loses 2.
                            removed += k;
                            if (j < len) {
                                removed++;
                            }
                            break;
                        }
                    }
                }
                // j passes len only when no candidate name matched; the '&' is then copied as it
                // is, and the name characters follow as ordinary text.
                if (j > len) {
                    cs[out++] = ch;
                }
            } else {
                cs[out++] = ch;
            }
        }
        return removed;
    }


    // Character classes

    /**
     * Determine whether a character is a whitespace character.
     *
     * @param ch the character to test
     * @return true if the character is XML whitespace
     */
    private static boolean isWhitespace(int ch) {
        // Space, tab, LF, CR and form feed count as whitespace; other Unicode spaces, such as the
        // no-break space, do not.
        return ch == 0x20 || ch == 0x09 || ch == 0x0A || ch == 0x0D || ch == 0x0C;
    }

    /**
     * Determine whether a character is an end of entity reference character.
     *
     * @param ch the character to test
     * @return true if the character is end of entity reference delimitter
     */
    private boolean isEntityEnd(int ch) {
        // These characters end an entity name in text even without ';', so '&lt b' decodes '&lt'
        // and keeps ' b'.
        return isWhitespace(ch) ||
                ch == '&' || ch == '<' || ch == '"' || ch == '\'' || ch == '(' || ch == ')';
    }

    /**
     * Normalize line breaks in TEXTAREA content in place: FF and CR become
     * LF, a line break at the start is dropped, and the LF of a CR-LF pair
     * is dropped.
     *
     * @param cs    the character buffer for element content
     * @param start the start of the content
     * @param end   the end of the content
     * @return the new end of the content
     */
    private static int collapseLineEnds(char[] cs, int start, int end) {
        // out is the write position and never runs ahead of i, so the content is rewritten in
        // place. lastCr holds the index of the last CR; starting at -2 keeps lastCr + 1 from
        // matching any index.
        int out = start;
        int lastCr = -2;
        for (int i = start; i < end; i++) {
            char ch = cs[i];
            if (ch == LF) {
                // Pass
            } else if (ch == FF) {
                ch = LF;
            } else if (ch == CR) {
                ch = LF;
                lastCr = i;
            } else {
                // Pass
            }
            // Only a break at the very first position is dropped, and an LF right after a CR is
            // dropped because the CR already became LF. Example: CR LF 'ab' CR LF 'cd' becomes
            // 'ab', LF, 'cd'.
            if (!(ch == LF && i == start)) {
                // Drop the LF that follows a CR.
                if (ch == LF && lastCr + 1 == i) {
                } else {
                    cs[out++] = ch;
                }
            }
        }
        return out;
    }

    /**
     * Decode character entities in character data in place.
     *
     * @param cs    the buffer
     * @param start the position from which to look for entities
     * @param end   the end of the data
     * @return the new end of the data
     */
    private int decodeEntities(char[] cs, int start, int end) {

        // Decoding runs in two phases. The first scans without writing until an entity decodes, so
        // text without any decodable entity is left untouched; the second copies every later
        // character down to outEnd, decoding further entities as it goes.
        int outEnd = -1;
        int decoded = -1;

        // Emit initial characters
        int i = start;
        for (; i != end; ) {
            char ch = cs[i];
            i++;
            if (ch == '&') {

                // Find end of entity
                int j = i;
                // semi marks where the name ends: at a ';', which j then skips, at the first
                // character isEntityEnd accepts, which stays in the output, or at the end of the
                // data.
                int semi = end;
                for (; j != end; j++) {
                    char ch1 = cs[j];
                    if (ch1 == ';') {
                        semi = j;
                        j++;
                        break;
                    } else if (isEntityEnd(ch1)) {
                        semi = j;
                        break;
                    }
                }
                int entityOffset = i;
                int entityLength = semi - i;

                if ((decoded = lookupEntity(cs,
                        entityOffset, entityLength)) >= 0) {
                    // outEnd is the index of the '&', which the decoded character overwrites, and
                    // i moves past the entity.
                    outEnd = i - 1;
                    i = j;
                    break;
                }
            }
        }
        if (decoded >= 0) {
            cs[outEnd] = (char) decoded;
            outEnd++;
        } else {
            // With no decodable entity the caller's end stands and nothing has been written.
            return end;
        }

        // Emit remaining characters
        while (i != end) {
            int ch = cs[i];
            i++;
            if (ch == '&') {

                // Find end of entity
                int j = i;
                int semi = end;
                for (; j != end; j++) {
                    char ch1 = cs[j];
                    if (ch1 == ';') {
                        semi = j;
                        j++;
                        break;
                    } else if (isEntityEnd(ch1)) {
                        semi = j;
                        break;
                    }
                }
                int entityOffset = i;
                int entityLength = semi - i;

                // An unknown name leaves the '&' in the output and scanning continues after it, so
                // the name is copied as ordinary text; 'a&lt;b&zz;c' becomes 'a<b&zz;c'.
                if ((ch = lookupEntity(cs,
                        entityOffset, entityLength)) < 0) {
                    ch = '&';
                } else {
                   i = j;
                }
            }
            cs[outEnd] = (char) ch;
            outEnd++;
        }

        // outEnd is the new end of the data; characters between it and the old end keep their
        // previous values.
        return outEnd;
    }


    // Entity translation table

    /**
     * Find the character code of the entity described by the array
     * starting at a position and continuing for a specified length.
     *
     * @param start the start of the entity name
     * @param len   the length of the entity name
     * @return -1 if the entity is not recognized
     */
    private int lookupEntity(char[] cs, int start, int len) {

        int result = -1;

        // Names shorter than two characters never match, so '&x' stays literal, and a numeric
        // reference needs '#' plus at least one more character.
        if (len >= 2) {
            char ch;
            if (cs[start] == '#') {
                start++;
                len--;
                int radix = 10;
                // After '#', an 'x' or 'X' selects hexadecimal, so '#65' and '#x41' both give 65.
                if ((ch = cs[start]) == 'X' || ch == 'x') {
                    radix = 16;
                    start++;
                    len--;
                }
                String s = new String(cs, start, len);
                // Integer.parseInt accepts a leading sign, so '#-5' parses to a negative value,
                // which callers treat like an unknown entity; text that is not a number leaves
                // result at -1.
                try {
                    result = Integer.parseInt(s, radix);
                } catch (Exception e) {
                    // Not a number: result stays -1
                }
                // Numeric references from 128 through 159 go through mapC1Char and a tab reference
                // becomes a space; any other parsed number is used as the character code.
                if (128 <= result && result <= 159) {
                    result = mapC1Char(result);
                } else if (result == TAB) {
                    result = ' ';
                }
            } else {
                // Named entities are matched case-sensitively by namedEntityCode, so 'AMP' or 'Lt'
                // return -1.
                result = namedEntityCode(cs, start, len);
            }
        }

        return result;
    }

    /**
     * Map a numeric character reference in the range 128 to 159 through
     * a lookup table.
     *
     * @param code a value in the range 0x80 to 0x9F
     * @return the mapped character code, or the code itself if the table
     *         holds no entry for it
     */
    private static int mapC1Char(int code) {
        String table = "";
        int index = code - 128;
        if (index < 0 || index >= table.length()) {
            return code;
        }
        return table.charAt(index);
    }

    /**
     * Find the character code of the named entity described by the array
     * starting at a position and continuing for a specified length.
     *
     * @param start the start of the entity name
     * @param len   the length of the entity name
     * @return -1 if the entity is not recognized
     */
    private static int namedEntityCode(char[] cs, int start, int len) {
        // The lookup branches on the name length, then on the first character, then compares the
        // rest. A test such as 0 == ((ch1 ^ 'h') | (ch2 ^ 'i')) is zero only if every pair is
        // equal, so it checks several characters in one expression. Lengths outside 2 to 8 return
        // -1.
        switch (len) {
        // Two-character names; after the first character only ch1 is left to compare.
        case 2: {
            char ch1 = cs[start + 1];
            switch (cs[start]) {
            case 'M':
                if (ch1 == 'u') {
                    return 0x039c;
                }
                return -1; // Mu
            case 'N':
                if (ch1 == 'u') {
                    return 0x039d;
                }
                return -1; // Nu
            case 'P':
                if (ch1 == 'i') {
                    return 0x03a0;
                }
                return -1; // Pi
            case 'X':
                if (ch1 == 'i') {
                    return 0x039e;
                }
                return -1; // Xi
            case 'g':
                if (ch1 == 'e') {
                    return 0x2265;
                }
                if (ch1 == 't') {
                    return 0x003e;
                }
                return -1; // ge, gt
            case 'l':
                if (ch1 == 'e') {
                    return 0x2264;
                }
                if (ch1 == 't') {
                    return 0x003c;
                }
                return -1; // le, lt
            case 'm':
                if (ch1 == 'u') {
                    return 0x03bc;
                }
                return -1; // mu
            case 'n':
                if (ch1 == 'e') {
                    return 0x2260;
                }
                if (ch1 == 'i') {
                    return 0x220b;
                }
                if (ch1 == 'u') {
                    return 0x03bd;
                }
                return -1; // ne, ni, nu
            case 'o':
                if (ch1 == 'r') {
                    return 0x2228;
                }
                return -1; // or
            case 'p':
                if (ch1 == 'i') {
                    return 0x03c0;
                }
                return -1; // pi
            case 'x':
                if (ch1 == 'i') {
                    return 0x03be;
                }
                return -1; // xi
            default:
                return -1;
            }
        }
        // For some first letters the distinguishing character is tested first; 'amp', 'and' and
        // 'ang' are told apart by ch2 before ch1 is checked.
        case 3: {
            char ch1 = cs[start + 1];
            char ch2 = cs[start + 2];
            switch (cs[start]) {
            case 'C':
                if (0 == ((ch1 ^ 'h') | (ch2 ^ 'i'))) {
                    return 0x03a7;
                }
                return -1; // Chi
            case 'E':
                // 'ETH' and 'Eta' share the first letter, so the case of the second letter
                // separates them.
                if (ch1 == 'T') {
                    if (ch2 == 'H') {
                        return 0x00d0;
                    }
                    return -1; // ETH
                }
                if (ch1 == 't' && ch2 == 'a') {
                    return 0x0397;
                }
                return -1; // Eta
            case 'P':
                if (ch2 == 'i') {
                    if (ch1 == 'h') {
                        return 0x03a6;
                    }
                    if (ch1 == 's') {
                        return 0x03a8;
                    }
                }
                return -1; // Phi, Psi
            case 'R':
                if (0 == ((ch1 ^ 'h') | (ch2 ^ 'o'))) {
                    return 0x03a1;
                }
                return -1; // Rho
            case 'T':
                if (0 == ((ch1 ^ 'a') | (ch2 ^ 'u'))) {
                    return 0x03a4;
                }
                return -1; // Tau
            case 'a':
                if (ch2 == 'p') {
                    if (ch1 == 'm') {
                        return 0x0026;
                    }
                    return -1; // amp
                }
                if (ch2 == 'd') {
                    if (ch1 == 'n') {
                        return 0x2227;
                    }
                    return -1; // and
                }
                if (ch2 == 'g' && ch1 == 'n') {
                    return 0x2220;
                }
                return -1; // ang
            case 'c':
                if (ch1 == 'a') {
                    if (ch2 == 'p') {
                        return 0x2229;
                    }
                    return -1; // cap
                }
                if (ch1 == 'h') {
                    if (ch2 == 'i') {
                        return 0x03c7;
                    }
                    return -1; // chi
                }
                if (ch1 == 'u' && ch2 == 'p') {
                    return 0x222a;
                }
                return -1; // cup
            case 'd':
                if (0 == ((ch1 ^ 'e') | (ch2 ^ 'g'))) {
                    return 0x00b0;
                }
                return -1; // deg
            case 'e':
                if (ch1 == 't') {
                    if (ch2 == 'a') {
                        return 0x03b7;
                    }
                    if (ch2 == 'h') {
                        return 0x00f0;
                    }
                }
                return -1; // eta, eth
            case 'i':
                if (0 == ((ch1 ^ 'n') | (ch2 ^ 't'))) {
                    return 0x222b;
                }
                return -1; // int
            case 'l':
                if (ch1 == 'o') {
                    if (ch2 == 'z') {
                        return 0x25ca;
                    }
                    return -1; // loz
                }
                if (ch1 == 'r' && ch2 == 'm') {
                    return 0x200e;
                }
                return -1; // lrm
            case 'n':
                if (0 == ((ch1 ^ 'o') | (ch2 ^ 't'))) {
                    return 0x00ac;
                }
                return -1; // not
            case 'p':
                if (ch1 == 'h') {
                    if (ch2 == 'i') {
                        return 0x03c6;
                    }
                    return -1; // phi
                }
                if (ch1 == 'i') {
                    if (ch2 == 'v') {
                        return 0x03d6;
                    }
                    return -1; // piv
                }
                if (ch1 == 's' && ch2 == 'i') {
                    return 0x03c8;
                }
                return -1; // psi
            case 'r':
                if (ch1 == 'e') {
                    if (ch2 == 'g') {
                        return 0x00ae;
                    }
                    return -1; // reg
                }
                if (ch1 == 'h') {
                    if (ch2 == 'o') {
                        return 0x03c1;
                    }
                    return -1; // rho
                }
                if (ch1 == 'l' && ch2 == 'm') {
                    return 0x200f;
                }
                return -1; // rlm
            case 's':
                if (ch1 == 'h') {
                    if (ch2 == 'y') {
                        return 0x00ad;
                    }
                    return -1; // shy
                }
                if (ch1 == 'i') {
                    if (ch2 == 'm') {
                        return 0x223c;
                    }
                    return -1; // sim
                }
                if (ch1 == 'u') {
                    if (ch2 == 'b') {
                        return 0x2282;
                    }
                    if (ch2 == 'm') {
                        return 0x2211;
                    }
                    if (ch2 == 'p') {
                        return 0x2283;
                    }
                }
                return -1; // sub, sum, sup
            case 't':
                if (0 == ((ch1 ^ 'a') | (ch2 ^ 'u'))) {
                    return 0x03c4;
                }
                return -1; // tau
            case 'u':
                if (0 == ((ch1 ^ 'm') | (ch2 ^ 'l'))) {
                    return 0x00a8;
                }
                return -1; // uml
            case 'y':
                if (0 == ((ch1 ^ 'e') | (ch2 ^ 'n'))) {
                    return 0x00a5;
                }
                return -1; // yen
            case 'z':
                if (0 == ((ch1 ^ 'w') | (ch2 ^ 'j'))) {
                    return 0x200d;
                }
                return -1; // zwj
            default:
                return -1;
            }
        }
        // Four-character names; where many names share a first letter the switch moves to the
        // distinguishing position, the last character for names starting with 'c' and the third
        // for names starting with 's'.
        case 4: {
            char ch1 = cs[start + 1];
            char ch2 = cs[start + 2];
            char ch3 = cs[start + 3];
            switch (cs[start]) {
            case 'A':
                if (0 == ((ch1 ^ 'u') | (ch2 ^ 'm') | (ch3 ^ 'l'))) {
                    return 0x00c4;
                }
                return -1; // Auml
            case 'B':
                if (0 == ((ch1 ^ 'e') | (ch2 ^ 't') | (ch3 ^ 'a'))) {
                    return 0x0392;
                }
                return -1; // Beta
            case 'E':
                if (0 == ((ch1 ^ 'u') | (ch2 ^ 'm') | (ch3 ^ 'l'))) {
                    return 0x00cb;
                }
                return -1; // Euml
            case 'I':
                if (ch1 == 'o') {
                    if (0 == ((ch2 ^ 't') | (ch3 ^ 'a'))) {
                        return 0x0399;
                    }
                    return -1; // Iota
                }
                if (ch1 == 'u' && 0 == ((ch2 ^ 'm') | (ch3 ^ 'l'))) {
                    return 0x00cf;
                }
                return -1; // Iuml
            case 'O':
                if (0 == ((ch1 ^ 'u') | (ch2 ^ 'm') | (ch3 ^ 'l'))) {
                    return 0x00d6;
                }
                return -1; // Ouml
            case 'U':
                if (0 == ((ch1 ^ 'u') | (ch2 ^ 'm') | (ch3 ^ 'l'))) {
                    return 0x00dc;
                }
                return -1; // Uuml
            case 'Y':
                if (0 == ((ch1 ^ 'u') | (ch2 ^ 'm') | (ch3 ^ 'l'))) {
                    return 0x0178;
                }
                return -1; // Yuml
            case 'Z':
                if (0 == ((ch1 ^ 'e') | (ch2 ^ 't') | (ch3 ^ 'a'))) {
                    return 0x0396;
                }
                return -1; // Zeta
            case 'a':
                if (0 == ((ch1 ^ 'u') | (ch2 ^ 'm') | (ch3 ^ 'l'))) {
                    return 0x00e4;
                }
                return -1; // auml
            case 'b':
                if (ch1 == 'e') {
                    if (0 == ((ch2 ^ 't') | (ch3 ^ 'a'))) {
                        return 0x03b2;
                    }
                    return -1; // beta
                }
                if (ch1 == 'u' && 0 == ((ch2 ^ 'l') | (ch3 ^ 'l'))) {
                    return 0x2022;
                }
                return -1; // bull
            case 'c':
                // 'circ', 'cong', 'cent' and 'copy' end in different letters, so ch3 picks the
                // candidate before the middle letters are checked.
                switch (ch3) {
                case 'c':
                    if (0 == ((ch1 ^ 'i') | (ch2 ^ 'r'))) {
                        return 0x02c6;
                    }
                    return -1; // circ
                case 'g':
                    if (0 == ((ch1 ^ 'o') | (ch2 ^ 'n'))) {
                        return 0x2245;
                    }
                    return -1; // cong
                case 't':
                    if (0 == ((ch1 ^ 'e') | (ch2 ^ 'n'))) {
                        return 0x00a2;
                    }
                    return -1; // cent
                case 'y':
                    if (0 == ((ch1 ^ 'o') | (ch2 ^ 'p'))) {
                        return 0x00a9;
                    }
                    return -1; // copy
                default:
                    return -1;
                }
            case 'd':
                // 'dArr' and 'darr' share the trailing 'rr' and differ only in the case of ch1.
                if (0 == ((ch2 ^ 'r') | (ch3 ^ 'r'))) {
                    if (ch1 == 'A') {
                        return 0x21d3;
                    }
                    if (ch1 == 'a') {
                        return 0x2193;
                    }
                }
                return -1; // dArr, darr
            case 'e':
                if (ch1 == 'm') {
                    if (0 == ((ch2 ^ 's') | (ch3 ^ 'p'))) {
                        return 0x2003;
                    }
                    return -1; // emsp
                }
                if (ch1 == 'n') {
                    if (0 == ((ch2 ^ 's') | (ch3 ^ 'p'))) {
                        return 0x2002;
                    }
                    return -1; // ensp
                }
                if (ch1 == 'u') {
                    if (ch2 == 'm') {
                        if (ch3 == 'l') {
                            return 0x00eb;
                        }
                        return -1; // euml
                    }
                    if (ch2 == 'r' && ch3 == 'o') {
                        return 0x20ac;
                    }
                    return -1; // euro
                }
                return -1;
            case 'f':
                if (0 == ((ch1 ^ 'n') | (ch2 ^ 'o') | (ch3 ^ 'f'))) {
                    return 0x0192;
                }
                return -1; // fnof
            case 'h':
                if (0 == ((ch2 ^ 'r') | (ch3 ^ 'r'))) {
                    if (ch1 == 'A') {
                        return 0x21d4;
                    }
                    if (ch1 == 'a') {
                        return 0x2194;
                    }
                }
                return -1; // hArr, harr
            case 'i':
                if (ch1 == 'o') {
                    if (0 == ((ch2 ^ 't') | (ch3 ^ 'a'))) {
                        return 0x03b9;
                    }
                    return -1; // iota
                }
                if (ch1 == 's') {
                    if (0 == ((ch2 ^ 'i') | (ch3 ^ 'n'))) {
                        return 0x2208;
                    }
                    return -1; // isin
                }
                if (ch1 == 'u' && 0 == ((ch2 ^ 'm') | (ch3 ^ 'l'))) {
                    return 0x00ef;
                }
                return -1; // iuml
            case 'l':
                if (ch3 == 'r') {
                    if (ch2 == 'r') {
                        if (ch1 == 'A') {
                            return 0x21d0;
                        }
                        if (ch1 == 'a') {
                            return 0x2190;
                        }
                    }
                    return -1; // lArr, larr
                }
                if (ch3 == 'g' && 0 == ((ch1 ^ 'a') | (ch2 ^ 'n'))) {
                    return 0x2329;
                }
                return -1; // lang
            case 'm':
                if (0 == ((ch1 ^ 'a') | (ch2 ^ 'c') | (ch3 ^ 'r'))) {
                    return 0x00af;
                }
                return -1; // macr
            case 'n':
                if (ch1 == 'b') {
                    if (0 == ((ch2 ^ 's') | (ch3 ^ 'p'))) {
                        return 0x00a0;
                    }
                    return -1; // nbsp
                }
                if (ch1 == 's' && 0 == ((ch2 ^ 'u') | (ch3 ^ 'b'))) {
                    return 0x2284;
                }
                return -1; // nsub
            case 'o':
                if (ch3 == 'f') {
                    if (0 == ((ch1 ^ 'r') | (ch2 ^ 'd'))) {
                        return 0x00aa;
                    }
                    return -1; // ordf
                }
                if (ch3 == 'l') {
                    if (0 == ((ch1 ^ 'u') | (ch2 ^ 'm'))) {
                        return 0x00f6;
                    }
                    return -1; // ouml
                }
                if (ch3 == 'm' && 0 == ((ch1 ^ 'r') | (ch2 ^ 'd'))) {
                    return 0x00ba;
                }
                return -1; // ordm
            case 'p':
                if (ch1 == 'a') {
                    if (ch2 == 'r') {
                        if (ch3 == 'a') {
                            return 0x00b6;
                        }
                        if (ch3 == 't') {
                            return 0x2202;
                        }
                    }
                    return -1; // para, part
                }
                if (ch1 == 'e') {
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'p'))) {
                        return 0x22a5;
                    }
                    return -1; // perp
                }
                if (ch1 == 'r' && ch2 == 'o') {
                    if (ch3 == 'd') {
                        return 0x220f;
                    }
                    if (ch3 == 'p') {
                        return 0x221d;
                    }
                }
                return -1; // prod, prop
            case 'q':
                if (0 == ((ch1 ^ 'u') | (ch2 ^ 'o') | (ch3 ^ 't'))) {
                    return 0x0022;
                }
                return -1; // quot
            case 'r':
                if (ch1 == 'A') {
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'r'))) {
                        return 0x21d2;
                    }
                    return -1; // rArr
                }
                if (ch1 == 'a') {
                    if (ch2 == 'n') {
                        if (ch3 == 'g') {
                            return 0x232a;
                        }
                        return -1; // rang
                    }
                    if (ch2 == 'r' && ch3 == 'r') {
                        return 0x2192;
                    }
                    return -1; // rarr
                }
                if (ch1 == 'e' && 0 == ((ch2 ^ 'a') | (ch3 ^ 'l'))) {
                    return 0x211c;
                }
                return -1; // real
            case 's':
                switch (ch2) {
                case 'b':
                    if (0 == ((ch1 ^ 'u') | (ch3 ^ 'e'))) {
                        return 0x2286;
                    }
                    return -1; // sube
                case 'c':
                    if (0 == ((ch1 ^ 'e') | (ch3 ^ 't'))) {
                        return 0x00a7;
                    }
                    return -1; // sect
                case 'o':
                    if (0 == ((ch1 ^ 'd') | (ch3 ^ 't'))) {
                        return 0x22c5;
                    }
                    return -1; // sdot
                case 'p':
                    if (ch1 == 'u') {
                        // 'sup1', 'sup2', 'sup3' and 'supe' differ only in their last character.
                        switch (ch3) {
                        case '1':
                            return 0x00b9;
                        case '2':
                            return 0x00b2;
                        case '3':
                            return 0x00b3;
                        case 'e':
                            return 0x2287;
                        default:
                            return -1;
                        }
                    }
                    return -1; // sup1, sup2, sup3, supe
                default:
                    return -1;
                }
            case 'u':
                if (ch1 == 'A') {
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'r'))) {
                        return 0x21d1;
                    }
                    return -1; // uArr
                }
                if (ch1 == 'a') {
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'r'))) {
                        return 0x2191;
                    }
                    return -1; // uarr
                }
                if (ch1 == 'u' && 0 == ((ch2 ^ 'm') | (ch3 ^ 'l'))) {
                    return 0x00fc;
                }
                return -1; // uuml
            case 'y':
                if (0 == ((ch1 ^ 'u') | (ch2 ^ 'm') | (ch3 ^ 'l'))) {
                    return 0x00ff;
                }
                return -1; // yuml
            case 'z':
                if (ch1 == 'e') {
                    if (0 == ((ch2 ^ 't') | (ch3 ^ 'a'))) {
                        return 0x03b6;
                    }
                    return -1; // zeta
                }
                if (ch1 == 'w' && 0 == ((ch2 ^ 'n') | (ch3 ^ 'j'))) {
                    return 0x200c;
                }
                return -1; // zwnj
            default:
                return -1;
            }
        }
        // Five-character names, dispatched on the first character and then, for crowded first
        // letters, on a second or fourth character.
        case 5: {
            char ch1 = cs[start + 1];
            char ch2 = cs[start + 2];
            char ch3 = cs[start + 3];
            char ch4 = cs[start + 4];
            switch (cs[start]) {
            case 'A':
                switch (ch1) {
                case 'E':
                    if (0 == ((ch2 ^ 'l') | (ch3 ^ 'i') | (ch4 ^ 'g'))) {
                        return 0x00c6;
                    }
                    return -1; // AElig
                case 'c':
                    if (0 == ((ch2 ^ 'i') | (ch3 ^ 'r') | (ch4 ^ 'c'))) {
                        return 0x00c2;
                    }
                    return -1; // Acirc
                case 'l':
                    if (0 == ((ch2 ^ 'p') | (ch3 ^ 'h') | (ch4 ^ 'a'))) {
                        return 0x0391;
                    }
                    return -1; // Alpha
                case 'r':
                    if (0 == ((ch2 ^ 'i') | (ch3 ^ 'n') | (ch4 ^ 'g'))) {
                        return 0x00c5;
                    }
                    return -1; // Aring
                default:
                    return -1;
                }
            case 'D':
                if (0 == ((ch1 ^ 'e') | (ch2 ^ 'l') | (ch3 ^ 't') | (ch4 ^ 'a'))) {
                    return 0x0394;
                }
                return -1; // Delta
            case 'E':
                if (0 == ((ch1 ^ 'c') | (ch2 ^ 'i') | (ch3 ^ 'r') | (ch4 ^ 'c'))) {
                    return 0x00ca;
                }
                return -1; // Ecirc
            case 'G':
                if (0 == ((ch1 ^ 'a') | (ch2 ^ 'm') | (ch3 ^ 'm') | (ch4 ^ 'a'))) {
                    return 0x0393;
                }
                return -1; // Gamma
            case 'I':
                if (0 == ((ch1 ^ 'c') | (ch2 ^ 'i') | (ch3 ^ 'r') | (ch4 ^ 'c'))) {
                    return 0x00ce;
                }
                return -1; // Icirc
            case 'K':
                if (0 == ((ch1 ^ 'a') | (ch2 ^ 'p') | (ch3 ^ 'p') | (ch4 ^ 'a'))) {
                    return 0x039a;
                }
                return -1; // Kappa
            case 'O':
                if (ch1 == 'E') {
                    if (0 == ((ch2 ^ 'l') | (ch3 ^ 'i') | (ch4 ^ 'g'))) {
                        return 0x0152;
                    }
                    return -1; // OElig
                }
                if (ch1 == 'c') {
                    if (0 == ((ch2 ^ 'i') | (ch3 ^ 'r') | (ch4 ^ 'c'))) {
                        return 0x00d4;
                    }
                    return -1; // Ocirc
                }
                if (ch1 == 'm' && 0 == ((ch2 ^ 'e') | (ch3 ^ 'g') | (ch4 ^ 'a'))) {
                    return 0x03a9;
                }
                return -1; // Omega
            case 'P':
                if (0 == ((ch1 ^ 'r') | (ch2 ^ 'i') | (ch3 ^ 'm') | (ch4 ^ 'e'))) {
                    return 0x2033;
                }
                return -1; // Prime
            case 'S':
                if (0 == ((ch1 ^ 'i') | (ch2 ^ 'g') | (ch3 ^ 'm') | (ch4 ^ 'a'))) {
                    return 0x03a3;
                }
                return -1; // Sigma
            case 'T':
                if (ch1 == 'H') {
                    if (0 == ((ch2 ^ 'O') | (ch3 ^ 'R') | (ch4 ^ 'N'))) {
                        return 0x00de;
                    }
                    return -1; // THORN
                }
                if (ch1 == 'h' && 0 == ((ch2 ^ 'e') | (ch3 ^ 't') | (ch4 ^ 'a'))) {
                    return 0x0398;
                }
                return -1; // Theta
            case 'U':
                if (0 == ((ch1 ^ 'c') | (ch2 ^ 'i') | (ch3 ^ 'r') | (ch4 ^ 'c'))) {
                    return 0x00db;
                }
                return -1; // Ucirc
            case 'a':
                // 'alpha', 'aelig', 'asymp', 'aring', 'acirc' and 'acute' have distinct fourth
                // characters, which the switch uses first.
                switch (ch3) {
                case 'h':
                    if (0 == ((ch1 ^ 'l') | (ch2 ^ 'p') | (ch4 ^ 'a'))) {
                        return 0x03b1;
                    }
                    return -1; // alpha
                case 'i':
                    if (0 == ((ch1 ^ 'e') | (ch2 ^ 'l') | (ch4 ^ 'g'))) {
                        return 0x00e6;
                    }
                    return -1; // aelig
                case 'm':
                    if (0 == ((ch1 ^ 's') | (ch2 ^ 'y') | (ch4 ^ 'p'))) {
                        return 0x2248;
                    }
                    return -1; // asymp
                case 'n':
                    if (0 == ((ch1 ^ 'r') | (ch2 ^ 'i') | (ch4 ^ 'g'))) {
                        return 0x00e5;
                    }
                    return -1; // aring
                case 'r':
                    if (0 == ((ch1 ^ 'c') | (ch2 ^ 'i') | (ch4 ^ 'c'))) {
                        return 0x00e2;
                    }
                    return -1; // acirc
                case 't':
                    if (0 == ((ch1 ^ 'c') | (ch2 ^ 'u') | (ch4 ^ 'e'))) {
                        return 0x00b4;
                    }
                    return -1; // acute
                default:
                    return -1;
                }
            case 'b':
                if (0 == ((ch1 ^ 'd') | (ch2 ^ 'q') | (ch3 ^ 'u') | (ch4 ^ 'o'))) {
                    return 0x201e;
                }
                return -1; // bdquo
            case 'c':
                if (ch1 == 'e') {
                    if (0 == ((ch2 ^ 'd') | (ch3 ^ 'i') | (ch4 ^ 'l'))) {
                        return 0x00b8;
                    }
                    return -1; // cedil
                }
                if (ch1 == 'l') {
                    if (0 == ((ch2 ^ 'u') | (ch3 ^ 'b') | (ch4 ^ 's'))) {
                        return 0x2663;
                    }
                    return -1; // clubs
                }
                if (ch1 == 'r' && 0 == ((ch2 ^ 'a') | (ch3 ^ 'r') | (ch4 ^ 'r'))) {
                    return 0x21b5;
                }
                return -1; // crarr
            case 'd':
                if (ch1 == 'e' && 0 == ((ch2 ^ 'l') | (ch3 ^ 't') | (ch4 ^ 'a'))) {
                    return 0x03b4;
                }
                if (ch1 == 'i' && 0 == ((ch2 ^ 'a') | (ch3 ^ 'm') | (ch4 ^ 's'))) {
                    return 0x2666;
                }
                return -1; // delta, diams
            case 'e':
                switch (ch1) {
                case 'c':
                    if (0 == ((ch2 ^ 'i') | (ch3 ^ 'r') | (ch4 ^ 'c'))) {
                        return 0x00ea;
                    }
                    return -1; // ecirc
                case 'm':
                    if (0 == ((ch2 ^ 'p') | (ch3 ^ 't') | (ch4 ^ 'y'))) {
                        return 0x2205;
                    }
                    return -1; // empty
                case 'q':
                    if (0 == ((ch2 ^ 'u') | (ch3 ^ 'i') | (ch4 ^ 'v'))) {
                        return 0x2261;
                    }
                    return -1; // equiv
                case 'x':
                    if (0 == ((ch2 ^ 'i') | (ch3 ^ 's') | (ch4 ^ 't'))) {
                        return 0x2203;
                    }
                    return -1; // exist
                default:
                    return -1;
                }
            case 'f':
                if (0 == ((ch1 ^ 'r') | (ch2 ^ 'a') | (ch3 ^ 's') | (ch4 ^ 'l'))) {
                    return 0x2044;
                }
                return -1; // frasl
            case 'g':
                if (0 == ((ch1 ^ 'a') | (ch2 ^ 'm') | (ch3 ^ 'm') | (ch4 ^ 'a'))) {
                    return 0x03b3;
                }
                return -1; // gamma
            case 'i':
                switch (ch1) {
                case 'c':
                    if (0 == ((ch2 ^ 'i') | (ch3 ^ 'r') | (ch4 ^ 'c'))) {
                        return 0x00ee;
                    }
                    return -1; // icirc
                case 'e':
                    if (0 == ((ch2 ^ 'x') | (ch3 ^ 'c') | (ch4 ^ 'l'))) {
                        return 0x00a1;
                    }
                    return -1; // iexcl
                case 'm':
                    if (0 == ((ch2 ^ 'a') | (ch3 ^ 'g') | (ch4 ^ 'e'))) {
                        return 0x2111;
                    }
                    return -1; // image
                case 'n':
                    if (0 == ((ch2 ^ 'f') | (ch3 ^ 'i') | (ch4 ^ 'n'))) {
                        return 0x221e;
                    }
                    return -1; // infin
                default:
                    return -1;
                }
            case 'k':
                if (0 == ((ch1 ^ 'a') | (ch2 ^ 'p') | (ch3 ^ 'p') | (ch4 ^ 'a'))) {
                    return 0x03ba;
                }
                return -1; // kappa
            case 'l':
                switch (ch1) {
                case 'a':
                    if (0 == ((ch2 ^ 'q') | (ch3 ^ 'u') | (ch4 ^ 'o'))) {
                        return 0x00ab;
                    }
                    return -1; // laquo
                case 'c':
                    if (0 == ((ch2 ^ 'e') | (ch3 ^ 'i') | (ch4 ^ 'l'))) {
                        return 0x2308;
                    }
                    return -1; // lceil
                case 'd':
                    if (0 == ((ch2 ^ 'q') | (ch3 ^ 'u') | (ch4 ^ 'o'))) {
                        return 0x201c;
                    }
                    return -1; // ldquo
                case 's':
                    if (0 == ((ch2 ^ 'q') | (ch3 ^ 'u') | (ch4 ^ 'o'))) {
                        return 0x2018;
                    }
                    return -1; // lsquo
                default:
                    return -1;
                }
            case 'm':
                if (ch2 == 'a') {
                    if (0 == ((ch1 ^ 'd') | (ch3 ^ 's') | (ch4 ^ 'h'))) {
                        return 0x2014;
                    }
                    return -1; // mdash
                }
                if (ch2 == 'c') {
                    if (0 == ((ch1 ^ 'i') | (ch3 ^ 'r') | (ch4 ^ 'o'))) {
                        return 0x00b5;
                    }
                    return -1; // micro
                }
                if (ch2 == 'n' && 0 == ((ch1 ^ 'i') | (ch3 ^ 'u') | (ch4 ^ 's'))) {
                    return 0x2212;
                }
                return -1; // minus
            case 'n':
                if (ch1 == 'a') {
                    if (0 == ((ch2 ^ 'b') | (ch3 ^ 'l') | (ch4 ^ 'a'))) {
                        return 0x2207;
                    }
                    return -1; // nabla
                }
                if (ch1 == 'd') {
                    if (0 == ((ch2 ^ 'a') | (ch3 ^ 's') | (ch4 ^ 'h'))) {
                        return 0x2013;
                    }
                    return -1; // ndash
                }
                if (ch1 == 'o' && 0 == ((ch2 ^ 't') | (ch3 ^ 'i') | (ch4 ^ 'n'))) {
                    return 0x2209;
                }
                return -1; // notin
            case 'o':
                switch (ch1) {
                case 'c':
                    if (0 == ((ch2 ^ 'i') | (ch3 ^ 'r') | (ch4 ^ 'c'))) {
                        return 0x00f4;
                    }
                    return -1; // ocirc
                case 'e':
                    if (0 == ((ch2 ^ 'l') | (ch3 ^ 'i') | (ch4 ^ 'g'))) {
                        return 0x0153;
                    }
                    return -1; // oelig
                case 'l':
                    if (0 == ((ch2 ^ 'i') | (ch3 ^ 'n') | (ch4 ^ 'e'))) {
                        return 0x203e;
                    }
                    return -1; // oline
                case 'm':
                    if (0 == ((ch2 ^ 'e') | (ch3 ^ 'g') | (ch4 ^ 'a'))) {
                        return 0x03c9;
                    }
                    return -1; // omega
                case 'p':
                    if (0 == ((ch2 ^ 'l') | (ch3 ^ 'u') | (ch4 ^ 's'))) {
                        return 0x2295;
                    }
                    return -1; // oplus
                default:
                    return -1;
                }
            case 'p':
                if (ch1 == 'o') {
                    if (0 == ((ch2 ^ 'u') | (ch3 ^ 'n') | (ch4 ^ 'd'))) {
                        return 0x00a3;
                    }
                    return -1; // pound
                }
                if (ch1 == 'r' && 0 == ((ch2 ^ 'i') | (ch3 ^ 'm') | (ch4 ^ 'e'))) {
                    return 0x2032;
                }
                return -1; // prime
            case 'r':
                switch (ch1) {
                case 'a':
                    if (ch2 == 'q') {
                        if (0 == ((ch3 ^ 'u') | (ch4 ^ 'o'))) {
                            return 0x00bb;
                        }
                        return -1; // raquo
                    }
                    if (ch2 == 'd' && 0 == ((ch3 ^ 'i') | (ch4 ^ 'c'))) {
                        return 0x221a;
                    }
                    return -1; // radic
                case 'c':
                    if (0 == ((ch2 ^ 'e') | (ch3 ^ 'i') | (ch4 ^ 'l'))) {
                        return 0x2309;
                    }
                    return -1; // rceil
                case 'd':
                    if (0 == ((ch2 ^ 'q') | (ch3 ^ 'u') | (ch4 ^ 'o'))) {
                        return 0x201d;
                    }
                    return -1; // rdquo
                case 's':
                    if (0 == ((ch2 ^ 'q') | (ch3 ^ 'u') | (ch4 ^ 'o'))) {
                        return 0x2019;
                    }
                    return -1; // rsquo
                default:
                    return -1;
                }
            case 's':
                if (ch1 == 'b') {
                    if (0 == ((ch2 ^ 'q') | (ch3 ^ 'u') | (ch4 ^ 'o'))) {
                        return 0x201a;
                    }
                    return -1; // sbquo
                }
                if (ch1 == 'i') {
                    if (0 == ((ch2 ^ 'g') | (ch3 ^ 'm') | (ch4 ^ 'a'))) {
                        return 0x03c3;
                    }
                    return -1; // sigma
                }
                if (ch1 == 'z' && 0 == ((ch2 ^ 'l') | (ch3 ^ 'i') | (ch4 ^ 'g'))) {
                    return 0x00df;
                }
                return -1; // szlig
            case 't':
                // Five-character names starting with 't' are told apart by their third character,
                // as 'trade' and 'theta' are.
                switch (ch2) {
                case 'a':
                    if (0 == ((ch1 ^ 'r') | (ch3 ^ 'd') | (ch4 ^ 'e'))) {
                        return 0x2122;
                    }
                    return -1; // trade
                case 'e':
                    if (0 == ((ch1 ^ 'h') | (ch3 ^ 't') | (ch4 ^ 'a'))) {
                        return 0x03b8;
                    }
                    return -1; // theta
                case 'l':
                    if (0 == ((ch1 ^ 'i') | (ch3 ^ 'd') | (ch4 ^ 'e'))) {
                        return 0x02dc;
                    }
                    return -1; // tilde
                case 'm':
                    if (0 == ((ch1 ^ 'i') | (ch3 ^ 'e') | (ch4 ^ 's'))) {
                        return 0x00d7;
                    }
                    return -1; // times
                case 'o':
                    if (0 == ((ch1 ^ 'h') | (ch3 ^ 'r') | (ch4 ^ 'n'))) {
                        return 0x00fe;
                    }
                    return -1; // thorn
                default:
                    return -1;
                }
            case 'u':
                if (ch1 == 'c') {
                    if (0 == ((ch2 ^ 'i') | (ch3 ^ 'r') | (ch4 ^ 'c'))) {
                        return 0x00fb;
                    }
                    return -1; // ucirc
                }
                if (ch1 == 'p' && 0 == ((ch2 ^ 's') | (ch3 ^ 'i') | (ch4 ^ 'h'))) {
                    return 0x03d2;
                }
                return -1; // upsih
            default:
                return -1;
            }
        }
        // Six-character names; names such as 'Aacute', 'Agrave' and 'Atilde' share a first letter
        // and are separated by their second character.
        case 6: {
            char ch1 = cs[start + 1];
            char ch2 = cs[start + 2];
            char ch3 = cs[start + 3];
            char ch4 = cs[start + 4];
            char ch5 = cs[start + 5];
            switch (cs[start]) {
            case 'A':
                if (ch1 == 'a') {
                    if (0 == ((ch2 ^ 'c') | (ch3 ^ 'u') | (ch4 ^ 't') | (ch5 ^ 'e'))) {
                        return 0x00c1;
                    }
                    return -1; // Aacute
                }
                if (ch1 == 'g') {
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'a') | (ch4 ^ 'v') | (ch5 ^ 'e'))) {
                        return 0x00c0;
                    }
                    return -1; // Agrave
                }
                if (ch1 == 't') {
                    if (0 == ((ch2 ^ 'i') | (ch3 ^ 'l') | (ch4 ^ 'd') | (ch5 ^ 'e'))) {
                        return 0x00c3;
                    }
                    return -1; // Atilde
                }
                return -1;
            case 'C':
                if (0 == ((ch1 ^ 'c') | (ch2 ^ 'e') | (ch3 ^ 'd') | (ch4 ^ 'i') | (ch5 ^ 'l'))) {
                    return 0x00c7;
                }
                return -1; // Ccedil
            case 'D':
                if (0 == ((ch1 ^ 'a') | (ch2 ^ 'g') | (ch3 ^ 'g') | (ch4 ^ 'e') | (ch5 ^ 'r'))) {
                    return 0x2021;
                }
                return -1; // Dagger
            case 'E':
                if (ch1 == 'a') {
                    if (0 == ((ch2 ^ 'c') | (ch3 ^ 'u') | (ch4 ^ 't') | (ch5 ^ 'e'))) {
                        return 0x00c9;
                    }
                    return -1; // Eacute
                }
                if (ch1 == 'g') {
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'a') | (ch4 ^ 'v') | (ch5 ^ 'e'))) {
                        return 0x00c8;
                    }
                    return -1; // Egrave
                }
                return -1;
            case 'I':
                if (ch1 == 'a') {
                    if (0 == ((ch2 ^ 'c') | (ch3 ^ 'u') | (ch4 ^ 't') | (ch5 ^ 'e'))) {
                        return 0x00cd;
                    }
                    return -1; // Iacute
                }
                if (ch1 == 'g') {
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'a') | (ch4 ^ 'v') | (ch5 ^ 'e'))) {
                        return 0x00cc;
                    }
                    return -1; // Igrave
                }
                return -1;
            case 'L':
                if (0 == ((ch1 ^ 'a') | (ch2 ^ 'm') | (ch3 ^ 'b') | (ch4 ^ 'd') | (ch5 ^ 'a'))) {
                    return 0x039b;
                }
                return -1; // Lambda
            case 'N':
                if (0 == ((ch1 ^ 't') | (ch2 ^ 'i') | (ch3 ^ 'l') | (ch4 ^ 'd') | (ch5 ^ 'e'))) {
                    return 0x00d1;
                }
                return -1; // Ntilde
            case 'O':
                switch (ch1) {
                case 'a':
                    if (0 == ((ch2 ^ 'c') | (ch3 ^ 'u') | (ch4 ^ 't') | (ch5 ^ 'e'))) {
                        return 0x00d3;
                    }
                    return -1; // Oacute
                case 'g':
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'a') | (ch4 ^ 'v') | (ch5 ^ 'e'))) {
                        return 0x00d2;
                    }
                    return -1; // Ograve
                case 's':
                    if (0 == ((ch2 ^ 'l') | (ch3 ^ 'a') | (ch4 ^ 's') | (ch5 ^ 'h'))) {
                        return 0x00d8;
                    }
                    return -1; // Oslash
                case 't':
                    if (0 == ((ch2 ^ 'i') | (ch3 ^ 'l') | (ch4 ^ 'd') | (ch5 ^ 'e'))) {
                        return 0x00d5;
                    }
                    return -1; // Otilde
                default:
                    return -1;
                }
            case 'S':
                if (0 == ((ch1 ^ 'c') | (ch2 ^ 'a') | (ch3 ^ 'r') | (ch4 ^ 'o') | (ch5 ^ 'n'))) {
                    return 0x0160;
                }
                return -1; // Scaron
            case 'U':
                if (ch1 == 'a') {
                    if (0 == ((ch2 ^ 'c') | (ch3 ^ 'u') | (ch4 ^ 't') | (ch5 ^ 'e'))) {
                        return 0x00da;
                    }
                    return -1; // Uacute
                }
                if (ch1 == 'g') {
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'a') | (ch4 ^ 'v') | (ch5 ^ 'e'))) {
                        return 0x00d9;
                    }
                    return -1; // Ugrave
                }
                return -1;
            case 'Y':
                if (0 == ((ch1 ^ 'a') | (ch2 ^ 'c') | (ch3 ^ 'u') | (ch4 ^ 't') | (ch5 ^ 'e'))) {
                    return 0x00dd;
                }
                return -1; // Yacute
            case 'a':
                if (ch1 == 'a') {
                    if (0 == ((ch2 ^ 'c') | (ch3 ^ 'u') | (ch4 ^ 't') | (ch5 ^ 'e'))) {
                        return 0x00e1;
                    }
                    return -1; // aacute
                }
                if (ch1 == 'g') {
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'a') | (ch4 ^ 'v') | (ch5 ^ 'e'))) {
                        return 0x00e0;
                    }
                    return -1; // agrave
                }
                if (ch1 == 't') {
                    if (0 == ((ch2 ^ 'i') | (ch3 ^ 'l') | (ch4 ^ 'd') | (ch5 ^ 'e'))) {
                        return 0x00e3;
                    }
                    return -1; // atilde
                }
                return -1;
            case 'b':
                if (0 == ((ch1 ^ 'r') | (ch2 ^ 'v') | (ch3 ^ 'b') | (ch4 ^ 'a') | (ch5 ^ 'r'))) {
                    return 0x00a6;
                }
                return -1; // brvbar
            case 'c':
                if (ch1 == 'c') {
                    if (0 == ((ch2 ^ 'e') | (ch3 ^ 'd') | (ch4 ^ 'i') | (ch5 ^ 'l'))) {
                        return 0x00e7;
                    }
                    return -1; // ccedil
                }
                if (ch1 == 'u') {
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'r') | (ch4 ^ 'e') | (ch5 ^ 'n'))) {
                        return 0x00a4;
                    }
                    return -1; // curren
                }
                return -1;
            case 'd':
                if (ch1 == 'a') {
                    if (0 == ((ch2 ^ 'g') | (ch3 ^ 'g') | (ch4 ^ 'e') | (ch5 ^ 'r'))) {
                        return 0x2020;
                    }
                    return -1; // dagger
                }
                if (ch1 == 'i') {
                    if (0 == ((ch2 ^ 'v') | (ch3 ^ 'i') | (ch4 ^ 'd') | (ch5 ^ 'e'))) {
                        return 0x00f7;
                    }
                    return -1; // divide
                }
                return -1;
            case 'e':
                if (ch1 == 'a') {
                    if (0 == ((ch2 ^ 'c') | (ch3 ^ 'u') | (ch4 ^ 't') | (ch5 ^ 'e'))) {
                        return 0x00e9;
                    }
                    return -1; // eacute
                }
                if (ch1 == 'g') {
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'a') | (ch4 ^ 'v') | (ch5 ^ 'e'))) {
                        return 0x00e8;
                    }
                    return -1; // egrave
                }
                return -1;
            case 'f':
                // Names starting with 'f' are split by their last character first; 'frac14' and
                // 'frac34' pass the same prefix test and are then told apart by ch4.
                if (ch5 == 'l') {
                    if (0 == ((ch1 ^ 'o') | (ch2 ^ 'r') | (ch3 ^ 'a') | (ch4 ^ 'l'))) {
                        return 0x2200;
                    }
                    return -1; // forall
                }
                if (ch5 == '2') {
                    if (0 == ((ch1 ^ 'r') | (ch2 ^ 'a') | (ch3 ^ 'c') | (ch4 ^ '1'))) {
                        return 0x00bd;
                    }
                    return -1; // frac12
                }
                if (ch5 == '4') {
                    if (0 == ((ch1 ^ 'r') | (ch2 ^ 'a') | (ch3 ^ 'c'))) {
                        if (ch4 == '1') {
                            return 0x00bc;
                        } // frac14
                        if (ch4 == '3') {
                            return 0x00be;
                        } // frac34
                    }
                    return -1;
                }
                return -1;
            case 'h':
                if (ch2 == 'a') {
                    if (0 == ((ch1 ^ 'e') | (ch3 ^ 'r') | (ch4 ^ 't') | (ch5 ^ 's'))) {
                        return 0x2665;
                    }
                    return -1; // hearts
                }
                if (ch2 == 'l') {
                    if (0 == ((ch1 ^ 'e') | (ch3 ^ 'l') | (ch4 ^ 'i') | (ch5 ^ 'p'))) {
                        return 0x2026;
                    }
                    return -1; // hellip
                }
                return -1;
            case 'i':
                if (ch1 == 'a') {
                    if (0 == ((ch2 ^ 'c') | (ch3 ^ 'u') | (ch4 ^ 't') | (ch5 ^ 'e'))) {
                        return 0x00ed;
                    }
                    return -1; // iacute
                }
                if (ch1 == 'g') {
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'a') | (ch4 ^ 'v') | (ch5 ^ 'e'))) {
                        return 0x00ec;
                    }
                    return -1; // igrave
                }
                if (ch1 == 'q') {
                    if (0 == ((ch2 ^ 'u') | (ch3 ^ 'e') | (ch4 ^ 's') | (ch5 ^ 't'))) {
                        return 0x00bf;
                    }
                    return -1; // iquest
                }
                return -1;
            case 'l':
                if (ch1 == 'a') {
                    if (0 == ((ch2 ^ 'm') | (ch3 ^ 'b') | (ch4 ^ 'd') | (ch5 ^ 'a'))) {
                        return 0x03bb;
                    }
                    return -1; // lambda
                }
                if (ch1 == 'f') {
                    if (0 == ((ch2 ^ 'l') | (ch3 ^ 'o') | (ch4 ^ 'o') | (ch5 ^ 'r'))) {
                        return 0x230a;
                    }
                    return -1; // lfloor
                }
                if (ch1 == 'o') {
                    if (0 == ((ch2 ^ 'w') | (ch3 ^ 'a') | (ch4 ^ 's') | (ch5 ^ 't'))) {
                        return 0x2217;
                    }
                    return -1; // lowast
                }
                if (ch1 == 's') {
                    if (0 == ((ch2 ^ 'a') | (ch3 ^ 'q') | (ch4 ^ 'u') | (ch5 ^ 'o'))) {
                        return 0x2039;
                    }
                    return -1; // lsaquo
                }
                return -1;
            case 'm':
                if (0 == ((ch1 ^ 'i') | (ch2 ^ 'd') | (ch3 ^ 'd') | (ch4 ^ 'o') | (ch5 ^ 't'))) {
                    return 0x00b7;
                }
                return -1; // middot
            case 'n':
                if (0 == ((ch1 ^ 't') | (ch2 ^ 'i') | (ch3 ^ 'l') | (ch4 ^ 'd') | (ch5 ^ 'e'))) {
                    return 0x00f1;
                }
                return -1; // ntilde
            case 'o':
                switch (ch1) {
                case 'a':
                    if (0 == ((ch2 ^ 'c') | (ch3 ^ 'u') | (ch4 ^ 't') | (ch5 ^ 'e'))) {
                        return 0x00f3;
                    }
                    return -1; // oacute
                case 'g':
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'a') | (ch4 ^ 'v') | (ch5 ^ 'e'))) {
                        return 0x00f2;
                    }
                    return -1; // ograve
                case 's':
                    if (0 == ((ch2 ^ 'l') | (ch3 ^ 'a') | (ch4 ^ 's') | (ch5 ^ 'h'))) {
                        return 0x00f8;
                    }
                    return -1; // oslash
                case 't':
                    // 'otilde' and 'otimes' share 'ot' and are split by their last character
                    // before the rest is compared.
                    if (ch5 == 'e') {
                        if (0 == ((ch2 ^ 'i') | (ch3 ^ 'l') | (ch4 ^ 'd'))) {
                            return 0x00f5;
                        }
                        return -1; // otilde
                    }
                    if (ch5 == 's') {
                        if (0 == ((ch2 ^ 'i') | (ch3 ^ 'm') | (ch4 ^ 'e'))) {
                            return 0x2297;
                        }
                        return -1; // otimes
                    }
                    return -1;
                default:
                    return -1;
                }
            case 'p':
                if (ch1 == 'e') {
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'm') | (ch4 ^ 'i') | (ch5 ^ 'l'))) {
                        return 0x2030;
                    }
                    return -1; // permil
                }
                if (ch1 == 'l') {
                    if (0 == ((ch2 ^ 'u') | (ch3 ^ 's') | (ch4 ^ 'm') | (ch5 ^ 'n'))) {
                        return 0x00b1;
                    }
                    return -1; // plusmn
                }
                return -1;
            case 'r':
                if (ch1 == 'f') {
                    if (0 == ((ch2 ^ 'l') | (ch3 ^ 'o') | (ch4 ^ 'o') | (ch5 ^ 'r'))) {
                        return 0x230b;
                    }
                    return -1; // rfloor
                }
                if (ch1 == 's') {
                    if (0 == ((ch2 ^ 'a') | (ch3 ^ 'q') | (ch4 ^ 'u') | (ch5 ^ 'o'))) {
                        return 0x203a;
                    }
                    return -1; // rsaquo
                }
                return -1;
            case 's':
                if (ch1 == 'c') {
                    if (0 == ((ch2 ^ 'a') | (ch3 ^ 'r') | (ch4 ^ 'o') | (ch5 ^ 'n'))) {
                        return 0x0161;
                    }
                    return -1; // scaron
                }
                if (ch1 == 'i') {
                    if (0 == ((ch2 ^ 'g') | (ch3 ^ 'm') | (ch4 ^ 'a') | (ch5 ^ 'f'))) {
                        return 0x03c2;
                    }
                    return -1; // sigmaf
                }
                if (ch1 == 'p') {
                    if (0 == ((ch2 ^ 'a') | (ch3 ^ 'd') | (ch4 ^ 'e') | (ch5 ^ 's'))) {
                        return 0x2660;
                    }
                    return -1; // spades
                }
                return -1;
            case 't':
                // 'there4' and 'thinsp' are split by their final character before the remaining
                // letters are compared.
                if (ch5 == '4') {
                    if (0 == ((ch1 ^ 'h') | (ch2 ^ 'e') | (ch3 ^ 'r') | (ch4 ^ 'e'))) {
                        return 0x2234;
                    }
                    return -1; // there4
                }
                if (ch5 == 'p') {
                    if (0 == ((ch1 ^ 'h') | (ch2 ^ 'i') | (ch3 ^ 'n') | (ch4 ^ 's'))) {
                        return 0x2009;
                    }
                    return -1; // thinsp
                }
                return -1;
            case 'u':
                if (ch1 == 'a') {
                    if (0 == ((ch2 ^ 'c') | (ch3 ^ 'u') | (ch4 ^ 't') | (ch5 ^ 'e'))) {
                        return 0x00fa;
                    }
                    return -1; // uacute
                }
                if (ch1 == 'g') {
                    if (0 == ((ch2 ^ 'r') | (ch3 ^ 'a') | (ch4 ^ 'v') | (ch5 ^ 'e'))) {
                        return 0x00f9;
                    }
                    return -1; // ugrave
                }
                return -1;
            case 'w':
                if (0 == ((ch1 ^ 'e') | (ch2 ^ 'i') | (ch3 ^ 'e') | (ch4 ^ 'r') | (ch5 ^ 'p'))) {
                    return 0x2118;
                }
                return -1; // weierp
            case 'y':
                if (0 == ((ch1 ^ 'a') | (ch2 ^ 'c') | (ch3 ^ 'u') | (ch4 ^ 't') | (ch5 ^ 'e'))) {
                    return 0x00fd;
                }
                return -1; // yacute
            default:
                return -1;
            }
        }
        // Seven-character names; upper- and lower-case forms such as 'Epsilon' and 'epsilon' are
        // separate cases that compare the remaining letters the same way.
        case 7: {
            char ch1 = cs[start + 1];
            char ch2 = cs[start + 2];
            char ch3 = cs[start + 3];
            char ch4 = cs[start + 4];
            char ch5 = cs[start + 5];
            char ch6 = cs[start + 6];
            switch (cs[start]) {
            case 'E':
                if (0 == ((ch1 ^ 'p') | (ch2 ^ 's') | (ch3 ^ 'i') | (ch4 ^ 'l') | (ch5 ^ 'o') | (ch6 ^ 'n'))) {
                    return 0x0395;
                }
                return -1; // Epsilon
            case 'O':
                if (0 == ((ch1 ^ 'm') | (ch2 ^ 'i') | (ch3 ^ 'c') | (ch4 ^ 'r') | (ch5 ^ 'o') | (ch6 ^ 'n'))) {
                    return 0x039f;
                }
                return -1; // Omicron
            case 'U':
                if (0 == ((ch1 ^ 'p') | (ch2 ^ 's') | (ch3 ^ 'i') | (ch4 ^ 'l') | (ch5 ^ 'o') | (ch6 ^ 'n'))) {
                    return 0x03a5;
                }
                return -1; // Upsilon
            case 'a':
                if (0 == ((ch1 ^ 'l') | (ch2 ^ 'e') | (ch3 ^ 'f') | (ch4 ^ 's') | (ch5 ^ 'y') | (ch6 ^ 'm'))) {
                    return 0x2135;
                }
                return -1; // alefsym
            case 'e':
                if (0 == ((ch1 ^ 'p') | (ch2 ^ 's') | (ch3 ^ 'i') | (ch4 ^ 'l') | (ch5 ^ 'o') | (ch6 ^ 'n'))) {
                    return 0x03b5;
                }
                return -1; // epsilon
            case 'o':
                if (0 == ((ch1 ^ 'm') | (ch2 ^ 'i') | (ch3 ^ 'c') | (ch4 ^ 'r') | (ch5 ^ 'o') | (ch6 ^ 'n'))) {
                    return 0x03bf;
                }
                return -1; // omicron
            case 'u':
                if (0 == ((ch1 ^ 'p') | (ch2 ^ 's') | (ch3 ^ 'i') | (ch4 ^ 'l') | (ch5 ^ 'o') | (ch6 ^ 'n'))) {
                    return 0x03c5;
                }
                return -1; // upsilon
            default:
                return -1;
            }
        }
        // 'thetasym' is the only eight-character name in this table.
        case 8: {
            char ch1 = cs[start + 1];
            char ch2 = cs[start + 2];
            char ch3 = cs[start + 3];
            char ch4 = cs[start + 4];
            char ch5 = cs[start + 5];
            char ch6 = cs[start + 6];
            char ch7 = cs[start + 7];
            switch (cs[start]) {
            case 't':
                if (0 == ((ch1 ^ 'h') | (ch2 ^ 'e') | (ch3 ^ 't') | (ch4 ^ 'a') | (ch5 ^ 's') | (ch6 ^ 'y') | (ch7 ^ 'm'))) {
                    return 0x03d1;
                }
                return -1; // thetasym
            default:
                return -1;
            }
        }
        // Longer names fall here and are reported as unknown.
        default:
            return -1;
        }
    }
}
