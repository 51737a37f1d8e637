/*
 * Holds one CSS declaration block, either an element's inline style or the body of a CSS rule, as
 * a singly linked list of CSSDecl nodes starting at firstDecl, with count kept equal to the list
 * length. Text enters through setCssText or setPropertyImpl, which parse it into CSSDecl chains
 * that addDecls merges by property id. Every addition, change or removal raises a mutation event
 * on the owning element, or on the parent rule when there is no element. Script access goes
 * through propertyCode, which maps the standard member names to codes, and through
 * script_namedItem and setSlot, which read and write individual properties by their camel-case
 * names.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.events.MutationEvent;

public class DStyleDeclaration extends DynamicList implements CSSStyleDeclaration {
    
    private StormData stormData;
    /**
     * Set for an inline style; when null, events and mutations go to parentRule instead.
     */
    private DElement element; // if added to Element's inline styles    
    private DCSSRule parentRule; // if part of CSSRule
    /**
     * Must always equal the number of nodes reachable from firstDecl; every method that links or
     * unlinks a node adjusts it.
     */
    private int count = 0;

    CSSDecl firstDecl; // All declarations saved in linked list

    protected DStyleDeclaration(DOM domImpl, DCSSRule parentRule, DElement element) {
	this.stormData = domImpl.getStormData();
	this.parentRule = parentRule;
	this.element = element;
    }

    /**
     * Each entry is written as "name: value; ", so two declarations give "a: x; b: y; " with a
     * trailing space, and an empty list gives "".
     */
    public String getCssText() {
	StringBuffer buf = new StringBuffer();
        for (CSSDecl decl = firstDecl; decl != null; decl = decl.next) {
	    buf.append(CSSLookup.getPropName(decl.id));
	    buf.append(": ");
	    buf.append(decl.toString());
	    buf.append("; ");
        }
	return buf.toString();
    }

    public void setCssText(String cssText) {
        CSSInlineBuilder builder = new CSSInlineBuilder(stormData);
        CSSLex lex = new CSSLex();
        lex.setLexCallback(builder);
        // The builder collects the parsed declarations as a chain; they are merged rather than
        // replacing the list, so properties not named in cssText are kept.
        lex.parseInlineDeclaration(cssText);
        CSSDecl decls = builder.getDeclarations();
        if (decls != null) {
            addDecls(decls);
        }
    }

    public String getPropertyValue(String name) {
        CSSDecl decl = findDecl(name);
        return decl == null ? null : decl.toString();
    }

    public CSSValue getPropertyCSSValue(String name) {
	return null;
    }

    /**
     * Names the lookup does not know give a negative id and therefore null, the same result as a
     * known property that is not set.
     */
    private CSSDecl findDecl(String name) {
	int id = CSSLookup.getPropNameId(name);
	if (id < 0) {
	    return null;
	}
	return findDeclById(id);
    }

    private CSSDecl findDeclById(int id) {
        for (CSSDecl decl = firstDecl; decl != null; decl = decl.next) {
            if (decl.id == id) {
		return decl;
            }
        }
        return null;
    }

    protected Object[] getCSSDeclFields(String name) {
        CSSDecl decl = findDecl(name);
	if (decl != null) {
	    return new Object[] { decl.toString(), new Integer(decl.type), decl.value };
	} else {
	    return null;
	}
    }
    
    /**
     * The named property must already be present, since the result of findDecl is used without a
     * null check.
     */
    protected void updateCSSDecl(String name, Object value, int cssDeclType) {
	CSSDecl decl = findDecl(name);
	decl.value = value;
	decl.type = cssDeclType;
    }

    public String removeProperty(String name) {
	// On an empty list, an unknown name or a name that is not present, the result is "".
	if (firstDecl == null) return "";
	char [] nameChars = name.toCharArray();
	int id = CSSLookup.getPropNameId(nameChars, 0, nameChars.length);
	if (id < 0) return "";
	CSSDecl decl = firstDecl;
	// The head is handled apart because unlinking it means moving firstDecl rather than a
	// predecessor's next link.
	if (decl.id == id) {
	    firstDecl = decl.next;
	    decl.next = null;
	    count--;
	    dispatchDOMEvent(MutationEvent.REMOVAL, name, (String) null);
	    return name;
	}
	// The loop looks one node ahead so it keeps the predecessor whose next link must be rewired.
	while (decl.next != null) {
	    if (decl.next.id == id) {
		CSSDecl decl2 = decl.next;
		decl.next = decl2.next;
		decl2.next = null;
		count--;
		dispatchDOMEvent(MutationEvent.REMOVAL, name, (String) null);
		return name;
	    }
	    decl = decl.next;
	}
	return "";
    }

    public String getPropertyPriority(String name) {
	return "";
    }

    //
    // "CSS-L" priority ignored for now
    //
    public void setProperty(String name, String value, String priority) {
	setPropertyImpl(name, value, priority);
    }

    boolean setPropertyImpl(String name, String value, String priority) {
	// A null or empty value removes the property and counts as success.
	if (value == null || value.length() == 0) {
	    removeProperty(name);
	    return true;
        } else {
	    int nchars = name.length();
	    // Name and value are copied into one array so the parser gets both as slices: name at
	    // offset 0 with length nchars, value at offset nchars with the rest. For "color" and "red"
	    // the array is "colorred" and the value slice starts at 5 with length 3.
	    char [] chars = new char[ nchars + value.length() ];
            name.getChars(0, nchars, chars, 0);
            value.getChars(0, value.length(), chars, nchars);
	    CSSDecl decl = CSSLookup.parseDeclaration(stormData, chars, 0, nchars, nchars, chars.length - nchars);
	    // A false result tells setSlot that the text was not a valid declaration.
	    if (decl == null) {
		return false;
	    }
            return addDecls(decl);
        }
    }
    
    public int getLength() {
	return count;
    }

    /**
     * Walks index nodes forward; an index past the end, or a negative one, runs off the list and
     * yields null.
     */
    public String item(int index) {
	CSSDecl decl = firstDecl;
	while (decl != null) {
	    if (index == 0) { // if this is it ...
		return CSSLookup.getPropName(decl.id);
	    }
	    index--;
	    decl = decl.next;
	}
	return null;
    }

    protected Object script_item(int i, DynEnv env) { 
        return item(i); 
    }

    public CSSRule getParentRule() {
	return parentRule;
    }


    //
    // Following only for internal use, i.e. break CSSOM
    //

    void setFirstDecl(CSSDecl decl) {
	// Replaces the list without events and recounts it, keeping count in step with the new chain.
	this.firstDecl = decl;
	this.count = 0;
	while (decl != null) {
	    count++;
	    decl = decl.next;
	}
    }

    private final void notifyDecl(short event, CSSDecl extraDecl) {
	dispatchDOMEvent(event, CSSLookup.getPropName(extraDecl.id), extraDecl.toString());
    }

    private boolean addDecls(CSSDecl extraDecls) {
	boolean mutated = false;
	// First, just take the List when we have none
	if (firstDecl == null) {
	    firstDecl = extraDecls;
	    for (CSSDecl decl = extraDecls; decl != null; decl = decl.next) {
		count++;
		notifyDecl(MutationEvent.ADDITION, decl);
		mutated = true;
	    }
	    return mutated;
	}

	// Find end of prior list
	CSSDecl last = firstDecl;
	while (last.next != null) {
	    last = last.next;
	}

	// For each new decl, replace existing if found (MUST CHECK !important in the future!!!)
	// Or add to end of list
	CSSDecl nextDecl;
	for (CSSDecl newDecl = extraDecls; newDecl != null; newDecl = nextDecl) {
	    // The next link is saved first because an appended node has its next cleared below.
	    nextDecl = newDecl.next;
	    boolean refill = true;
	    // The scan starts at firstDecl, so it also sees nodes appended earlier in this batch; a
	    // batch naming the same property twice updates the node added first instead of adding a
	    // second one.
	    for (CSSDecl existingDecl = firstDecl; existingDecl != null; existingDecl = existingDecl.next) {
		if (existingDecl.sameId(newDecl)) {
		    refill = false;
		    mutated = true;
		    // A modification event is sent only when copyDataFrom reports a change, but the merge
		    // still counts as a mutation either way.
		    if (existingDecl.copyDataFrom(newDecl)) {
			notifyDecl(MutationEvent.MODIFICATION, newDecl);
		    }
		    break;
		}
	    }
	    if (refill) {
		count++;
		newDecl.next = null;
		last.next = newDecl;
		last = newDecl;
		notifyDecl(MutationEvent.ADDITION, newDecl);
		mutated = true;
	    }
	}
	return mutated;
    }
    
    /**
     * Converts camel case to dashed form: "backgroundColor" stops at the 'C' at index 10, copies
     * "background", then adds "-c" and "olor" to give "background-color". A name with no capital
     * letters is returned unchanged.
     */
    private String toDashedName(String propertyName) {
        int len = propertyName.length();
        int j = 0;
        for (; j != len; ++j) {
            int cc = propertyName.charAt(j);
            if ('A' <= cc && cc <= 'Z') { break; }
        } 
        if (j != len) {
            // Each source character yields at most two output characters (dash and letter), so
            // twice the length is enough.
            char[] buf = new char[len * 2];
            int bufTop = 0;
            // drop a leading "pixel" prefix, e.g. "pixelTop"
            if (!(j == 5 && propertyName.regionMatches(0, "pixel", 0, 5))) {
                propertyName.getChars(0, j, buf, 0); bufTop += j;
            }
            for (; j != len; ++j) {
                int c = propertyName.charAt(j);
                if (0x41 <= c && c <= 0x5A) {
                    // No dash is added at the very start, which is why "pixelTop", having lost its
                    // prefix, becomes "top" and not "-top".
                    if (bufTop != 0) buf[bufTop++] = '-';
                    c += 0x20;
                }
                buf[bufTop++] = (char)c;
            }
            propertyName = new String(buf, 0, bufTop);
        }
        return propertyName;
    }

    protected Object script_namedItem(String name, DynEnv env) { 
        boolean returnDouble = false;
        int id = -1;
        String altName = null;
        // The name's length, and for some lengths one character, selects a single candidate alias
        // with a fixed property id; the alias is used only if it equals the whole name. For
        // "pixelTop" the length is 8 and charAt(5) is 'T', so the candidate is "pixelTop" itself
        // and its fixed id is used.
        switch (name.length()) {
        case 6:
            altName = "posTop"; id = 94; break;
        case 7:
            altName = "posLeft"; id = 52; break;
        case 8: {
                char c = name.charAt(5);
                if (c == 'T') {
                    altName = "pixelTop"; id = 94; break;
                } else if (c == 'd') {
                    altName = "posWidth"; id = 100; break;
                } else if (c == 'g') {
                    altName = "posRight"; id = 86; break;
                } 
            }
            break;
        case 9: {
                char c = name.charAt(7);
                if (c == 'f') {
                    altName = "pixelLeft"; id = 52; break;
                } else if (c == 'h') {
                    altName = "posHeight"; id = 51; break;
                } else if (c == 'o') {
                    altName = "posBottom"; id = 29; break;
                }
            }
            break;
        case 10: {
                char c = name.charAt(5);
                if (c == 'R') {
                    altName = "pixelRight"; id = 86; break;
                } else if (c == 'W') {
                    altName = "pixelWidth"; id = 100; break;
                }
            }
            break;
        case 11: {
                char c = name.charAt(5);
                if (c == 'B') {
                    altName = "pixelBottom"; id = 29; break;
                } else if (c == 'H') {
                    altName = "pixelHeight"; id = 51; break;
                }
            }
            break;
        default:
            break;
        }
        // Any other name, including one that only shares a length with an alias, is dashed and
        // looked up normally, and unknown names give null.
        if (altName == null || !altName.equals(name)) {
            name = toDashedName(name);
            id = CSSLookup.getPropNameId(name);
            if (id < 0) {
                return null; 
            }
        } else {
            returnDouble = true;
        }
        CSSDecl decl = findDeclById(id);
        Object result;
        // Aliases give a number or string made from the stored value, with 0 when the property is
        // absent; normal names give the declaration text, or "" when absent.
        if (returnDouble) {
            if (decl == null || decl.value == null) {
                result = env.wrapInt(0);
            } else {
                result = env.wrapDoubleOrString(decl.value.toString());
            }
        } else {
            result = decl == null ? "" : decl.toString();
        }
        return result;
    }



    /// supports setting values via Dynamic action this.foo = bar

    public void setSlot(String name, Object value, DynEnv env) {
        // Values that do not parse as a declaration of the dashed name are stored as an ordinary
        // script slot instead.
        if (!setPropertyImpl(toDashedName(name), env.toStr(value), "")) {
            super.setSlot(name, value, env);
        }
    }


    public String toString() {
        return "CssStyleDeclaration";
    }

    /**
     * Inline styles raise a CSSModified event on their element; rule-owned blocks pass the same
     * data up to the parent rule.
     */
    protected final void dispatchDOMEvent(short action, String name, String value) {
	if (element != null) {
	    DMutationEvent e = (DMutationEvent) element.doc.createDOMEvent(DOMEvent.CSSModified, element);
	    e.setMutationData(null, null, value, name, action);
	    element.dispatchEvent(e);
	} else {
	    parentRule.dispatchDOMEvent(action, name, value);
	}
    }
    
    final void mutate() {
	if (element != null) {
	    element.doc.mutate();
	} else {
	    parentRule.mutate();
	}
    }

    public Object getDynamicValue(String name, DynEnv environment) {
	// Negative codes are methods and are returned as callable wrappers, positive codes are the
	// readable properties, and 0 falls back to the superclass.
	int id = propertyCode(name);
        if (id < 0) {
	    return environment.wrapMethod(this, name);
        } else if (id > 0) {
	    return readDynamicValue(id, environment);
        }
	return super.getDynamicValue(name, environment);
    }
    
    public int setDynamicValue(String name, Object value, DynEnv environment) {
	int id = propertyCode(name);
        // Both method names and the known properties give 2 here, so neither cssText nor
        // parentRule can be assigned from script this way.
        if (id < 0) {
	    return 2;
        } else if (id > 0) {
	    return rejectDynamicSet(id, value, environment);
        }
	return super.setDynamicValue(name, value, environment);
    }
    
    public Object execDynamicMethod(String name, Object[] args, DynEnv environment) {
	int id = propertyCode(name);
        if (id < 0) {
	    // Only method codes are executed here; property names fall through to the superclass.
	    return callMethod(id, args, environment);
        }
	return super.execDynamicMethod(name, args, environment);
    }

    private Object readDynamicValue(int id, DynEnv environment) {
	if (id == 1) {
	    return getCssText();
        } else if (id == 2) {
	    return getParentRule();
        }
	return null;
    }
    
    private int rejectDynamicSet(int id, Object value, DynEnv environment) {
	return 2;
    }

    private Object callMethod(int id, Object[] args, DynEnv environment) {
        switch (id) {
        case -1:
            return getPropertyValue(environment.toStr(args, 0));
        case -2:
            return getPropertyCSSValue(environment.toStr(args, 0));
        case -3:
            return removeProperty(environment.toStr(args, 0));
        case -4:
            return getPropertyPriority(environment.toStr(args, 0));
        case -5:
            // setProperty returns nothing, so this case falls out of the switch to the void
            // result.
            setProperty(environment.toStr(args, 0), environment.toStr(args, 1), environment.toStr(args, 2));
            break;
        }
        return environment.wrapVoid();
    }
    
    // Positive codes are properties, negative codes are methods, 0 is unknown
    static private int 	propertyCode(String name) {
        int code = 0;
        String     match = null;
        // The length picks one candidate name and code; for length 19, charAt(11) tells
        // getPropertyCSSValue from getPropertyPriority.
        switch (name.length()) {
        case 7:
            match = "cssText";
            code = 1;
            break;
        case 10:
            match = "parentRule";
            code = 2;
            break;
        case 11:
            match = "setProperty";
            code = -5;
            break;
        case 14:
            match = "removeProperty";
            code = -3;
            break;
        case 16:
            match = "getPropertyValue";
            code = -1;
            break;
        case 19: 
            {
                char c = name.charAt(11);
                if (c == 'C') {
                    match = "getPropertyCSSValue";
                    code = -2;
                } else if (c == 'P') {
                    match = "getPropertyPriority";
                    code = -4;
                }
            }
            break;
        default:
            match = null;
            break;
        }
        // The candidate must match exactly; the identity test is a fast path before equals, and
        // any mismatch gives 0.
        return (match == null || match != name && !match.equals(name)) ? 0 : code;
    }
    
}
