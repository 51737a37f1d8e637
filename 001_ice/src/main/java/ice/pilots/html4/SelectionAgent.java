/*
 * Tracks the user's text selection in a rendered page and mirrors it into a DOM range. Mouse
 * methods map screen points to layout boxes and character indexes to set the range's start and end
 * nodes and offsets; the keyboard-style methods move an end position by character, word or
 * sentence through the layout's numbered text levels and reselect through selectRange. Two
 * AccessPosition objects keep the anchor and the moving end between calls, and startSet makes the
 * first setSelection of a drag fix the anchor, so clearSelection is needed before a new drag can
 * choose another anchor. A defined selection publishes a "selection" event on the layout and, when
 * the platform offers a system selection clipboard, its text is copied there.
 */
package ice.pilots.html4;

import ice.debug.Debug;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.lang.reflect.Method;
import java.util.Vector;

public class SelectionAgent	 {
	
    /**
     * Anchor fixed by the first setSelection of a drag: its DOM node, character offset, rendered
     * line and mouse y; later calls compare against these to decide the drag direction.
     */
    private DNode 	  startNode;
    private int 	  startOffset;
    private int		  startLine;
    private int		  startY;
    /**
     * Document positions of the anchor and the moving end, kept between calls for the keyboard
     * extension methods.
     */
    private AccessPosition startPosition;
    private AccessPosition endPosition;
    
    /**
     * True once the anchor is fixed; only clearSelection resets it.
     */
    private boolean 	 startSet;
    
    private DRange range;

    /**
     * Whether the range holds a selection; it gates the events, the clipboard copy, hit testing
     * and getSelectionParentNode.
     */
    private boolean selectionActive;
    /**
     * Boxes given highlights through defineHighlight, remembered so clearHighlights can reset each
     * one.
     */
    private Vector highlightedBoxes;

    private TextTransfer transfer;
    /**
     * System selection clipboard, or null when the platform has none; transfer is created only
     * when it exists.
     */
    private Clipboard clipboard;

    /**
     * Static, so the clipboard trace is written at most once for all instances.
     */
    private static boolean clipboardWarned;

    /**
     * Toolkit class cached for the reflective lookup below.
     */
    static Class toolkitClass;

    public SelectionAgent(DRange range)
    {
        this.range = range;
        highlightedBoxes = new Vector();
        startPosition = new AccessPosition();
        endPosition = new AccessPosition();

	Toolkit toolkit = Toolkit.getDefaultToolkit();

	// getSystemSelection is looked up by reflection, so this code still runs where Toolkit lacks
	// that method; any exception is caught below and leaves the clipboard null.
	Class class2 = toolkitClass;
	if (class2 == null)
	    class2 = toolkitClass = SelectionAgent.classForName("java.awt.Toolkit");

        try {
	    Method method = class2.getMethod("getSystemSelection", new Class[0]);
            Object o = method.invoke(toolkit, new Object[0]);
	    clipboard = (Clipboard)o;

            if (clipboard != null)
		transfer = new TextTransfer(); 
            else if (!clipboardWarned) {
		Debug.trace("Application Clipboard not supported in this system");
		clipboardWarned = true;
	    }
        }
	catch (Exception e) {
            if (!clipboardWarned) {
                Debug.trace("Exception caught loading Clipboard: " + e);
                clipboardWarned = true;
            }
	}
    }

    
    public void empty() {
        range.empty();
    }        
    
    /**
     * Resets the anchor so the next setSelection starts a fresh drag, and empties the range with a
     * "cleared" event only when a selection was active.
     */
    public void clearSelection(CSSLayout layout)
    {
        startNode = null;
        startOffset = 0;
        startSet = false;
        startY = 0;
        startLine = 0;
        startPosition.clear();
        endPosition.clear();
        
        if (selectionActive) {
            range.empty();
            layout.publishEvent("selection", null, "cleared");
        }
        
        selectionActive = false;
    }    
    
