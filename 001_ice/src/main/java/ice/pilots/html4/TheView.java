package ice.pilots.html4;

import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * The document's default view: what scripts and the DOM read of the layout (offset sizes and
 * positions, scroll boxes, the painters of replaced elements) and the focus(), blur(), select()
 * and click() calls of elements.
 */
public class TheView implements AbstractView {

    private final DDocument doc;
    private final CSSLayout cssLayout;

    TheView(DDocument doc, CSSLayout cssLayout) {
        this.doc = doc;
        this.cssLayout = cssLayout;
    }

    public DocumentView getDocument() {
        return doc;
    }

    public DocPaneXml getDocPane() {
        return cssLayout.docPane;
    }

    public FocusManager getFocusManager() {
        return cssLayout.getFocusManager();
    }

    /** Width of the laid out document. */
    public int getWidth() {
        return cssLayout.getWidth();
    }

    public int getHeight() {
        return cssLayout.getHeight();
    }

    private CSSBox findBox(DNode node) {
        return node == null ? null : cssLayout.findCSSBox(node);
    }

    /** The painter of a replaced element (image, form control, object, scroller), or null. */
    public ObjectPainter getNodePainter(DNode node) {
        // Every layout read holds the layout lock so the boxes cannot change during the lookup.
        synchronized (cssLayout.getLock()) {
            CSSBox box = findBox(node);
            if (box == null) return null;
            ObjectBox obox = cssLayout.getWrappedObjectBoxOrNull(box);
            return obox != null ? obox.getObjectPainter() : null;
        }
    }

    /** The scroll box of an element with overflow scroll, or null. */
    public ScrollBox getScroller(DElement element) {
        synchronized (cssLayout.getLock()) {
            CSSBox box = findBox(element);
            return box instanceof ScrollBox ? (ScrollBox) box : null;
        }
    }

    /** Adds the position of the node's box in the document to p. */
    public void findPosition(DNode node, Point p) {
        synchronized (cssLayout.getLock()) {
            CSSBox box = findBox(node);
            if (box != null) box.findAbsolutePosition(p);
        }
    }

    /** Sets r to the area of the node's box in the document; all 0 if it has none. */
    public void findBoundingBox(DNode node, Rectangle r) {
        r.x = r.y = r.width = r.height = 0;
        synchronized (cssLayout.getLock()) {
            CSSBox box = findBox(node);
            if (box != null) box.findBoundingBox(r);
        }
    }

    /**
     * The offset area of an element as scripts read it: the area of its box, or for a replaced
     * element the area of the object it shows.
     */
    public void findBoundingBox2(DElement element, Rectangle r) {
        r.x = r.y = r.width = r.height = 0;
        synchronized (cssLayout.getLock()) {
            CSSBox box = findBox(element);
            if (box == null) return;
            ObjectBox obox = cssLayout.getWrappedObjectBoxOrNull(box);
            // A scroll box uses its own area, not that of the object it wraps.
            if (obox != null && !(box instanceof ScrollBox))
                obox.findBoundingBox(r);
            else
                box.findBoundingBox(r);
        }
    }

    /**
     * The nearest ancestor element whose box is positioned, a table or a table cell, or the
     * body; null if the element has no box.
     */
    public DElement getOffsetParent(DElement element) {
        synchronized (cssLayout.getLock()) {
            CSSBox box = findBox(element);
            if (box == null) return null;
            // Starts at the parent box; boxes of non-elements and other boxes of the same element
            // are passed over.
            for (CSSBox b = box.parentBox; b != null; b = b.parentBox) {
                DNode n = b.getDomNode();
                if (!(n instanceof DElement) || n == element) continue;
                if (b.css.position != 124 || b instanceof TableCellBox || b instanceof TableBox
                    || ((DElement) n).tagId == 13)
                    return (DElement) n;
            }
            // With no such ancestor the result is null, and getOffset then gives document
            // coordinates.
            return null;
        }
    }

    public int getOffsetLeft(DElement element) {
        return getOffset(element, true);
    }

    public int getOffsetTop(DElement element) {
        return getOffset(element, false);
    }

    /** Position relative to the inside of the offset parent's border. */
    private int getOffset(DElement element, boolean left) {
        Rectangle r = new Rectangle();
        findBoundingBox2(element, r);
        int v = left ? r.x : r.y;
        DElement parent = getOffsetParent(element);
        if (parent != null) {
            Rectangle pr = new Rectangle();
            findBoundingBox2(parent, pr);
            CSSBox pbox = findBox(parent);
            // Element at x 150, offset parent's area at x 100 with a 2 px left border: offsetLeft
            // is 150 - 100 - 2 = 48.
            v -= left ? pr.x : pr.y;
            if (pbox != null)
                v -= left ? pbox.css.border_left_width : pbox.css.border_top_width;
        }
        return v;
    }

    /** element.focus(): the element becomes the focused one. */
    public void processFocusCall(DElement element) {
        FocusManager fm = getFocusManager();
        if (fm != null) fm.setFocusedBox(element);
    }

    /** element.blur(): a focused element loses the focus. */
    public void processBlurCall(DNode node) {
        FocusManager fm = getFocusManager();
        // Only the element that has the focus loses it; blur on any other does nothing.
        if (fm != null && node != null && fm.getFocusedElement() == node)
            fm.setFocusedBox((DNode) null);
    }

    /** element.select(): the text of the element's control is selected. */
    public void processSelectCall(DElement element) {
        DocPaneXml pane = getDocPane();
        if (pane != null) pane.onNodeSelectCall(element);
    }

    /** element.click(): a click event is sent to the element, at its position. */
    public void processClickCall(DElement element) {
        DOMEvent evt = doc.createDOMEvent(DOMEvent.CLICK, element);
        // Only a UI event carries a position; the click lands at the element's box position in the
        // document.
        if (evt instanceof DOMUIEvent) {
            Point p = new Point();
            findPosition(element, p);
            ((DOMUIEvent) evt).setPosX(p.x);
            ((DOMUIEvent) evt).setPosY(p.y);
        }
        doc.processEvent(evt);
    }
}
