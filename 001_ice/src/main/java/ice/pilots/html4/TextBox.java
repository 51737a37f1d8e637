package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.JavaVersion;
import ice.util.alg.Bidi;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.BreakIterator;
import java.util.Vector;

import javax.accessibility.AccessibleText;

/**
 * A displayed box containing text. 
 */
class TextBox extends CSSBox {

    private Font font = null;

    /** ice.pilots.html4.testallglyphs: if true, try to find a font that can
        show all glyphs in the box.
     */
    private final static boolean testAllGlyphs;

    /** Construct a new text box from the DNode. */
    TextBox(DTextNode node, CSSLayout doc) {
	super(doc);
	this.node = node;
    }
    
    /** Releases the calculated break positions. */
    void dispose() {
	super.dispose();	
	breakPositions = null;
    }
		
    /** Determine if this block contains any characters. Should not be
        confused with the computed empty status of an inline box line. */
    boolean isEmpty() {
	return node.isEmpty();
    }

    /** Get the text node this text box represents. */
    DNode getDomNode() {
	return node;
    }

    /** Call to this method calculates layout.
     */
    int calcBreaks() {
	// spaceWidth doubles as the "already laid out" flag. If a font reports a zero-width space,
	// layoutText() runs again on every call.
	if (spaceWidth == 0) layoutText();
	return numBreaks;
    }

    /** Returns the calculated breaks. calcBreaks() should be called
	previous to this.
     */
    int getBreaks(int [] breaks, int offset) {
	// The breaks array must have room for numBreaks entries starting at offset. Calling this
	// before calcBreaks() fails because breakPositions is still null.
	System.arraycopy(breakPositions, 0, breaks, offset, numBreaks);
	return numBreaks;
    }

    /**
     * Adds a highlighted character range to this box.
     */
    public void highlightArea(int from, int to) {
	if (highlights == null) {
	    highlights = new Vector();
	}
	HighlightRange range = new HighlightRange(from, to);
	highlights.addElement(range);
    }

    public void clearHighlights() {
	if (highlights != null) {
	    highlights.removeAllElements();
	}
    }

    /**
     * Descent and ascent information is needed by the parent InlineBox to
     * create LineBoxes. Empty boxes that are not preformatted report 0.
     */
    long getChunkDescentAscent(int start_index, int num_chrs, LineBox lb) {
	if (!node.isPre && isEmpty()) return 0;

	return wrapDescentAscent(descent, ascent, lineHeight);
    }

    /** Layout the text text and calculate the breaking points.
     */
    private final void layoutText() {
	// Text inside an element with tagId 10 and directionFlag 1 is reversed in place before it is
	// measured. Every width computed below therefore describes the reversed text.
	DNode n = parentBox.element;
	if (n != null)
	    if (n.tagId == 10 && parentBox.css.directionFlag == CSSAttribs.DIR_RTL_SET)
		node.reverseText();

	css = parentBox.css;
	font = css.getFont();
	FontMetrics fm = css.getFontMetrics();
	// Picking a tested font can replace the style font. Metrics are fetched again afterwards so
	// the widths match the font that is painted.
	if (testAllGlyphs) {
	    font = css.getTestedFont(node.text, 0, node.text.length);
	    fm = css.getFontMetrics();
	}

	// With misc bit 4 set, no break opportunities are recorded and the whole box becomes one
	// chunk.
	if ((css.misc & CSSAttribs.MISC_NOWRAP) != 0) {
	    numBreaks = 0;
	} else {
	    numBreaks = node.numBreaks;
	}
	
	breakPositions = new int[numBreaks];
	char [] text = node.text;
	int [] breakOffset = node.breakOffset; 
	
	descent = fm.getDescent();
	ascent  = fm.getAscent();

	// fix font_size, to ensure that ascent and descent works
	long asc_desc = calculateCompressedFontSize(ascent, descent, css);
	descent = unwrapDescent(asc_desc);
	ascent  = unwrapAscent(asc_desc);
	lineHeight = calculateLineHeight(css);
	spaceWidth = fm.charWidth(' ');

	int dx = 0;
	// Preformatted text is measured character by character from the cached width table. A
	// character outside the table is measured with FontMetrics. A newline adds 1 pixel so each
	// break gets a distinct position.
	if (node.isPre) {
	    int[] W = css.getFontCharWidths();
	    int start = 0;
	    for (int i = 0; i < numBreaks; i++) {
		// Get index of first char in this section.
		int last = breakOffset[i];
		// A negative breakOffset carries a break flag. Its absolute value is the character index.
		if (last < 0) 
		    last = -last;
		// Width char offset by char offset.
		for (int j = start; j < last; j++) {
		    if (text[j] >= W.length)
			dx += fm.charWidth(text[j]); 
		    else if (text[j] == '\n')
			dx += 1;
		    else			
			dx += W[ (int) text[j] ];
		}
		// If break, add a zero break width.
		if (breakOffset[i] < 0)
		    breakPositions[i] = -dx;
		else
		    breakPositions[i] = dx;
		// move to new start.
		start = last;
	    }

	    // The tail after the last break adds no break entry but is part of totalWidth. This loop
	    // has no newline case, so a tail newline takes its table width.
	    for (int i = start; i < text.length; i++) {
		if (text[i] >= W.length)
		    dx += fm.charWidth(text[i]); 
		else
		    dx += W[ (int) text[i] ];
	    }
	    totalWidth = dx;
	} else {	// not preformatted.
	    int start = 0;
	    for (int i = 0; i < numBreaks; i++) {		
		// Get index of first char in this section.
		int last = breakOffset[i];
		if (last < 0) 
		    last = -last;
		dx += fm.charsWidth(text, start, last - start);		
		if (breakOffset[i] < 0)
		    breakPositions[i] = -dx;
		else
		    breakPositions[i] = dx;
		// move to new start.
		start = last;
	    }
	    // totalWidth is measured in one call, so it can differ slightly from the sum of the
	    // per-section widths above.
	    totalWidth = fm.charsWidth(text, 0, text.length);
	}
    }

