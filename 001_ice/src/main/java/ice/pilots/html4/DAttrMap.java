/*
 * Presents an element's attributes as a W3C NamedNodeMap and as a script-visible list. The map
 * keeps no state of its own: every lookup, insert, removal and count is handed to the owning
 * DElement, so it always shows the element's current attributes. The namespace-aware variants
 * accept only a null or empty namespace URI, which reduces them to the plain name-based calls; any
 * other namespace returns null. Scripts call the six map methods by name through methodIdFor,
 * which maps each one to a negative id that invokeMethod dispatches, while other names fall
 * through to DynamicList.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DAttrMap extends DynamicList implements NamedNodeMap {

  protected DElement element;

  protected DAttrMap(DElement element) {
        this.element	= element;
    }

    public Node getNamedItem(String name){
        // Delegates to the element; the map adds no lookup logic of its own.
        return element.getAttributeNode(name);
    }
    public Node setNamedItem(Node newItem){
        if ( newItem instanceof DAttr) {
            // Non-DAttr nodes are not inserted and give null. The true flag is passed on to the
            // element.
            return element.setDAttr((DAttr) newItem, true);
        }
        else return null;
    }
    public Node removeNamedItem(String name){
        // The name is first turned into the element's attribute id, and removal then works by id.
        return element.removeDAttr(element.attrNameToId(name), true);
    }

    public  Node  item(int index){
        return element.getDAttrFromIndex(index);
    }

    protected Object   script_item( int index, DynEnv env ) {
        return item(index);
    }
    protected Object   script_namedItem( String name, DynEnv env ) {
        return getNamedItem(name);
    }

    public int getLength(){
        return element.getDAttrCount();
    }

    /**
     * With a non-empty namespace the lookup returns null, only tracing the reason when Debug.trace
     * is on. A null or empty namespace searches by localName alone.
     */
    public Node getNamedItemNS(String namespaceURI, String localName){
    		if ( !DNode.isNullOrEmpty(namespaceURI) ) {
    			// perhaps DOMException is more appropriate
    			if ( Debug.trace ) {
    				Debug.trace("namespaces are not supported: " + namespaceURI);
    			}
    			return null;
    		}
    		else {
    			if ( Debug.trace ) {
    				Debug.trace("namespaces are not supported but namespace is null");
    			}
    			return getNamedItem(localName);
    		}
    }
    public Node setNamedItemNS(Node newItem){
 		// newItem must be non-null, because its namespace is read before any type check.
 		if ( !DNode.isNullOrEmpty(newItem.getNamespaceURI()) ) {
			// perhaps DOMException is more appropriate
			if ( Debug.trace ) {
				Debug.trace("namespaces are not supported: " + newItem.getNamespaceURI());
			}
			return null;
		}
		else {
			if ( Debug.trace ) {
				Debug.trace("namespaces are not supported but namespace is null");
			}
			return setNamedItem(newItem);
		}
    }
    public Node removeNamedItemNS(String namespaceURI, String localName){
    		if ( !DNode.isNullOrEmpty(namespaceURI) ) {
    			// perhaps DOMException is more appropriate
    			if ( Debug.trace ) {
    				Debug.trace("namespaces are not supported: " + namespaceURI);
    			}
    			return null;
    		}
    		else {
    			if ( Debug.trace ) {
    				Debug.trace("namespaces are not supported but namespace is null");
    			}
    			return removeNamedItem(localName);
    		}
    }

	public Object getDynamicValue ( String id,DynEnv env ) {
	    int fid = methodIdFor(id);
		// Every id from methodIdFor is negative, so each map method name gets a callable wrapper
		// and any other name goes to DynamicList.
		if ( fid < 0 ) return env.wrapMethod(this, id);
		else return super.getDynamicValue(id, env);
	}

	public int setDynamicValue (String id,Object value,DynEnv env) {
	    int fid = methodIdFor(id);
		// Map methods cannot be assigned to from script; the attempt returns 2 and the property is
		// left untouched.
		if ( fid < 0 ) return 2;
		else return super.setDynamicValue(id, value, env);
	}

	public Object execDynamicMethod (String id,Object[] args,DynEnv env) {
	   int fid = methodIdFor(id);
		if ( fid < 0 ) return invokeMethod(fid, args, env);
		else return super.execDynamicMethod(id, args, env);
	}

	/**
	 * Script arguments are converted through env: a[0] and a[1] become strings, or the native Node
	 * for the set calls.
	 */
	private Object invokeMethod(int fid, Object[] a, DynEnv env) {
		switch(fid) {
			case -1:
				return getNamedItem(env.toStr(a, 0));
			case -2:
				return getNamedItemNS(env.toStr(a, 0), env.toStr(a, 1));
			case -3:
				return setNamedItem((Node) env.toNative(a, 0));
			case -4:
			    return setNamedItemNS((Node) env.toNative(a, 0));
			case -5:
			    return removeNamedItem(env.toStr(a, 0));
			case -6:
				return removeNamedItemNS(env.toStr(a, 0), env.toStr(a, 1));
		   default:
				return env.wrapVoid();
		}
	}

   /**
    * Names are picked by length and first character, then confirmed with equals. For example,
    * "setNamedItem" has 12 characters and starts with 's', so it gives -3. A 12-character name
    * starting with any other letter gives 0.
    */
   private static int methodIdFor(String s) {
		String f = null; // candidate name chosen by length and first character
		int id = 0;
		int n = s.length();
		switch (n) {
			case 12: //getNamedItem, setNamedItem
				switch (s.charAt(0)) {
					case 'g': f = "getNamedItem";  id = -1; break;
					case 's': f = "setNamedItem"; id = -3; break;
				}
		 		break;
		 	case 14: //getNamedItemNS, setNamedItemNS
				switch (s.charAt(0)) {
					case 'g': f = "getNamedItemNS"; id = -2; break;
					case 's': f = "setNamedItemNS"; id = -4; break;
				}
				break;
			case 15: // removeNamedItem
			    f = "removeNamedItem";  id = -5;  break;
			case 17: // removeNamedItemNS
			    f = "removeNamedItemNS"; id = -6; break; 
		}
		if (f != null && (f == s || f.equals(s))) return id;
		else return 0;
	}

}
