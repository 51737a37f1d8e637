/*
 * Keeps a list, in document order, of every element at or below an owner node, plus lookup tables
 * keyed by id, by name, and by either. Each read compares the document's mutation counter with the
 * value saved at the last rebuild. On a mismatch it walks the whole subtree again before
 * answering. In ie emulation mode, getElementsByName and getElementById both consult the combined
 * id-or-name table.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.util.Defs;
import ice.util.Emulation;
import ice.util.alg.CharKit;
import ice.util.alg.HashArray;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DAllList extends DynamicList{

    private DNode owner;
    private boolean recordSourceIndex = false;
    private Vector elements;

    /**
     * A value in this table, or in byIdOrName, is a single DElement, or a DFlatList once two or
     * more distinct elements share the key.
     */
    private HashArray byName;
    /**
     * Holds only the first element found for each id, in walk order.
     */
    private HashArray byId;
    private HashArray byIdOrName;

    private int mutation = 0;
    private boolean ieMode;

    DAllList(DNode owner){
	this(owner, false);
    }

    DAllList(DNode owner, boolean recordSourceIndex){
	this.owner = owner;
	this.recordSourceIndex = recordSourceIndex;
	this.ieMode = "ie".equals(Emulation.getEmulationMode());
	rebuild();
    }

    /**
     * Builds every table into locals and assigns the fields only after the walk and sealing
     * finish. It then saves the mutation counter that later reads compare against.
     */
    private void rebuild() {

	HashArray byName = new HashArray(Defs.NO_SYNCHRONIZATION);
	HashArray byId = new HashArray(Defs.NO_SYNCHRONIZATION);
	HashArray byIdOrName = new HashArray(Defs.NO_SYNCHRONIZATION);
	Vector elements = new Vector();

	collect(owner, byName, byId, byIdOrName, elements);

	byName.sealObject();
	byId.sealObject();
	byIdOrName.sealObject();

	this.byName = byName;
	this.byId = byId;
	this.byIdOrName = byIdOrName;
	this.elements = elements;
	mutation = owner.doc.getMutation();
    }

    /**
     * The recursion is pre-order, so elements end up in document order with each element before
     * its descendants. sourceIndex is the zero-based position in that list.
     */
    private void collect(DNode node, HashArray byName, HashArray byId, HashArray byIdOrName, Vector elements){
	if (node instanceof DElement){
	    DElement el = (DElement)node;
	    elements.addElement(el);
	    if (recordSourceIndex) el.sourceIndex = elements.size() - 1;
	    String idValue 
		= getIdValue(el);
	    String nameValue 
		= el.getAttribute(63);
	    if (idValue != null && byId.ensureEntry(idValue).value == null) byId.ensureEntry(idValue).value = el;
	    if (nameValue != null) recordEntry(byName, nameValue, el);
	    // When id and name are equal, the name copy is dropped so the element is filed under that
	    // key in byIdOrName just once.
	    if (idValue != null && nameValue != null && idValue.equals(nameValue)) nameValue = null;
	    if (idValue != null) recordEntry(byIdOrName, idValue, el);
	    if (nameValue != null) recordEntry(byIdOrName, nameValue, el);
	}
	for(DNode cursor = node.getFirstDChild(); cursor != null; cursor = cursor.next){
	    collect(cursor, byName, byId, byIdOrName, elements);
	}
    }

    static String getIdValue(DNode node){
	Names ids = node.doc.names;
	for(DAttr a = node.getDAttrListHead(); a != null; a = a.next){
	    if (isIdAttr(a, ids))
		return a.getValue();
	}
	return null;
    }
    

    /**
     * Id 50 passes without a name check. Ids of 124 and up match on the local name "id", ignoring
     * ASCII case when the namespace id is 5 and exactly otherwise. All other ids fail.
     */
    private static boolean isIdAttr(DAttr a, Names ids) {
	boolean access = false;
	int nameId = a.nameId;
	if (nameId == 50){
	    access = true;
	}else if (nameId >= 124){
	    String name = a.getLocalName();
	    if (ids.getAttrNamespaceId(nameId) == 5){
		if (CharKit.equalsIgnoreAsciiCase(name, "id")){
		    access = true;
		}
	    }else{
		if (name.equals("id")){
		    access = true;
		}
	    }
	}
	return access;
    }

    /**
     * An entry grows from empty, to one element, to a DFlatList in insertion order. Adding an
     * element that is already present leaves the entry unchanged.
     */
    static void recordEntry(HashArray ha, String key, DElement el){
	HashArray.Entry en = ha.ensureEntry(key);
	Object oldValue = en.value;
	if (oldValue == null){
	    en.value = el;
	}else{
	    if (oldValue instanceof DNode){
		if (oldValue  != el){
		    DFlatList list = new DFlatList();
		    list.append((DNode)oldValue);
		    list.append(el);
		    en.value = list;
		}
	    }else{
		DFlatList list = (DFlatList)oldValue;
		if (list.indexOf(el) < 0) list.append(el);
	    }
	}
    }

    public Node item(int index){
	if (owner.doc.getMutation() != mutation) rebuild();
	// An out-of-range index, including a negative one, gives null instead of throwing.
	return (0 <= index && index < elements.size()) ? (Node)elements.elementAt(index) : null;
    }

    protected Object script_item(int index, DynEnv dynEnv){
	return item(index);
    }

    public int getLength(){
	if (owner.doc.getMutation() != mutation) rebuild();
	return elements.size();
    }

    public Node namedItem(String name){
	if (owner.doc.getMutation() != mutation) rebuild();
	Object o = byIdOrName.get(name);
	// A shared key yields only its first element here, while script_namedItem hands scripts the
	// whole DFlatList.
	if (o instanceof DFlatList) o = ((DFlatList)o).item(0);
	return (Node)o;
    }
    
    protected Object script_namedItem(String name, DynEnv dynEnv){
	if (owner.doc.getMutation() != mutation) rebuild();
	return byIdOrName.get(name);
    }

    protected Object script_tags(String tagName, DynEnv dynEnv){
	return new DNodeList(owner, tagName);
    }

    NodeList getElementsByName(String name){
	if (owner.doc.getMutation() != mutation) rebuild();
	Object o = null;
	if (ieMode){
	    o = byIdOrName.get(name);
	}else{
	    o = byName.get(name);
	}
	// No match returns null rather than an empty list. A single element is wrapped in a new
	// DFlatList on each call.
	if (o == null) return null;
	if (o instanceof DFlatList){
	    return (NodeList)o;
	}else{
	    DFlatList list = new DFlatList();
	    list.append((DNode)o);
	    return list;
	}
    }

    Element getElementById(String id){
	if (owner.doc.getMutation() != mutation) rebuild();
	Element element = null;
	if (ieMode){
	    Object o = byIdOrName.get(id);
	    if (o == null) return null;
	    if (o instanceof Element){
		element = (Element)o;
	    }else if (o instanceof DFlatList){
		element = (Element)((NodeList)o).item(0);
	    }
	}else{
	    // Outside ie mode byId keeps only the first element put under an id, since later ones
	    // are not stored.
	    element = (Element)byId.get(id);
	}
	return element;
    }

}
