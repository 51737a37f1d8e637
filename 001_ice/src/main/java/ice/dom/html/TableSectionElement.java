package ice.dom.html;

import ice.pilots.html4.DDocument;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTableRowElement;
import org.w3c.dom.html.HTMLTableSectionElement;

/**
 * THEAD, TBODY and TFOOT.
 */
public class TableSectionElement extends DefaultHTMLElement implements HTMLTableSectionElement {

    public TableSectionElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    public HTMLCollection getRows() {
        Vector v = new Vector();
        for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof HTMLTableRowElement) {
                v.addElement(n);
            }
        }
        return new VectorCollection(v);
    }

    /**
     * Null when <code>index</code> is outside 0..number of rows.
     */
    public HTMLElement insertRow(int index) {
        HTMLCollection rows = getRows();
        if (index < 0 || index > rows.getLength()) {
            return null;
        }
        TableRowElement row = new TableRowElement(doc, 87);
        insertBefore(row, rows.item(index));
        return row;
    }

    public void deleteRow(int index) {
        HTMLCollection rows = getRows();
        if (index >= 0 && index < rows.getLength()) {
            removeChild(rows.item(index));
        }
    }
}