    // Derive ascent and descent from the font size unless the fonts
    // report them correctly.
    static final long calculateCompressedFontSize(
				int ascent, int descent, CSSAttribs attribs) {
	if (!fontsReportCorrectly) {
	    // This first value is font_size * descent / (ascent + descent), which is the descent
	    // share. That is why this branch passes it in the first, descent, slot. Example: font_size
	    // 16, ascent 12, descent 4 gives round(16/4) = 4 and 12, so descent is 5 and ascent 13
	    // after the +1 padding. A zero descent makes the float division infinite and yields 0.
	    ascent = Math.round(attribs.font_size / (1.0f + (float) ascent / descent));
	    descent = attribs.font_size - ascent;
	    ascent  += 1;
	    descent += 1;
	    return wrapDescentAscent(ascent, descent, 0);
	} else {
	    return wrapDescentAscent(descent, ascent, 0);
	}
    }

    static int calculateLineHeight(CSSAttribs attribs) {
	int lineHeight = 0;
	// Bit 0x200000 marks line_height as a percentage of font_size. For example, 150 at 16px gives
	// 24. Otherwise line_height is already in pixels.
	if ((attribs.percentage_flag & CSSAttribs.PERCENTAGE_LINE_HEIGHT) > 0) {
	    lineHeight = (attribs.line_height * attribs.font_size) / 100;
	} else {
	    lineHeight = attribs.line_height;
	}
	return lineHeight;
    }
		
    // ========================================================================
    //      CODE TO SUPPORT AccessibleText
    // ========================================================================

    /** Get the count (characters, words, etc) of my child boxes. This 
	call does not recurse down the content tree.
	@param reqd The type of count (AccessibleText.CHARACTER, WORD
	or SENTENCE) requested
	@param p The count encountered so far in p.x; it is advanced by
	this box's count.
    */
    public int getCount(int reqd, Point p) {
	switch (reqd) {
	    case AccessibleText.CHARACTER:
		// bump up the total count and return my local length
		_startingCharOffset = p.x;
		p.x += node.text.length;
		return node.text.length;

	    case AccessibleText.WORD:
		// bump up the total count and return my local length
		_startingWordOffset = p.x;
		// need word iterator for count						
		if (wordIterator == null) {	
		    BreakIterator wi = node.doc.getWordIterator();
		    if (wi != null)
			wordIterator = (BreakIterator) wi.clone(); 
		    else
			wordIterator = BreakIterator.getWordInstance();
		    String str = new String(node.text);
		    wordIterator.setText(str);
		    wordIterator.first();
		    wordCount = countWords(wordIterator, node.text);
		}
		p.x += wordCount;
		return wordCount;

	    case AccessibleText.SENTENCE:
		// bump up the total count and return my local length
		_startingSentenceOffset = p.x;
		// need sentence iterator for count						
		if (sentenceIterator == null) {
		    String str = new String(node.text);
		    sentenceIterator = BreakIterator.getSentenceInstance();
		    sentenceIterator.setText(str);
		    sentenceIterator.first();
		    while (sentenceIterator.next() != BreakIterator.DONE)
			sentenceCount++;
		    if (wordCount == 0)
			sentenceCount = 0;
		}
		p.x += sentenceCount;
		return sentenceCount;

	    default:
		throw new ice.util.UnsupportedOperationException(
				"Unsupported Access type: " + reqd);
	}
    }