    /**
     * Places both anchor and end at the character under the point, a caret for later keyboard
     * extension; nothing changes when the point is not over text.
     */
    public void markDocument(CSSLayout layout, int x, int y, int width, int height) {
	Point point = new Point();
	layout.checkInit(startPosition);     
	CSSBox p = layout.getBoxAt(x, y, width, height, point);
	if (p instanceof TextBox) {
            TextBox t = (TextBox)p;
	    // getCharacterIndex is relative to the box, and adding _startingCharOffset makes it a
	    // document-wide character index.
	    int charIndex = t.getCharacterIndex(point.x, true) + t._startingCharOffset;
            // level 1 is the character level
            layout.positionToIndex(1, charIndex, startPosition);
            endPosition.copy(startPosition);
        }
    }
    
    /**
     * Spans the range from the top box's DOM node's first node to its last, both at offset 0, then
     * publishes and copies it.
     */
    public void selectAll(CSSLayout layout) {
        DNode docStart = layout.topBox.getDomNode().first;
        DNode docEnd = layout.topBox.getDomNode().last;
        
        if (docStart != null && docEnd != null) {
            range.setRange(docStart, 0, docEnd, 0);
            selectionActive = true;
            postSelectedToClipboard(layout);
        }
    }
    
    /**
     * Called repeatedly during a drag with the anchor point (x1, y1), the current point (x2, y2)
     * and the scroll origin (left, top). The first call after clearSelection fixes the anchor box,
     * node and line; each call resolves the end box, decides whether the drag runs forward,
     * chooses character offsets from that and updates the range.
     */
    public void setSelection(CSSLayout layout, int x1, int y1, int x2, int y2, int left, int top) 
    {
	DNode endNode = null;
	int endOffset = 0;
	CSSBox startBox, endBox;
	Point point1 = new Point();
	Point point2 = new Point();
	Point wheresTheTop = new Point();
	Point theBottom = new Point();
	boolean fromPointBeforeToPoint = false;
	int line1 = 0;
	int line2 = 0;

	startBox = null;
	endBox = null;
	
	if (!startSet)		// Set the start position and the start node.
	    {
		startBox = layout.getBoxAt(x1, y1, left, top, point1);
		startSet = true;
    	
		if (startBox != null)
		    startBox.findAbsolutePosition(wheresTheTop);

		if (startBox instanceof TextBox)
		    {
			startNode = startBox.getDomNode();
			// The point is turned into the box's own coordinates before asking for its rendered
			// line, and a negative line is clamped to 0.
			line1 = ((TextBox)startBox).getRenderedLineNumber(y1+top-wheresTheTop.y);
			line1 = (line1 < 0) ? 0 : line1;
			startLine = line1;
			startY = y1;
		    }
		else if (startBox instanceof ObjectBox) {
		    // Only an image object becomes the anchor node; any object still records startY.
		    ObjectPainter p = ((ObjectBox)startBox).getObjectPainter();
		    if (p instanceof ImageObjectPainter) {
			line1 = 0;
			int charPos = 0;
			startNode = startBox.getDomNode();
		    }
		    startY = y1;
		}
	    }
	
	// Set the end-position now
	
	endBox = layout.getBoxAt(x2, y2, left, top, point2);
 
	if (endBox != null)
	    {
    
    		endBox.findAbsolutePosition(theBottom);

		// A hit on a block box is resolved to a leaf on that line: the leftmost when dragging
		// above the anchor, the rightmost when below. A point on no line, or a leaf that is
		// neither text nor object, leaves the selection unchanged.
		if (endBox instanceof BlockBox) {
		    line2 = ((BlockBox)endBox).getLineNumber(point2.y);

		    if (line2 < 0)
			return;
			
    		    if (y2 < startY)	    // Going up, so get left-most
        		endBox = ((BlockBox)endBox).getLeftmostBoxInLine(line2, point2);
    		    else		    // Going down, get right-most
        		endBox = ((BlockBox)endBox).getRightmostBoxInLine(line2, point2);

    		    if (!(endBox instanceof TextBox) &&
                           !(endBox instanceof ObjectBox))
			return;
		}
		else if (endBox instanceof TextBox) {
		    line2 = ((TextBox)endBox).getRenderedLineNumber(y2+top-theBottom.y);
		    if (startNode == null) {
			// Probably a selection on one line where the end is
			// eariler than the start. Make the start be this
			// textbox and the end the next (following) textbox.
			startBox = layout.getBoxAt(x2, y2, left, top, point1);
			if (startBox != null) {
			    startNode = startBox.getDomNode();
			    startLine = line2;
			    startY = y2;
			}
		    }
		}
                else if (endBox instanceof ObjectBox) {
		    ObjectPainter p = ((ObjectBox)endBox).getObjectPainter();
		    if (p instanceof ImageObjectPainter) {
			line2 = line1 = 0;
			int charPos = 0;
			if (startNode == null) {
			    // Probably a selection on one line where the end is
			    // eariler than the start. Make the start be this
			    // textbox and the end the next (following) textbox.
			    startBox = layout.getBoxAt(x2, y2, left, top, point1);
			    if (startBox != null) {
				startNode = startBox.getDomNode();
				startLine = line2;
				startY = y2;
			    }
			}
		    }
		}
                else
                    return;
    
	    	// Only text and object end boxes reach this line; every other case has returned.
	    	endNode = endBox.getDomNode();
		
	    }
		
	// Without a start node the end line stands in for the start line.
	line1 = (startNode != null) ? startLine : line2;

	if (startNode == endNode)
	    if (line2 > line1)
		 fromPointBeforeToPoint = true;
	    else if (line2 == line1)
		fromPointBeforeToPoint = (x2 >= x1) ? true : false;
	    else fromPointBeforeToPoint = false;	
        else
    	    if (y2 > startY)
		fromPointBeforeToPoint = true;
	    else
		fromPointBeforeToPoint = false;
	
	// The start and end are asked for character indexes with opposite flags derived from the drag
	// direction.
	if (startBox != null && startBox instanceof TextBox)
    	    startOffset = ((TextBox)startBox).getCharacterIndex(point1.x, fromPointBeforeToPoint);
    
	if (endBox != null && endBox instanceof TextBox)
    	    endOffset = ((TextBox)endBox).getCharacterIndex(point2.x, !fromPointBeforeToPoint);
    
	// The range changes only when both ends resolved; the anchor and end positions are then
	// updated at the character level so keyboard extension continues from this selection.
	if (startNode != null && endNode != null)
	    {
		range.setRange(startNode, startOffset, endNode, endOffset);
		selectionActive = true;
		
                if (startBox instanceof TextBox) 
                    layout.positionToIndex(1, startOffset + ((TextBox)startBox)._startingCharOffset, startPosition);
                if (endBox instanceof TextBox) 
                    layout.positionToIndex(1, endOffset + ((TextBox)endBox)._startingCharOffset, endPosition);
	    }

    }
    
