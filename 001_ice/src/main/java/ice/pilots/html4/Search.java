/*
 * Finds each occurrence of a search string in the rendered text of a document and moves the
 * layout's selection from match to match. The visible text boxes are walked in order and their
 * characters copied into one flat buffer, with a table of where each text node's characters begin;
 * this is redone whenever the document's mutation counter has moved. A search scans that buffer
 * character by character, or goes through the layout's word level in whole-word mode, and stores
 * each hit as a start/end character range. findNext and findPrevious step through the ranges, and
 * select maps a range back to text nodes and offsets for the layout. Changing the text, case or
 * whole-word option marks the stored matches stale so the next search rebuilds them.
 */
package ice.pilots.html4;

import java.util.Vector;

public class Search {

    private DDocument document;
    private CSSLayout layout;

    /**
     * Mutation counter of the document when the flat text was last built; a different value makes
     * find and searchWords rebuild it first.
     */
    private int mutationCount = 0;

    private char[] searchChars;
    /**
     * Lowercased search text, compared against lowercased document characters when case is
     * ignored.
     */
    private char[] lowerSearchChars;

    private boolean wholeWord = false;
    private boolean matchCase = false;

    /**
     * Flat copy of the visible text; only the first docLength characters hold data, the rest is
     * spare capacity.
     */
    private char[] docText;
    private int docLength;

    private int textNodeCount;

    private String searchText;

    private boolean highlightSearches;

    /**
     * HighlightRange entries in document order, each a start and end character index into the flat
     * text.
     */
    private Vector matches;
    private int matchIndex;
    /**
     * Set once navigation has run past the last or before the first match, so the next step in
     * either direction wraps around.
     */
    private boolean atEnd;
    /**
     * False whenever the text or an option has changed since the matches were computed.
     */
    private boolean searchValid;

    /**
     * Caps on stored matches: 10000 for the character search, 500 for the whole-word search.
     */
    private final int MAX_MATCHES = 10000;
    private final int MAX_WORD_MATCHES = 500;

    private final int INITIAL_CAPACITY = 30;
    private final int CAPACITY_INCREMENT = 200;

    Search(DDocument document, CSSLayout layout)
    {
	this.document = document;
	this.layout = layout;

	matches = new Vector(INITIAL_CAPACITY, CAPACITY_INCREMENT);
        initDocumentText();
    }

    /**
     * Clears selection and highlights in the layout and drops every match, resetting navigation;
     * searchDocument calls it before recomputing.
     */
    public void dispose()
    {
	layout.clearSelection();
	layout.clearHighlights();

	matchIndex = 0;
	matches.removeAllElements();
	atEnd = false;
    }

    public void setSearchPosToStart()
    {
        matchIndex = 0;
        if (matches.size() > 0)
            select(0);
        atEnd = false;
    }

    public void setWholeWordSearch(boolean wholeWord)
    {
	// Only a real change invalidates results, so setting the same value again keeps the current
	// match position.
	if (wholeWord != this.wholeWord)
            searchValid = false;
	this.wholeWord = wholeWord;
    }

    public boolean getWholeWordSearch()
    {
	return wholeWord;
    }

    public void setHightlightSearches(boolean value)
    {
	highlightSearches = value;
    }

    public boolean isHighlightSearches()
    {
	return highlightSearches;
    }

    public void setSearchText(String searchText)
    {
	// A null text is ignored and an unchanged text keeps existing matches; otherwise both the
	// exact and lowercase arrays are refreshed.
	if ((searchText != null) &&
	      !searchText.equals(this.searchText)) {
            searchValid = false;
	    this.searchText = searchText;
	    searchChars = searchText.toCharArray();
	    lowerSearchChars = searchText.toLowerCase().toCharArray();
	}
    }

    public String getSearchText()
    {
	return searchText;
    }

    public void setMatchCase(boolean matchCase)
    {
	if (matchCase != this.matchCase)
            searchValid = false;
	this.matchCase = matchCase;
    }

    public boolean getMatchCase()
    {
	return matchCase;
    }

    public int searchDocument()
    {
	return searchDocument(true);
    }

    public int searchDocument(boolean selectFirstMatch)
    {
	// No search text has been set yet, so nothing is searched.
	if (searchChars == null)
	    return 0;

        // Stale results are discarded and recomputed; valid ones are reused and matchIndex is
        // kept.
        if (!searchValid) {
	    dispose();

	    if (wholeWord)
		searchWords();
	    else
		find();
        }

        if (matches.size() > 0 && selectFirstMatch)
            select(matchIndex);

        // Runs on every call, so turning highlighting on or off takes effect even when matches are
        // reused.
        applyHighlights();

	return matches.size();
    }