    /** find the object that contains a given index in the current text
	of the document.
	@param reqd The type of index (AccessibleText.CHARACTER, WORD
	or SENTENCE).
	@param which The requested index.
	@param p The count encountered so far in p.x.
	@return The value null is returned if this object does not
	contain/represent the <code>which</code> index.
    */
    CSSBox findChildByIndex_r(int reqd, int which, Point p) {

	switch (reqd) {
	    case AccessibleText.CHARACTER:
		// bump up the total count and return my local length
		_startingCharOffset = p.x;
		p.x += node.text.length;
		if (_startingCharOffset <= which && which < p.x) {
		    return this;
		}
		break;

	    case AccessibleText.WORD:
		// bump up the total count and return my local length
		_startingWordOffset = p.x;
		p.x += wordCount;
		if (_startingWordOffset <= which && which < p.x) {
		    return this;
		}
		break;

	    case AccessibleText.SENTENCE:
		// bump up the total count and return my local length
		_startingSentenceOffset = p.x;
		p.x += sentenceCount;
		if (_startingSentenceOffset <= which && which < p.x) {
		    return this;
		}
		break;

	    default:
		break; // nothing to do
	}
	
	return null;
    }
		    
    /** Get the text of the nth locale object in me. 
     */
    String getText(int how, int num, AccessPosition ap) {
	int len = node.text.length;
	int begin = 0, end = 0;

	switch (how) {
	    case AccessibleText.CHARACTER:	
		ap._characterInDoc = num;
		// The document-wide index is converted to a local index. It must fall inside this box, or
		// the array access throws.
		begin = num - _startingCharOffset;
		ap._wordInDoc = _startingWordOffset + getWordFromCharIdx(begin);
		ap._sentenceInDoc = _startingSentenceOffset + getSentenceFromCharIdx(begin);
		return String.valueOf(node.text[begin]);

	    case AccessibleText.WORD:
		// return the text of the word
		int wordIdx = num - _startingWordOffset;
		// wordIdx equal to wordCount is accepted. charIndexOfWord() then maps it to text.length,
		// which gives an empty string.
		if (wordIdx > wordCount) {
		    return null;
		}

		begin = charIndexOfWord(wordIdx);
		end = wordIdx < wordCount ? charIndexOfWord(wordIdx + 1) : begin;
		ap._wordInDoc = num;		    
		ap._characterInDoc = _startingCharOffset + begin;
		ap._sentenceInDoc = _startingSentenceOffset + getSentenceFromCharIdx(begin);
	   	return String.valueOf(node.text, begin, end-begin);	       

	    case AccessibleText.SENTENCE:
		// return the text of the sentence
		if (sentenceIterator == null) {	
		    String str = new String(node.text);
		    sentenceIterator = BreakIterator.getSentenceInstance();
		    sentenceIterator.setText(str);
		}

		int sentenceIdx = num - _startingSentenceOffset;
		sentenceIterator.first();
		// The iterator is reset before each next(n) call so that both boundaries are counted from
		// the start of the text.
		begin = sentenceIterator.next(sentenceIdx);
		sentenceIterator.first();
		int e = sentenceIterator.next(sentenceIdx + 1);

		ap._characterInDoc = _startingCharOffset + begin;
		ap._sentenceInDoc = num;		    
		ap._wordInDoc = _startingWordOffset + getWordFromCharIdx(begin);

	   	return String.valueOf(node.text, begin, e-begin);	       

	    default:
		throw new ice.util.UnsupportedOperationException("Unsupported Access type: " + how);	
	}
    }

    int getStartingCharacterOffset() {	
	return _startingCharOffset;
    }

    /** @param wordIdx index of the required word. @return index into the
	text array that points to the beginning of that word.
    */
    private int charIndexOfWord(int wordIdx) {

	// One past the last word maps to the end of the text, so the end of the last word can be
	// computed like any other.
	if (wordIdx == wordCount)
	    return node.text.length;

	int key = 0;
	wordIterator.first();

	// Iterator boundaries that land on a space or on , . ? ! are skipped, so word n starts at a
	// letter. This matches the counting rule in countWords().
	for (int i = 0; i < wordIdx; i++) {
	    key = wordIterator.next();
	    char val = node.text[key];
	    while (val == ' ' || val == ',' || val == '.' 
			|| val == '?' || val == '!') {
		key = wordIterator.next();
		val = node.text[key];
	    }
	}
	return key;
    }

    private int countWords(BreakIterator bi, char[] text) {

	int count = 0;
	int first = 0;  

	// A run of boundaries that fall on separator characters counts as a single word. Boundaries at
	// text.length are not inspected.
	while ((first = bi.next()) != BreakIterator.DONE) {

	    // simple check to be sure invalid spaces not marked as actual breaks 
	    if (first < text.length && (text[first] == ' ' || text[first] == ',' 
					|| text[first] == '.' || text[first] == '?'
					|| text[first] == '!')) {
	        while (first < text.length && (text[first] == ' ' || text[first] == ',' 
					|| text[first] == '.' || text[first] == '?'
					|| text[first] == '!')) {
		    first = bi.next();
		}
	    }

	    count++;
	} 
	return count;
    }

