/*
 * Exposes an HTML iframe element through typed DOM accessors and through a name-based property
 * interface used by script. Each typed getter or setter reads or writes one numbered attribute
 * through the inherited getAttribute/setAttribute. Script access enters through
 * getDynamicValue/setDynamicValue, which turn a name into an index with getPropertyIndex and then
 * switch on it; index 0 sends the name to the superclass. The document property falls back to a
 * dochack object when nothing is embedded, so script can still redirect the frame through
 * location.href.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLIFrameElement;

public class DIFrameElement extends DElement implements HTMLIFrameElement {

protected DIFrameElement(DDocument doc,int type) {
    super(doc,type);
    }

public String	getFrameBorder() { return getAttribute(43); }
public void	setFrameBorder(String value) { setAttribute(43,value); }

public String	getHeight() { return getAttribute(45); }
public void	setHeight(String value) { setAttribute(45,value); }

public String	getLongDesc() { return getAttribute(56); }
public void	setLongDesc(String value) { setAttribute(56,value); }

public String	getSrc() { return getAttribute(102); }
public void	setSrc(String value) { setAttribute(102,value); }

public String	getScrolling() { return getAttribute(97); }
public void	setScrolling(String value) { setAttribute(97,value); }

public String	getWidth() { return getAttribute(119); }
public void	setWidth(String value) { setAttribute(119,value); }

public String	getBorder() { return getAttribute(13); }
public void	setBorder(String value) { setAttribute(13,value); }

public String	getMarginHeight() { return getAttribute(57); }
public void	setMarginHeight(String value) { setAttribute(57,value); }

public String	getMarginWidth() { return getAttribute(58); }
public void	setMarginWidth(String value) { setAttribute(58,value); }

/**
 * Returns the embedded object only when it implements the DOM Document interface; any other
 * embedded object, or none, yields null.
 */
public Document	getContentDocument() {
    DynamicObject obj = getEmbeddedDocument();
    if(obj instanceof Document)
	    return (Document) obj;
	return null;
    }

private Object getContentDocumentObject() {
    return getEmbeddedDocument();
    }

/**
 * Backs the script property document: when nothing is embedded, a new dochack wrapping this frame
 * is built on each call, so the result is never null.
 */
private Object getDocumentValue() {
    Object doc = getContentDocumentObject();
    if(doc==null)
	    doc = new dochack(this);
	return doc;
	}

public String	getAlign() { return getAttribute(6); }
public void	setAlign(String value) { setAttribute(6,value); }

// Stand-in document whose location.href reads and writes the frame's src
public static class dochack {
    private DIFrameElement frame;
    public dochack(DIFrameElement frame) { this.frame = frame; }

    /**
     * Returning this lets document.location.href resolve getHref and setHref on the same object,
     * which map straight onto the frame's src.
     */
    public Object getLocation() { return this; }
    public void setHref(String str) { frame.setSrc(str); }
    public String getHref() { return frame.getSrc(); }
    }

/*************************** Dynamic Object methods *********************************/

public Object getDynamicValue(String name,DynEnv env) {
    int index = getPropertyIndex(name);
    if(index<0) return env.wrapMethod(this,name);
    // A positive index is one of this element's own properties; 0 means the name is not one of
    // them, so the superclass handles it.
    if(index>0) return getPropertyValue(index,env);
    else return super.getDynamicValue(name,env);
    }

public int setDynamicValue(String name,Object value,DynEnv env) {
    int index = getPropertyIndex(name);
    if(index<0) return 2;
    else if(index>0) return setPropertyValue(index,value,env);
    else return super.setDynamicValue(name,value,env);
    }

/**
 * Index 3 gives the raw embedded object, which may be null or not a Document, while 4 goes through
 * the dochack fallback; indexes outside 1 to 12 give null.
 */
private Object getPropertyValue(int index,DynEnv env) {
    switch(index) {
    case 1:	return getAlign();
    case 2:	return getBorder();
    case 3:	return getContentDocumentObject();
    case 4:	return getDocumentValue();
    case 5:	return getFrameBorder();
    case 6:	return getHeight();
    case 7:	return getLongDesc();
    case 8:	return getMarginHeight();
    case 9:	return getMarginWidth();
    case 10:	return getScrolling();
    case 11:	return getSrc();
    case 12:	return getWidth();
    }
    return null;
    }

/**
 * Settable properties are converted with env.toStr, stored, and answered with 1; contentDocument
 * (3) and document (4) have no setter and fall to the default, returning 2.
 */
private int setPropertyValue(int index,Object value,DynEnv env) {
    switch(index) {
    case 1:	setAlign(env.toStr(value));
		return 1;
    case 2:	setBorder(env.toStr(value));
		return 1;
    case 5:	setFrameBorder(env.toStr(value));
		return 1;
    case 6:	setHeight(env.toStr(value));
		return 1;
    case 7:	setLongDesc(env.toStr(value));
		return 1;
    case 8:	setMarginHeight(env.toStr(value));
		return 1;
    case 9:	setMarginWidth(env.toStr(value));
		return 1;
    case 10:
		setScrolling(env.toStr(value));
		return 1;
    case 11:
		setSrc(env.toStr(value));
		return 1;
    case 12:
		setWidth(env.toStr(value));
		return 1;
    default:
		return 2;
		}
    }

/**
 * Narrows to one candidate by name length and then first letter, then confirms with a
 * case-sensitive comparison: "width" (length 5, starts with 'w') gives 12, while "wides" picks the
 * same candidate, fails equals and gives 0. Name must be non-null because its length is read
 * first.
 */
private static int getPropertyIndex(String name) {
    String match = null;
    int index = 0;
    switch(name.length()) {
		case 3:	match = "src";
			index = 11;
			break;
		case 5:	switch(name.charAt(0)) {
			case 'a':	match = "align";
					index = 1;
					break;
			case 'w':	match = "width";
					index = 12;
					break;
			}
			break;
		case 6:	switch(name.charAt(0)) {
			case 'b':	match = "border";
					index = 2;
					break;
			case 'h':	match = "height";
					index = 6;
					break;
			}
			break;
		case 8:	switch(name.charAt(0)) {
			case 'd':	match = "document";
					index = 4;
					break;
			case 'l':	match = "longDesc";
					index = 7;
					break;
			}
			break;
		case 9:	match = "scrolling";
			index = 10;
			break;
		case 11:
			switch(name.charAt(0)) {
			case 'f':	match = "frameBorder";
					index = 5;
					break;
			case 'm':	match = "marginWidth";
					index = 9;
					break;
			}
			break;
		case 12:
			match = "marginHeight";
			index = 8;
			break;
		case 15:
			match = "contentDocument";
			index = 3;
			break;
		}
	// The identity test succeeds at once when the caller passes the same string instance; equals
	// covers every other equal string.
	if(match!=null && (match == name || match.equals(name))) return index;
	else return 0;
	}
}