    public boolean isSelectionActive()
    {
	return selectionActive;
    }

    /* Select the word that the mouse has been pressed on */
    void selectWord(CSSLayout layout, int x, int y, int left, int top) {
        // find the character index under the point
        int pos = layout.getIndexAtPoint(x, y, left, top, startPosition);
        // -1 means no text lies under the point, so the selection stays as it was.
        if (pos == -1)
            return;

        // set the start location (level 1 = character, level 2 = word)
        layout.positionToIndex(1, pos, startPosition);
        // Resolving again at the word level moves startPosition to the word holding that
        // character, whose start is used below.
        layout.positionToIndex(2, startPosition._wordInDoc, startPosition);
        
        // set the end location
        endPosition.copy(startPosition);
        String w = layout.getText(2, startPosition._wordInDoc, endPosition, true);
        if (w != null) {
            // The end is the word start plus its length; a 5-letter word at character 120 spans
            // 120 to 125.
            endPosition._characterInDoc +=  w.length();

            // highlight the range
            selectRange(layout, startPosition._characterInDoc, endPosition._characterInDoc);
            postSelectedToClipboard(layout);
                
        }
    }
    
    public void selectWordByIndex(CSSLayout layout, int pos) {
        selectWordRangeByIndex(layout, pos, pos);
    }
    
    /**
     * start and end are word indexes; the range runs from the start word's first character to the
     * end word's first character.
     */
    public void selectWordRangeByIndex(CSSLayout layout, int start, int end) {
        layout.positionToIndex(2, start, startPosition);
        layout.positionToIndex(2, end, endPosition);
        selectRange(layout, startPosition._characterInDoc, endPosition._characterInDoc);
    }
    