    /** return char idx into the text for a given word index */
    public int getCharIndexOfWordRelative(int which) {
	// word 0 points to the entire text
	if (which == 0) return 0;
	// if not requesting the "entire" text - return actual start of word if
	// within range else -1
	return which < wordCount ? charIndexOfWord(which) : -1;
    }

    // convenience method
    public int getCharIndexOfWordAbsolute(int which) {
	return getCharIndexOfWordRelative(which - _startingWordOffset);
    }
    
    /**
     * This is quadratic: each probe restarts the word iterator. The result is the word whose start
     * is the last one at or before charIdx.
     */
    int getWordFromCharIdx(int charIdx) {
	int wordIdx = 0;
	for (int i = 0; i < wordCount; i++) {
	    wordIdx = charIndexOfWord(i);
	    if (wordIdx > charIdx) {
		return i - 1;
	    }
	}

	if (charIdx <= node.text.length) {
	    return wordCount-1;
	}

	Debug.trace("Char index out of range searching for word? " + charIdx);
	return -1;
    }

    int getSentenceFromCharIdx(int charIdx) {
	int sentenceIdx = 0;
	int sentenceB = 0;
	int sentenceE = node.text.length;

	// need to get the sentenceCount	
	if (sentenceIterator == null) {	
	    getCount(AccessibleText.SENTENCE, new Point());
	}

	// A single sentence needs no iterator walk. Any index that matches no sentence also returns 0.
	if (sentenceCount == 1)
	    return 0;

	for (int i = 0; i < sentenceCount; i++) {
	    sentenceIterator.first();
	    sentenceB = sentenceIterator.next(i);
	    if (i < sentenceCount - 1)
		sentenceE = sentenceIterator.next();
	    else
		sentenceE = node.text.length;
	    if (charIdx >= sentenceB &&  charIdx < sentenceE) {
		return i;
	    }
	}

	if (charIdx >= sentenceE) {
	    Debug.trace("Char index out of range searching for sentence? " + charIdx);
	}

	return 0;
    }
    
   /** A call to this method paints the indicated chunk of this block
       on the specified Graphics.

       @param g The Graphics to paint the chunk on.
       @param offset_x The x offset where we should start painting on
       the Graphics.
       @param num_chrs The width in pixels of the chunk to paint.
       @param lb The parent line box
       @param extra Extra spacing; not used here.  */	   
    void paintChunk(Graphics g, int offset_x, int num_chrs, LineBox lb, int extra) {

	css = parentBox.css;
	int height = ascent + descent;
        
	// Background and borders are skipped for empty text and when the parent has type 1.
	if ((!isEmpty()) && parentBox.getType() != 1) {
	    // paint background & border
	    int x = offset_x;
	    int w = num_chrs;
	    int dy = css.padding_top + css.padding_bottom;

	    if (offset_x == 0) {
		x -= css.padding_left;
		w -= x;
	    }	

	    if (offset_x + num_chrs == totalWidth) {
                w += css.padding_right;
	    }

	    paintBackground(g, g.getClipBounds(), 
                            x, 
                            0 - css.padding_top, 
                            w,
                            height + dy, 0);	    

            if (offset_x == 0) {
                x -= css.border_left_width;
		w += css.border_left_width;
            }	
            if (offset_x + num_chrs == totalWidth) {
		w += css.border_right_width;	    
            }	

            // Borders are drawn here only when the text is the parent's sole child.
            if (!((InlineBox) parentBox).hasMoreThanOneChild()) {
                paintBorders(g, g.getClipBounds(), 
                            x, 
                            -css.padding_top - css.border_top_width,
                            w,
                            height + dy + css.border_top_width + css.border_bottom_width, 
                            css.border_top_width > 0 && css.border_top_style != 8, 
                            css.border_bottom_width > 0 && css.border_bottom_style != 8, 
                            css.border_left_width > 0 && css.border_left_style != 8 && offset_x == 0, 
                            css.border_right_width > 0 && css.border_right_style != 8 && offset_x + num_chrs == totalWidth);
            }
	}

	// take no action if not visible
	if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0) return;

	// scan to find the PRINTED starting and ending points.
	int ini_char = 0;
	int end_char = node.text.length;
	int breakIdx = 0;
	if (offset_x != 0) {
	    // The chunk start is found by matching offset_x against the absolute break positions. If
	    // nothing matches, the scan restarts from break 0.
	    for (breakIdx = 0; breakIdx < numBreaks; breakIdx++) {
		int dx = breakPositions[breakIdx];
		if ((dx < 0 && dx == -offset_x) || (dx >= 0 && dx == offset_x)) {
		    ini_char = node.breakOffset[breakIdx];
		    if (ini_char < 0) ini_char = -ini_char;
		    break;
		} 
	    }	    
	}

	// handle case where we couldn't find a matching break.
	if (breakIdx == numBreaks) { 
	    breakIdx = 0;
	}

