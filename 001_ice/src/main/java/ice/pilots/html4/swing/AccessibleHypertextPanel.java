package ice.pilots.html4.swing;

import ice.pilots.html4.CharacterAttributes;
import ice.pilots.html4.DAnchorElement;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.Html4DocumentAccess;
import ice.pilots.html4.ScreenReaderStatusComponent;
import ice.pilots.html4.ThePilot;
import ice.util.encoding.CharIO;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleHyperlink;
import javax.accessibility.AccessibleText;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.CSS;

/**
 * AccessibleContext implementation for HTML DocPanel.
 */
public class AccessibleHypertextPanel extends javax.accessibility.AccessibleContext
                                      implements javax.accessibility.AccessibleHypertext,
                                                 org.w3c.dom.events.EventListener{



    /** The <code>DocView</code> that we are wrapping. */
    protected DocView docView;

    /** The owning HTML pilot. */
    protected ThePilot htmlPilot;

    /** The default context, which handles most of the interface. */
    protected javax.accessibility.AccessibleContext defaultContext;


    /** This provides a simplified view of the document for the accessibility API. */
    protected Html4DocumentAccess accessProvider;


    protected AccessibleLinkIndex linkIndex;

    /** The component that gives status feedback to the screen reader. */
    protected ScreenReaderStatusComponent status;


    /** Caret move mode - no caret movement. */
    public static final int NONE = 0;
    /** Caret move mode - move to next item. */
    public static final int NEXT = 1;
    /** Caret move mode - move to previous item. */
    public static final int PREVIOUS = 2;



    /**
     * Stores the collaborators before initialize() runs, because initialize() reads docView and
     * defaultContext straight away.
     */
    public AccessibleHypertextPanel (DocView docView, AccessibleContext defaultContext,
        ScreenReaderStatusComponent status) {
        this.docView = docView;
        this.defaultContext = defaultContext;
        this.status = status;
        initialize();
    }

    protected javax.accessibility.AccessibleContext getAccessibleContext() {
        return defaultContext;
    }

    /**
     * Order matters here. htmlPilot must be set before accessProvider is built from it. linkIndex
     * must exist before any link query, so it is built here rather than on the first "load" event.
     */
    private void initialize() {
        //Create HTML specific accessibility subsystems
        htmlPilot = docView.getPilot();
        accessProvider = new Html4DocumentAccess(htmlPilot);

        //Add listeners
        htmlPilot.addPersistentDOMEventListener("load",this,true);
        htmlPilot.addPersistentDOMEventListener("unload", this, true);
        htmlPilot.addPersistentDOMEventListener("keyup", this, true);
        htmlPilot.addPersistentDOMEventListener("focus", this, true);
        htmlPilot.addPersistentDOMEventListener("goto", this, true);

        // Builds the link index for the document already loaded, so getLinkCount() works before
        // any load event arrives.
        refreshLinks(null);
        DDocument dDocument = htmlPilot.getDDocument();
        this.setAccessibleName(dDocument.getTitle());
        this.setAccessibleDescription(dDocument.getTitle());
        // The parent comes from the default context because this object replaces it and has no
        // component of its own.
        this.setAccessibleParent(defaultContext.getAccessibleParent());

    }


    /**
     * Gets accessible text support
     * @return and optional interface indicating text support.
     */
    public javax.accessibility.AccessibleText getAccessibleText() {
        // AccessibleHypertext extends AccessibleText, so this object serves the text interface
        // itself.
        return this;
    }

    /**
     * Gets accessible component support
     * @return and optional interface indicating component is supported.
     */
    public javax.accessibility.AccessibleComponent getAccessibleComponent() {
        return defaultContext.getAccessibleComponent();
    }

    /**
     * Returns a string describing the context.
     */
    public javax.accessibility.AccessibleRole getAccessibleRole(){
        return javax.accessibility.AccessibleRole.TEXT;
    }

    /**
     * Returns the state set for this object.
     */
    public javax.accessibility.AccessibleStateSet getAccessibleStateSet() {
        return defaultContext.getAccessibleStateSet();
    }

    /**
     * Returns the index in parent.
     */
    public int getAccessibleIndexInParent() {
        // -1 is the AccessibleContext value for an index in the parent that is not known.
        return -1;
    }

    /**
     * Returns the number of accessible children.
     */
    public int getAccessibleChildrenCount() {
        return defaultContext.getAccessibleChildrenCount();
    }

    /**
     * Returns the ith accessible child.
     */
    public Accessible getAccessibleChild(int i) {
        return defaultContext.getAccessibleChild(i);
    }

    /** @return the locale to use, via the prefered means of choice, defaulting to use the default 
     * context, or if all else fails, to the host locale. */
    public Locale getLocale() throws java.awt.IllegalComponentStateException {
        // Fallback order: the locale of the document encoding, then the default context, then the
        // panel, then the JVM default. The result is never null.
        Locale locale = null;

        String encoding = htmlPilot.getEncoding();
        if (encoding != null) {
            locale = CharIO.getEncodingLocale(encoding);
        }

        if (locale == null) {
			locale = defaultContext.getLocale();
        }

        if (locale == null) {
			locale = docView.docPanel.getLocale();
        }

		if (locale == null){
			locale = Locale.getDefault();
		}
        return locale;
    }

    /**
     * Returns the number of links within this hypertext doc.
     */
    public int getLinkCount() {
        return linkIndex.getLinkCount();
    }

    /**
     * Returns the i-th link within this hypertext doc.
     */
    public AccessibleHyperlink getLink(int i){
        return linkIndex.getLink(i,docView);
    }


    /**
     * Returns the index into the hypertext link array for the link that is
     * at the character position represented by <i>charIndex</i>.
     */
    public int getLinkIndex(int index) {
        // Offsets run from 0 to getCharCount() inclusive, matching isOutOfRange().
        if (isOutOfRange(index)) return -1;

        //Get the innermost dom node
        DNode node = accessProvider.getNodeByIndex(AccessibleText.CHARACTER, index);
        if (node == null) return -1;
        if (node instanceof DAnchorElement) {
            //The returned node is the anchor
            return linkIndex.getIndexFromNode((DAnchorElement)node);
        } else {
            //Anchor could be wrapping this node
            DNode parent = node.getParentDNode();
            if (parent instanceof DAnchorElement) {
                return linkIndex.getIndexFromNode((DAnchorElement)parent);
            } else {
                return -1;
            }
        }
    }



    /**
     * Gets the character at a given point.
     */
    public int getIndexAtPoint(java.awt.Point p){
        // A null point yields -1. The scroll offsets go along with the point so the index follows
        // what is currently scrolled into view.
        if (p == null) return -1;
        return accessProvider.getIndexAtPoint(p.x,p.y, docView.getScrollX(), docView.getScrollY());
    }

    /**
     * Determines the bounding box of the character at a given index.
     */
    public java.awt.Rectangle getCharacterBounds(int i) {
        //Character bounds are not tracked; an empty rectangle is returned
        return new Rectangle();
    }

    /**
     * Returns the number of characters.
     */
    public int getCharCount() {
        return accessProvider.getCount(AccessibleText.CHARACTER);
    }

    /**
     * Returns the position of the caret.
     */
    public int getCaretPosition() {
        return accessProvider.getCaretPosition(AccessibleText.CHARACTER);
    }


    /**
     * Returns the text part at a given index.
     */
    public String getAtIndex(int part,int index){
        return getTextAt(part, index, NONE);
    }

    /**
     * Returns the text part after a given index.
     */
    public String getAfterIndex(int part,int index){
        return getTextAt(part, index, NEXT);
    }

    /**
     * Returns the text part before a given index.
     */
    public String getBeforeIndex(int part,int index){
        return getTextAt(part, index, PREVIOUS);
    }

    /**
     * Returns null for part types that mapJavaToICETextType() does not map.
     */
    private String getTextAt(int javaType, int index, int direction) {
        String text = null;
        int type = mapJavaToICETextType(javaType);
        if (type < 0) return text;
        // This repositions the shared accessProvider to the character index. The NEXT and PREVIOUS
        // reads below are relative to that position, and later caret moves start from it too.
        accessProvider.positionToIndex(AccessibleText.CHARACTER,index);
        switch (direction) {
            case NONE :
                text = accessProvider.getCurrentText(type);
                break;
            case NEXT : 
                text = accessProvider.getNext(type);
                break;
            case PREVIOUS :
                text = accessProvider.getPrevious(type);
                break;
        }
        return text;
    }

    /**
     * Returns the AttributeSet of a character at a given index.
     */
    public javax.swing.text.AttributeSet getCharacterAttribute(int i) {
        if (isOutOfRange(i)) return null;

        //Get the character element that surrounds the request location.
        CharacterAttributes attrs = accessProvider.getCharAttributes(i);
        if (attrs == null) return null;

        //Now set up the SimpleAttributeSet
        return buildAttributeSet(attrs);
    }


    private javax.swing.text.AttributeSet buildAttributeSet(CharacterAttributes attrs) {
        SimpleAttributeSet css = new SimpleAttributeSet();

        putIfNotNull(css, CSS.Attribute.BACKGROUND_COLOR, attrs.background_color);
        putIfNotNull(css, CSS.Attribute.BACKGROUND_IMAGE, attrs.background_image);

        putIfNotNull(css, CSS.Attribute.BORDER_COLOR, attrs.border_bottom_color);
        css.addAttribute(CSS.Attribute.BORDER_BOTTOM, new Integer(attrs.border_bottom_style));
        css.addAttribute(CSS.Attribute.BORDER_BOTTOM_WIDTH, new Integer(attrs.border_bottom_width));
        putIfNotNull(css, CSS.Attribute.BORDER_COLOR, attrs.border_left_color);
        css.addAttribute(CSS.Attribute.BORDER_LEFT, new Integer(attrs.border_left_style));
        css.addAttribute(CSS.Attribute.BORDER_LEFT_WIDTH, new Integer(attrs.border_left_width));
        putIfNotNull(css, CSS.Attribute.BORDER_COLOR, attrs.border_right_color);
        css.addAttribute(CSS.Attribute.BORDER_RIGHT, new Integer(attrs.border_right_style));
        css.addAttribute(CSS.Attribute.BORDER_RIGHT_WIDTH, new Integer(attrs.border_right_width));
        putIfNotNull(css, CSS.Attribute.BORDER_COLOR, attrs.border_top_color);
        css.addAttribute(CSS.Attribute.BORDER_TOP, new Integer(attrs.border_top_style));
        css.addAttribute(CSS.Attribute.BORDER_TOP_WIDTH, new Integer(attrs.border_top_width));

        putIfNotNull(css, CSS.Attribute.FONT_FAMILY, attrs.font_family);
        css.addAttribute(CSS.Attribute.FONT_SIZE, new Integer(attrs.font_size));
        css.addAttribute(CSS.Attribute.FONT_STYLE, new Integer(attrs.font_style));

        css.addAttribute(CSS.Attribute.MARGIN_BOTTOM, new Integer(attrs.margin_bottom));
        css.addAttribute(CSS.Attribute.MARGIN_LEFT, new Integer(attrs.margin_left));
        css.addAttribute(CSS.Attribute.MARGIN_RIGHT, new Integer(attrs.margin_right));
        css.addAttribute(CSS.Attribute.MARGIN_TOP, new Integer(attrs.margin_top));

        css.addAttribute(CSS.Attribute.PADDING_BOTTOM, new Integer(attrs.padding_bottom));
        css.addAttribute(CSS.Attribute.PADDING_LEFT, new Integer(attrs.padding_left));
        css.addAttribute(CSS.Attribute.PADDING_RIGHT, new Integer(attrs.padding_right));
        css.addAttribute(CSS.Attribute.PADDING_TOP, new Integer(attrs.padding_top));

        css.addAttribute(CSS.Attribute.TEXT_ALIGN, new Integer(attrs.text_align));
        css.addAttribute(CSS.Attribute.TEXT_DECORATION, new Byte(attrs.text_decoration));
        css.addAttribute(CSS.Attribute.TEXT_INDENT, new Integer(attrs.text_indent));
        css.addAttribute(CSS.Attribute.VERTICAL_ALIGN, new Integer(attrs.vertical_align_type));

        putIfNotNull(css, CSS.Attribute.COLOR, attrs.color);
        css.addAttribute(CSS.Attribute.DISPLAY, new Integer(attrs.display));
        putIfNotNull(css, CSS.Attribute.COLOR, attrs.outline_color);
        css.addAttribute(CSS.Attribute.HEIGHT, new Integer(attrs.height));
        css.addAttribute(CSS.Attribute.LINE_HEIGHT, new Integer(attrs.line_height));
        css.addAttribute(CSS.Attribute.LIST_STYLE_TYPE, new Byte(attrs.listStyleType));


        return css;
    }


    private void putIfNotNull(SimpleAttributeSet as, Object key, Object value) {
        if (key == null || value == null ) return;
        as.addAttribute(key, value);
    }

    /**
     * An offset equal to getCharCount() counts as in range. For a 10-character document, 10 passes
     * and 11 fails.
     */
    private boolean isOutOfRange(int offset) {
        if (offset < 0 || offset > getCharCount()) return true;
            else return false;
    }

    /**
     * Gets the start position of the selected text passed to the accessibility
     * interface.
     */
    public int getSelectionStart() {
        return accessProvider.getSelectionStart();
    }


    /**
     * Gets the end position of the selected text passed to the accessibility
     * interface.
     */
    public int getSelectionEnd() {
        return accessProvider.getSelectionEnd();
    }


    /**
     * Gets the selected text passed to the accessibility interface.
     */
    public String getSelectedText(){
        return accessProvider.getSelectedText();
    }

    public void handleEvent(org.w3c.dom.events.Event event) {

        ice.pilots.html4.DOMEvent e     = (ice.pilots.html4.DOMEvent) event;
        ice.pilots.html4.DNode    d     = (ice.pilots.html4.DNode) event.getTarget();

        //Element name ids are the pilot's internal numbers
        switch (e.getTypeId()) {
            case ice.pilots.html4.DOMEvent.UNLOAD:
                if (d!=null && d.getNameId()== 13)
                    documentUnloaded(d);
                break;

            case ice.pilots.html4.DOMEvent.LOAD:
                if (d!=null && d.getNameId()==13) {
                    refreshLinks(d);
                }
                break;

            case ice.pilots.html4.DOMEvent.KEYUP:
                handleKey((DOMUIEvent)event);
                break;
            case ice.pilots.html4.DOMEvent.FOCUS:
                if (d != null) {
                    nodeFocused(d);
                }
                break;
            case ice.pilots.html4.DOMEvent.GOTO:
                if (d != null) {
                    nodeDisplayed(d);
                }
                break;
        }
    }

    /**
     * Replaces the whole index from the full document rather than updating it. The old index is
     * dropped.
     */
    private void refreshLinks(DNode body) {
        linkIndex = new AccessibleLinkIndex(accessProvider);
        linkIndex.processDoc(htmlPilot.getDDocument());
        // The old values are null and FALSE so listeners always see a change and re-read the name,
        // text and selection.
        firePropertyChange(javax.accessibility.AccessibleContext.ACCESSIBLE_NAME_PROPERTY, null, getAccessibleName());
        firePropertyChange(javax.accessibility.AccessibleContext.ACCESSIBLE_TEXT_PROPERTY, Boolean.FALSE, Boolean.TRUE);
        firePropertyChange(javax.accessibility.AccessibleContext.ACCESSIBLE_SELECTION_PROPERTY, Boolean.FALSE, Boolean.TRUE);

    }


    /**
     * Notifies listeners that the document's name and text are gone.
     */
    private void documentUnloaded(DNode body) {
        firePropertyChange(javax.accessibility.AccessibleContext.ACCESSIBLE_NAME_PROPERTY, getAccessibleName(), null);
        firePropertyChange(javax.accessibility.AccessibleContext.ACCESSIBLE_TEXT_PROPERTY, Boolean.TRUE, Boolean.FALSE);
    }

    private void nodeDisplayed(DNode target) {
        updateCaretForNode(target);
    }

    private void nodeFocused(DNode target) {
        if (target != null) {
            updateCaretForNode(target);
            if (status != null && target instanceof DAnchorElement) {
                status.setScreenReaderStatus("LINK "+target.getInnerText());
            }

        }
    }


    /**
     * Uses NONE so moveCaret() positions the provider at the node before reading its text. No
     * event fires when the node is already at the caret.
     */
    private void updateCaretForNode(DNode target) {
        int index = accessProvider.getIndexOfNode(target);
        int currentIndex = accessProvider.getCaretPosition(AccessibleText.CHARACTER);

        //Move the caret to the new position
        moveCaret(AccessibleText.CHARACTER, currentIndex, index, NONE);
    }

    /**
     * Left and right are handled first in word or character units. Up and down are always checked
     * afterwards. Each key matches only one branch, so a key moves at most once.
     */
    private void handleKey(DOMUIEvent event) {

        //Don't respond to keypressed if the doc panel does not have focus.
        if (!docView.docPanel.hasFocus()) return;

        long keyCode = event.getKeyCode();
        if (keyCode == 0) {
            //Modifier keys pressed on their own carry no key code
            return;
        }

        //Shortcut key moves by word, otherwise by character
        if (event.isShortcutKey()) {
            int currentIndex = accessProvider.getCaretPosition(AccessibleText.WORD);
            int count = accessProvider.getCount(AccessibleText.WORD);
            // The post-increment passes the old index first and the new one second. A caret at
            // word 5 becomes moveCaret(WORD, 5, 6, NEXT).
            if (keyCode == KeyEvent.VK_RIGHT) {
                if (currentIndex < count) {
                    moveCaret(AccessibleText.WORD, currentIndex++, currentIndex, NEXT);
                }
            }
            if (keyCode == KeyEvent.VK_LEFT) {
                if (currentIndex > 0) {
                        moveCaret(AccessibleText.WORD, currentIndex--, currentIndex, PREVIOUS);
                }
            }
        } else {
            int currentIndex = accessProvider.getCaretPosition(AccessibleText.CHARACTER);
            int count = accessProvider.getCount(AccessibleText.CHARACTER);
            if (keyCode == KeyEvent.VK_RIGHT) {
                if (currentIndex < count) {
                    moveCaret(AccessibleText.CHARACTER, currentIndex++, currentIndex, NEXT);
                }
            }
            if (keyCode == KeyEvent.VK_LEFT) {
                if (currentIndex > 0) {
                        moveCaret(AccessibleText.CHARACTER, currentIndex--, currentIndex, PREVIOUS);
                }
            }
        }

        //Up and down move by sentence
        int currentIndex = accessProvider.getCaretPosition(AccessibleText.SENTENCE);
        int count = accessProvider.getCount(AccessibleText.SENTENCE);
        if (keyCode == KeyEvent.VK_UP) {
            if (currentIndex > 0) {
                moveCaret(AccessibleText.SENTENCE, currentIndex--, currentIndex, PREVIOUS);
            }
        }
        if (keyCode == KeyEvent.VK_DOWN) {
            if (currentIndex < count) {
                moveCaret(AccessibleText.SENTENCE, currentIndex++, currentIndex, NEXT);
            }
        }
    }

    /**
     * Both indices are in the units of the given type, so the caret event fired below carries word
     * or sentence indices for those moves, not character offsets.
     */
    private void moveCaret(int type, int oldIndex, int newIndex, int dir) {
        if (oldIndex != newIndex) {
            String text = null;
            // NEXT and PREVIOUS read relative to the provider's current position without calling
            // positionToIndex(). Only NONE seeks to newIndex first.
            if (dir == NEXT){
                text = accessProvider.getNext(type);
            } else if (dir == PREVIOUS){
                text = accessProvider.getPrevious(type);
            } else {
                accessProvider.positionToIndex(type, newIndex);
                text = accessProvider.getCurrentText(type);
            }

            // The status component may be null, and an empty read produces no announcement. The
            // caret event still fires in both cases.
            if (status != null && text != null ) {
                status.setScreenReaderStatus(text);
            }

            firePropertyChange(javax.accessibility.AccessibleContext.ACCESSIBLE_CARET_PROPERTY, new Integer(oldIndex), new Integer(newIndex));
        }
    }

    /**
     * Maps CHARACTER, WORD and SENTENCE to 1, 2 and 3. Any other part type gives -1, which
     * getTextAt() treats as unsupported.
     */
    public int mapJavaToICETextType(int ctx) {
        int iceType = -1;
        switch (ctx) {
            case javax.accessibility.AccessibleText.CHARACTER :
                iceType = 1;
                break;
            case javax.accessibility.AccessibleText.WORD:
                iceType = 2;
                break;
            case javax.accessibility.AccessibleText.SENTENCE:
                iceType = 3;
                break;
        }
        return iceType;
    }
}