    /**
     * Finds the text boxes under the top block that hold two document character indexes and turns
     * them into node-relative offsets; start 105 in a box starting at 100 gives offset 5. Nothing
     * changes if either index is not in a text box or an offset would be negative. It scrolls to
     * the box with the higher boxId, then sets the range without copying to the clipboard.
     */
    private void selectRange(CSSLayout layout, int start, int end) {
        BlockBox bb = (BlockBox)layout.topBox;
        CSSBox cb = bb.findChildByIndex(1, start);
        if (cb != null && cb instanceof TextBox) {
            DNode startNode, endNode;
            CSSBox endBox;
            startNode = endNode = cb.getDomNode();
            endBox=cb;
            if (end != start) {
                endBox = bb.findChildByIndex(1, end);
                if (endBox !=null && endBox instanceof TextBox) {
                    endNode = endBox.getDomNode();
                }
                else return;
            }
            
            int startOffset = start - ((TextBox)cb)._startingCharOffset;
            int endOffset = end - ((TextBox)endBox)._startingCharOffset;
            
            if (startOffset < 0 || endOffset < 0) return;
            
            // scroll the view
            if (cb.boxId < endBox.boxId)
                layout.scrollToBox((DTextNode)endNode);
            else
                layout.scrollToBox((DTextNode)startNode);
            
            // highlight the range
            range.setRange(startNode, startOffset, endNode, endOffset);
            selectionActive = true;
        }
    }
    
    public void selectWordRight(CSSLayout layout) 
    {
        // On the last word the end jumps to the final character; otherwise it moves one word on.
        // The min and max below keep the range ordered even when the end has moved before the
        // anchor.
        if (endPosition._wordInDoc == endPosition._maxWords-1)
            endPosition._characterInDoc = endPosition._maxCharacters-1;
        else if (endPosition._wordInDoc < endPosition._maxWords) {
            endPosition._wordInDoc++;
            layout.positionToIndex(2, endPosition._wordInDoc, endPosition);
        }
        
        selectRange(layout, Math.min(startPosition._characterInDoc, endPosition._characterInDoc), Math.max(startPosition._characterInDoc, endPosition._characterInDoc));
    }
    
    public void selectCharRight(CSSLayout layout) 
    {
        // Moves one character, bounded by _maxCharacters.
        if (endPosition._characterInDoc < endPosition._maxCharacters) {
            endPosition._characterInDoc++;
            layout.positionToIndex(1, endPosition._characterInDoc, endPosition);
            selectRange(layout, Math.min(startPosition._characterInDoc, endPosition._characterInDoc), Math.max(startPosition._characterInDoc, endPosition._characterInDoc));
        }
    }
    
    public void selectSentenceRight(CSSLayout layout) 
    {
        // On the last sentence the end moves to the final character and word instead of a further
        // sentence.
        if (endPosition._sentenceInDoc == endPosition._maxSentences-1) {
            endPosition._characterInDoc = endPosition._maxCharacters-1;
            endPosition._wordInDoc = endPosition._maxWords-1;
        }
        else if (endPosition._sentenceInDoc < endPosition._maxSentences) {
            endPosition._sentenceInDoc++;
            // level 3 is the sentence level
            layout.positionToIndex(3, endPosition._sentenceInDoc, endPosition);
        }
        
        selectRange(layout, Math.min(startPosition._characterInDoc, endPosition._characterInDoc), Math.max(startPosition._characterInDoc, endPosition._characterInDoc));
    }
    
    public void selectWordLeft(CSSLayout layout) 
    {
        // At word 0 nothing moves and the selection is left as it was; the character and sentence
        // versions below stop at 0 the same way.
        if (endPosition._wordInDoc > 0) {
            endPosition._wordInDoc--;
            layout.positionToIndex(2, endPosition._wordInDoc, endPosition);
            selectRange(layout, Math.min(startPosition._characterInDoc, endPosition._characterInDoc), Math.max(startPosition._characterInDoc, endPosition._characterInDoc));
        }
    }
    