	if (offset_x + num_chrs != totalWidth) {
	    // find the true ending point for this paragraph and adjust end_char if necessary
	    for (; breakIdx < numBreaks; breakIdx++) {
		int dx = breakPositions[breakIdx];
		if ((dx < 0 && dx == -(offset_x + num_chrs)) ||
		    (dx >= 0 && dx == offset_x + num_chrs)) {
		    end_char = node.breakOffset[breakIdx];
		    if (end_char < 0) end_char = -end_char;
		    // Check to ensure that we aren't chopping of a space or newline at the end
		    // of this word box.
		    char ch = node.text[end_char - 1];
		    // A trailing space or newline is dropped from the painted range so it does not extend
		    // past the chunk.
		    if (ch == ' ' || ch == '\n') end_char--;
		    break;
		} 
	    }
	} else if (numBreaks > 0 && breakPositions[numBreaks - 1] == -totalWidth)
	    end_char--;

	// A chunk with no printable characters paints nothing.
	if (ini_char >= end_char) {	
	    return;
	}
		
	if (g.getFont() != font) {
	    g.setFont(font);  
	}

	boolean gotSpecialCase = false;

	// highlight the box according to attributes
	if (cssLayout.isSelection() && cssLayout.isInSelection(node)) {
	    // Check for the start or end of the selection inside this box.
	    if (cssLayout.getStartContainer() == node || cssLayout.getEndContainer() == node) {
		// When the selection starts or ends in this box, the full text is drawn normally first.
		// The selected part is overpainted further below.
		gotSpecialCase = true;
		g.setColor(css.color);
	    } else {
		g.setColor(cssLayout.getSelectionBackground());
		g.fillRect(offset_x, 0, num_chrs, height);
		g.setColor(cssLayout.getSelectionColor());
	    }
	} else
	    g.setColor(css.color);

	char [] text = node.text;
	// Before Java 1.2, or for a non-zero charset, text is reordered by Bidi and drawn glyph by
	// glyph.
	if (!unicodeSupported && node.doc.charsetId != 0) {
	    drawBidiChars(g, ini_char, end_char, offset_x, ascent);    
	} else {
	    g.drawChars(text, ini_char, end_char - ini_char, offset_x, ascent);    
	}

	// underline
	if ((css.text_decoration & CSSAttribs.DECORATION_UNDERLINE) != 0) {
	    int y = height - 2;
	    g.drawLine(offset_x, y, offset_x + num_chrs, y);
	}
	// overline
	if ((css.text_decoration & CSSAttribs.DECORATION_OVERLINE) != 0) {
	    int y = 1;
	    g.drawLine(offset_x, y, offset_x + num_chrs, y);
	}
	// line-through
	if ((css.text_decoration & CSSAttribs.DECORATION_LINE_THROUGH) != 0) {
	    int y = Math.round(height * 0.5f);
	    g.drawLine(offset_x, y, offset_x + num_chrs, y);
	}

	if ( (css.misc & CSSAttribs.MISC_OUTLINE) != 0) {
	    cssLayout.outlinePainter.addRectangle(this, 
			    offset_x, 
			    0,
			    num_chrs,
			    height);
	}


	Graphics clonedGraphic = null;
	
	int newStart = ini_char;
	int newEnd   = end_char;
	int rectStart = offset_x;
	int rectEnd   = offset_x + num_chrs; 
	int highlightStart = rectStart;
	int x = offset_x;
	int y = 0;
	int w = num_chrs;
	int h = height;

	FontMetrics fm = css.getFontMetrics();

	// paint the highlighted ranges
	if (highlights != null && highlights.size() > 0) {
	    HighlightRange range = null;
	    for (int i = 0; i < highlights.size(); i++) {
		range = (HighlightRange) highlights.elementAt(i);
		int newFrom = range.getHighlightStart();
		int newTo   = range.getHighlightEnd();  
	
		if (newTo < ini_char || newFrom > end_char) {
		    // do nothing - off the top and bottom
		} else {
		    if (newFrom > ini_char) {
			int dx   = pxLocationFromChrIndex(text, node.breakOffset, breakPositions, newFrom, fm, node.isPre);
			highlightStart = dx;
		    } else {
			newFrom = ini_char;
			highlightStart = rectStart;
		    }

		    if (newTo <= end_char) {
			int dx = pxLocationFromChrIndex(text, node.breakOffset, breakPositions, newTo, fm, node.isPre);
			rectEnd = dx;	  
		    } else {
			newTo = end_char;
			rectEnd = offset_x + num_chrs;
		    }

		    // now do the highlight
		    w = rectEnd - highlightStart;
		    // One clipped copy of the Graphics serves every highlight. The full chunk is redrawn,
		    // but only the clipped span shows the highlight colors.
		    if (clonedGraphic == null)
			clonedGraphic = g.create();
		    clonedGraphic.setClip(highlightStart,y,w,h);
		    clonedGraphic.setColor(cssLayout.getHighlightBackground());
		    clonedGraphic.fillRect(highlightStart,y,w,h);
		    clonedGraphic.setColor(cssLayout.getHighlightColor());
		    if (!unicodeSupported && node.doc.charsetId != 0) {
			drawBidiChars(clonedGraphic, ini_char, end_char, offset_x, ascent);    
		    } else {
			clonedGraphic.drawChars(text, ini_char, end_char - ini_char, offset_x, ascent);    
		    }
		}
	    }
	}

