/*
 * Exposes a table cell's attributes, plus its position within the enclosing row, as typed DOM
 * accessors and as named script properties. Each attribute accessor reads or writes one numbered
 * attribute. colSpan and rowSpan are parsed to int through parseAttribute, noWrap is treated as
 * present or absent, and cellIndex is computed from the parent row's cells rather than stored.
 * getDynamicValue and setDynamicValue map names with propertyIndex, switch on the positive index
 * in getPropertyValue or assignProperty, and defer names mapped to 0 to DefaultHTMLElement.
 */
package ice.dom.html;

import ice.pilots.html4.DDocument;
import ice.storm.DynEnv;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLTableCellElement;
import org.w3c.dom.html.HTMLTableRowElement;

public class TableCellElement extends DefaultHTMLElement
    implements HTMLTableCellElement {

    public TableCellElement(DDocument document, int aid) {
        super(document, aid);
    }

    public String getAbbr() {
    	return getAttribute(1);
    }
    public void setAbbr(String abbr) {
    	setAttribute(1, abbr);
    }
    public String getAxis() {
    	return getAttribute(10);
    }
    public void setAxis(String axis) {
    	setAttribute(10, axis);
    }
    public int getColSpan() {
    	return parseAttribute(this, 29, 1, 1, Integer.MAX_VALUE);
    }
    public void setColSpan(int colSpan) {
    	setAttribute(29, Integer.toString(colSpan));
    }
    public int getRowSpan() {
    	return parseAttribute(this, 93, 1, 1, Integer.MAX_VALUE);
    }
    public void setRowSpan(int rowSpan) {
    	setAttribute(93, Integer.toString(rowSpan));
    }
    public String getHeaders() {
    	return getAttribute(44);
    }
    public void setHeaders(String headers) {
    	setAttribute(44, headers);
    }
    /**
     * Any non-null value counts as true, so setNoWrap(false) writes null and setNoWrap(true)
     * writes the string "noWrap".
     */
    public boolean getNoWrap() {
        return getAttribute(67) != null;
    }
    public void setNoWrap(boolean noWrap) {
        setAttribute(67, noWrap ? "noWrap" : null);
    }
    public String getScope() {
    	return getAttribute(96);
    }
    public void setScope(String scope) {
    	setAttribute(96, scope);
    }
    /**
     * Scans the parent row's cell collection for this exact object by reference; for the third
     * cell of a row the loop breaks at 2. When the parent is not an HTMLTableRowElement, or the
     * loop runs to the end without a match, the result is -1.
     */
    public int getCellIndex() {
    	int i;
        Node parent = getParentNode();
        if (parent instanceof HTMLTableRowElement) {
        	HTMLCollection c = ((HTMLTableRowElement)parent).getCells();
        	for (i = 0; i < c.getLength(); ++i) {
        		if (c.item(i) == this) {
        			break;
        		}
        	}
        	if (i == c.getLength()) {
        		i = -1;
        	}
        } else {
            i = -1;
        }
        return i;
    }
	public Object getDynamicValue(String p, DynEnv e) {
 		int i = propertyIndex(p);
 		if (i < 0) {
 			return e.wrapMethod(this, p);
 		}
 		if (i > 0) {
            return getPropertyValue(i, e);
        }
        return super.getDynamicValue(p, e);
	}
 	public int setDynamicValue(String p, Object v, DynEnv e) {
 		int i = propertyIndex(p);
 		if (i < 0) {
 			return 2;
 		}
 		if (i > 0) {
            return assignProperty(i, v, e);
        }
        return super.setDynamicValue(p, v, e);
	}
	/**
	 * Int and boolean results pass through e.wrapInt and e.wrapBoolean; string attributes are
	 * returned as stored.
	 */
	private Object getPropertyValue(int i, DynEnv e) {
		switch (i) {
        case 1:
        	return getAbbr();
        case 2:
        	return getAxis();
        case 3:
        	return e.wrapInt(getCellIndex());
        case 4:
        	return e.wrapInt(getColSpan());
        case 5:
        	return getHeaders();
        case 6:
        	return e.wrapBoolean(getNoWrap());
        case 7:
        	return e.wrapInt(getRowSpan());
        case 8:
        	return getScope();
        }
        return null;
	}
	/**
	 * Each value is converted with e.toStr, e.toInt or e.toBoolean to match the type its setter
	 * takes.
	 */
	private int assignProperty(int i, Object v, DynEnv e) {
		switch (i) {
        case 1:
        	setAbbr(e.toStr(v));
        	return 1;
        case 2:
        	setAxis(e.toStr(v));
        	return 1;
        case 3:
        	// cellIndex is read-only
        	return 2;
        case 4:
        	setColSpan(e.toInt(v));
        	return 1;
        case 5:
        	setHeaders(e.toStr(v));
        	return 1;
        case 6:
        	setNoWrap(e.toBoolean(v));
        	return 1;
        case 7:
        	setRowSpan(e.toInt(v));
        	return 1;
        case 8:
        	setScope(e.toStr(v));
        	return 1;
        }
        return 2;
	}
	/**
	 * Both names of length 4 start with 'a', so the second letter decides: 'b' picks "abbr" (1)
	 * and 'x' picks "axis" (2). Lengths 5, 6 and 9 each have a single candidate, and at length 7
	 * the first letter chooses among colSpan, headers and rowSpan.
	 */
	private static int propertyIndex(String p) {
 		int i = 0;
 		String s;
 		switch (p.length()) {
		case 4:
    		switch (p.charAt(1)) {
			case 'b':
				s = "abbr";
	    		i = 1;
	    		break;
	    	case 'x':
	    		s = "axis";
	    		i = 2;
	    		break;
	    	default:
	    		s = null;
	    	}
		    break;
		case 5:
			s = "scope";
			i = 8;
			break;
		case 6:
			s = "noWrap";
			i = 6;
			break;
    	case 7:
    		switch (p.charAt(0)) {
	    	case 'c':
	    		s = "colSpan";
	    		i = 4;
		    	break;
	    	case 'h':
	    		s = "headers";
	    		i = 5;
	    		break;
	    	case 'r':
	    		s = "rowSpan";
	    		i = 7;
	    		break;
			default:
				s = null;
	    	}
	    	break;
		case 9:
			s = "cellIndex";
			i = 3;
			break;
		default:
			s = null;
		}
        if (s == null || (s != p && !s.equals(p))) {
        	return 0;
        }
		return i;
	}
}
