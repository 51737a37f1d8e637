/*
 * Exposes an applet element's attributes both as typed DOM accessors and as named script
 * properties. Each getter and setter pair maps one property to a fixed attribute number through
 * the inherited getAttribute and setAttribute. Script reads and writes enter through
 * getDynamicValue and setDynamicValue. These look the name up with propertyIndex and, for a
 * positive index, switch to the matching accessor in getPropertyValue or assignProperty. Names
 * that propertyIndex maps to 0 are handed to the DAppletElement superclass unchanged.
 */
package ice.dom.html;

import ice.pilots.html4.DAppletElement;
import ice.pilots.html4.DDocument;
import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLAppletElement;

public class AppletElement extends DAppletElement
    implements HTMLAppletElement {

    public AppletElement(DDocument document, int aid) {
        super(document, aid);
    }

    public String getAlign() {
        return getAttribute(6);
    }
    public void setAlign(String align) {
        setAttribute(6, align);
    }
    public String getAlt() {
        return getAttribute(8);
    }
    public void setAlt(String alt) {
        setAttribute(8, alt);
    }
    public String getArchive() {
        return getAttribute(9);
    }
    public void setArchive(String archive) {
        setAttribute(9, archive);
    }
    public String getCode() {
        return getAttribute(24);
    }
    public void setCode(String code) {
        setAttribute(24, code);
    }
    public String getCodeBase() {
        return getAttribute(25);
    }
    public void setCodeBase(String codeBase) {
        setAttribute(25, codeBase);
    }
    public String getHeight() {
        return getAttribute(45);
    }
    public void setHeight(String height) {
        setAttribute(45, height);
    }
    public String getHspace() {
        return getAttribute(48);
    }
    public void setHspace(String hspace) {
        setAttribute(48, hspace);
    }
    public String getName() {
        return getAttribute(63);
    }
    public void setName(String name) {
        setAttribute(63, name);
    }
    public String getObject() {
        return getAttribute(68);
    }
    public void setObject(String object) {
        setAttribute(68, object);
    }
    public String getVspace() {
        return getAttribute(118);
    }
    public void setVspace(String vspace) {
        setAttribute(118, vspace);
    }
    public String getWidth() {
        return getAttribute(119);
    }
    public void setWidth(String width) {
        setAttribute(119, width);
    }
    /**
     * Index 0 means the name is not one of the eleven properties handled here, so the superclass
     * takes over; "code", for example, gives 4 and returns getCode().
     */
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
 	/**
 	 * For a known name the result is whatever assignProperty reports, which is 1 for every index
 	 * it handles; unknown names go to the superclass setter.
 	 */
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
	 * The case numbers must stay in step with those produced by propertyIndex; any index outside 1
	 * to 11 yields null.
	 */
	private Object getPropertyValue(int i, DynEnv e) {
 		switch (i) {
        case 1:
        	return getAlign();
        case 2:
        	return getAlt();
        case 3:
        	return getArchive();
        case 4:
        	return getCode();
        case 5:
        	return getCodeBase();
        case 6:
        	return getHeight();
        case 7:
        	return getHspace();
        case 8:
        	return getName();
        case 9:
        	return getObject();
        case 10:
        	return getVspace();
        case 11:
        	return getWidth();
 		}
 		return null;
 	}
 	/**
 	 * Every value passes through e.toStr before storing, so a number assigned to height is kept in
 	 * its text form; an index with no case returns 2.
 	 */
 	private int assignProperty(int i, Object v, DynEnv e) {
 		switch (i) {
        case 1:
        	setAlign(e.toStr(v));
        	return 1;
        case 2:
        	setAlt(e.toStr(v));
        	return 1;
        case 3:
        	setArchive(e.toStr(v));
        	return 1;
        case 4:
        	setCode(e.toStr(v));
        	return 1;
        case 5:
        	setCodeBase(e.toStr(v));
        	return 1;
        case 6:
        	setHeight(e.toStr(v));
        	return 1;
        case 7:
        	setHspace(e.toStr(v));
        	return 1;
        case 8:
        	setName(e.toStr(v));
        	return 1;
        case 9:
        	setObject(e.toStr(v));
        	return 1;
        case 10:
        	setVspace(e.toStr(v));
        	return 1;
        case 11:
        	setWidth(e.toStr(v));
        	return 1;
 		}
 		return 2;
 	}
 	/**
 	 * Narrows the candidate by length and then by one character before confirming the full name,
 	 * so a lookup costs a few comparisons and at most one equals. Matching is case-sensitive:
 	 * "codebase" picks "codeBase" by its length of 8, fails equals and yields 0.
 	 */
 	private static int propertyIndex(String p) {
 		int i = 0;
 		String s;
 		switch (p.length()) {
        case 3:
        	s = "alt";
        	i = 2;
        	break;
		case 4:
    		switch (p.charAt(0)) {
	    	case 'c':
	    		s = "code";
	    		i = 4;
	    		break;
	    	case 'n':
	    		s = "name";
	    		i = 8;
	    		break;
	    	default:
        		s = null;
	    	}
		    break;
		case 5:
    		switch (p.charAt(0)) {
	    	case 'a':
	    		s = "align";
	    		i = 1;
	    		break;
	    	case 'w':
	    		s = "width";
	    		i = 11;
	    		break;
	    	default:
        		s = null;
	    	}
			break;
		case 6:
    		switch (p.charAt(0)) {
			case 'h':
				// The two six-letter names starting with 'h' differ in their last character:
				// "height" ends in 't' and gives 6, while "hspace" ends in 'e' and gives 7.
				switch (p.charAt(5)) {
				case 'e':
	        		s = "hspace";
	        		i = 7;
	        		break;
	        	case 't':
	        		s = "height";
	        		i = 6;
	        		break;
				default:
        			s = null;
				}
				break;
	    	case 'o':
	    		s = "object";
	    		i = 9;
	    		break;
	    	case 'v':
	    		s = "vspace";
	    		i = 10;
	    		break;
	    	default:
        		s = null;
	    	}
			break;
		case 7:
			s = "archive";
			i = 3;
			break;
		case 8:
			s = "codeBase";
			i = 5;
			break;
		default:
			s = null;
		}
        // The reference check lets an identical string skip equals. A length or character that
        // picked no candidate, or a candidate that differs, returns 0; "alpha", for example, picks
        // "align" by its first letter and then fails equals.
        if (s == null || (s != p && !s.equals(p))) {
        	return 0;
        }
		return i;
	}
}
