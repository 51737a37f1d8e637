/*
 * Exposes a preformatted-text element's width attribute as an int, both through getWidth and
 * setWidth and as the script property "width". The dynamic getter and setter route index 1 from
 * propertyIndex to getPropertyValue or assignProperty and hand every other name to DElement.
 */
package ice.dom.html;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLPreElement;

public class PreElement extends DElement
    implements HTMLPreElement {

    public PreElement(DDocument document, int aid) {
        super(document, aid);
    }
    public int getWidth() {
        return DefaultHTMLElement.parseAttribute(this, 119, -1, 0, Integer.MAX_VALUE);
    }
    public void setWidth(int width) {
        setAttribute(119, Integer.toString(width));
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
        // The int read from the attribute is wrapped with e.wrapInt before it reaches script code.
        return i == 1 ? e.wrapInt(getWidth()) : null;
	}
	private int assignProperty(int i, Object v, DynEnv e) {
 		if (i == 1) {
 			// Script values are converted with e.toInt and stored as decimal text, so 80 becomes
 			// "80".
 			setWidth(e.toInt(v));
            return 1;
        }
		return 2;
	}
	private static int propertyIndex(String p) {
 		int i = 0;
 		String s;
 		if (p.length() == 5) {
			s = "width";
			i = 1;
		} else {
            s = null;
        }
		if (s == null || (s != p && !s.equals(p))) {
			return 0;
		}
		return i;
	}
}
