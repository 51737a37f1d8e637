/*
 * Presents an HTML page to assistive technology as one flat, line-by-line text with hyperlinks,
 * built from the pilot's document. reload takes the pilot's document and runs the ListInfo and
 * TableLayoutHeadInfo passes over the tree returned by clone(true); those passes prefix text nodes
 * with list and table descriptions. collectText then walks that tree's body to fill text, lines,
 * links and anchorIndexes. DocumentLine and DocumentLink record offsets into that single string,
 * and the AccessibleText and AccessibleHypertext queries are answered from them on a fixed virtual
 * grid of characters. DOM events drive the state: load rebuilds, unload clears, focus and goto
 * move the selected line, and keyup moves the caret, with property change events announcing each
 * change.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.dom.DocumentImpl;
import ice.dom.html.TableCellElement;
import ice.dom.html.TableElement;
import ice.dom.html.TableRowElement;
import ice.util.Defs;

import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;
import java.text.BreakIterator;
import java.util.Hashtable;
import java.util.Vector;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleHyperlink;
import javax.accessibility.AccessibleHypertext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleText;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLTableCaptionElement;
import org.w3c.dom.html.HTMLTableRowElement;
import org.w3c.dom.html.HTMLTableSectionElement;

//******************************************************************************
//
// Title:       AccessibleHyperPanel
// Description: This class implements the javax.accessibility interface
//		and provides the ICE Reader.
//
//******************************************************************************

public class AccessibleHyperPanel extends AccessibleContextProxy implements AccessibleHypertext, EventListener {

	//******************************************************************************
	//Following fields make up name and description.
	//******************************************************************************

	private AccessibleContext baseContext = null;
	/**
	 * Receives the text of the newly selected line whenever a focus or goto event moves the
	 * selection to a different line.
	 */
	private ScreenReaderStatusComponent statusComponent = null;
	private ThePilot pilot = null;
	/**
	 * Set in reload and reset to the pilot's current document, not the cloned tree; DocumentLink
	 * resolves hrefs against it and DocumentLine.requestFocus reaches the view through it.
	 */
	private DDocument document = null;
	/**
	 * Non-null once reload has found a body; reload tests it to decide whether the previous page
	 * must be cleared first, and reset sets it back to null.
	 */
	private DElement body = null;

	/**
	 * When non-null this overrides title as the accessible name; setting it back to null restores
	 * the title.
	 */
	private String customName = null;
	private String customDescription = null;
	/**
	 * Page title captured by reload; null after reset, so the name is null between an unload and
	 * the next load unless a custom name is set.
	 */
	private String title = null;

	//******************************************************************************
	//Following fields make up the data structures that contain the text,
	//links, and line information.
	//******************************************************************************

	private String text = "";
	private Vector lines = null;
	/**
	 * Holds only anchors with an href value, in the order they appear; getLink and getLinkIndex
	 * index into this vector.
	 */
	private Vector links = null;
	/**
	 * Maps an anchor's attribute 63 value to a line index used by selectAnchorLine; a repeated
	 * value keeps the index of the last anchor seen.
	 */
	private Hashtable anchorIndexes = null;
	/**
	 * Index into text from 0 to text.length(); handleKey keeps it on or at the end of the selected
	 * line.
	 */
	private int caretPosition = 0;
	/**
	 * Null only when no lines exist; it defines the span reported by getSelectionStart,
	 * getSelectionEnd and getSelectedText.
	 */
	private DocumentLine selectedLine = null;

	//******************************************************************************
	//In order to give the effect of a line-by-line control, text is divided into
	//lines and breaks occur when the maxLineLength is reached.
	//******************************************************************************

	private static int charWidth = 14;
	/**
	 * charWidth and lineHeight form a fixed virtual grid, not rendered geometry: character k of
	 * line n sits at x = 14k, y = 14n, so getIndexAtPoint and getCharacterBounds invert each other
	 * on that grid.
	 */
	private static int lineHeight = 14;
	/**
	 * Text nodes longer than this are cut at a line break opportunity near this position in
	 * addTextLines; link, image and input lines are never split.
	 */
	private static int maxLineLength = 250;

	//******************************************************************************
	//Labels used in the generated text.
	//******************************************************************************

	private String linkLabel = "LINK";
	/**
	 * Prefixes for generated lines so a listener can tell input, image and link lines from plain
	 * text; linkLabel is used by DocumentLink.initLinkText.
	 */
	private String inputLabel = "INPUT";
	private String imageLabel = "IMAGE";
	/**
	 * Returned by getAccessibleDescription while no custom description is set.
	 */
	private String defaultDescription = "HTML Page";

	//******************************************************************************
	//Constructor
	//******************************************************************************

	public AccessibleHyperPanel(ThePilot pilot, AccessibleContext newBaseContext, ScreenReaderStatusComponent statusComponent) {
		//Set basecontext
		this.baseContext = newBaseContext;

		//Get pilot
		this.pilot = pilot;

		//Set status component
		this.statusComponent = statusComponent;

		//Register for events
		this.pilot.addPersistentDOMEventListener("load", this, true);
		this.pilot.addPersistentDOMEventListener("unload", this, true);
		this.pilot.addPersistentDOMEventListener("keyup", this, true);
		this.pilot.addPersistentDOMEventListener("focus", this, true);
		this.pilot.addPersistentDOMEventListener("goto", this, true);

		//Instantiate structures
		lines = new Vector();
		// The containers must exist before reload runs below, since collectText appends into them;
		// reset later empties them in place rather than replacing them.
		links = new Vector();
		anchorIndexes = new Hashtable();

		//Load document
		reload();
	}

	//******************************************************************************
	//Accessibility-specific fields
	//******************************************************************************

	public String getAccessibleName() {
		if(customName != null) {
			//We use custom name if there is one
			return customName;
		}

		//Otherwise, we return the document name
		return title;
	}

	public void setAccessibleName(String name) {
		//Fire property change
		String old = getAccessibleName();
		this.customName = name;
		// Old and new values are both read through getAccessibleName, so listeners see the
		// effective name; passing null reports the switch back to the title.
		firePropertyChange(ACCESSIBLE_NAME_PROPERTY, old, getAccessibleName());
	}

	public String getAccessibleDescription() {
		if(customDescription != null) {
			//If there is a custom description, use it
			return customDescription;
		}
		//Otherwise, return default description
		return defaultDescription;
	}

	public void setAccessibleDescription(String description) {
		//Fire property change
		String old = getAccessibleDescription();
		this.customDescription = description;
		// Passing null makes the description fall back to defaultDescription, and the event
		// reports that effective value.
		firePropertyChange(ACCESSIBLE_DESCRIPTION_PROPERTY, old, getAccessibleDescription());
	}

	public AccessibleRole getAccessibleRole() {
		//All AHPs are role TEXT
		return AccessibleRole.TEXT;
	}

	public AccessibleStateSet getAccessibleStateSet() {
		// Adds MULTI_LINE to whatever state set the proxy base class reports.
		AccessibleStateSet state = super.getAccessibleStateSet();
		state.add(AccessibleState.MULTI_LINE);
		return state;
	}

	//******************************************************************************
	//Accessibility-specific methods from AccessibleHypertext interface
	//******************************************************************************

	public int getLinkCount() {
		// Counts only anchors with an href; named anchors without one appear in anchorIndexes but
		// not here.
		return links.size();
	}

	public AccessibleHyperlink getLink(int index) {
		DocumentLink result = null;
		// Out-of-range indexes return null rather than throwing.
		if(index >= 0 && index < links.size()) {
			result = (DocumentLink)links.elementAt(index);
		}
		return result;
	}

	public int getLinkIndex(int charIndex) {
		int result = -1;
		if((charIndex >= 0) && (charIndex < text.length())) {
			// Linear scan in link order; the first link whose range covers the index wins, and
			// plain text or out-of-range indexes give -1.
			for(int i = 0; i < links.size(); i++) {
				DocumentLink link = (DocumentLink)links.elementAt(i);
				// The range is end-exclusive and spans the link text length; a link at 10 whose
				// text is "LINK Home." (10 characters) covers 10 to 19. A period that DocumentLine
				// adds after link text lies outside this range.
				if((charIndex >= link.getStartIndex()) && (charIndex < link.getEndIndex())) {
					result = i;
					return result;
				}
			}
			return result;
		}
		return result;
	}

	//******************************************************************************
	//Accessibility-specific methods from AccessibleText interface
	//******************************************************************************

	public int getIndexAtPoint(Point point) {
		int result = -1;
		// Null or negative coordinates map to -1; x is only checked against the chosen line's
		// length in getCharacterAtX.
		if((point != null) && (point.x >= 0) && (point.y >= 0)) {
			for(int i = 0; i < lines.size(); i++) {
				DocumentLine line = (DocumentLine)lines.elementAt(i);
				Rectangle bounds = line.getLineBounds();
				if(point.y < (bounds.y + bounds.height)) {
					result = line.getCharacterAtX(point.x);
					if(result >= 0) {
						result += line.getDocumentOffset();
					}
					return result;
				}
			}
			// A point below the last line gives -1.
			return result;
		}
		return result;
	}

	public Rectangle getCharacterBounds(int charIndex) {
		Rectangle bounds = new Rectangle();
		if((charIndex >= 0) && (charIndex < text.length())){
			for(int i = 0; i < lines.size(); i++) {
				DocumentLine line = (DocumentLine)lines.elementAt(i);
				// Lines are in offset order, so the first line ending after charIndex contains it;
				// index 3 of a line numbered 2 gets the 14 by 14 box at (42, 28).
				if(charIndex < line.getDocumentOffset() + line.getLength()) {
					bounds = line.getCharacterBounds(charIndex - line.getDocumentOffset());
					return bounds;
				}
			}
			return bounds;
		}
		// An out-of-range index yields an empty rectangle at the origin, not null.
		return bounds;
	}

	public int getCharCount() {
		return text.length();
	}

	public int getCaretPosition() {
		return caretPosition;
	}

	public String getAtIndex(int part, int index) {
		if((index >= 0) && (index < text.length())) {
			// Any other part value falls through to null, as does an index outside the text.
			switch (part) {
				case AccessibleText.CHARACTER:
					return text.substring(index, index + 1);
				case AccessibleText.WORD:
				case AccessibleText.SENTENCE:
					// following(index) goes to the first boundary after index and previous() steps
					// back to the boundary at or before it, giving the word or sentence that holds
					// index. In "Go home." with index 4, following gives 7 and previous gives 3,
					// so "home" is returned.
					BreakIterator iterator = createBreakIterator(part);
					iterator.setText(text);
					int end = iterator.following(index);
					int start = iterator.previous();
					return text.substring(start, end);
			}
		}
		return null;
	}

	public String getAfterIndex(int part, int index) {
		// For characters the shift is applied to the index, so asking after the last character
		// returns null through getAtIndex's range check.
		if(part == AccessibleText.CHARACTER) {
			return getAtIndex(part, index + 1);
		}
		if((index >= 0) && (index < text.length())) {
			BreakIterator iterator = createBreakIterator(part);
			iterator.setText(text);
			// Skips to the end of the segment holding index, then takes the next segment; null is
			// returned when either boundary is DONE or equals the text length.
			int end = iterator.following(index);
			if((end != BreakIterator.DONE) && (end < text.length())) {
				int end2 = iterator.following(end);
				if((end2 != BreakIterator.DONE) && (end2 < text.length())) {
					return text.substring(end, end2);
				}
			}
		}
		return null;
	}

	public String getBeforeIndex(int part, int index) {
		if(part == AccessibleText.CHARACTER) {
			return getAtIndex(part, index - 1);
		}
		if((index >= 0) && (index < text.length())) {
			BreakIterator iterator = createBreakIterator(part);
			iterator.setText(text);
			// following and two previous calls land on the start of the segment holding index and
			// then the start of the one before; with "Go home." and index 4 that is 3 and then 2,
			// giving the single space. In the first segment the second previous gives DONE and
			// null is returned.
			iterator.following(index);
			int end = iterator.previous();
			int start = iterator.previous();
			if(start == BreakIterator.DONE) {
				return null;
			} else {
				return text.substring(start, end);
			}
		}
		return null;
	}

	public AttributeSet getCharacterAttribute(int index) {
		// No per-character styling is exposed; every index gets the shared empty attribute set.
		return SimpleAttributeSet.EMPTY;
	}

	public int getSelectionStart() {
		// The selection is always one whole line, or the entire text when no line is selected.
		if(selectedLine != null) {
			return selectedLine.getDocumentOffset();
		} else {
			return 0;
		}
	}

	public int getSelectionEnd() {
		if(selectedLine != null) {
			return selectedLine.getDocumentOffset() + selectedLine.getLength();
		} else {
			return text.length();
		}
	}

	public AccessibleText getAccessibleText() {
		//We are our own Accessible Text
		return this;
	}

	public String getSelectedText() {
		if(selectedLine != null) {
			return selectedLine.getLine();
		} else {
			return text;
		}
	}

	//******************************************************************************
	//DOMEvent handling
	//******************************************************************************

	public void handleEvent(Event event) {
		// The casts require the pilot to deliver its own event and node types to this listener.
		DOMEvent domEvent = (DOMEvent)event;
		DNode target = (DNode)event.getTarget();
		switch(domEvent.getTypeId()) {
			// The trailing comments give the event name each case is registered under in the constructor.
			case DOMEvent.KEYUP: //keyup
				handleKey((DOMUIEvent)event);
				break;
			case DOMEvent.LOAD: //load
				// Only targets with name id 13 trigger a rebuild or a clear; other load and unload
				// events are ignored.
				if((target != null) && (target.getNameId() == 13)) {
					reload();
				}
				break;
			case DOMEvent.UNLOAD: //unload
				if((target != null) && (target.getNameId() == 13)) {
					reset(true);
				}
				break;
			case DOMEvent.FOCUS: //focus
				if(target != null) {
					// Focus selects the first line built from the focused node; a node with no
					// line leaves the selection unchanged.
					selectLineOfNode(target);
				}
				break;
			case DOMEvent.GOTO: //goto
				if(target != null) {
					selectAnchorLine(target);
				}
				break;
		}
	}

	private void selectAnchorLine(DNode node) {
		// Index 0 is the default, so a goto to an unnamed or unknown target selects the first
		// line.
		int index = 0;
		if(node instanceof DAnchorElement) {
			String name = ((DAnchorElement)node).getAttribute(63);
			Integer position = (name == null) ? null : (Integer)anchorIndexes.get(name);
			if(position != null) {
				index = position.intValue();
			}
		}
		if(lines.size() > 0) {
			// The stored index can equal the line count when the anchor follows the last line;
			// clamping keeps it valid, so with 5 lines a stored 5 becomes 4.
			if(index >= lines.size()) {
				index = lines.size() - 1;
			}
			DocumentLine line = (DocumentLine)lines.elementAt(index);
			int old = caretPosition;
			// The caret always jumps to the line start, but the status text is refreshed and the
			// caret event fired only when something changed.
			caretPosition = line.getDocumentOffset();
			if(line != selectedLine) {
				selectedLine = line;
				statusComponent.setScreenReaderStatus(line.getLine());
			}
			if(caretPosition != old) {
				firePropertyChange(ACCESSIBLE_CARET_PROPERTY, new Integer(old), new Integer(caretPosition));
			}
		}
	}

	private void selectLineOfNode(DNode node) {
		for(int i = 0; i < lines.size(); i++) {
			DocumentLine line = (DocumentLine)lines.elementAt(i);
			// Compares nodes by identity; a text node split into several lines matches at its
			// first line because the loop stops at the first hit.
			if(line.getNode() == node) {
				int old = caretPosition;
				caretPosition = line.getDocumentOffset();
				if(line != selectedLine) {
					selectedLine = line;
					statusComponent.setScreenReaderStatus(line.getLine());
				}
				if(caretPosition != old) {
					firePropertyChange(ACCESSIBLE_CARET_PROPERTY, new Integer(old), new Integer(caretPosition));
				}
				break;
			}
		}
	}

	private void handleKey(DOMUIEvent event) {
		//Don't act if there is no selected line
		if(selectedLine == null) {
			return;
		}
		// Saved so the end of the method can decide whether a focus request and caret event are
		// needed.
		int old = caretPosition;

		//Navigation
		if(event.getKeyCode() == 39) { //right arrow
			// The caret may reach text.length(), one past the last character. Example: on a line
			// at offset 10 with length 5, moving from 14 to 15 reaches the line end and selects
			// the next line, which starts at 15; on the last line nextLine returns the same line.
			if(caretPosition < text.length()) {
				caretPosition++;
				if(caretPosition >= (selectedLine.getDocumentOffset() + selectedLine.getLength())){
					selectedLine = nextLine(selectedLine);
				}
			}
		} else if(event.getKeyCode() == 37) { //left arrow
			if(caretPosition > 0) {
				caretPosition--;
				// Dropping below the line's offset selects the previous line, leaving the caret on
				// that line's last character.
				if(caretPosition < selectedLine.getDocumentOffset()){
					selectedLine = previousLine(selectedLine);
				}
			}
		} else if(event.getKeyCode() == 38) { //up arrow
			 // On the first line previousLine returns the same line, so up arrow there just moves
			 // the caret to that line's start.
			 selectedLine = previousLine(selectedLine);
			 caretPosition = selectedLine.getDocumentOffset();
		} else if(event.getKeyCode() == 40) { //down arrow
			// On the last line, down arrow moves the caret to the end of the text instead of
			// changing line.
			if(selectedLine.getLineNumber() < lines.size() - 1) {
				 selectedLine = nextLine(selectedLine);
				 caretPosition = selectedLine.getDocumentOffset();
			 } else if (selectedLine.getLineNumber() == lines.size() - 1) {
			 	caretPosition = text.length();
			 }
		}
		// Only a real caret move requests focus on the selected line's node and fires
		// ACCESSIBLE_CARET_PROPERTY; other keys have no effect.
		if(old != caretPosition) {
			selectedLine.requestFocus();
			firePropertyChange(ACCESSIBLE_CARET_PROPERTY, new Integer(old), new Integer(caretPosition));
		}
	}

	//******************************************************************************
	//Used by AccessibleContextProxy (via AccessibleHyperPanel)
	//******************************************************************************

	protected AccessibleContext getAccessibleContext() {
		return baseContext;
	}

	//******************************************************************************
	//Get next and previous lines for navigation
	//******************************************************************************

	private DocumentLine previousLine(DocumentLine selectedLine) {
		// Relies on line number equalling vector position, which holds because each builder
		// numbers a line with lines.size() at creation; at the first line the same line is
		// returned.
		if(selectedLine.getLineNumber() > 0) {
			DocumentLine result = (DocumentLine)lines.elementAt(selectedLine.getLineNumber() - 1);
			if(result != null) {
				return result;
			}
		}
		return selectedLine;
	}

	private DocumentLine nextLine(DocumentLine selectedLine) {
		// At the last line the same line is returned, so navigation stops there.
		if(selectedLine.getLineNumber() < lines.size() - 1) {
			DocumentLine result = (DocumentLine)lines.elementAt(selectedLine.getLineNumber() + 1);
			if(result != null) {
				return result;
			}
		}
		return selectedLine;
	}

	//******************************************************************************
	//Load the document (called from constructor and DOMEvents)
	//******************************************************************************

	private synchronized void reload() {
  		//Clear existing if needed
  		if(body != null) {
			// reset(false) clears the previous page without events, because this method fires its
			// own name, text and selection events at the end.
			reset(false);
		}
  		//Load document
		document= (DDocument)pilot.getDocument();
		body = (DElement)document.getBody();
		title = document.getTitle();
		//Process document for nested lists and tables.
		DDocument doc = (DDocument)document.clone(true);
		new ListInfo().setAllListInfo(doc.getDocumentDElement());
		new TableLayoutHeadInfo(doc).setTableLayoutHeadInfo(doc);
		//Collect text
		body = (DElement)doc.getBody();
		if(body == null) {
			text = "";
		} else {
			StringBuffer buffer = new StringBuffer();
			//Collect the text and set data structures
			collectText(body, buffer, lines, links, anchorIndexes);
			// text is exactly the concatenation of the line strings, so each line's offset indexes
			// straight into it.
			text = buffer.toString();
		}
		//Update values
		caretPosition = 0;
		// With an empty body the selection stays null, which makes handleKey ignore keys.
		if(lines.size() > 0) {
			selectedLine = (DocumentLine)lines.elementAt(0);
		}

		// The FALSE to TRUE values only make the change events fire; listeners must query the text
		// and selection again.
		firePropertyChange(ACCESSIBLE_NAME_PROPERTY, null, getAccessibleName());
		firePropertyChange(ACCESSIBLE_TEXT_PROPERTY, Boolean.FALSE, Boolean.TRUE);
		firePropertyChange(ACCESSIBLE_SELECTION_PROPERTY, Boolean.FALSE, Boolean.TRUE);
	}

	//******************************************************************************
	//Clean up when this page is left
	//******************************************************************************

	private synchronized void reset(boolean fireEvents){
		//Save old name
		String old = getAccessibleName();
		//Discard old data
		document= (DDocument)pilot.getDocument();
		body = null;
		title = null;
		//Indicate invalidity
		lines.removeAllElements();
		for(int i = 0; i < links.size(); i++) {
			DocumentLink link = (DocumentLink)links.elementAt(i);
			// Each handed-out DocumentLink is marked invalid before being dropped, so a client
			// still holding one gets false from doAccessibleAction and null from the other action
			// methods.
			link.setValid(false);
		}
		links.removeAllElements();
		anchorIndexes.clear();
		//Discard any derived text
		text = "";
		//Update values
		selectedLine = null;
		caretPosition = 0;
		//Fire events unless this is really a reload
		if(fireEvents) {
			// reload passes false because it fires its own events; an unload passes true so
			// listeners learn that the text is now empty and the name has changed.
			firePropertyChange(ACCESSIBLE_NAME_PROPERTY, old, getAccessibleName());
			firePropertyChange(ACCESSIBLE_TEXT_PROPERTY, Boolean.FALSE, Boolean.TRUE);
		}
	}

	//******************************************************************************
	//General utility method for creating BreakIterators
	//******************************************************************************

	private BreakIterator createBreakIterator(int part) {
		BreakIterator result;
		if(part == AccessibleText.WORD) {
			// Any part other than WORD, including unknown values reaching here from getAfterIndex
			// or getBeforeIndex, gets a sentence iterator; CHARACTER is handled by the callers
			// first.
			result = BreakIterator.getWordInstance(getLocale());
		} else { //AccessibleText.SENTENCE
			result = BreakIterator.getSentenceInstance(getLocale());
		}
		return result;
	}

	//******************************************************************************
	//RECURSIVELY traverse document collecting text, links, and line information
	//named anchors are recorded in the Hashtable names, links with an href in the
	//Vector links
	//******************************************************************************

	private void collectText(DNode parent, StringBuffer text, Vector lines, Vector links, Hashtable names) {
		//Base case
		if(parent == null) {
			return;
		} else if(parent instanceof DTextNode) {
			// Text nodes are added and then fall through to the child loop, which finds no
			// children for them.
			addTextLines((DTextNode)parent, text, lines);
		} else if(parent instanceof DImageElement) {
			//If there is an alternative, use it
			addImageLine((DImageElement)parent, text, lines);
			//Do not process image further
			return;
		} else if(parent instanceof DInputElement) {
			//If there is an alternative, use it
			addInputLine((DInputElement)parent, text, lines);
			//Do not process input further
			return;
		} else if(parent instanceof DAnchorElement) {
			//Links make text
			addLink((DAnchorElement)parent, text, lines, links, names);
			//Do not process link further
			return;
		}
		//Recursive case
		DNode child = (DNode)parent.getFirstChild();
		while(child != null) {
			collectText(child, text, lines, links, names);
			child = (DNode)child.getNextSibling();
		}
	}

	//******************************************************************************
	//Add an alternative-text line for an image
	//******************************************************************************

	private void addImageLine(DImageElement image, StringBuffer text, Vector lines) {
		if(image != null) {
			// Without alt, an image directly inside an anchor falls back to its src, so a link
			// whose only content is an image still gets text; an empty alt, or no alt outside an
			// anchor, adds no line.
			String alt = image.getAlt();
			//Store the src if there is no alt and the image is in the link
			if(alt == null) {
				//Is the parent a link?
				DNode parent = (DNode)image.getParentNode();
				if((parent != null) && (parent instanceof DAnchorElement)) {
					String src = image.getSrc();
					if(src != null) {
						alt = src;
					}
				}
			}
			if((alt != null) && (alt.length() > 0)) {
				// Example: alt "logo" becomes "IMAGE logo", stored as "IMAGE logo." once
				// DocumentLine adds its period.
				alt = new StringBuffer().append(imageLabel).append(" ").append(alt).toString();
				DocumentLine line = new DocumentLine(image, alt, lines.size(), text.length());
				lines.addElement(line);
				text.append(line.getLine());
			}
		}
	}

	//******************************************************************************
	//Add an alternative-text line for an input element.  Hidden fields
	//ignored.
	//******************************************************************************

	private void addInputLine(DInputElement input, StringBuffer text, Vector lines) {
		if(input != null) {
			// Only a type attribute of "hidden", in any case, is skipped; every other input yields
			// exactly one line.
			if(!"hidden".equalsIgnoreCase(input.getAttribute("type"))) {
				//Type
				String name = input.getType();
				//ALT tells name of button
				String alt = input.getAlt();
				//Make label
				name = new StringBuffer().append(inputLabel).append(" ").append(name).toString();
				if(alt != null) {
					name = new StringBuffer().append(name).append(" ").append(alt).toString();
				}
				if("submit".equalsIgnoreCase(input.getAttribute(111))){
					if(input.getValue() != null) {
						name = new StringBuffer().append(name).append(" ").append(input.getValue()).toString();
					}
				}
				DocumentLine line = new DocumentLine(input, name, lines.size(), text.length());
				lines.addElement(line);
				text.append(line.getLine());
			}
		}
	}

	//******************************************************************************
	//Break a text node into lines of at most maxLineLength characters; text
	//inside scripts is skipped
	//******************************************************************************

	private void addTextLines(DTextNode textNode, StringBuffer text, Vector lines) {
		// A fresh line iterator for each text node; it is consulted only while the remaining text
		// exceeds maxLineLength.
		BreakIterator iterator = BreakIterator.getLineInstance(getLocale());
		String textData = textNode.getData();

		//Do not process scripts
		String name = textNode.getParentNode().getLocalName();
		if(name.equalsIgnoreCase("script")) {
			return; //Exit the method
		}

		while(textData.length() > 0){
			int previous = 0;
			int end = textData.length();
			//Determine if the lines must be broken
			if(textData.length() > maxLineLength) {
				//Break iterator
				iterator.setText(textData);
				// following(250) finds the first break after position 250 and previous() the break
				// at or before it, and the chunk is cut at that earlier break. Example: with
				// breaks at 240 and 260 in a 600-character node, the first line takes 240
				// characters and the loop continues on the remaining 360.
				end = iterator.following(maxLineLength);
				//Check for out of bounds
				previous = iterator.previous();
				if(previous == BreakIterator.DONE) {
					previous=0;
				}
				if(end == BreakIterator.DONE) {
					end = textData.length();
				}
			}
			String data = "";
			//Now we actually break the line
			if(previous == 0) {
				//We did not find a previous word break, just take as much as possible
				data = textData.substring(0, end);
				textData = textData.substring(end);
			} else {
				//This starts at the previous word
				data = textData.substring(0, previous);
				textData = textData.substring(previous);
			}
			//Process
			data = data.replace('\u00a0', ' ');
			if((data.trim().length() > 0)) {
				// Lines are appended to text with no separator; the period DocumentLine may add is
				// the only mark at each join.
				DocumentLine line = new DocumentLine(textNode, data.trim(), lines.size(), text.length());
				lines.addElement(line);
				text.append(line.getLine());
			}
		}
	}

	//******************************************************************************
	//Add link and text
	//******************************************************************************

	private void addLink(DAnchorElement anchor, StringBuffer text, Vector lines, Vector links, Hashtable names) {
		if(anchor!=null) {
			// The link starts at the current text length, which is where its line begins if it has
			// an href.
			DocumentLink link = new DocumentLink(anchor, text.length());
			// Only anchors with a non-null attribute 46 value get a link and a line; collectText
			// never walks an anchor's children, so text inside an anchor lacking that value is
			// left out.
			if(link.getHREF() != null) {
				links.addElement(link);
				DocumentLine line = new DocumentLine(anchor, link.getLinkText(), lines.size(), text.length());
				lines.addElement(line);
				text.append(line.getLine());
			}
			String name = link.getName();
			if(name != null) {
				// Stores lines.size() after any line for this anchor was added, which is the index
				// the next line will take.
				names.put(name, new Integer(lines.size()));
			}
		}
	}

	//******************************************************************************
	//Inner Class:  DocumentLink implements AccessibleHyperlink
	//******************************************************************************

	public class DocumentLink extends AccessibleHyperlink {
		private DAnchorElement element = null;
		private int startIndex = 0;
		private String linkText = "";
		/**
		 * Null when the href cannot be resolved into a URL; the action object is then null as
		 * well.
		 */
		private URL url = null;
		/**
		 * Cleared by reset so a link from an earlier page no longer clicks its element.
		 */
		private boolean valid = true;

		//Constructor
		public DocumentLink(DAnchorElement link, int start) {
			element = link;
			startIndex = start;
			//Link is valid unless node is removed
			valid = true;
			try {
				// Resolved against the outer document field; any exception leaves url null instead
				// of failing construction.
				url = new URL(document.resolveUrl(element.getHref()));
			} catch (Exception e) {
				url = null;
			}
			// Built once here; later changes to the anchor's children are not reflected.
			initLinkText();
		}

		public String getLinkText() {
			return linkText;
		}

		public String getHREF() {
			// Attribute id 46 is the value addLink tests to decide whether the anchor becomes a
			// link.
			return element.getAttribute(46);
		}

		public String getName() {
			// Attribute id 63 is the key stored in anchorIndexes and used for goto lookups.
			return element.getAttribute(63);
		}

		public URL getLinkURL() {
			return url;
		}

		public void setValid(boolean value) {
			valid = value;
		}

		public boolean isValid() {
			return valid;
		}

		public int getAccessibleActionCount() {
			// A single action, index 0, which clicks the anchor element while the link is valid.
			return 1;
		}

		public boolean doAccessibleAction(int i) {
			if((i == 0) && (isValid())) {
				element.click();
				return true;
			} else {
				return false;
			}
		}

		public String getAccessibleActionDescription(int i) {
			if((i == 0) && (isValid())) {
				return linkText;
			} else {
				return null;
			}
		}

		public Object getAccessibleActionObject(int i) {
			if((i == 0) && (isValid())) {
				return url;
			} else {
				return null;
			}
		}

		public Object getAccessibleActionAnchor(int i) {
			// Returns the description, so it is null for indexes other than 0 and for invalid
			// links.
			return this.getAccessibleActionDescription(i);
		}

		public int getStartIndex() {
			return startIndex;
		}

		public int getEndIndex() {
			return startIndex + linkText.length();
		}

		//*****************************************
		//initialize the linkText
		//*****************************************

		private void initLinkText() {
			// Runs collectText over the anchor's children with throwaway containers, so nested
			// text and images get the same labels and added periods as elsewhere. One vector
			// serves as both line and link list and is emptied afterwards. Example: a child text
			// "Home" yields "Home." and linkText "LINK Home.".
			Vector tempLines = new Vector();
			StringBuffer buffer = new StringBuffer("");
			Hashtable anchorNames = new Hashtable();
			DNode child = (DNode)element.getFirstChild();
			while(child != null) {
				collectText(child, buffer, tempLines, tempLines, anchorNames);
				child = (DNode)child.getNextSibling();
			}
			tempLines.removeAllElements();
			linkText = new StringBuffer().append(linkLabel).append(" ").append(buffer.toString()).toString();
		}
	}

	//******************************************************************************
	//Inner Class:  DocumentLine
	//******************************************************************************

	private class DocumentLine {
		private DNode node = null;
		/**
		 * May differ from the source text: trimmed, split, prefixed or ended with an added period.
		 */
		private String text = null;
		private int lineNumber = 0;
		private int documentOffset = 0;

		//Constructor without position information
		public DocumentLine(DNode element, String text) {
			// Keeps text exactly as given, adds no period and leaves lineNumber and documentOffset
			// at 0.
			this.node = element;
			this.text = text;
		}

		//Lines are terminated with a "." unless they already end in punctuation
		public DocumentLine(DNode element, String text, int lineNumber, int documentOffset) {
			this.node = element;
			// Text not ending in . ? or ! gets a period, so "Home" is stored as "Home." with
			// length 5; offsets of later lines use this stored length.
			if (!(text.endsWith(".") || text.endsWith("?") || text.endsWith("!"))) {
				text += ".";
			}
			this.text = text;
			this.lineNumber = lineNumber;
			this.documentOffset = documentOffset;
		}

		//Getters
		public String getLine() {
			return text;
		}

		public int getLength() {
			return text.length();
		}

		public DNode getNode() {
			return node;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public int getDocumentOffset() {
			return documentOffset;
		}

		//Setters
		public void setLineNumber(int lineNumber) {
			// Changing number or offset here does not shift other lines, and the lookups assume
			// vector position equals line number and offsets follow text.
			this.lineNumber = lineNumber;
		}

		public void setDocumentOffset(int documentOffset) {
			this.documentOffset = documentOffset;
		}

		//Request focus
		public void requestFocus() {
			// Element nodes receive a focus call on the view, while text and other non-element
			// nodes get a blur call; nothing happens when the document has no default view.
			TheView view = (TheView)document.getDefaultView();
			if(view != null) {
				if(node instanceof DElement) {
					view.processFocusCall((DElement)node);
				} else {
					view.processBlurCall(node);
				}
			}
		}

		//Bounds of whole thing
		public Rectangle getLineBounds() {
			Rectangle rectangle = new Rectangle();
			// Width is the character count times charWidth and y is the line number times
			// lineHeight; a 5-character line numbered 3 is 70 by 14 at (0, 42).
			rectangle.setSize(charWidth * text.length(), lineHeight);
			rectangle.setLocation(0, lineNumber * lineHeight);
			return rectangle;
		}

		//Bounds of one char
		public Rectangle getCharacterBounds(int relativeOffset) {
			Rectangle rectangle = new Rectangle();
			// Offsets outside the line give an empty rectangle at the origin.
			if((relativeOffset >= 0) && (relativeOffset < text.length())) {
				rectangle.setSize(charWidth, lineHeight);
				rectangle.setLocation(relativeOffset * charWidth, lineNumber * lineHeight);
			}
			return rectangle;
		}

		//Point to character
		public int getCharacterAtX(int xPoint) {
			// Integer division on the grid: x from 0 to 13 maps to 0, 14 to 27 to 1; results above
			// the line length become -1, while x exactly at the end maps to text.length().
			int result = xPoint / charWidth;
			if(result > text.length()) {
				result = -1;
			}
			return result;
		}
	}

	/**
	 * Annotates list elements in the tree it is given, prefixing each list's first text with an
	 * item count and each item's first text with its position; the three name ids tested in
	 * isListElement mark lists and ids 53 and 22 mark their items.
	 */
	protected class ListInfo{

		//default constructor
		protected ListInfo() {
				}
			//check if we have a list
		public void setAllListInfo(DElement root)
			{
			// Walks element children only; a list element stops the walk here and
			// processListChildren handles everything beneath it, while any other element is
			// descended into.
			if(root == null)return;
			DNode child = (DNode)root.getFirstChild();
			while(child != null)
				{
					if((child instanceof DElement) &&(isListElement((DElement)child))){
						processListChildren((DElement) child);
					}else if (child instanceof DElement){
					    setAllListInfo((DElement) child);
					}
				child = (DNode)child.getNextSibling();
				}
			}

			private int countNestingLevel(DElement root){
				// Stops at the first list ancestor, so the result is 0 for a top-level list and 1
				// for any nested list, however deep.
				int nesting = 0;
				Node parent = root.getParentNode();

				while(parent != null && !(parent instanceof DocumentImpl))
				{
					if((parent instanceof DElement) && (((DElement)parent).getNameId() == 61
					   || ((DElement)parent).getNameId() == 90
						|| ((DElement)parent).getNameId() == 27)) {
						nesting++;
						break;
					}
					parent = parent.getParentNode();
				}

			   return nesting;
			}

			private void processListChildren(DElement item){
					// Each list is annotated before its children are visited, so outer counts are
					// written before inner lists are handled.
					setListTagInfo(item);
					 NodeList col = item.getChildNodes();
			     for( int i = 0; i < col.getLength(); i++) {
			       Node node =  col.item(i);
						 if (node !=null && node instanceof DElement) {
							 if (node.hasChildNodes()){

							 // Only element children that have children are examined: if the first
							 // such grandchild is a list, the first list grandchild is processed;
							 // otherwise the child itself is processed when it is a list.
							 if(firstChildIsList((DElement)node))
							 	processListChildren(findListChild((DElement)node));
							 else if(isListElement((DElement)node))
							 	processListChildren((DElement)node);
						 }
					 	}
					 }
				}

			 private DElement findListChild(DNode item){
					NodeList col = item.getChildNodes();
					//do we have elements?
					for( int i = 0; i < col.getLength(); i++) {
						Node node =  col.item(i);
					    if (node !=null && node instanceof DElement) {
				         if (node.hasChildNodes())
							 {
								 // Returns the first element child that has children and a list
								 // name id, or null when none exists.
								 int nameId = ((DElement)node).getNameId();
								 if(nameId == 61
					   	      || nameId == 90
						          || nameId == 27)
								 {
										 return (DElement)node;
								 }

							 }
						}
					}
					return null;
					}
			private boolean firstChildIsList(DNode item) {
		    NodeList col = item.getChildNodes();
		    //do we have elements?
		    for( int i = 0; i < col.getLength(); i++) {
		       Node node =  col.item(i);
			     if (node !=null && node instanceof DElement) {
		         // Judges only the first element child that has children; a list further along
		         // does not count.
		         if (node.hasChildNodes())
							 {
								return isListElement((DElement) node);
							 }
		      }
				}
				return false;
			}

			//element ids of the list elements
			private boolean isListElement(DNode element) {
				int nameId = element.getNameId();
			  if(nameId == 61
		   	   || nameId == 90
			       || nameId == 27)
					{
							return true;
					}
				return false;
			}

			private void setListTagInfo(DNode root) {
				int count = 0;
				int prop = 0;
				int nest = 0;
				//element ids of the list items
				int ids[] = {53, 22};
				count = countListItems(root, ids);
				nest = countNestingLevel((DElement) root);

				DTextNode text = findTextChild(root);

			// Nothing is written when the list has no direct item children or no text reachable
			// through its first children.
			if(text != null && count > 0)
			{
			  String str = "list with ";

			  prop = count;
			 // Example: a non-nested list with two items gets "list with 2 items " in front of its
			 // first text, and a nested one also gets " nesting level 1 "; since the items were
			 // already numbered, when that text is the first item's it reads "list with 2 items 1
			 // ...".
			 if(count == 1) str += prop+" item "; else str +=prop+" items ";
			 if(nest > 0) str += " nesting level " +nest+" ";
			 text.setData(str+text.getData());
			 Debug.p("set List Tag Info :"+text.getData());
			}
		}
		private int countListItems(DNode root, int [] ids) {

				NodeList col = root.getChildNodes();
				DNode[] nodes = new DNode[col.getLength()];
				int result = 0;

			     for( int i = 0; i < col.getLength(); i++) {
			       nodes[i] = (DNode) col.item(i);
						 // Each child matching an item id is counted and, for a list root, its
						 // first text is prefixed with the running count, so items read "1 ", "2 "
						 // and so on in child order; every child is cast to DNode.
						 for(int j = 0; j < ids.length; j++)
						 {
							 //if the item is a list item
							 if(nodes[i].getNameId() == ids[j])
							 {
								result++;
								if(root.getNameId() == 61
					   	      || root.getNameId() == 90
					          || root.getNameId() == 27)
					        {
									DTextNode textNode = findTextChild(nodes[i]);
									if(textNode != null) {
								 		textNode.setData( result+" "+textNode.getData());
									}
							 }
					   }
						 }
					 }
				return result;
			}
			/**
			 * Follows first children only: if the first child is an element without a text first
			 * child, null is returned even when later siblings hold text.
			 */
			private DTextNode findTextChild(DNode td){
			Node child =td.getFirstChild();
			//Follow the chain of first children down to the first text node
			while(child != null){
				if(child instanceof DTextNode)return (DTextNode)child;
				else child=child.getFirstChild();
			}
			return null;
		}

	} //end class ListInfo

	/**
	 * Rewrites table cell text with header and layout information for one document; which header
	 * rules run is chosen per cell from system properties read in processCells.
	 */
	protected class TableLayoutHeadInfo {

		private DDocument document = null;
		/**
		 * Text of the last captured colgroup header; it changes only at the next capture, so it
		 * carries over to later column headers and later tables in the same pass.
		 */
		private String pendingHeader = null;
		/**
		 * Per-row header text indexed by row, filled while first-column headers are applied in
		 * applyScopedColumnHeader; reallocated for each table.
		 */
		private String[] rowHeaders = null;
	//keep a reference to the document
	  protected TableLayoutHeadInfo(DDocument document) {
	  	this.document = document;
	 	}

		/**
		 * With a header section only its first row is searched and null is returned if it holds no
		 * text; otherwise the table's own first row is used.
		 */
		private DTextNode findHeaderSummary(TableElement table) {
			HTMLCollection col = null;
			DTextNode summary = null;
			HTMLTableSectionElement header = table.getTHead();
			if(header != null){
					//get first row summary
					summary = findFirstCellSummary(header.getRows());
					if(summary != null) return summary;
				}
				else {
					col = table.getRows();
					if(col.getLength() > 0)
							{
								summary = findFirstCellSummary(col);
								if(summary != null) return summary;
							}
					}
				return null;
		}

		private void prependHeaderText(DElement td) {
				DTextNode summary = null;
				DTextNode hSummary = null;
				// The attribute 44 value is looked up as an element id, and that element's trimmed
				// first text goes in front of the cell's text; nothing changes if either text is
				// missing or no element has that id.
				if((td.getAttribute(44) != null) && (td instanceof TableCellElement) ){
					//get summary of this cell
					summary = findTextChild(td);
					if(summary == null) return;
					DElement result = (DElement) document.getElementById(td.getAttribute(44));
					if(result != null)
					{
					 hSummary =  findTextChild(result);
					 if(hSummary == null) return;
					 summary.setData(hSummary.getData().trim()+" "+summary.getData());
			 			}
	       }

			}

		private void handleRowHeader(DElement td, int currentColumn) {
				String scope = td.getAttribute(96);
				// A cell qualifies only with name id 81, an attribute 96 value of row in any case
				// and a row parent, and acts only in the first column, prefixing every later cell
				// in its row. Example: "Price", "3", "4" becomes "Price", "Price 3", "Price 4".
				if(scope == null) return;
				DNode node = td.getParentDNode();
				if((td.getNameId() == 81) &&
				(scope.equalsIgnoreCase("row"))&&
				node instanceof TableRowElement){
					if(currentColumn < 1)
					{
						HTMLCollection cells = ((TableRowElement) node).getCells();
						for(int i = 1; i < cells.getLength(); i++)
						{
							Node cellNode = cells.item(i);
							if (cellNode instanceof TableCellElement)prependSummary((TableCellElement) cellNode, td);
						}
				 }
					return;
				}
			}
		private void captureColgroupHeader(DElement th)
			{
				String header = null;
				DTextNode summary = null;

				if(th.getAttribute(96) != null){
					summary = findTextChild(th);
					if(summary != null) header = summary.getData();
				}
				// Overwrites pendingHeader, with null when the header cell has no reachable text.
				pendingHeader = header;
				return;
			}

		private void applyColumnHeader(TableElement table, DElement td, int currentRow, int currentColumn) {
				String header = null;
				String tagName = td.getTagName();
				DTextNode summary = null;
				//are we a header type?
				String scope = td.getAttribute(96);
				// Tag name and scope values are compared case-sensitively here, unlike
				// handleRowHeader's equalsIgnoreCase.
				if(tagName.equals("TH") && (scope != null)){
					if(scope.equals("colgroup") && (currentRow == 0)){
						captureColgroupHeader(td);
					}
				// A col header in one of the first two rows prefixes the cell at the same index in
				// each later row; the abr value replaces the cell text and pendingHeader goes
				// first, so pending "Fruit" with text "Price" turns a cell "3" below into "Fruit
				// Price 3".
				if(scope.equals("col") && (currentRow < 2)){
					summary = findTextChild(td);
					header = (summary == null) ? "" : summary.getData();
					String abr = td.getAttribute(1);
					//abbr takes precedence over the cell text
					if(abr != null)header = abr;
					if(pendingHeader != null) header = pendingHeader+" "+header;
					HTMLCollection rows = table.getRows();
					for(int j = currentRow +1 ; j < rows.getLength(); j++) {
						Node row = table.getRows().item(j);
						if(row instanceof TableRowElement) {
							 Node cell = ((TableRowElement)row).getCells().item(currentColumn);
								 if (cell instanceof DElement) prependText((DElement) cell, header);
						}
					}
					return;
				}
			}
			}

		private void processCells(TableElement table) {
				HTMLCollection rows = table.getRows();
			 // Sized before any cell is visited because applyScopedColumnHeader writes entries for
			 // rows below the current one.
			 rowHeaders = new String[getRowCount(table)];
			int rowCount = rows.getLength();
			for(int i = 0; i < rowCount; i++) {
				Node tr = rows.item(i);
				if(tr instanceof HTMLTableRowElement) {
					 HTMLCollection cols = ((HTMLTableRowElement) tr).getCells();
					 for(int j = 0; j < cols.getLength() ; j++)
					 {
						 Node td = cols.item(j);
						 if(td instanceof DElement) {
							 // header handling is switched on by system properties
							 if(Defs.sysPropertyBoolean("ice.pilots.html4.swing.accessible.jaws.tableinfo.TDWithHeaders", false))
									prependHeaderText((DElement) td);
							 // The three properties are read for every cell and default to false:
							 // TDWithHeaders enables id-based headers, one scope property alone
							 // selects column-only or row-only handling, and both select combined
							 // column and row handling.
							 boolean tdOK = Defs.sysPropertyBoolean("ice.pilots.html4.swing.accessible.jaws.tableinfo.TDWithScope", false);
							 boolean thOK = Defs.sysPropertyBoolean("ice.pilots.html4.swing.accessible.jaws.tableinfo.THWithScope", false);
							 if(thOK && !tdOK) applyColumnHeader(table, (DElement) td, i, j);
							 if(tdOK && !thOK) handleRowHeader((DElement) td, j);
							 if(tdOK && thOK) applyScopedColumnHeader(table, (DElement) td, i, j);
						}
					}
			 }
			 }
		}

		private DElement getRowHeaderCell(DElement td) {
				DElement result = null;
				String scope = td.getAttribute(96);
				// Same test as handleRowHeader without the column restriction; returns the cell
				// itself or null.
				if(scope == null) return result;
				DNode node = td.getParentDNode();
				if((td.getNameId() == 81) &&
				(scope.equalsIgnoreCase("row"))&&
				node instanceof TableRowElement){
					result = td;
			}
				return result;
			}
		private void applyScopedColumnHeader(TableElement table, DElement td, int currentRow, int currentColumn) {
				String header = null;
				String tagName = td.getTagName();
				DTextNode summary = null;
				String scope = td.getAttribute(96);
				if(tagName.equals("TH") && (scope != null)){
					if(scope.equals("colgroup") && (currentRow == 0)){
						captureColgroupHeader(td);
					}
				if(scope.equals("col") && (currentRow < 2)){
					summary = findTextChild(td);
					header = (summary == null) ? "" : summary.getData();
					String abr = td.getAttribute(1);
					//abbr takes precedence over the cell text
					if(abr != null)header = abr;
					if(pendingHeader != null) header = pendingHeader+" "+header;
					HTMLCollection rows = table.getRows();
					for(int j = currentRow +1 ; j < rows.getLength(); j++) {
						Node row = table.getRows().item(j);
						if(row instanceof TableRowElement) {
							 Node cell = ((TableRowElement)row).getCells().item(currentColumn);
								 if (cell instanceof DElement){
									 String temp = header;
									 // The row header recorded for row j is appended after the
									 // column header unless the cell is itself a row header;
									 // header is restored afterwards so the addition does not
									 // reach the next row.
									 if(rowHeaders[j] != null &&
										  getRowHeaderCell((DElement)cell) == null)header = header+" "+rowHeaders[j];
									 // Row headers are recorded while the first column's header is
									 // applied, so they are known when later columns reach the
									 // same rows. Example: headers "Fruit" and "Price" over a row
									 // with row header "Apple" and cell "3" give "Fruit Apple" and
									 // "Price Apple 3".
									 if(currentColumn == 0)
									 { 
										 DElement rowHead = getRowHeaderCell((DElement)cell);
										 if(rowHead != null && findTextChild(rowHead) != null)rowHeaders[j]= findTextChild(rowHead).getData();
									 }
									 prependText((DElement) cell, header);
									 header = temp;
								 }
						}
					}
					return;
				}
			}
			}

		private void prependText( DElement node, String text) {
				DTextNode summary = null;
				summary = findTextChild(node);
				// The inserted text is trimmed and joined with one space; a cell with no reachable
				// text is left unchanged.
				if(summary != null) summary.setData(text.trim()+" "+summary.getData());
			}
		private void prependSummary( DElement firstNode, DElement secondNode) {
				DTextNode summary = null;
				DTextNode hSummary = null;
				summary = findTextChild(firstNode);
				hSummary = findTextChild(secondNode);
				if(summary == null || hSummary == null) return;
				summary.setData(hSummary.getData().trim()+" "+summary.getData());
			}
		private int getMaxColumnCount(DNode table) {
			// Gives -1 for a non-table or a table with no rows; otherwise the largest cell count
			// of any row.
			int result = -1;
				if(table instanceof TableElement) {
					 for(int i = 0; i < ((TableElement)table).getRows().getLength(); i++) {
							 int cellCount= ((HTMLTableRowElement) ((TableElement)table).getRows().item(i)).getCells().getLength();
							 if( cellCount > result)result =cellCount;
					 }
				 }
				else return result;
				 return result;
			}
		private int getRowCount( DNode table) {
				int result = -1;
				if(table instanceof TableElement) {result = ((TableElement)table).getRows().getLength();}
				return result;
			}
		private void describeTable(TableElement root) {
				DTextNode text = null;
				String summary = root.getSummary();
				int columns = getMaxColumnCount(root);
				int rows = getRowCount(root);
				// Example: 3 columns and 4 rows give " this is a table with 3 columns and 4 rows
				// ".
				String tableLayout = " this is a table with "+columns+" columns and "+rows+" rows ";

				HTMLTableCaptionElement caption = root.getCaption();
				if(caption != null) {
					text = findTextChild((DNode) caption);
					// Tables of one row and one column are not described; a caption with text
					// becomes "caption", its text, the summary when present, and the layout
					// sentence.
					if(text != null && (columns > 1 || rows > 1)){
					 String c = "caption "+text.getData();
					 if(summary != null)c+=" summary "+summary+tableLayout;
					 else c+=tableLayout;
					 text.setData(c);
				 	}

				}
				else {
					 // Without a caption, the layout sentence goes in front of the first header
					 // text from findHeaderSummary, and the summary is not written in this branch.
					 text = findHeaderSummary(root);
					 if(text != null && (columns > 1 || rows > 1)){
						 String sum = "";
						 if(summary != null)sum +=summary+tableLayout;
							text.setData(tableLayout+text.getData());
					 }
				}

			}

		private DTextNode findFirstCellSummary( HTMLCollection rows){
					DTextNode summary =null;
					Node child;

					// Only the first row is searched, cell by cell, for the first cell with
					// reachable text.
					if(rows.getLength() > 0)
						{
							child= rows.item(0);
							if(child instanceof HTMLTableRowElement)
								{
									HTMLTableRowElement headerRow = (HTMLTableRowElement)child;
									HTMLCollection cells =headerRow.getCells();
									for(int i = 0; i< cells.getLength(); i++)
										{
											summary = findTextChild((DNode)cells.item(i));
											if(summary != null) return summary;
										}
								}
						}
					return null;
					}

		public void setTableLayoutHeadInfo( DDocument document) {
			// Tables are found by tag name in the document passed in, which reload supplies as the
			// cloned tree; each table's cells are rewritten before its layout description is
			// added, and the tableLayout property, default true, switches the description off.
			NodeList col = document.getElementsByTagName("TABLE");
			DNode [ ]tables = new DNode [col.getLength()];

			for(int i =0 ; i< col.getLength(); i++){
			    tables[i] = (DNode) col.item( i);
			    if (tables[i] instanceof TableElement){
							processCells((TableElement)tables[i]);
							if(Defs.sysPropertyBoolean("ice.pilots.html4.swing.accessible.jaws.tableinfo.tableLayout", true))
								describeTable((TableElement)tables[i]);
					}
				}
		return;
		}
		/**
		 * Same first-child walk as ListInfo.findTextChild, used for every cell and caption lookup
		 * in this class.
		 */
		private DTextNode findTextChild(DNode td){
			Node child =td.getFirstChild();
			//Follow the chain of first children down to the first text node
			while(child != null){
				if(child instanceof DTextNode)return (DTextNode)child;
				else child=child.getFirstChild();
			}
			return null;
		}

	}//end of TableLayoutHeadInfo

}