	// Paint the selected part of the text when the selection starts or
	// ends inside this box.
	if (gotSpecialCase) {
	    ini_char = newStart;
	    end_char = newEnd;   
	    rectStart = x;
	    rectEnd   = x + num_chrs;

	    // Check for the start or end of the selection inside this box.
	    if (cssLayout.getStartContainer() == node) {
		// Selection offsets are document-wide character indices, so they are made local by
		// subtracting this box's start.
		newStart = cssLayout.getSelectionStart() - _startingCharOffset;
		// adjust
		if (newStart < end_char) {
		    if (newStart > ini_char) {
			int dx   = pxLocationFromChrIndex(text, node.breakOffset, breakPositions, newStart,fm,node.isPre);
			rectStart = dx;
		    } else {
			newStart = ini_char;
		    }

		}
	    }

	    if (cssLayout.getEndContainer() == node) {
		newEnd = cssLayout.getSelectionEnd() - _startingCharOffset;
		// adjust
		if (newEnd > ini_char) {
		    if (newEnd < end_char) {
			int dx = pxLocationFromChrIndex(text, node.breakOffset, breakPositions, newEnd,fm,node.isPre);
			rectEnd = dx;	  
		    } else {
			newEnd = end_char;
		    }

		}
	    }

	    if (newStart < newEnd) {

		w = rectEnd - rectStart;

		// hilite the new values
		if (clonedGraphic == null)
		    clonedGraphic = g.create();
		clonedGraphic.setClip(rectStart,y,w,h);
		clonedGraphic.setColor(cssLayout.getSelectionBackground());
		clonedGraphic.fillRect(rectStart,y,w,h);
		clonedGraphic.setColor(cssLayout.getSelectionColor());
		if (!unicodeSupported && node.doc.charsetId != 0) {
		    drawBidiChars(clonedGraphic, ini_char, end_char, offset_x, ascent);    
		} else {
		    clonedGraphic.drawChars(text, ini_char, end_char - ini_char, offset_x, ascent);  
		}
	    }
	}

	// The copy must be disposed, and only the copy. g belongs to the caller.
	if (clonedGraphic != null) {
	    clonedGraphic.dispose();
	}

	if (graphicExtension != null)
	    graphicExtension.addonTextProcessing(g, this, num_chrs, height, offset_x);
    }


    /**
     * Get the current line number to which the incoming y position
     * corresponds.
     */
    public int getRenderedLineNumber(int y) {
	int line = 0;
	// This guards against division by zero when the font metrics are empty.
	if ((ascent + descent) > 0)
	    line = y / (ascent + descent);
	return line;
    }


    
    // Determine the character index at the given x position.
    int getCharacterIndex(int x, boolean start) {
	int begin = findStartingBreakIdxFromArray(
			breakPositions, x);
	int letterIdx;

	if (node.isPre) {
	    letterIdx = fastChrIndexFromPx(
			    node.text, node.breakOffset, breakPositions, begin, x);	
	} else {
	    letterIdx = charIndexFromPxMeasured(
			    node.text, node.breakOffset, breakPositions, begin, x);  	
	}

	// For an end position, the index is one past the character under x.
	if (start) return ( letterIdx );
	else	   return ( letterIdx + 1);
    }
    

    // ========================================================================
    //      END CODE TO SUPPORT AccessibleText
    // ========================================================================

    
    /** given an x pixel, find the index of the first entry in the array
	of pixel positions whose absolute value is equal to or greater
	than the x value.
    */
    int findStartingBreakIdxFromArray(int [] measuredBreaks, int x) {
	int begin = 0;
	// short cut out special case
	if (measuredBreaks.length == 0)  {
	    return 0;
	}

	int last = Math.abs(
		    measuredBreaks[ measuredBreaks.length - 1]);
	// we at the end of all these boxes
	if (x < 0 || x > last) {
	    return 0;
	}

	if (x < measuredBreaks[0]) {    
	    return 0;
	}

	for (begin = 0; ; begin++) {
	    if (Math.abs(measuredBreaks[ begin]) >= x)
		break;
	}

	return begin;
    }


  /** Find pixel-accurate character location for this x. Tries to use
    cached character widths to speed up the process.  */
  int fastChrIndexFromPx(
	char[] _text,  int[] _breakOffsets,
	int[] _breakPxList, int start_break_index, int pixel) {

    int pixel_measured = 0;
    char[] text = _text;
    int startCharIndex = 0;
    int charIdx = 0;
    
    if (_breakOffsets.length == 0) {
      charIdx = startCharIndex = 0;
    } else if (start_break_index == 0) { // we're at front of line box, just count
				     // until we reach px
      charIdx = startCharIndex = 0;
    } else if (Math.abs(_breakPxList[start_break_index - 1]) == pixel) {
      // found exactly the right index
      return Math.abs(_breakOffsets[start_break_index - 1]);
    } else {
      // found a start index -- count over until we find pixel
      startCharIndex = Math.abs(_breakOffsets[start_break_index - 1]);
      charIdx = startCharIndex;
      pixel_measured = _breakPxList[start_break_index - 1];
    }

    int[] W = css.getFontCharWidths();			       
    FontMetrics metrics = css.getFontMetrics();

    // ensure that this whole thing never returns 0 touching
    // a position < pixel_measured
    if (pixel_measured < 0) pixel_measured = -pixel_measured;
    
    int last_pixel_measured = pixel_measured;

    for (; charIdx <= (text.length - 1); charIdx ++) {
	if (text[charIdx] >= W.length) {
	    pixel_measured += metrics.charWidth(text[charIdx]);
	} else if (text[charIdx] == '\n') {
	    pixel_measured += 1;
	} else {
	    pixel_measured += W[(int)text[charIdx]];
	}

	// This returns the first character whose right edge reaches the pixel. If no character does,
	// it returns 0.
	if (last_pixel_measured <= pixel && pixel_measured >= pixel) {
	    return charIdx;
	} else {
	    last_pixel_measured = pixel_measured;
	}
    } 

    // couldn't find a match by measuring -- abandon now
    return 0;
  }
    
    
