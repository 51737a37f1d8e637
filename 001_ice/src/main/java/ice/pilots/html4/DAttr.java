/*
 * Represents one attribute of a DOM node and exposes it both through the W3C Attr interface and to
 * scripts. An attribute is either free or attached: attached ones have masterNode set and sit in a
 * singly linked list through next, and the master supplies the document, the name table and the
 * place where mutation events are dispatched. The value lives in objectValue, except for name id
 * 105, whose value is read from and written to the master element's style object. Scripts reach
 * properties and methods by name; dynamicIdFor turns the name into a positive property id, a
 * negative method id, or 0 for names handled by DynamicObject.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.MutationEvent;

public class DAttr extends DynamicObject implements Attr, Cloneable {

    /**
     * Index into the document's name table; getName, getNamespaceURI, isId and the style handling
     * all key off it.
     */
    protected int		nameId; // name id in document's names.
    /**
     * Next attribute in the master node's list, or null at the end.
     */
    volatile DAttr	next;
    volatile DNode	masterNode;
    private Object	objectValue;

    final int getNameId() {
        return nameId;
    }

    /**
     * Copies the list starting at second, keeping its order, and returns the head of the copy, or
     * null for an empty list. Each clone is re-attached to masterNode here because afterClone
     * clears masterNode and next on every copy. For a list A -> B the result is A' -> B', and
     * B'.next stays null from afterClone.
     */
    static DAttr cloneList(DAttr second
            , DNode  masterNode
            , boolean deep) {
        DAttr head = null;
        DAttr clone    = null;
        DAttr prev = null;

        while(second != null) {
            clone = (DAttr) second.clone(deep);
            clone.masterNode = masterNode;
            if(prev == null) {
                head = clone;
            } else {
                prev.next = clone;
            }
            prev = clone;
            second  = second.next;
        }
        return head;
    }

    //-- Constructors ---
    protected DAttr(int nameId) {
        this.nameId = nameId;
    }

    /**
     * Attaches this attribute to master and puts it in front of next, so the caller can push it
     * onto the head of the node's list.
     */
    final void initMasterAndLink(DNode master, DAttr next) {
        this.masterNode = master;
        this.next = next;
    }

    /**
     * Unlinks this attribute from its master and dispatches a REMOVAL DOMAttrModified event on the
     * old master, so it needs a non-null masterNode. The name is read before masterNode is cleared
     * because getName goes through masterNode.doc. The old value is read after, so for attribute
     * 105 it comes from objectValue and not from the style. afterDelete then still gets the old
     * master. The notify flag is not read here.
     */
    final void detachFromAttrList(boolean notify) {
        DNode master = masterNode;
        next = null;

        String name = getName();
        masterNode = null;
        String old = getValue();

        afterDelete(master);

        objectValue = null;

        // 28: attribute modified event
        DMutationEvent ev = (DMutationEvent) master.doc.createDOMEvent(DOMEvent.DOMAttrModified);
        ev.setMutationData(null, old, null, name, MutationEvent.REMOVAL);
        master.dispatchEvent(ev);
    }

    protected final DNode getMasterNode() {
        return masterNode;
    }

    /**
     * Claims an owner only for a free attribute and a non-null newMaster, and returns whether the
     * field now holds newMaster. A call on an attribute that is already attached returns false and
     * leaves masterNode as it was.
     */
    final boolean setMasterNode(DNode newMaster) {
        if((masterNode == null) &&(newMaster != null)) {
            masterNode = newMaster;
            return masterNode == newMaster;
        }
        return false;
    }

    /**
     * Runs on the shallow copy from Object.clone. userData is set to null so the copy does not
     * share the original's Hashtable.
     */
    protected void afterClone(boolean deep) {
        unlinkAllSlots();
        userData = null;
        // a clone belongs to no node and no list
        next = null;
        masterNode = null;
    }

    /**
     * Clears the element's CSS text when the style attribute, id 105, leaves a DElement. Other
     * attributes need no clean-up.
     */
    protected void afterDelete(DNode master) {
        // 105: style attribute
        if((nameId == 105) &&(master instanceof DElement)) {
            ((DElement) master).getStyle().setCssText(null);
        }
    }

    /**
     * Re-applies the value stored while the attribute was free. For attribute 105 this is where
     * that value reaches the new master's style object.
     */
    protected void afterAddingToNode() {
        setObjectValue(objectValue, false);
    }

    /**
     * deep does not change the copy itself; it is handed to afterClone. DAttr implements
     * Cloneable, so the catch branch returning null is not expected to run.
     */
    public Object clone(boolean deep) {
        try {
            DAttr clone = (DAttr) super.clone();  // shallow
            clone.afterClone(deep);
            return clone;
        } catch(CloneNotSupportedException ex) {
            return null;
        }
    }

    public Object clone() {
        return clone(false);  // shallow
    }

    /**
     * A free attribute prints its numeric name id because getName would need masterNode.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        DNode master = getMasterNode();
        if(master != null) {
            sb.append("[<");
            sb.append(master.getNodeName());
            sb.append("> attribute] ");
        } else {
            sb.append("[free attribute] ");
        }
        sb.append(master != null ? getName() : String.valueOf(nameId));
        sb.append("=");
        sb.append(getObjectValue());
        return sb.toString();
    }

    /**
     * For attribute 105 on an element, the style's current CSS text comes first and the stored
     * objectValue is ignored.
     */
    public final  Object   getObjectValue() {
        if(nameId == 105) {
            DNode master = getMasterNode();
            if(master instanceof DElement) {
                return((DElement) master).getStyle().getCssText();
            }
        }
        return objectValue;
    }

    /**
     * Like getObjectValue, but returns a String: null stays null, and any non-String value goes
     * through toString.
     */
    public final String getValue() {
        if(nameId == 105) {
            DNode master = getMasterNode();
            if(master instanceof DElement) {
                return((DElement) master).getStyle().getCssText();
            }
        }
        Object objectValue = this.objectValue;
        if((objectValue instanceof String) || (objectValue == null)) {
            return (String) objectValue;
        }
        return objectValue.toString();
    }

    /**
     * The change is reported as ADDITION when the previous value was null, and as MODIFICATION
     * otherwise. The new value in the event is read back with getValue, so for attribute 105 it is
     * the style's CSS text. masterNode must be non-null.
     */
    public final void setValue(String newValue) {
        String old = getValue();
        setObjectValue(newValue,true);
        int change = MutationEvent.MODIFICATION;
        if(old == null) {
            change = MutationEvent.ADDITION;
        }
        DMutationEvent ev = (DMutationEvent) masterNode.doc.createDOMEvent(DOMEvent.DOMAttrModified);
        ev.setMutationData(null, old, getValue(), getName(), (short) change );
        masterNode.dispatchEvent(ev);
    }

    /**
     * A free attribute only stores the value. On an attached attribute 105 the value is also
     * pushed into the element's style as text, with null clearing it. In every path objectValue
     * ends up equal to newObjectValue.
     */
    protected void setObjectValue(Object newObjectValue, boolean changeHTML) {
        DNode master = getMasterNode();
        if(master == null) {
            objectValue = newObjectValue;
        } else {
           if(nameId == 105) {
                if(master instanceof DElement) {
                    ((DElement) master).getStyle().setCssText(
                        newObjectValue == null ? null : newObjectValue.toString());
                }
                objectValue = newObjectValue;
            } else {
                if(changeHTML) {
                    if(newObjectValue != objectValue) {
                        objectValue = newObjectValue;
                    }
                } else {
                    objectValue = newObjectValue;
                }
            }
        }
    }

    /**
     * Needs a master node, because the name is looked up in that node's document name table.
     */
    public String      getName() {
        return masterNode.doc.names.getAttrName(this.nameId);
    }
    public boolean   getSpecified() {
        return false;
    }

    public Element     getOwnerElement(){
        DNode master = getMasterNode();
        if(master instanceof Element) {
            return (Element) master;
        }
        return null;
    }

    public String getNodeName() {
        return getName();
    }

    public String getNodeValue() {
        return getValue();
    }

    private Object nodeValueObject() {
        return currentObjectValue();
    }

    public void setNodeValue(String newValue) {
        setValue(newValue);
    }

    private void assignValue(Object newValue) {
        replaceValue(newValue);
    }


    public short  getNodeType() {
        return Node.ATTRIBUTE_NODE;
    }
    public Node        getParentNode(){
        return null;
    }
    public NodeList    getChildNodes() {
        return null;
    }
    public Node        getFirstChild() {
        return null;
    }
    public Node        getLastChild() {
        return null;
    }
    public Node        getPreviousSibling() {
        return null;
    }
    public Node        getNextSibling() {
        return null;
    }
    public NamedNodeMap getAttributes() {
        return null;
    }
    public Document    getOwnerDocument() {
        return getOwnerDDocument();
    }

    protected DDocument getOwnerDDocument(){
        DNode master = getMasterNode();
        if(master != null) {
            return master.getOwnerDDocument();
        }
        return null;
    }

    public Node insertBefore(Node newChild, Node refChild) {
        return null;
    }
    public Node replaceChild(Node newChild, Node oldChild) {
        return null;
    }
    public Node removeChild(Node oldChild) {
        return null;
    }
    public Node appendChild(Node newChild) {
        return null;
    }
    public boolean hasChildNodes(){
        return false;
    }
    public Node cloneNode(boolean deep){
        return (Node) this.clone(deep);
    }
    public void normalize(){ }
    public boolean isSupported(String feature, String version){
        return false;
    }
    /**
     * A namespace is returned only for a prefixed name. An empty string from the name table is
     * turned into null.
     */
    public String getNamespaceURI(){
        if(getPrefix() == null) {
            return null;
        }
        String tmp = masterNode.doc.names.getAttrNamespaceURI(nameId);
        if("".equals(tmp)) {
            return null;
        }
        return tmp;
    }
    /**
     * The prefix is the text before the first colon, and only when the colon is not the first
     * character. For example, "xml:lang" gives "xml", while ":x" and "lang" give null.
     */
    public String getPrefix(){
        String name = getName();
        if(name != null) {
            int pos = name.indexOf(":");
            if(pos > 0) {
                return name.substring(0, pos);
            }
        }
        return null;
    }
    public void setPrefix(String val){ }
    /**
     * Drops the prefix and the colon found the same way as getPrefix: "xml:lang" gives "lang".
     * Names without a usable prefix are returned whole.
     */
    public String getLocalName(){
        String name = getName();
        if(name != null) {
            int pos = name.indexOf(":");
            if(pos > 0) {
                name = name.substring(pos + 1);
            }
        }
        return name;
    }

    public boolean hasAttributes(){ return false; }

    // DOM Level 3

    private java.util.Hashtable userData;

    public String getBaseURI() {
        Element owner = getOwnerElement();
        return owner != null ? owner.getBaseURI() : null;
    }

    public short compareDocumentPosition(Node other) {
        return DNode.comparePosition(this, other);
    }

    public Object getFeature(String feature, String version) {
        return isSupported(feature, version) ? this : null;
    }

    public String getTextContent() {
        return getValue();
    }

    public void setTextContent(String text) {
        setValue(text);
    }

    public boolean isSameNode(Node other) {
        return this == other;
    }

    public boolean isEqualNode(Node other) {
        return DNode.equalNodes(this, other);
    }

    public String lookupNamespaceURI(String prefix) {
        Element owner = getOwnerElement();
        return owner != null ? owner.lookupNamespaceURI(prefix) : null;
    }

    public String lookupPrefix(String namespaceURI) {
        Element owner = getOwnerElement();
        return owner != null ? owner.lookupPrefix(namespaceURI) : null;
    }

    public boolean isDefaultNamespace(String namespaceURI) {
        Element owner = getOwnerElement();
        return owner != null && owner.isDefaultNamespace(namespaceURI);
    }

    public Object getUserData(String key) {
        return userData == null ? null : userData.get(key);
    }

    /**
     * Returns the value the key held before. Passing null data removes the key, and when no table
     * exists yet it returns null without creating one.
     */
    public Object setUserData(String key, Object data, org.w3c.dom.UserDataHandler handler) {
        if (userData == null) {
            if (data == null) {
                return null;
            }
            userData = new java.util.Hashtable();
        }
        return data == null ? userData.remove(key) : userData.put(key, data);
    }

    /**
     * No schema types are known.
     */
    public org.w3c.dom.TypeInfo getSchemaTypeInfo() {
        return null;
    }

    /**
     * The HTML id attribute is the one attribute of type ID.
     */
    public boolean isId() {
        // Only the attribute with name id 50 counts as an ID attribute.
        return nameId == 50;
    }

    //----------------------------------------------------------------------------
    // Dynamic support
    //----------------------------------------------------------------------------

    public Object getDynamicValue ( String id, DynEnv env ) {
        // A negative id is a method, so the script gets a wrapper that calls back through
        // execDynamicMethod. A positive id is a property, and 0 falls through to DynamicObject.
        int fid = dynamicIdFor(id);
        if ( fid < 0 ) return env.wrapMethod(this, id);
        else if ( fid > 0 ) return getDynamicProperty(fid, env);
        else return super.getDynamicValue(id, env);
    }

    /**
     * Assigning to a method name returns 2, the same result setDynamicProperty gives for
     * properties it does not write.
     */
    public int setDynamicValue (String id, Object value, DynEnv env) {
        int fid = dynamicIdFor(id);
        if ( fid < 0 ) return 2;
        else if ( fid > 0 ) return setDynamicProperty(fid, value, env);
        else return super.setDynamicValue(id, value, env);
    }

    public Object execDynamicMethod (String id, Object[] args, DynEnv env) {
        int fid = dynamicIdFor(id);
        if ( fid < 0 ) return execDynamicNodeMethod(fid, args, env);
        else return super.execDynamicMethod(id, args, env);
    }

    /**
     * Property ids match those given by dynamicIdFor. Ids 10 (nodeValue) and 18 (value) both
     * return the raw object value, not its string form. Ints and booleans are wrapped through env
     * for the script side.
     */
    private Object getDynamicProperty(int prop, DynEnv env) {
        switch(prop) {
            case 1: return getAttributes();
            case 2: return getChildNodes();
            case 3: return getFirstChild();
            case 4: return getLastChild();
            case 5: return getLocalName();
            case 6: return getName();
            case 7: return getNamespaceURI();
            case 8: return getNextSibling();
            case 9: return getNodeName();
            case 10: return nodeValueObject();
            case 11: return env.wrapInt(getNodeType());
            case 12: return getOwnerDocument();
            case 13: return getOwnerElement();
            case 14: return getParentNode();
            case 15: return getPrefix();
            case 16: return getPreviousSibling();
            case 17: return env.wrapBoolean(getSpecified());
            case 18: return currentObjectValue();
            default:
                return null;
        }
    }

    /**
     * Only nodeValue, prefix and value can be written; each returns 1 when handled. Id 15 goes to
     * setPrefix, which ignores its argument.
     */
    private int setDynamicProperty(int prop, Object value, DynEnv env) {
        switch(prop) {
            case 10: assignValue(value); return 1;
            case 15: setPrefix(env.toStr(value)); return 1;
            case 18: replaceValue(value); return 1;
            default:
                return 2;
        }
    }

    /**
     * Method ids are the negative values from dynamicIdFor. normalize and any unknown id give the
     * script a void result.
     */
    private Object execDynamicNodeMethod(int m, Object[] args, DynEnv env) {
        switch(m) {
            case -9: normalize(); break;
            case -8: return removeChild((Node) env.toNative(args, 0));
            case -7: return replaceChild((Node) env.toNative(args, 0), (Node) env.toNative(args, 1));
            case -6: return env.wrapBoolean(isSupported(env.toStr(args, 0), env.toStr(args, 1)));
            case -5: return insertBefore((Node) env.toNative(args, 0), (Node) env.toNative(args, 1));
            case -4: return env.wrapBoolean(hasChildNodes());
            case -3: return env.wrapBoolean(hasAttributes());
            case -2: return cloneNode(env.toBoolean(args, 0));
            case -1: return appendChild((Node) env.toNative(args, 0));
            default:
                break;
        }
        return env.wrapVoid();
    }

    /**
     * Same as setValue, except that the script may pass any object. The event still carries
     * getValue's string form of the new value.
     */
    private void replaceValue(Object newValue) {
        String oldValue = getValue();
        setObjectValue(newValue, true);
        int change = MutationEvent.MODIFICATION;
        if(oldValue == null) {
            change = MutationEvent.ADDITION;
        }
        DMutationEvent ev = (DMutationEvent) masterNode.doc.createDOMEvent(DOMEvent.DOMAttrModified);
        ev.setMutationData(null, oldValue, getValue(), getName(), (short) change );
        masterNode.dispatchEvent(ev);
    }

    private Object currentObjectValue() {
        return getObjectValue();
    }

    /**
     * The length, and for some lengths a single character, narrows s to one candidate, and the
     * full equals check then rejects near misses. For example, "nodeType" has 8 characters and
     * charAt(4) is 'T', so it returns 11. "nodeXype" picks no candidate and returns 0.
     */
    private static int dynamicIdFor(String s) {
        String f = null; // candidate name chosen by length and one distinguishing character
        int id = 0;
        int n = s.length();
        switch (n) {
            case 4:
                f = "name";  id = 6;  break;
            case 5:
                f = "value";  id = 18;  break;
            case 6:
                f = "prefix";  id = 15;  break;
            case 8:
                switch (s.charAt(4)) {
                    case 'N': f = "nodeName"; id = 9; break;
                    case 'T': f = "nodeType"; id = 11; break;
                }
                break;
            case 9:
                switch (s.charAt(2)) {
                    case 'c': f = "localName"; id = 5; break;
                    case 'd': f = "nodeValue"; id = 10; break;
                    case 'e': f = "specified"; id = 17; break;
                    case 'o': f = "cloneNode"; id = -2; break;
                    case 'r': f = "normalize"; id = -9; break;
                    case 's': f = "lastChild"; id = 4; break;
                }
                break;
            case 10:
                switch (s.charAt(0)) {
                    case 'a': f = "attributes"; id = 1; break;
                    case 'c': f = "childNodes"; id = 2; break;
                    case 'f': f = "firstChild"; id = 3; break;
                    case 'p': f = "parentNode"; id = 14; break;
                }
                break;
            case 11:
                switch (s.charAt(0)) {
                    case 'a': f = "appendChild"; id = -1; break;
                    case 'i': f = "isSupported"; id = -6; break;
                    case 'n': f = "nextSibling"; id = 8; break;
                    case 'r': f = "removeChild"; id = -8; break;
                }
                break;
            case 12:
                switch (s.charAt(0)) {
                    case 'i': f = "insertBefore"; id = -5; break;
                    case 'n': f = "namespaceURI"; id = 7; break;
                    case 'o': f = "ownerElement"; id = 13; break;
                    case 'r': f = "replaceChild"; id = -7; break;
                }
                break;
            case 13:
                switch (s.charAt(3)) {
                    case 'A': f = "hasAttributes";	id = -3; break;
                    case 'C': f = "hasChildNodes";	id = -4; break;
                    case 'e':	f = "ownerDocument";	id = 12; break;
                }
                break;
            case 15:
                f = "previousSibling"; id = 16; break;
        }
        // The reference check is a fast path for interned literals; equals still decides the rest.
        if (f != null && (f == s || f.equals(s))) return id;
        else return 0;
    }


}