    public boolean findNext()
    {
        if (!searchValid)
            return (searchDocument() > 0);

	if (matches.size() > 0) {
	    // After running off the end, -1 makes the increment below select match 0. Example: with 3
	    // matches at index 2, one call clears the selection and returns false, the next selects
	    // match 0.
	    if (atEnd) {
		matchIndex = -1;
		atEnd = false;
	    }
	    if (matchIndex < matches.size() - 1) {
		select(++matchIndex);
		return true;
	    }
	    atEnd = true;
	    layout.clearSelection();
	    return false;
	}
	return false;
    }

    public boolean findPrevious()
    {
        if (!searchValid) {
            // Searching without selecting lets the last match, not the first, become current.
            int count = searchDocument(false);
            if (count > 0) {
                matchIndex = count-1;
                select(matchIndex);
            }
            return (count > 0);
        }

	if (matches.size() > 0) {
	    if (atEnd) {
		// Using size makes the decrement below select the last match when wrapping backwards.
		matchIndex = matches.size();
		atEnd = false;
	    }
	    if (matchIndex > 0) {
		select(--matchIndex);
		return true;
	    }
	    atEnd = true;
	    layout.clearSelection();
	    return false;
	}
	return false;
    }

    private void find()
    {
	// This could be made faster via a suffix tree.

	if (searchChars.length == 0)
	    return;

	if (document.getMutation() != mutationCount)
	    initDocumentText();

	int location = 0;
	int limit = 0;

	// Plain scan from every start position; the bound keeps i + j below docLength. Example:
	// docLength 10 and a 3-character pattern tries positions 0 to 7. Overlapping hits are all
	// kept, so "aa" in "aaa" matches at 0 and 1.
	for (int i = 0; i <= docLength - searchChars.length; i++) {
	    int j;

	    if (matchCase) {
		for (j = 0; j < searchChars.length; j++)
		    if (docText[i + j] != searchChars[j])
			break;
	    }
	    else {
		for (j = 0; j < searchChars.length; j++)
		    if (Character.toLowerCase(docText[i + j])
			  != lowerSearchChars[j])
			break;
	    }

	    // j reaches the pattern length only when no character mismatched.
	    if (j == searchChars.length) {
		HighlightRange range = new HighlightRange(i, i+searchChars.length);
		matches.addElement(range);

		if (matches.size() >= MAX_MATCHES)
		    break;
	    }
	}

        searchValid = true;
    }

    private void searchWords()
    {
	if (document.getMutation() != mutationCount)
	    initDocumentText();

	// Leading and trailing blanks of the search text are dropped, and an all-blank pattern finds
	// nothing.
	String pattern = (new String(searchChars)).trim();

	if (pattern.equals(""))
	    return;

	// level 2 is the word level
	int count = layout.getCount(2);
	String word = null;
	AccessPosition pos = new AccessPosition();

	for (int i = 0; i < count; i++) {
	    // getText fills pos with the word's document character position, used below as the range
	    // start.
	    word = layout.getText(2, i, pos, true).trim();

	    // Trailing punctuation is stripped so "end." can match "end".
	    while (word.length() > 0 &&
		    isPunctuation(word.charAt(word.length()-1)))
		word = word.substring(0, word.length()-1);

	    // Each leading character removed moves the start forward one, so the range covers just the
	    // word. Example: "(word" at character 40 becomes "word" at 41.
	    while (word.length() > 0 && isPunctuation(word.charAt(0))) {
		word = word.substring(1, word.length());
		pos._characterInDoc += 1;
	    }

	    // The whole word must equal the pattern, so text inside longer words never matches.
	    if ((!matchCase && word.equalsIgnoreCase(pattern))
		  || (matchCase && word.equals(pattern))) {

		HighlightRange range =
		    new HighlightRange(pos._characterInDoc,
			pos._characterInDoc + word.length());

		matches.addElement(range);

		if (matches.size() >= MAX_WORD_MATCHES)
		    break;
	    }
	}

        searchValid = true;
    }

    private void applyHighlights()
    {
	if (highlightSearches) {
	    int size = matches.size();

	    for (int i = 0; i < size; i++) {
		HighlightRange range = (HighlightRange)matches.elementAt(i);
		layout.defineHighlight(
		    range.getHighlightStart(), range.getHighlightEnd());
	    }
	}
	else {
	    layout.clearHighlights();
	}
    }

