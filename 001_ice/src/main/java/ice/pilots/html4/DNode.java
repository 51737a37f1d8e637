/*
 * Implements a DOM node whose children form a doubly linked list (first/last plus each child's
 * prev/next) and whose attributes form a separate singly linked list that is not part of the tree.
 * Each tree edit relinks these fields, calls doc.mutate() and sends a DOMNodeInserted or
 * DOMNodeRemoved event through the owning document's processEvent; attribute edits can dispatch
 * DOMAttrModified on the node itself. Scripts reach the node two ways: attribute names resolve
 * through document name ids into slot reads and writes, and fixed DOM property and method names
 * resolve through dynamicNameId into positive property ids or negative method ids. The node also
 * builds inner text and outer HTML, and answers DOM Level 3 position, equality and namespace
 * queries.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;
import ice.storm.Viewport;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Base type for all document nodes. Stores node's parent, siblings and children.
 * Note that attributes of DNode are not parts of document tree.
 */
public class DNode extends DynamicObject implements Node, EventTarget, Cloneable {

	/**
	 * Owning document; every tree edit uses it for mutate() and for creating and sending mutation
	 * events.
	 */
	protected DDocument doc;
	/**
	 * Sibling links are kept symmetric: when a.next is b, b.prev is a, and both share the same
	 * parent.
	 */
	protected DNode parent, prev, next;
	/**
	 * Ends of the child list; both are null exactly when the node has no children.
	 */
	protected DNode first, last;
	/**
	 * Listener storage that DNodeListeners builds; the field is replaced with the array it
	 * returns, under a lock on this node.
	 */
	Object[] eventListeners;
	/**
	 * Head of the attribute list, linked through DAttr.next; new attributes are prepended, so the
	 * list runs newest first.
	 */
	private DAttr attrHead;
	int tagId;

	DNode(DDocument doc, int tagId) {
		this.tagId = tagId;
		this.doc = doc;
	}

	/**
	 * Recursively clears the links of the whole subtree, leaving every node detached.
	 */
	void dispose() {
		// dispose all children
		DNode node = first;
		while (node != null) {
			// The next sibling is read first because the child's dispose call nulls its own next
			// field.
			DNode next = node.next;
			node.dispose();
			node = next;
		}
		parent = prev = next = first = last = null;
	}

	protected ThePilot getPilot() {
		return doc.getPilot();
	}

	/**
	 * Object.clone copies fields shallowly, so the copy starts out sharing the original's links;
	 * this resets them and, for a deep copy, rebuilds the children.
	 */
	protected void afterClone(boolean deep) {
		// First is read before it is cleared; the copy's first still points into the original's
		// child list, which the loop below walks.
		DNode c = first;
		parent = prev = next = first = last = null;
		eventListeners = null;
		userData = null;
		// The attribute list is rebuilt for the copy, with the copy as owner, so the two nodes
		// never share DAttr objects.
		attrHead = DAttr.cloneList(attrHead, this, deep);

		if (deep) {
			for (; c != null; c = c.next) {
				DNode dupChild = (DNode)c.clone(deep);
				if (dupChild != null) {
					// A document copy clears its root element before each child is appended.
					if (this instanceof DDocument) {
						((DDocument)this).clearRootElement();
					}
					appendDChild(dupChild);
				}
			}
		}
	}

