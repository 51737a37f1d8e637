/*
 * Lets a list item's type and value attributes be used through typed DOM accessors and as script
 * properties. getDynamicValue and setDynamicValue look names up with propertyIndex and send 1
 * ("type") and 2 ("value") to getPropertyValue or assignProperty. Every other name passes to
 * DElement.
 */
package ice.dom.html;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLLIElement;

public class LIElement extends DElement
    implements HTMLLIElement {

    public LIElement(DDocument document, int aid) {
        super(document, aid);
    }
    public String getType() {
        return getAttribute(111);
    }
    public void setType(String type) {
        setAttribute(111, type);
    }
    /**
     * DefaultHTMLElement.parseAttribute turns the value attribute into an int; setValue writes
     * back the decimal text, so setValue(3) stores "3".
     */
    public int getValue() {
        return DefaultHTMLElement.parseAttribute(this, 114, 1, 1, Integer.MAX_VALUE);
    }
    public void setValue(int value) {
        setAttribute(114, Integer.toString(value));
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
	 * value is passed to script code through e.wrapInt, while type is returned as the stored
	 * string.
	 */
	private Object getPropertyValue(int i, DynEnv e) {
        return i == 1 ? getType() : i == 2 ? e.wrapInt(getValue()) : null;
	}
	private int assignProperty(int i, Object v, DynEnv e) {
 		if (i == 1) {
 			setType(e.toStr(v));
            return 1;
        } else if (i == 2) {
        	setValue(e.toInt(v));
            return 1;
        }
		return 2;
	}
 	/**
 	 * Length alone chooses the candidate, so "types" (length 5) is tested against "value", fails
 	 * equals and gives 0.
 	 */
 	private static int propertyIndex(String p) {
 		int i = 0;
 		String s;
 		int l = p.length();
 		if (l == 4) {
 			s = "type";
 			i = 1;
 		} else if (l == 5) {
 			s = "value";
 			i = 2;
 		} else {
            s = null;
        }
        if (s == null || (s != p && !s.equals(p))) {
        	return 0;
        }
		return i;
	}
}