    /**
     * Characters trimmed from either end of a layout word before comparison in whole-word mode.
     */
    private boolean isPunctuation(char ch)
    {
	return (ch == '.' || ch == '"' || ch == ',' || ch == '!' || ch == '?'
	    || ch == '&' || ch == '/' || ch == '|' || ch == ';' || ch == '-'
	    || ch == '_' || ch == '+' || ch == '=' || ch == '~' || ch == '*'
	    || ch == '+' || ch == '@' || ch == '#' || ch == '$' || ch == '^'
	    || ch == '`' || ch == '%' || ch == '(' || ch == '{' || ch == '['
	    || ch == '}' || ch == ']' || ch == ')');
    }

    private void select(int index)
    {
	if (index < matches.size()) {
	    HighlightRange range = (HighlightRange)matches.elementAt(index);
	    select(range.getHighlightStart(), range.getHighlightEnd());
	}
    }

    /**
     * Converts flat-text offsets back to a text node and offset for each end by scanning the node
     * table. The start needs start < offset + length, while the end also accepts equality, so an
     * end just past a node's last character still lands in a node; when several nodes qualify the
     * later one wins. Nothing is selected if either end is not found.
     */
    private final void select(int start, int end)
    {
	DTextNode startTextNode = null;
	DTextNode endTextNode = null;
	int startOffset = 0;
	int endOffset = 0;

	for (int i = 0; i < textNodeCount; i++) {
	    DTextNode chunk = textNodes[i];
	    int offset = nodeOffsets[i];

	    if (start >= offset && start < offset + chunk.text.length) {
		startTextNode = chunk;
		startOffset = start - offset;
	    }

	    if (end >= offset && end <= offset + chunk.text.length) {
		endTextNode = chunk;
		endOffset = end - offset;
	    }
	}

	if (startTextNode != null && endTextNode != null)
	    layout.select(startTextNode, startOffset, endTextNode, endOffset);
    }

    /*
     * Associate text chunks with the document they came from so that
     * text indices can be converted into location <=> node info for
     * purposes of scrolling and highlighting.
     */

    private int[] nodeOffsets;
    /**
     * Parallel tables: textNodes[i] is the DOM text node of the i-th collected box and
     * nodeOffsets[i] the index of its first character in docText; only textNodeCount entries are
     * used.
     */
    private DTextNode[] textNodes;

    private final void initDocumentText()
    {
	// Recording the counter here is what lets later searches tell whether this snapshot is stale.
	mutationCount = document.getMutation();
	docText = new char[1024];
	docLength = 0;
	nodeOffsets = new int[16];
	textNodes = new DTextNode[16];
	textNodeCount = 0;

	// Without a document element or its box the text stays empty and every search finds nothing.
	DNode topElement = (DNode)document.getDocumentElement();
	if (topElement != null) {
		CSSBox topBox = layout.findCSSBox(topElement);
		if (topBox != null)
		    collectText(topBox);
	}
    }

  /**
   * Depth-first walk appending visible text in box order. Containers recurse into each child,
   * except a float box, which contributes only its first child. A text box counts only when its
   * visibility bit is set; its DOM node and the current docLength are recorded, then its
   * characters are appended.
   */
  private final void collectText(CSSBox box)
  {
      if (!(box instanceof TextBox)) {
	  CSSBox child = box.getFirstChild();

	  while (child != null) {
	      collectText(child);

	      // Only first float and its children.

	      if (box instanceof FloatBox)
		  break;

	      child = child.next;
	  }
      }
      else if ((box.css.misc & CSSAttribs.MISC_VISIBILITY) != 0) {
	  if (textNodeCount >= textNodes.length) {
	      DTextNode[] textNodes2 = new DTextNode[textNodes.length * 2];
	      System.arraycopy(textNodes, 0, textNodes2, 0, textNodeCount);
	      textNodes = textNodes2;

	      int[] nodeOffsets2 = new int[textNodes.length * 2];
	      System.arraycopy(nodeOffsets, 0, nodeOffsets2, 0, textNodeCount);
	      nodeOffsets = nodeOffsets2;
	  }

	  TextBox textBox = (TextBox)box;

	  textNodes[textNodeCount] = (DTextNode)textBox.getDomNode();
	  nodeOffsets[textNodeCount] = docLength;
	  textNodeCount++;

	  char[] text = textBox.getText();

	  // The buffer doubles until the new text fits. Example: capacity 1024 with 1000 used and 100
	  // incoming grows to 2048.
	  if (docLength + text.length >= docText.length)  {
	      int length = docText.length * 2;
	      while (docLength + text.length >= length)
		  length *= 2;

	      char[] docText2 = new char[length];
	      System.arraycopy(docText, 0, docText2, 0, docText.length);
	      docText = docText2;
	  }

	  System.arraycopy(text, 0, docText, docLength, text.length);
	  docLength += text.length;
      }
  }
}
