/*
 * Implements the HTML anchor element interface and exposes it to scripts. Access key and target
 * read and write element attributes, and visited lives in a field. The other properties answer
 * null or 0 and ignore writes. propertyIndex maps a script name to a positive property id, a
 * negative method id, or 0. The dynamic get, set and exec methods dispatch on that sign and pass 0
 * to the superclass.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLAnchorElement;

public class DAnchorElement extends DHrefElement implements HTMLAnchorElement{

    /**
     * No attribute backs this flag; it exists only in this object and starts false.
     */
    private boolean visited = false;

    protected DAnchorElement(DDocument doc, int id){
	super(doc, id);
    }

    public boolean getVisited(){
	return visited;
    }
    public void setVisited(boolean visited){
	this.visited = visited;
    }

    public String getAccessKey(){
	return getAttribute(4);
    }
    public void setAccessKey(String keySeq){
	setAttribute(4, keySeq);
    }

    public String getCharset(){
	return null;
    }
    public void setCharset(String charsetCode){
    }

    public String getCoords(){
	return null;
    }
    public void setCoords(String coords){
    }

    public String getHreflang(){
	return null;
    }
    public void setHreflang(String lang){
    }

    public String getRel(){
	return null;
    }
    public void setRel(String seq){
    }

    public String getRev(){
	return null;
    }
    public void setRev(String seq){
    }

    public String getShape(){
	return null;
    }
    public void setShape(String shape){
    }

    public int getTabIndex(){
	return 0;
    }
    public void setTabIndex(int index){
    }

    public String getTarget(){
	return getAttribute(108);
    }
    public void setTarget(String target){
	setAttribute(108, target);
    }

    public String getType(){
	return null;
    }
    public void setType(String type){
    }

    /**
     * blur, focus and click each pass this element to the matching call on the document's DOM
     * view.
     */
    public void blur(){
	doc.getDomView().processBlurCall(this);
    }

    public void focus(){
	doc.getDomView().processFocusCall(this);
    }

    public void click(){
	doc.getDomView().processClickCall(this);
    }

    /*
     * Scriptable
     */
    
    public Object getDynamicValue(String name, DynEnv dynEnv){
	// A negative id returns a wrapped method object for a later call, and a positive id returns a
	// property value.
	int pid = propertyIndex(name);
	if (pid < 0){
	    return dynEnv.wrapMethod(this, name);
	}else if (pid > 0){
	    return getProperty(pid, dynEnv);
	}else{
	    return super.getDynamicValue(name, dynEnv);
	}
    }

    public int setDynamicValue(String name, Object newValue, DynEnv dynEnv){
	int pid = propertyIndex(name);
	// Assigning to a method name returns 2 at once without reaching the superclass. Property
	// writes return whatever setProperty returns.
	if (pid < 0) return 2;
	if (pid > 0) return setProperty(pid, newValue, dynEnv);
	return super.setDynamicValue(name, newValue, dynEnv);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv dynEnv){
	int pid = propertyIndex(name);
	// Only negative ids are invoked here; property names and unknown names go to the superclass.
	if (pid < 0) return invokeMethod(pid, args, dynEnv);
	return super.execDynamicMethod(name, args, dynEnv);
    }

    private Object getProperty(int pid, DynEnv dynEnv){
	switch(pid){
	case 1:                        return getAccessKey();
	case 2:                        return getCharset();
	case 3:                        return getCoords();
	// Boolean and int results pass through the dynEnv wrappers, while string properties, null
	// included, are returned as they are.
	case 4:                        return dynEnv.wrapBoolean(getVisited());
	case 5:                        return getHreflang();
	case 6:                        return getRel();
	case 7:                        return getRev();
	case 8:                        return getShape();
	case 9:                        return dynEnv.wrapInt(getTabIndex());
	case 10:                       return getTarget();
	case 11:                       return getType();
	default:                       return null;
	}
    }

    private int setProperty(int pid, Object value, DynEnv dynEnv){
	switch(pid){
	// Each value is first converted through dynEnv to the setter's type, so setters that ignore
	// their input still return 1.
	case 1:             setAccessKey(dynEnv.toStr(value));          return 1;
	case 2:             setCharset(dynEnv.toStr(value));            return 1;
	case 3:             setCoords(dynEnv.toStr(value));             return 1;
	case 4:             setVisited(dynEnv.toBoolean(value));        return 1;
	case 5:             setHreflang(dynEnv.toStr(value));           return 1;
	case 6:             setRel(dynEnv.toStr(value));                return 1;
	case 7:             setRev(dynEnv.toStr(value));                return 1;
	case 8:             setShape(dynEnv.toStr(value));              return 1;
	case 9:             setTabIndex(dynEnv.toInt(value));           return 1;
	case 10:            setTarget(dynEnv.toStr(value));             return 1;
	case 11:            setType(dynEnv.toStr(value));               return 1;
	default:            return 2;
	}
    }

    /**
     * Every path ends in wrapVoid, so an id outside -3..-1 does nothing and still returns the void
     * value.
     */
    private Object invokeMethod(int pid, Object[] args, DynEnv dynEnv){
	switch(pid){
	case -3:                       focus(); break;
	case -2:                       click(); break;
	case -1:                       blur(); 
	}
	return dynEnv.wrapVoid();
    }

    /**
     * The name is narrowed by its length and one character, then confirmed by a full compare. For
     * example, "cal" has length 3 and ends in 'l', so "rel" is picked, equals fails, and 0 is
     * returned. The == test is a shortcut for when the caller passes the same String instance.
     */
    private static int propertyIndex(String name){
	int propId = 0;
	String propName = null;
	switch(name.length()){
	case 3:
	    switch(name.charAt(2)){
	    case 'l': propId =  6; propName = "rel"; break;    //rel
	    case 'v': propId =  7; propName = "rev"; break;     //rev
	    }
	    break;
	case 4:
	    switch(name.charAt(0)){
	    case 'b': propId = -1; propName = "blur"; break;   //blur
	    case 't': propId = 11; propName = "type"; break;  //type
	    }
	    break;
	case 5:
	    switch(name.charAt(0)){
	    case 'c': propId = -2; propName = "click"; break; //click
	    case 'f': propId = -3; propName = "focus"; break;  //focus
	    case 's': propId = 8; propName = "shape";        //shape
	    }
	    break; 
        case 6:
	    switch(name.charAt(0)){
	    case 'c': propId =  3; propName = "coords"; break; //coords
	    case 't': propId = 10; propName = "target"; break;        //target
	    }
	    break;
	case 7:
	    switch(name.charAt(0)){
	    case 'c': propId =  2; propName = "charset";; break; //charset
	    case 'v': propId =  4; propName = "visited"; break; //visited
	    }
	    break;
	case 8:
	    switch(name.charAt(0)){
	    case 'h': propId =  5; propName = "hreflang"; break; //hreflang
	    case 't': propId =  9; propName = "tabIndex"; break;    //tabIndex
	    }
	    break;
	case 9:
	    propId =  1; propName = "accessKey"; break; //accessKey
	}
	if (propName != null && (propName == name || propName.equals(name))) return propId;
	return 0; // means not found
    }

}
