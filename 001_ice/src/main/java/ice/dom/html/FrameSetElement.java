/*
 * Gives a frameset element typed access to its column and row attributes and makes them readable
 * and writable as the script properties "cols" and "rows". propertyIndex maps those names to 1 and
 * 2, and getDynamicValue and setDynamicValue route those positive indexes to getPropertyValue or
 * assignProperty. Any other name maps to 0 and falls through to DElement.
 */
package ice.dom.html;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLFrameSetElement;

public class FrameSetElement extends DElement
    implements HTMLFrameSetElement {

    public FrameSetElement(DDocument document, int aid) {
        super(document, aid);
    }
    public String getCols() {
        return getAttribute(28);
    }
    public void setCols(String cols) {
        setAttribute(28, cols);
    }
    public String getRows() {
        return getAttribute(92);
    }
    public void setRows(String rows) {
        setAttribute(92, rows);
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
	private Object getPropertyValue(int i, DynEnv e) {
        return i == 1 ? getCols() : i == 2 ? getRows() : null;
 	}
 	/**
 	 * Both properties store the string form produced by e.toStr; any other index returns 2.
 	 */
 	private int assignProperty(int i, Object v, DynEnv e) {
 		if (i == 1) {
 			setCols(e.toStr(v));
 			return 1;
 		} else if (i == 2) {
 			setRows(e.toStr(v));
 			return 1;
 		}
 		return 2;
	}
	/**
	 * Only four-letter names are candidates, told apart by their first letter; the equals check
	 * then rejects look-alikes such as "cold".
	 */
	private static int propertyIndex(String p) {
 		int i = 0;
 		String s;
 		switch (p.length()) {
		case 4:
    		switch (p.charAt(0)) {
	    	case 'c':
	    		s = "cols";
	    		i = 1;
	    		break;
	    	case 'r':
	    		s = "rows";
	    		i = 2;
	    		break;
	    	default:
        		s = null;
	    	}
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