/** Find pixel-accurate character location for this x. Start at an
    estimated position and measure the text width until it crosses
    over the pixel.  */
private int charIndexFromPxMeasured(char[] _text,
				    int[] _breakOffsets,
				    int[] _breakPxList, int break_index, 
				    int pixel) {

  FontMetrics metrics = css.getFontMetrics();

  int _prevChrStartIdx = 0;   // character index in text[]
  char[] text = _text;
  int pixel_measured = 0;

  float ratio;
  int count = 0;
  int last_m = 0;
  int start = 0;

  if (break_index > 0) {
    // estimate the starting character from the preceding break
    int curg = Math.abs(_breakPxList[break_index]);
    int prev = Math.abs(_breakPxList[break_index-1]);
    
    ratio = (float) (curg - prev) / curg;
    start = Math.min(text.length, Math.round(Math.abs(_breakOffsets[break_index - 1]) * (1.0f + ratio)));
  } 
  
  last_m = metrics.charsWidth(text, 0, start);

  // The scan walks forward or backward from the estimate until two consecutive widths straddle the
  // pixel. Going past the end returns the last index.
  int dir = +1;
  if (last_m > pixel) dir = -1;
  
  for (count = start + dir; ; count += dir, last_m = pixel_measured) {
    if (count > text.length) {
      return text.length - 1;
    }

    pixel_measured = metrics.charsWidth(text, 0, count);

    // check if measured crossed over the x
    if (pixel_measured <= pixel && last_m >= pixel) return count;
    if (pixel_measured >= pixel && last_m <= pixel) return count - 1;
  }
}

    /** Find the pixel location of the character at chrStartIdx.
	Preformatted text is measured from the preceding break using the
	cached character widths.  */
    int pxLocationFromChrIndex(
	char[] _text, int[] _breakOffsets,
	int[] _breakPxList, int chrStartIdx, FontMetrics fontMetrics,
        boolean isPreWrapped) {
	int px = 0;
	char[] text = _text;
	int startChr   = 0;
	
	// negative index
	if (chrStartIdx < 0) {
	    return 0;
	}
      
	// invalid letter passed in
	if (chrStartIdx > text.length) {
	    if (_breakPxList.length > 0) {
		px = _breakPxList[_breakPxList.length - 1];
	    } else {
		px = fontMetrics.charsWidth(text, 0, text.length - 1);
	    }
	    return px;
	}

	// The character index is searched in the break offsets array itself, which yields the break
	// just at or after it.
	int start_break_index = findStartingBreakIdxFromArray(_breakOffsets, chrStartIdx);

	// we found a starting index
	if (start_break_index > 0 && _breakPxList.length > start_break_index) {
	    startChr   = Math.abs(_breakOffsets[start_break_index - 1]);
	    px         = Math.abs(_breakPxList[start_break_index - 1]);
	} 

	// Preformatted text is summed from the preceding break's pixel using the width table. Other
	// text is measured from the start in one call.
	if (isPreWrapped) {
	    int[] W = css.getFontCharWidths();			       
	    for (; startChr < chrStartIdx; startChr ++) {		
		if (text[startChr] >= W.length) {
		    px += fontMetrics.charWidth(text[startChr]);
		} else if (text[startChr] == '\n') {
		    px += 1;
		} else {
		    px += W[text[startChr]];
		}
	    }
	} else {
		// move to the measured area.
	    px = fontMetrics.charsWidth(text, 0, chrStartIdx);
	}
	
	return px;
    }

    // Find the bounding box of this text by adding the offsets of the
    // parent boxes up to the containing block box.
    void findBoundingBox(Rectangle bounding_box) {
    
	int _boundingX = 0;
	_boundingX     += this.ox;
    
	CSSBox parent_box = this.parentBox;
    
	// The walk climbs to the nearest box of type 1. On the way it adds the offsets, margins,
	// borders and padding of inline (type 0) boxes, and text_indent for other boxes.
	while (parent_box.parentBox != null) {
	    // Add the parent's offset to our offset if we reach
	    // an inline box
	    if (parent_box.getType() == 0) {
		_boundingX  += parent_box.css.margin_left + 
		    parent_box.css.border_left_width +
		    parent_box.css.padding_left;
		_boundingX  += parent_box.ox;
	    } else {
		_boundingX  += parent_box.css.text_indent;
	    }

	    // If conjunction with a block box, record and return
	    if (parent_box.getType() == 1) {
		BlockBox bb = (BlockBox)parent_box;

		// note the assumption here that the incoming bounding box represents a rectangle
		// that has "all" located x positions in it.
		bb.recordBoundingBoxForInline(bounding_box, _boundingX, totalWidth);

		// We did not find the containing chunk of text, so we
		// do a total calculation instead.
		if (bounding_box.width == 0) {
		    bounding_box.height = bounding_box.width = 
			bounding_box.y = bounding_box.x = 0;
		    bb.findBoundingBox(bounding_box);
		}
		else if (parent_box.css.position != 126 &&
			 parent_box.css.position != 6) {
		    Point origin = new Point();
		    CSSBox pp = parent_box.parentBox;
		    if (pp != null)
			pp.findAbsolutePosition(origin);
		
		    bounding_box.x += origin.x;
		    bounding_box.y += origin.y;
		}

		break;
	    }

	    // We start as an inline box and climb up the parents
	    // until we find the block parent.
	    parent_box = parent_box.parentBox;
	}
    } 

    /** Draw bidirectional text one character at a time.
    */
    private void drawBidiChars(Graphics g, int from, int to, int x, int asc) {
	char[] bidiChars = Bidi.createBidi(node.doc.charsetId, node.text, 
					   from, to).getChars();

	if (bidiChars != null) {
	    FontMetrics fm = g.getFontMetrics();
	    int dx = x;
	    // Glyphs are placed one by one with their own advance widths, so the reordered string
	    // keeps its per-character spacing.
	    for (int i=0; i<bidiChars.length; i++) {
		g.drawChars(bidiChars, i, 1, dx, asc);
		dx += fm.charWidth(bidiChars[i]);
	    }

	}
    }

    char[] getText() {
	return node.text;
    }


    /*********************************************************************/
    /*				FIELDS                               */

    private DTextNode node;

    /**
     * Each entry is the running pixel width of the text up to the matching breakOffset entry, and
     * it carries the same sign as that entry. A negative value marks a break point, so always
     * compare by absolute value.
     */
    private int [] breakPositions;  // note (!) negative means break point 
    /**
     * Zero means the text has not been laid out yet; calcBreaks() tests this before calling
     * layoutText().
     */
    private int spaceWidth = 0;
    private int descent;
    private int ascent;
    private int lineHeight;
    private Vector highlights;

    private static boolean fontsReportCorrectly;

    private boolean unicodeSupported = JavaVersion.isV12orGreater();

    // ----- Fields used by AccessibleText implementation ---------
    private BreakIterator  sentenceIterator; // Accessible text: sentence iterator
    private BreakIterator  wordIterator;     // Accessible text: word       iterator
    private int 	   sentenceCount;    // the # of sentences in this text
    private int 	   wordCount;        // the # of words in this text

    // ----- end of fields used by AccessibleText implementation ---------
    private static ExternalCSSBoxAssist graphicExtension = null;

    static {
        // Glyph testing is on by default but is always off before Java 1.2.
        boolean res = Defs.sysPropertyBoolean("ice.pilots.html4.testallglyphs", true);
	if (!JavaVersion.isV12orGreater()) res = false;
        testAllGlyphs = res;

	String ge = Defs.property("ice.pilots.html4.GraphicExtension");
	if (ge != null)
	    try {
		// A failure to load the extension is only logged. Painting then runs without
		// addonTextProcessing.
		graphicExtension = (ExternalCSSBoxAssist) Class.forName(ge).newInstance();
	    } catch (Exception e) {
		Debug.p("Exception occured loading graphic extension class:" + e);
	    }

	fontsReportCorrectly = Defs.sysPropertyBoolean("ice.pilots.html4.fontsReportCorrectly");
    }
}
