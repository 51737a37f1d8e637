/*
 * Exposes an HTML img element through typed DOM accessors and a name-based property interface for
 * script. Most accessors store strings under numbered attributes through the inherited
 * getAttribute/setAttribute; isMap is kept as the presence of an attribute, and lowSrc is not
 * stored at all. Script access goes through getDynamicValue/setDynamicValue, which resolve a name
 * to an index with getPropertyIndex and switch on it, handing index 0 to the superclass.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLImageElement;

public class DImageElement extends DElement implements HTMLImageElement {

protected DImageElement(DDocument doc,int type) {
    super(doc,type);
    }

/**
 * No attribute backs lowSrc: reads always give null and writes are dropped, yet setPropertyValue
 * still returns 1 for it.
 */
public String	 	getLowSrc() { return null; }
public void 		setLowSrc(String value) {}

public String	 	getAlt() { return getAttribute(8); }
public void 		setAlt(String alt) { setAttribute(8,alt); }

public String	 	getHeight() { return getAttribute(45); }
public void 		setHeight(String value) { setAttribute(45,value); }

/**
 * True whenever attribute 51 is present, whatever its value; setting true stores "ismap", setting
 * false passes null to setAttribute.
 */
public boolean	 	getIsMap() { return getAttribute(51)!=null; }
public void 		setIsMap(boolean value) { setAttribute(51,value?"ismap":null); }

public String	 	getLongDesc() { return getAttribute(56); }
public void 		setLongDesc(String value) { setAttribute(56,value); }

public String	 	getSrc() { return getAttribute(102); }
public void 		setSrc(String value) { setAttribute(102,value); }

public String	 	getUseMap() { return getAttribute(112); }
public void 		setUseMap(String value) { setAttribute(112,value); }

public String	 	getWidth() { return getAttribute(119); }
public void 		setWidth(String width) { setAttribute(119,width); }

public String		getAlign() { return getAttribute(6); }

public void 		setAlign(String align) { setAttribute(6,align); }

public String	 	getBorder() { return getAttribute(13); }
public void 		setBorder(String border) { setAttribute(13,border); }

public String	 	getHspace() { return getAttribute(48); } 
public void 		setHspace(String hspace) { setAttribute(48,hspace); }

public String	 	getVspace() { return getAttribute(118); } 
public void 		setVspace(String vspace) { setAttribute(118,vspace); }

/**
 * An absent height reads as an empty string rather than null; a present value is passed to
 * env.wrapDoubleOrString.
 */
private Object getHeightValue(DynEnv env) {
	String value = getHeight();
	return value==null ? "" : env.wrapDoubleOrString(value);
	}

/**
 * Same rule as getHeightValue, applied to width.
 */
private Object getWidthValue(DynEnv env) {
	String value = getWidth();
	return value==null ? "" : env.wrapDoubleOrString(value);
	}

/*************************** Dynamic Object methods *********************************/

public Object getDynamicValue(String name,DynEnv env) {
    int index = getPropertyIndex(name);
    if(index<0) return env.wrapMethod(this,name);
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
 * isMap (6) is wrapped with env.wrapBoolean and height (4) and width (12) go through their
 * helpers; other indexes return the raw attribute string, which may be null, and indexes outside 1
 * to 12 give null.
 */
private Object getPropertyValue(int index,DynEnv env) {
    switch(index) {
    case 1:	return getAlign();
    case 2:	return getAlt();
    case 3:	return getBorder();
    case 4:	return getHeightValue(env);
    case 5:	return getHspace();
    case 6:	return env.wrapBoolean(getIsMap());
    case 7:	return getLongDesc();
    case 8:	return getLowSrc();
    case 9:	return getSrc();
    case 10:	return getUseMap();
    case 11:	return getVspace();
    case 12:	return getWidthValue(env);
    }
    return null;
    }

/**
 * All twelve properties are writable, so indexes 1 to 12 return 1 and anything else returns 2;
 * isMap converts with env.toBoolean, the rest with env.toStr.
 */
private int setPropertyValue(int index,Object value,DynEnv env) {
    switch(index) {
    case 1:	setAlign(env.toStr(value));
		return 1;
    case 2:	setAlt(env.toStr(value));
		return 1;
    case 3:	setBorder(env.toStr(value));
		return 1;
    case 4:	setHeight(env.toStr(value));
		return 1;
    case 5:	setHspace(env.toStr(value));
		return 1;
    case 6:	setIsMap(env.toBoolean(value));
		return 1;
    case 7:	setLongDesc(env.toStr(value));
		return 1;
    case 8:	setLowSrc(env.toStr(value));
		return 1;
    case 9:	setSrc(env.toStr(value));
		return 1;
    case 10:	setUseMap(env.toStr(value));
		return 1;
    case 11:	setVspace(env.toStr(value));
		return 1;
    case 12:	setWidth(env.toStr(value));
		return 1;
    }
    return 2;
    }

/**
 * Same length-then-first-letter narrowing as in the iframe element, confirmed by a case-sensitive
 * comparison, with 0 when nothing matches.
 */
private static int getPropertyIndex(String name) {
    String match = null;
    int index = 0;
    switch(name.length()) {
		case 3:	switch(name.charAt(0)) {
			case 'a':	match = "alt";
					index = 2;
					break;
			case 's':	match = "src";
					index = 9;
					break;
			}
			break;
		case 5:	switch(name.charAt(0)) {
			case 'a':	match = "align";
					index = 1;
					break;
			case 'i':	match = "isMap";
					index = 6;
					break;
			case 'w':	match = "width";
					index = 12;
					break;
			}
			break;
		case 6:	switch(name.charAt(0)) {
			case 'b':	match = "border";
					index = 3;
					break;
			// hspace and height share length and first letter, so the last character decides: 'e'
			// gives hspace (5), 't' gives height (4); any other last letter leaves match null and
			// the result 0.
			case 'h':	switch(name.charAt(5)) {
					case 'e':	match = "hspace";
							index = 5;
							break;
					case 't':	match = "height";
							index = 4;
							break;
					}
					break;
			case 'l':	match = "lowSrc";
					index = 8;
					break;
			case 'u':	match = "useMap";
					index = 10;
					break;
			case 'v':	match = "vspace";
					index = 11;
					break;
			}
			break;
		// Every eight-letter name is compared with longDesc alone.
		case 8:	match = "longDesc";
			index = 7;
			break;
	}
	if(match!=null && (match == name || match.equals(name))) return index;
	else return 0;
	}
}