	/**
	 * Returns null when cloning is not supported; otherwise the copy is detached, with no
	 * listeners or user data.
	 */
	public Object clone(boolean deep) {
		try {
			DNode clone = (DNode)super.clone();
			clone.afterClone(deep);
			return clone;
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}

	public Object clone() { return clone(false); }

	// Primitive non-dynamic accessors

	public final int getNameId() { return tagId; }

	protected void setParent(DNode parent) { this.parent = parent; }

	public DNode getParentDNode() { return parent; }

	public DDocument getOwnerDDocument() { return doc; }

	protected DNode getFirstDChild() { return first; }

	protected DNode getLastDChild() { return last; }

	protected DNode getNextDSibling() { return next; }

	protected DNode getPreviousDSibling() { return prev; }

	/**
	 * Appending a node that already has a parent first removes it there, which fires
	 * DOMNodeRemoved; appending an existing child of this node moves it to the end. Appending the
	 * node to itself returns null and changes nothing.
	 */
	protected DNode appendDChild(DNode newChild) {
		if (newChild == this) return null;
		if (newChild.parent != null) {
			newChild.parent.removeDChild(newChild);
		}
		if (last == null) {
			last = first = newChild;
			newChild.prev = null;
		} else {
			DNode lastN = last;
			lastN.next = newChild;
			newChild.prev = lastN;
			last = newChild;
		}
		newChild.next = null;
		newChild.setParent(this);
		if (doc != null) doc.mutate();

		// The insert event is sent only after linking, so listeners see the child already in place
		// with this node as its parent.
		DMutationEvent evt = (DMutationEvent)doc.createDOMEvent(DOMEvent.DOMNodeInserted);
		evt.target = newChild;
		evt.relatedNode = this;
		doc.processEvent(evt);

		return newChild;
	}

	// Attribute related methods

	protected int attrNameToId(String n) { return doc.names.getAttrId(Names.NS_HTML, n); }

	protected void onDAttrValueChange(DAttr attr) { }

	final DAttr createDAttr(int nameId, DNode parent, DAttr next) {
		DAttr a = doc.createAttribute(nameId);
		a.initMasterAndLink(parent, next);
		return a;
	}

	protected final DAttr getDAttrListHead() { return attrHead; }

	/**
	 * Walks the whole list, so the cost grows with the number of attributes.
	 */
	protected int getDAttrCount() {
		int n = 0;
		DAttr a = attrHead;
		for (; a != null; a = a.next) n++;
		return n;
	}

	/**
	 * Gives the value of the first attribute with this id, or null when there is none.
	 */
	protected Object getDAttrValueOrNull(int attrId) {
		DAttr a = attrHead;
		for (; a != null; a = a.next) {
			if (a.nameId == attrId) return a.getObjectValue();
		}
		return null;
	}

	protected final DAttr getDAttr(int attrId) {
		DAttr a = attrHead;
		while (a != null && a.nameId != attrId) a = a.next;
		return a;
	}

	/**
	 * Index 0 is the head, which is the newest attribute. An index past the end gives null, and so
	 * does a negative index, because the count never reaches zero before the list runs out.
	 */
	protected DAttr getDAttrFromIndex(int index) {
		DAttr a = attrHead;
		while (a != null && index != 0) { --index; a = a.next; }
		return a;
	}

	/**
	 * Adds or updates the attribute with this id. A new attribute goes to the head of the list;
	 * when notify is true, one DOMAttrModified event is dispatched, marked ADDITION or
	 * MODIFICATION.
	 */
	protected void setDAttr(int attrId, Object value, boolean notify) {
		DAttr h = attrHead, a = h;
		while (a != null && a.nameId != attrId) a = a.next;
		if (a == null) {
			a = createDAttr(attrId, this, h);
			attrHead = a;
			a.setObjectValue(value, notify);
			if (notify) {
				DMutationEvent evt = (DMutationEvent)doc.createDOMEvent(DOMEvent.DOMAttrModified);
				evt.setMutationData(null, null, a.getValue(), a.getName(), DMutationEvent.ADDITION);
				dispatchEvent(evt);
			}
		} else {
			// The old value is read before setObjectValue, so the event can carry both the
			// previous and the new value.
			String prevValue = a.getValue();
			a.setObjectValue(value, notify);
			if (notify) {
				DMutationEvent evt = (DMutationEvent)doc.createDOMEvent(DOMEvent.DOMAttrModified);
				evt.setMutationData(null, prevValue, a.getValue(), a.getName(), DMutationEvent.MODIFICATION);
				dispatchEvent(evt);
			}
		}
	}

	/**
	 * Attaches a prebuilt attribute; if setMasterNode refuses it, null is returned and nothing
	 * changes. Any attribute with the same id is unlinked silently and returned, and the event
	 * reports MODIFICATION only when such an attribute existed.
	 */
	protected DAttr setDAttr(DAttr attr, boolean notify) {
		if (!attr.setMasterNode(this)) return null;
		DAttr old = removeDAttr(attr.nameId, false);
		attr.next = attrHead;
		attrHead = attr;
		attr.afterAddingToNode();
		if (notify) {
			DMutationEvent evt = (DMutationEvent)doc.createDOMEvent(DOMEvent.DOMAttrModified);
			evt.setMutationData(null, old != null ? old.getValue() : null, attr.getValue(), attr.getName(), old != null ? DMutationEvent.MODIFICATION : DMutationEvent.ADDITION);
			dispatchEvent(evt);
		}
		return old;
	}

	/**
	 * Unlinks the first attribute with this id, which may be the head, and lets it detach itself;
	 * returns null when none matches.
	 */
	protected DAttr removeDAttr(int attrId, boolean notify) {
		DAttr r = null;
		DAttr prev = attrHead;
		if (prev != null) {
			DAttr curr = prev.next;
			if (prev.nameId == attrId) {
				attrHead = curr;
				r = prev;
			} else {
				while (curr != null) {
					if (curr.nameId == attrId) {
						prev.next = curr.next;
						r = curr;
						break;
					}
					prev = curr;
					curr = curr.next;
				}
			}
		}
		if (r != null) r.detachFromAttrList(notify);
		return r;
	}

	/**
	 * Same as removal by id, but matches by object identity, so another attribute with an equal id
	 * stays in place.
	 */
	protected DAttr removeDAttr(DAttr attr, boolean notify) {
		DAttr r = null;
		DAttr prev = attrHead;
		if (prev != null) {
			DAttr curr = prev.next;
			if (prev == attr) {
				attrHead = curr;
				r = prev;
			} else {
				while (curr != null) {
					if (curr == attr) {
						prev.next = curr.next;
						r = curr;
						break;
					}
					prev = curr;
					curr = curr.next;
				}
			}
		}
		if (r != null)  r.detachFromAttrList(notify);
		return r;
	}

	/**
	 * Only drops the head; the DAttr objects are not detached one by one.
	 */
	protected void removeAllDAttrs() { attrHead = null; }

	// Standard DOM methods

	public String getNodeName() { return null; }

	public String getNodeValue() { return null; }

	public void setNodeValue(String value) { }

	public short getNodeType() { return 0; }

	public final Node getParentNode() { return getParentDNode(); }
	
	public final Node getRootNode() { return getRootDNode(); }
	/**
	 * A detached node returns itself.
	 */
	public DNode getRootDNode() {
		DNode n = this;
		while (n.parent != null) n = n.parent;
		return n;
	}

	/**
	 * A new list object is made on each call.
	 */
	public NodeList getChildNodes() { return new DChildrenList(this); }

	public final Node getFirstChild() { return getFirstDChild(); }

	public final Node getLastChild() { return getLastDChild(); }

	public final Node getPreviousSibling() { return getPreviousDSibling(); }

	public final Node getNextSibling() { return getNextDSibling(); }

	public NamedNodeMap getAttributes() { return null; }

	public final Document getOwnerDocument() { return getOwnerDDocument(); }

	public final Node insertBefore(Node newChild, Node refChild) {
		if (!(newChild instanceof DNode)) return null;
		if (refChild != null && !(refChild instanceof DNode)) return null;
		return insertDChildBefore((DNode)newChild, (DNode)refChild);
	}

	/**
	 * Both nodes must belong to this document, and refChild must be a child of this node;
	 * otherwise null is returned. A null refChild appends.
	 */
	protected DNode insertDChildBefore(DNode newChild, DNode refChild) {
		if (newChild.doc != doc) return null;
		if (refChild != null) {
			if (refChild.doc != doc) return null;
			if (refChild.parent != this) return null;
		}
		// The node is detached before refChild.prev is read. If newChild was refChild's previous
		// sibling, reading first would keep a link to its old position.
		if (newChild.parent != null) newChild.parent.removeChild(newChild);

		if (refChild == null) {
			appendDChild(newChild);
		} else {
			// Splices newChild between refChild and its previous sibling; last never changes,
			// because refChild stays after it.
			DNode prev = refChild.prev;
			newChild.next = refChild;
			newChild.prev = prev;
			if (prev != null) prev.next = newChild;
			refChild.prev = newChild;
			newChild.parent = this;
			if (this.first == refChild) this.first = newChild;
			doc.mutate();

			DMutationEvent evt = (DMutationEvent)doc.createDOMEvent(DOMEvent.DOMNodeInserted);
			evt.target = newChild;
			evt.relatedNode = this;
			doc.processEvent(evt);
		}
		return newChild;
	}

	public final Node replaceChild(Node newChild, Node oldChild) {
		if (!(newChild instanceof DNode)) return null;
		if (!(oldChild instanceof DNode)) return null;
		return replaceDChild((DNode)newChild, (DNode)oldChild);
	}

	/**
	 * Puts newChild into oldChild's exact slot and detaches oldChild. Replacing a node with itself
	 * returns it and does nothing else. Only a DOMNodeInserted event for newChild is sent.
	 */
	protected DNode replaceDChild(DNode newChild, DNode oldChild) {
		if (newChild == oldChild) return newChild;
		if (newChild.doc != doc || oldChild.doc != doc) {
			return null;
		}
		if (oldChild.parent != this) return null;
		// Removal happens before oldChild's neighbours are copied, so if newChild was next to
		// oldChild those links are already updated.
		if (newChild.parent != null) {
			newChild.parent.removeDChild(newChild);
		}
		newChild.next = oldChild.next;
		newChild.prev = oldChild.prev;
		if (newChild.prev != null) newChild.prev.next = newChild;
		if (newChild.next != null) newChild.next.prev = newChild;
		if (first == oldChild) first = newChild;
		if (last == oldChild) last = newChild;
		newChild.parent = this;
		oldChild.parent = null;
		oldChild.next = oldChild.prev = null;

		if (doc != null) doc.mutate();

		DMutationEvent evt = (DMutationEvent)doc.createDOMEvent(DOMEvent.DOMNodeInserted);
		evt.target = newChild;
		evt.relatedNode = this;
		doc.processEvent(evt);

		return newChild;
	}

	public final Node removeChild(Node node) {
		if (!(node instanceof DNode)) return null;
		return removeDChild((DNode)node);
	}

	/**
	 * Returns null, firing nothing, unless the node is a child of this node in the same document.
	 */
	protected DNode removeDChild(DNode node) {
		if (node.doc != doc) return null;
		if (node.parent != this) return null;
		{ // Notify before removing
			// The event is sent while the node is still linked, so listeners can still see its
			// parent and siblings.
			DMutationEvent evt = (DMutationEvent)doc.createDOMEvent(DOMEvent.DOMNodeRemoved);
			evt.target = node;
			evt.relatedNode = this;
			doc.processEvent(evt);
		}

		DNode next = node.next;
		DNode prev = node.prev;
		// Each end pointer and neighbour link is patched separately, which also covers removing
		// the only child (first and last both become null).
		if (node == last) { last = prev; }
		if (prev != null) { prev.next = next; }
		if (node == first) { first = next; }
		if (next != null) { next.prev = prev; }
		node.next = node.prev = null;
		node.setParent(null);

		if (doc != null) doc.mutate();

		return node;
	}

	public final Node appendChild(Node newChild) {
		return appendDChild((DNode)newChild);
	}

	public boolean hasChildNodes() { return first != null; }

	/**
	 * Same steps as clone(boolean): a shallow field copy, then afterClone resets or rebuilds
	 * links, attributes and children.
	 */
	public Node cloneNode(boolean deep) {
		try {
			DNode clone = (DNode)super.clone();
			clone.afterClone(deep);
			return clone;
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}

	// Accessing attributes from DynamicObject methods

	private int attrIdFor(String name) {
		// Event handler attribute names only match when written in lower case. For example,
		// "onclick" gets the attribute id while "onClick" gives -1, so that name falls through to
		// the inherited slot handling.
		int id = attrNameToId(name);
		if (DDocument.isEventHandlerAttr(id)) {
			if (!name.equals(name.toLowerCase())) return -1;
		}
		return id;
	}

	/**
	 * Any name with a negative id is handled as an ordinary dynamic slot; any other name is
	 * reported present only when the attribute exists.
	 */
	public boolean hasSlot(String name, DynEnv dynEnv) {
		int id = attrIdFor(name);
		if (id < 0) return super.hasSlot(name, dynEnv);
		return getDAttr(id) != null;
	}

	/**
	 * An existing handler attribute comes back wrapped by dynEnv as a callable handler. A missing
	 * handler attribute gives null, while any other missing attribute gives NOT_FOUND.
	 */
	public Object getSlot(String name, DynEnv dynEnv) {
		int id = attrIdFor(name);
		if (id < 0) return super.getSlot(name, dynEnv);
		DAttr a = getDAttr(id);
		if (a != null) {
			Object v = a.getObjectValue();
			if (DDocument.isEventHandlerAttr(id)) {
				v = dynEnv.wrapEventHandler(this, v);
			}
			return v;
		}
		if (DDocument.isEventHandlerAttr(id)) {
			return null;
		}
		return NOT_FOUND;
	}

	public void setSlot(String name, Object value, DynEnv dynEnv) {
		int id = attrIdFor(name);
		if (id < 0) {
			super.setSlot(name, value, dynEnv);
		} else {
			DAttr a = getDAttr(id);
			if (a != null) {
				// An existing attribute is updated in place, and notify is passed as true.
				a.setObjectValue(value, true);
			} else {
				// A new attribute gets its value without notification and is then attached by
				// setDAttr, which dispatches a single DOMAttrModified event marked ADDITION.
				a = doc.createAttribute(id);
				a.setObjectValue(value, false);
				setDAttr(a, true);
			}
		}
	}

	public void deleteSlot(String name) {
		int id = attrIdFor(name);
		if (id < 0) {
			super.deleteSlot(name);
		} else {
			// Removes the attribute and passes notify as true to its detach step.
			removeDAttr(id, true);
		}
	}

	public void unlinkAllSlots() { removeAllDAttrs(); }

	// Event target

	public void addEventListener(String type, EventListener listener, boolean useCapture) {
		// The lock covers reading the current array and storing the new one, so two concurrent
		// adds cannot lose each other's update.
		synchronized (this) {
			eventListeners = DNodeListeners.addEventListener(eventListeners, type, useCapture, listener);
		}
	}

	public void removeEventListener(String type, EventListener listener, boolean useCapture) {
		synchronized (this) {
			eventListeners = DNodeListeners.removeEventListener(eventListeners, type, useCapture, listener);
		}
	}

	/**
	 * The event's target is overwritten with this node before the document processes it.
	 */
	public boolean dispatchEvent(Event evt) {
		// Returns false when the default action was cancelled. An event that is not a DOMEvent is
		// ignored and gives false.
		if (!(evt instanceof DOMEvent)) return false;
		((DOMEvent)evt).target = this;
		doc.processEvent((DOMEvent)evt);
		return !((DOMEvent)evt).isDefaultCancelled();
	}

	// Misc HTML methods

	public boolean contains(DNode maybeChild) {
		DNode n = maybeChild;
		while (n != null) {
			if (n == this) return true;
			n = n.parent;
		}
		return false;
	}

	protected DNode getDParent() { return parent; }

	/**
	 * The text node is created first; then every child is removed, each firing its own
	 * DOMNodeRemoved event, and the new text node is appended.
	 */
	public void setInnerText(String text) {
		DTextNode newChild = doc.createDTextNode(text);
		while (first != null) {
			removeDChild(first);
		}

		appendDChild(newChild);
	}

	public void setOuterText(String text) {
		// A node without a parent is left unchanged; otherwise the node is replaced in its parent
		// by one text node.
		DNode p = parent;
		if (p != null) {
			DTextNode t = doc.createDTextNode(text);
			p.replaceDChild(t, this);
		}
	}

	public String getOuterText() { return getInnerText(); }

	public String getInnerText() {
		StringBuffer buf = new StringBuffer();
		collectText(this, buf, false);
		return buf.toString();
	}

	/**
	 * Depth-first, in document order: text from every DTextNode in the subtree is concatenated,
	 * including any children of a text node.
	 */
	private static void collectText(DNode n, StringBuffer buf, boolean escape) {
		if (n instanceof DTextNode) {
			String t = ((DTextNode)n).getData();
			if (escape)
				appendEscaped(t, buf, false);
			else
				buf.append(t);
		}
		DNode c = n.first;
		while (c != null) {
			collectText(c, buf, escape);
			c = c.next;
		}
	}

	/**
	 * Elements become a start tag, then their children, then an end tag, even when empty.
	 * Attributes with a null value are left out, and the rest are written in list order, newest
	 * first. Any other node contributes the escaped text of its subtree.
	 */
	static void appendOuterHTML(DNode n, StringBuffer buf) {
		if (n instanceof DElement) {
			DElement element = (DElement)n;
			buf.append("<");
			buf.append(element.getTagName());
			for (DAttr a = element.getDAttrListHead(); a != null; a = a.next) {
				String value = a.getValue();
				if (value != null) {
					buf.append(" ");
					buf.append(a.getName());
					buf.append("=\"");
					appendEscaped(value, buf, true);
					buf.append("\"");
				}
			}
			buf.append(">");
			for (DNode child = n.first; child != null; child = child.next)
				appendOuterHTML(child, buf);
			buf.append("</");
			buf.append(element.getTagName());
			buf.append(">");
		} else {
			collectText(n, buf, true);
		}
	}

	// Appends text unchanged; on the first character needing an entity,
	// truncates back to that position and continues appending escaped.
	private static void appendEscaped(String text, StringBuffer buf, boolean inAttr) {
		// If no character needs escaping, the single append is the whole output. The double quote
		// is escaped only inside attribute values.
		int length = text.length();
		buf.append(text);
		boolean useBuffer = false;
		for (int i = 0; i != length; ++i) {
			char c = text.charAt(i);
			String esc = null;
			switch (c) {
				case '"': if (inAttr) esc = "&quot;"; break;
				case '<': esc = "&lt;"; break;
				case '>': esc = "&gt;"; break;
				case '&': esc = "&amp;"; break;
			}
			if (esc == null) {
				if (useBuffer) buf.append(c);
			} else {
				if (!useBuffer) {
					useBuffer = true;
					// Cuts the unescaped copy back to just before this character. For buf "X" plus
					// "a<b", buf is "Xa<b" (length 4); at i = 1 the length becomes 4 - 3 + 1 = 2,
					// leaving "Xa" before "&lt;" and then "b" are appended.
					buf.setLength(buf.length() - length + i);
				}
				buf.append(esc);
			}
		}
	}

	public DAllList getAll() { return new DAllList(this); }

	/**
	 * At this level, normalization only recurses into the children.
	 */
	public void normalize() {
		DNode c = first;
		while (c != null) {
			c.normalize();
			c = c.next;
		}
	}

	/**
	 * Feature support is decided by the document's DOM implementation object.
	 */
	public boolean isSupported(String feature, String version) { return doc.getDom().hasFeature(feature, version); }

	public String getNamespaceURI() { return null; }

	public String getPrefix() { return null; }

	public void setPrefix(String value) { }

	public String getLocalName() { return null; }

	public boolean hasAttributes() { return attrHead != null; }

	/**
	 * True for null or a zero-length string.
	 */
	static boolean isNullOrEmpty(String s) { return s == null || s.equalsIgnoreCase(""); }

	// DOM Level 3

	private java.util.Hashtable userData;

	/**
	 * A node without a document has no base URI.
	 */
	public String getBaseURI() { return doc != null ? doc.getBaseUrl() : null; }

	public short compareDocumentPosition(Node other) { return comparePosition(this, other); }

	/**
	 * The node itself serves any supported feature.
	 */
	public Object getFeature(String feature, String version) {
		return isSupported(feature, version) ? this : null;
	}

	/**
	 * Text and comment nodes give their value, the document null, other nodes the text of their
	 * descendants.
	 */
	public String getTextContent() {
		switch (getNodeType()) {
			case DOCUMENT_NODE:
				return null;
			case TEXT_NODE:
			case CDATA_SECTION_NODE:
			case COMMENT_NODE:
			case PROCESSING_INSTRUCTION_NODE:
				return getNodeValue();
		}
		StringBuffer sb = new StringBuffer();
		appendTextContent(sb);
		return sb.toString();
	}

	/**
	 * Text and CDATA values are concatenated in order, comments and processing instructions are
	 * skipped, and every other child is searched recursively.
	 */
	private void appendTextContent(StringBuffer sb) {
		for (DNode c = first; c != null; c = c.next) {
			short type = c.getNodeType();
			if (type == TEXT_NODE || type == CDATA_SECTION_NODE) {
				sb.append(c.getNodeValue());
			} else if (type != COMMENT_NODE && type != PROCESSING_INSTRUCTION_NODE) {
				c.appendTextContent(sb);
			}
		}
	}

	/**
	 * Replaces the children with one text node, or sets the value of a text node.
	 */
	public void setTextContent(String text) {
		switch (getNodeType()) {
			case DOCUMENT_NODE:
				return;
			case TEXT_NODE:
			case CDATA_SECTION_NODE:
			case COMMENT_NODE:
			case PROCESSING_INSTRUCTION_NODE:
				setNodeValue(text);
				return;
		}
		while (first != null) {
			removeDChild(first);
		}
		// Null or empty text leaves the node with no children at all.
		if (text != null && text.length() != 0) {
			appendDChild((DNode) doc.createTextNode(text));
		}
	}

	public boolean isSameNode(Node other) { return this == other; }

	public boolean isEqualNode(Node other) { return equalNodes(this, other); }

	/**
	 * Looks for the element that binds <code>prefix</code> (null for the default namespace) from
	 * here up.
	 */
	public String lookupNamespaceURI(String prefix) {
		// The search stops at the first ancestor that is not an element, such as the document.
		DNode n = namespaceContext();
		for (; n instanceof DElement; n = n.parent) {
			DElement e = (DElement) n;
			String uri = e.getNamespaceURI();
			String p = e.getPrefix();
			// An element's own prefix and namespace are checked before its xmlns declarations.
			if (uri != null && (prefix == null ? p == null : prefix.equals(p))) {
				return uri;
			}
			String decl = e.getAttribute(prefix == null ? "xmlns" : "xmlns:" + prefix);
			if (decl != null) {
				// A non-null declaration ends the search; an empty declaration gives null.
				return decl.length() == 0 ? null : decl;
			}
		}
		return null;
	}

	/**
	 * Only the prefixes of the elements themselves are checked, not xmlns attributes; a null URI
	 * gives null.
	 */
	public String lookupPrefix(String namespaceURI) {
		if (namespaceURI == null) {
			return null;
		}
		for (DNode n = namespaceContext(); n instanceof DElement; n = n.parent) {
			DElement e = (DElement) n;
			if (namespaceURI.equals(e.getNamespaceURI()) && e.getPrefix() != null) {
				return e.getPrefix();
			}
		}
		return null;
	}

	public boolean isDefaultNamespace(String namespaceURI) {
		String uri = lookupNamespaceURI(null);
		return uri == null ? namespaceURI == null : uri.equals(namespaceURI);
	}

	/** The element namespace lookups start from. */
	private DNode namespaceContext() {
		// For the document, the search starts at its document element. For other nodes, it starts
		// at the nearest element among the node and its ancestors, or is null when there is none.
		if (getNodeType() == DOCUMENT_NODE) {
			return ((DDocument) this).getDocumentDElement();
		}
		DNode n = this;
		while (n != null && !(n instanceof DElement)) {
			n = n.parent;
		}
		return n;
	}

	public Object getUserData(String key) {
		return userData == null ? null : userData.get(key);
	}

	/**
	 * Null data removes the key and returns its old value; the table is created only when data is
	 * first stored. Hashtable.put returns the previous value, or null.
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
	 * The DOM Level 3 document position of <code>other</code> relative to <code>node</code>; an
	 * attribute counts as the first child of its element.
	 */
	static short comparePosition(Node node, Node other) {
		if (node == other) {
			return 0;
		}
		// Both chains end with their root; different roots mean the nodes are disconnected, and
		// their order comes from identity hash codes.
		java.util.Vector a = ancestry(node);
		java.util.Vector b = ancestry(other);
		if (a.lastElement() != b.lastElement()) {
			return (short) (DOCUMENT_POSITION_DISCONNECTED | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC
					| (System.identityHashCode(node) < System.identityHashCode(other)
						? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING));
		}
		int i = a.size() - 1, j = b.size() - 1;
		// Common ancestors are stripped from the root end. For node body and other p in body: a =
		// [body, html, doc] and b = [p, body, html, doc] end at i = -1 and j = 0, so other is
		// contained by body and follows it.
		while (i >= 0 && j >= 0 && a.elementAt(i) == b.elementAt(j)) {
			i--;
			j--;
		}
		if (i < 0) {
			return DOCUMENT_POSITION_CONTAINED_BY | DOCUMENT_POSITION_FOLLOWING;
		}
		if (j < 0) {
			return DOCUMENT_POSITION_CONTAINS | DOCUMENT_POSITION_PRECEDING;
		}
		// At this point x and y are different children of the same parent, which is a.elementAt(i
		// + 1).
		Node x = (Node) a.elementAt(i), y = (Node) b.elementAt(j);
		boolean xAttr = x.getNodeType() == ATTRIBUTE_NODE, yAttr = y.getNodeType() == ATTRIBUTE_NODE;
		if (xAttr != yAttr) {
			// Attributes come before the element's children, so a child always follows an
			// attribute.
			return xAttr ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING;
		}
		if (xAttr) {
			// Two attributes are ordered by their position in the owner's attribute map; whichever
			// of x and y comes first decides.
			NamedNodeMap attrs = ((Node) a.elementAt(i + 1)).getAttributes();
			for (int k = 0; k < attrs.getLength(); k++) {
				Node n = attrs.item(k);
				if (n == x || n == y) {
					return (short) (DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC
							| (n == x ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING));
				}
			}
		}
		// If y is found among the siblings after x, it follows; otherwise it must come before x.
		for (Node n = x.getNextSibling(); n != null; n = n.getNextSibling()) {
			if (n == y) {
				return DOCUMENT_POSITION_FOLLOWING;
			}
		}
		return DOCUMENT_POSITION_PRECEDING;
	}

	/** The node and its ancestors, the root last; an attribute's parent is its element. */
	private static java.util.Vector ancestry(Node n) {
		java.util.Vector v = new java.util.Vector();
		while (n != null) {
			v.addElement(n);
			// An attribute's next link is its owner element, so comparisons can pass through
			// attributes.
			n = n.getNodeType() == ATTRIBUTE_NODE ? ((org.w3c.dom.Attr) n).getOwnerElement()
					: n.getParentNode();
		}
		return v;
	}

	/**
	 * DOM Level 3 node equality: same type, names and value, equal attributes and equal children
	 * in order.
	 */
	static boolean equalNodes(Node a, Node b) {
		if (a == b) {
			return true;
		}
		if (b == null || a.getNodeType() != b.getNodeType()
				|| !same(a.getNodeName(), b.getNodeName())
				|| !same(a.getLocalName(), b.getLocalName())
				|| !same(a.getNamespaceURI(), b.getNamespaceURI())
				|| !same(a.getPrefix(), b.getPrefix())
				|| !same(a.getNodeValue(), b.getNodeValue())) {
			return false;
		}
		// Attribute counts must match; then each attribute of a is looked up by name in b, so
		// attribute order does not matter.
		NamedNodeMap am = a.getAttributes(), bm = b.getAttributes();
		if ((am == null ? 0 : am.getLength()) != (bm == null ? 0 : bm.getLength())) {
			return false;
		}
		for (int i = 0; am != null && i < am.getLength(); i++) {
			Node at = am.item(i);
			if (!equalNodes(at, bm.getNamedItem(at.getNodeName()))) {
				return false;
			}
		}
		Node x = a.getFirstChild(), y = b.getFirstChild();
		// Children are compared pairwise in order, and both lists must end together.
		for (; x != null && y != null; x = x.getNextSibling(), y = y.getNextSibling()) {
			if (!equalNodes(x, y)) {
				return false;
			}
		}
		return x == null && y == null;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	// DynamicObject

	public Object getDynamicScopeParent() { return doc; }

	/**
	 * A negative id means a method and gives a wrapped callable; a positive id means a property
	 * read; zero goes to the inherited lookup.
	 */
	public Object getDynamicValue(String name, DynEnv dynEnv) {
		int id = dynamicNameId(name);
		if (id < 0) return dynEnv.wrapMethod(this, name);
		if (id > 0) return readProperty(id, dynEnv);
		return super.getDynamicValue(name, dynEnv);
	}

	public int setDynamicValue(String name, Object value, DynEnv dynEnv) {
		int id = dynamicNameId(name);
		// Assigning to a method name returns 2 without a write; known property names go to
		// writeProperty.
		if (id < 0) return 2;
		if (id > 0) return writeProperty(id, value, dynEnv);
		return super.setDynamicValue(name, value, dynEnv);
	}

	/**
	 * Only negative ids are run here; any other name goes to the inherited method call.
	 */
	public Object execDynamicMethod(String name, Object[] args, DynEnv dynEnv) {
		int id = dynamicNameId(name);
		if (id < 0) return invokeMethod(id, args, dynEnv);
		return super.execDynamicMethod(name, args, dynEnv);
	}

	private Object readProperty(int id, DynEnv dynEnv) {
		// Some properties share a getter: ids 3 and 4 both give the child list, and ids 5 and 16
		// both give the owner document. An id not listed gives null.
		switch (id) {
			case 3: return this.getChildNodes();
			case 5: return this.getOwnerDocument();
			case 13: return this.getNodeValue();
			case 16: return this.getOwnerDocument();
			case 17: return this.getParentNode();
			case 1: return this.getAll();
			case 18: return this.getPrefix();
			case 9: return this.getLocalName();
			case 10: return this.getNamespaceURI();
			case 11: return this.getNextSibling();
			case 2: return this.getAttributes();
			case 12: return this.getNodeName();
			case 14: return dynEnv.wrapInt(this.getNodeType());
			case 19: return this.getPreviousSibling();
			case 8: return this.getLastChild();
			case 6: return this.getFirstChild();
			case 7: return this.getInnerText();
			case 15: return this.getOuterText();
			case 20: return this.getRootNode();
			case 4: return this.getChildNodes();
		}
		// invalid property
		return null;
	}

	private int writeProperty(int id, Object value, DynEnv dynEnv) {
		// Only four properties can be written, each after converting the value with toStr, and
		// each returns 1; any other id returns 2.
		switch (id) {
			case 13: setNodeValue(dynEnv.toStr(value)); return 1;
			case 18: setPrefix(dynEnv.toStr(value)); return 1;
			case 7: setInnerText(dynEnv.toStr(value)); return 1;
			case 15: setOuterText(dynEnv.toStr(value)); return 1;
		}
		// invalid property
		return 2;
	}

	private Object invokeMethod(int id, Object[] fmArgs, DynEnv dynEnv) {
		switch (id) {
			case -9: return this.insertBefore((Node)dynEnv.toNative(fmArgs, 0), (Node)dynEnv.toNative(fmArgs, 1));
			case -10: return dynEnv.wrapBoolean(this.isSupported(dynEnv.toStr(fmArgs, 0), dynEnv.toStr(fmArgs, 1)));
			case -3: return this.cloneNode(dynEnv.toBoolean(fmArgs, 0));
			case -12: return this.removeChild((Node)dynEnv.toNative(fmArgs, 0));
			case -8: return dynEnv.wrapBoolean(this.hasChildNodes());
			// A script function is wrapped as a new ScriptEventListener. Its equals compares
			// scripter and handler, so this wrapper equals the one made when the same function was
			// added.
			case -13: {
				// removeEventListener
				String type = dynEnv.toStr(fmArgs, 0);
				Object listener = dynEnv.toNative(fmArgs, 1);
				boolean useCapture = dynEnv.toBoolean(fmArgs, 2);
				EventListener evl;
				if (listener instanceof EventListener)
					evl = (EventListener)listener;
				else
					evl = new ScriptEventListener(dynEnv.getScripter(), dynEnv.getRawObject(fmArgs, 1));
				this.removeEventListener(type, evl, useCapture);
			} return dynEnv.wrapVoid();
			case -2: return this.appendChild((Node)dynEnv.toNative(fmArgs, 0));
			case -4: return dynEnv.wrapBoolean(this.contains((DNode)dynEnv.toNative(fmArgs, 0)));
			case -7: return dynEnv.wrapBoolean(this.hasAttributes());
			case -1: {
				// addEventListener
				String type = dynEnv.toStr(fmArgs, 0);
				Object listener = dynEnv.toNative(fmArgs, 1);
				boolean useCapture = dynEnv.toBoolean(fmArgs, 2);
				EventListener evl;
				if (listener instanceof EventListener)
					evl = (EventListener)listener;
				else
					evl = new ScriptEventListener(dynEnv.getScripter(), dynEnv.getRawObject(fmArgs, 1));
				this.addEventListener(type, evl, useCapture);
			} return dynEnv.wrapVoid();
			case -5: return dynEnv.wrapBoolean(this.dispatchEvent((Event)dynEnv.toNative(fmArgs, 0)));
			// The component version call always returns a wrapped 0.
			case -6: return dynEnv.wrapInt(0);
			case -14: return this.replaceChild((Node)dynEnv.toNative(fmArgs, 0), (Node)dynEnv.toNative(fmArgs, 1));
			case -11: this.normalize(); return dynEnv.wrapVoid();
		}
		// method not found
		return dynEnv.wrapVoid();
	}

	/**
	 * The length of the name, and for most lengths one of its characters, select a single
	 * candidate, which must then match the name exactly. For example, "nodeType" has 8 characters
	 * and 'y' at index 5, giving 14; "parentElement" has 'n' at index 4 and gives 17, the same id
	 * as parentNode.
	 */
	private static int dynamicNameId(String name) {
		int id = 0;
		String X = null;
		switch (name.length()) {
		case 3:
			X="all"; id=1; break;
		case 8:
			switch (name.charAt(5)) {
			case 'r':
				X="children"; id=4; break;
			case 'e':
				X="document"; id=5; break;
			case 'y':
				X="nodeType"; id=14; break;
			case 'i':
				X="contains"; id=-4; break;
			case 'o':
				X="rootNode"; id=20; break;
			case 'a':
				X="nodeName"; id=12; break;
			}
			break;
		case 6:
			X="prefix"; id=18; break;
		case 10:
			switch (name.charAt(0)) {
			case 'c':
				X="childNodes"; id=3; break;
			case 'a':
				X="attributes"; id=2; break;
			case 'f':
				X="firstChild"; id=6; break;
			case 'p':
				X="parentNode"; id=17; break;
			}
			break;
		case 12:
			switch (name.charAt(0)) {
			case 'n':
				X="namespaceURI"; id=10; break;
			case 'i':
				X="insertBefore"; id=-9; break;
			case 'r':
				X="replaceChild"; id=-14; break;
			}
			break;
		case 13:
			switch (name.charAt(4)) {
			case 'a':
				X="dispatchEvent"; id=-5; break;
			case 't':
				X="hasAttributes"; id=-7; break;
			case 'r':
				X="ownerDocument"; id=16; break;
			case 'h':
				X="hasChildNodes"; id=-8; break;
			case 'n':
				X="parentElement"; id=17; break;
			}
			break;
		case 15:
			X="previousSibling"; id=19; break;
		case 19:
			switch (name.charAt(0)) {
			case 'r':
				X="removeEventListener"; id=-13; break;
			case 'g':
				X="getComponentVersion"; id=-6; break;
			}
			break;
		case 9:
			switch (name.charAt(2)) {
			case 'c':
				X="localName"; id=9; break;
			case 'd':
				X="nodeValue"; id=13; break;
			case 's':
				X="lastChild"; id=8; break;
			case 'n':
				X="innerText"; id=7; break;
			case 't':
				X="outerText"; id=15; break;
			case 'r':
				X="normalize"; id=-11; break;
			case 'o':
				X="cloneNode"; id=-3; break;
			}
			break;
		case 16:
			id=-1; X="addEventListener"; break;
		case 11:
			switch (name.charAt(0)) {
			case 'n':
				X="nextSibling"; id=11; break;
			case 'r':
				X="removeChild"; id=-12; break;
			case 'i':
				X="isSupported"; id=-10; break;
			case 'a':
				X="appendChild"; id=-2; break;
			}
			break;
		}
		// The identity test is a quick path before equals; any name with no candidate, or a
		// different name, gives 0.
		if (X == name || X != null && X.equals(name)) {
			return id;
		}
		return 0; // not found
	}

	/**
	 * Adapts a script function to EventListener so it can be stored with native listeners and
	 * later passed to the scripter.
	 */
	private static class ScriptEventListener implements EventListener {

		private final Scripter scripter;
		private final Object handler;

		ScriptEventListener(Scripter scripter, Object handler) {
			this.scripter = scripter;
			this.handler = handler;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof ScriptEventListener)) return false;
			ScriptEventListener l = (ScriptEventListener)obj;
			// Two wrappers made from the same scripter and handler are equal, and hashCode agrees
			// with this.
			return scripter.equals(l.scripter) && handler.equals(l.handler);
		}

		public int hashCode() {
			int h1 = scripter.hashCode();
			int h2 = handler.hashCode();
			return h1 ^ h2;
		}

		/**
		 * Events whose target is not a DNode are ignored; otherwise the handler runs in the
		 * viewport of the target's document pilot.
		 */
		public void handleEvent(Event evt) {
			DOMEvent devt = (DOMEvent)evt;
			EventTarget target = evt.getTarget();
			if (!(target instanceof DNode)) return;
			DNode node = (DNode)target;
			Viewport vp = node.doc.pilot.getPilotViewport();
			scripter.evalEventHandler(vp, node, handler, devt);
		}

	}

}