    public void selectCharLeft(CSSLayout layout) 
    {
        if (endPosition._characterInDoc > 0) {
            endPosition._characterInDoc--;
            layout.positionToIndex(1, endPosition._characterInDoc, endPosition);
            selectRange(layout, Math.min(startPosition._characterInDoc, endPosition._characterInDoc), Math.max(startPosition._characterInDoc, endPosition._characterInDoc));
        }
    }
    
    public void selectSentenceLeft(CSSLayout layout) 
    {
        if (endPosition._sentenceInDoc > 0) {
            endPosition._sentenceInDoc--;
            layout.positionToIndex(3, endPosition._sentenceInDoc, endPosition);
            selectRange(layout, Math.min(startPosition._characterInDoc, endPosition._characterInDoc), Math.max(startPosition._characterInDoc, endPosition._characterInDoc));
        }
    }
    
    public String toString() {
	return range.toString();
    }
    
    public DNode getStartContainer() {
	return range.getStartContainer();
    }    
    
    public DNode getEndContainer() {
	return range.getEndContainer();
    }    
    
    public int getStartOffset() {
	return range.getStartOffset();
    }    
    
    public int getEndOffset() {
	return range.getEndOffset();
    }  
    
    /**
     * Scrolls to the end node, cast to a text node, then sets the range, publishes it and copies
     * it to the clipboard.
     */
    public void select(DNode sc, int so, DNode ec, int eo, CSSLayout layout) 
    {
        layout.scrollToBox((DTextNode)ec);

	selectionActive = true;
	range.setRange(sc, so, ec, eo);
        postSelectedToClipboard(layout);
    }
    
    public boolean isInside(DNode node) {
	return range.isInside(node);
    }
    
    /**
     * The box under the point must belong to a text node whose own box is a TextBox; that box's
     * character index at the point is tested against the range. Returns false when nothing is
     * selected.
     */
    public boolean isInside(CSSLayout layout, int x, int y, int left, int top) {
        boolean retVal = false;
        if (selectionActive) {
            Point point = new Point();
            CSSBox b = layout.getBoxAt(x, y, left, top, point);
            DNode node = (b != null) ? b.getDomNode() : null;
            if (node instanceof DTextNode) {
                CSSBox b1 = layout.findCSSBox(node);
                if (b1 != null && b1 instanceof TextBox) {
                    TextBox tb = (TextBox)b1;
                    int index = tb.getCharacterIndex(point.x, true);
                    retVal = range.isInside(node, index);
                }
            }
        }
        return retVal;
    }
    
    public DElement getSelectionParentNode() {
	if (selectionActive) {
	    return range.duplicateSelectedDomHierarchy();
	}
	else {
	    return null;
	}
    }    
    
    /**
     * A box is recorded once however often it is highlighted, so clearHighlights resets it once.
     */
    public void defineHighlight(CSSBox p, int start, int end) {
        if (p != null){
            p.highlightArea(start, end);
            if(!highlightedBoxes.contains(p)) {
                highlightedBoxes.addElement(p);
            }
        }
    }    
   
    public void clearHighlights() {
        for (int i = 0; i < highlightedBoxes.size(); i++)
            ((CSSBox)highlightedBoxes.elementAt(i)).clearHighlights(); 
            
        highlightedBoxes.removeAllElements();
    }    

    /**
     * Does nothing without an active selection; otherwise publishes "defined" and, when a system
     * selection clipboard exists, copies the range's text into it.
     */
    public void postSelectedToClipboard(CSSLayout layout) {	 	
        if (!selectionActive) return;
        
        layout.publishEvent("selection", null, "defined");
        
        if (clipboard != null)
        {
	    String text = toString();
	    transfer.setClipboardContents(text);
        }
    }
    
    /**
     * Owner passed to the clipboard; losing ownership needs no action.
     */
    class TextTransfer implements ClipboardOwner {
	public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
	}
	
	public void setClipboardContents(String text) {
	    StringSelection stringSelection = new StringSelection(text);
	    clipboard.setContents(stringSelection, this);
	}
    }
    /**
     * A missing class becomes NoClassDefFoundError, an unchecked error, so callers need no try
     * block.
     */
    static Class classForName(String className)
    {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
