/*
 * Implements the HTML DOM element node. Attributes form a linked list of DAttr nodes reached by
 * numeric name ids, which doc.names maps from strings; the typed and string setters notify
 * observers, while the parser-driven bulk setters do not. Script access enters through
 * getDynamicValue, setDynamicValue and execDynamicMethod. Each turns the script name into an id
 * with dispatchId (positive for a property, negative for a method, zero for the superclass) and
 * then switches on that id. Geometry values come from the document's default view, cast to
 * TheView, and from its painters and scroll boxes. The innerHTML, outerHTML and insertAdjacentHTML
 * paths parse markup into a detached shallow copy, or into this element itself, and then move the
 * resulting children into place.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.alg.CharKit;

import java.awt.Rectangle;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.html.HTMLElement;

/**
Element node. Attributes are implemented as a linked list
of DAttr nodes.
 */
public class DElement
                extends DNode
                implements Element,
                HTMLElement,
                ElementCSSInlineStyle 
                {
                    
    /**
     * Plain Object key that equals nothing else, so within this class only setAsEmbeddedViewHolder
     * writes a viewport property under it, and getEmbeddedViewHolder and getChildViewport read it
     * back.
     */
    private static final Object embeddedKey = new Object(); // viewport property marking the holder element
    private static final boolean verboseToString = Debug.extra && Defs.booleanProperty("ice.debug.verbose_DElement_toString");

    
    // qualified name, if one given in the parser
    String qname = null; 

    private boolean synthetic = false; // created by script

    /**
     * Exposed to script as the sourceIndex property (id 27), which has a getter but no setter
     * case; afterClone puts it back to 0 on a copy.
     */
    int sourceIndex = 0;

    /**
     * Built lazily by getStyle and owned by this element; afterClone clears it so a copy builds
     * its own declaration instead of sharing the original's.
     */
    DStyleDeclaration inlineStyle = null;
    CSSBox hack_box;
    // Name set by script; takes precedence over the name attribute.
    private String nameValue = null; 

    protected DElement(DDocument doc, int tagHashCode) {
        super(doc, tagHashCode);
    }

    /**
     * Clears per-instance script state on the copy. A clone is never synthetic and has source
     * index 0. It gets its own inline style on demand and loses any script-set name, so getName
     * falls back to the copied name attribute.
     */
    protected void afterClone(boolean shallow) {
        super.afterClone(shallow);
        synthetic = false;
        sourceIndex = 0;
        inlineStyle = null;
        nameValue = null;
    }

    /**
     * Forwards an attribute change to this node's painter. The notice goes out only when the
     * document has a pilot and the object pool holds a painter for this node; otherwise it is
     * dropped silently.
     */
    protected void onDAttrValueChange(DAttr ch) {
        DDocument doc = this.doc;
        if (doc != null && doc.pilot != null) {
            ObjectPainter p = doc.pilot.objectPool.getNodePainter(this);
            if (p != null)
                p.onElementAttrChange(this, ch);
        }
    }

    /**
     * Copies all attributes of e, overwriting existing ones.
     */
    void copyAttrsFrom(DElement e) {
        copyAttrsFrom(e, true);
    }

    /**
     * Walks src's attribute list from its head. With overwrite false, an attribute whose name id
     * already exists here is kept and the source one is skipped. Example: this has title=a and src
     * has title=b, lang=x; the result is title=a plus lang=x. Each copy is a deep clone set
     * without change notification, so src keeps its own nodes.
     */
    void copyAttrsFrom(DElement src, boolean overwrite) {
        DAttr attr = src.getDAttrListHead();
        while (attr != null) {
            if (overwrite || getDAttr(attr.getNameId()) == null) {
                setDAttr((DAttr) attr.clone(true), false);
            }
            attr = attr.next;
        }
    }

    /**
     * Bulk setter for parallel arrays filled by the parser. n is the count of valid entries, so
     * ids and values must each hold at least n items; entries past n are ignored.
     */
    void setAttributes(int[] ids, String[] values, int n) {
        // set from the last to the first
        while (n-- != 0) {
            setDAttr(ids[n], values[n], false);
			// false -> without triggering a change notification
        }
    }

    // ------------------------------------------------------
    // Attribute base
    // ------------------------------------------------------

    public final String getAttribute(int nameId) {
        // A missing attribute gives null, never an empty string; callers such as getIdOrEmpty turn
        // that null into "" for script.
        DAttr attr = getDAttr(nameId);
        return (attr != null ? attr.getValue() : null);
    }

    
	/**
	 * Numeric-id form behind the typed HTML setters such as setBgColor, setId and setTitle.
	 */
	protected void setAttribute(int nameId, String value) {
		setDAttr(nameId, value, true); // notify observers		
	}

    // ------------------------------------------------------
    // Node basic
    // ------------------------------------------------------

    public short getNodeType() {
        return ELEMENT_NODE;
    }

    public String getNodeName() {
        // The node name is the tag name, so a parser-given qname wins here as well.
        return getTagName();
    }

    // ------------------------------------------------------
    // XmlElement 
    // ------------------------------------------------------

    public String getTagName() {
        // A parser-given qualified name is returned as it stands; otherwise the name comes from
        // the document's name table by tagId.
        if (qname != null) {
            return qname;
        }
        DDocument d = this.doc;
        return d.names.getTagName(tagId);
    }

    /**
     * Attribute names resolve within the namespace index of this element's tag, so the id depends
     * on both the tag's namespace and the attribute string.
     */
    protected int attrNameToId(String attrName) {
        Names n = doc.names;
        int prefixIdx = n.getTagNamespaceId(tagId);
        return n.getAttrId(prefixIdx, attrName);
    }
    
    /**
     * 
     * @jsfunc
     */
    public String getAttribute(String attrName) {
        // Converts the name to an id first, so string and numeric lookups read the same attribute
        // list.
        return getAttribute(attrNameToId(attrName));
    }

    
    /**
     * 
     * @jsfunc
     */
    public void setAttribute(String attrName, String value) {
        // Same notifying write as the numeric-id setter, after resolving the name in this tag's
        // namespace.
        setDAttr(attrNameToId(attrName), value, true);
    }

    /**
     * 
     * @jsfunc
     */
    public void removeAttribute(String attrName) {
        // Removal by name also notifies observers.
        removeDAttr(attrNameToId(attrName), true);
    }

    /**
     * 
     * @jsfunc
     */
    public Attr getAttributeNode(String attrName) {
        return getDAttr(attrNameToId(attrName));
    }

    public Attr setAttributeNode(Attr newAttr) {
        // Only DAttr instances can be attached. Any other Attr implementation, or null, makes this
        // return null and leaves the element unchanged.
        return (newAttr instanceof DAttr)
                        ? setDAttr((DAttr) newAttr, true)
                        : null;
    }

    public Attr removeAttributeNode(Attr oldAttr) {
        // Same rule as setAttributeNode: a foreign Attr or null is ignored and null is returned.
        return (oldAttr instanceof DAttr)
                        ? removeDAttr((DAttr) oldAttr, true)
                        : null;
    }

    public NodeList getElementsByTagName(String name) {
        // Builds a new DNodeList rooted at this element on each call.
        return new DNodeList(this, name);
    }

    public NamedNodeMap getAttributes() {
        // Wraps this element in a new DAttrMap on each call, so two calls return different map
        // objects over the same attribute list.
        return new DAttrMap(this);
    }

    // ------------------------------------------------------
    // XmlElement namespaced
    // ------------------------------------------------------

    public String getLocalName() {
        // Unlike getTagName, this ignores qname and always reads the name table.
        DDocument d = this.doc;
        return d.names.getTagName(tagId);
    }

    public String getPrefix() {
        // Returns the text before the first colon of qname; an element without a parser-given
        // qname reports no prefix.
        if (qname != null) {
            return qname.substring(0, qname.indexOf(':'));
        }
        return null;
    }

    public String getNamespaceURI() {
        // The name table gives an empty string when the tag has no namespace; DOM callers receive
        // null instead.
        String s = doc.names.getTagNamespaceURI(tagId);
        return ("".equals(s)) ? null : s;
    }

    // ------------------------------------------------------
    // DOM Level 3
    // ------------------------------------------------------

    /**
     * No schema types are known.
     */
    public org.w3c.dom.TypeInfo getSchemaTypeInfo() {
        return null;
    }

    /**
     * IDs come from the id attribute alone; the attribute must exist.
     */
    public void setIdAttribute(String name, boolean isId) {
        setIdAttributeNode(getAttributeNode(name), isId);
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
        setIdAttributeNode(getAttributeNodeNS(namespaceURI, localName), isId);
    }

    /**
     * Only checks the argument. It throws NOT_FOUND_ERR when the attribute is null or belongs to
     * another element, and otherwise returns without changing anything.
     */
    public void setIdAttributeNode(Attr idAttr, boolean isId) {
        if (idAttr == null || idAttr.getOwnerElement() != this) {
            throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.NOT_FOUND_ERR, null);
        }
    }

    // ------------------------------------------------------
    // HTMLElement 
    // ------------------------------------------------------

    public String getBgColor() {
        return getAttribute(12); // bgcolor
    }

    /**
     * 
     * @jsfunc
     */
    public void setBgColor(String s) {
        // Writes the attribute with notification, then sets background-color on the inline style,
        // creating the declaration on first use.
        setAttribute(12, s); // do by generic name
        getStyle().setProperty("background-color", s, ""); // do also style
    }

    public String getColor() {
        return getAttribute(27); // color
    }

    /**
     * 
     * @jsfunc
     */
    public void setColor(String s) {
        setAttribute(27, s);
        // Same pattern as setBgColor: the color attribute first, then the color property of the
        // inline style.
        getStyle().setProperty("color", s, "");
    }


    public String getId() {
        return getAttribute(50); // id
    }
    
    /**
     * Script reads of id get an empty string instead of null when the attribute is absent.
     */
    private Object getIdOrEmpty() {
        String value = getId();
        return value != null ? value : "";
    }

    /**
     * 
     * @jsfunc
     */
    public void setId(String s) {
        setAttribute(50, s);
    }

    /**
     * 
     * @jsfunc
     */
    public void setRows(String s) {
        setAttribute(92, s); // rows
    }

    /**
     * 
     * @jsfunc
     */
    public void setCols(String s) {
        setAttribute(28, s); // cols
    }

    /**
     * A name set by script shadows the name attribute; the attribute is read only while nameValue
     * is null.
     */
    public String getName() {
        String ret = nameValue;
        if (ret == null) {
            ret = getAttribute(63); // name
        }
        return ret;
    }
    
    /**
     * A missing name reads differently by type. Form-type elements report an empty string, and
     * every other element reports the DynamicObject.NOT_FOUND marker.
     */
    private Object getNameOrNotFound() {
        Object ret = getName();
        if (this instanceof FormTypeElement) {
            if (ret == null)
                ret = "";
        } else {
            if (ret == null) {
                ret = DynamicObject.NOT_FOUND;
            }
        }
        return ret;
    }

    /**
     * 
     * @jsfunc
     */
    public void setName(String name) {
        // Checks for the attribute before nameValue changes. With no name attribute, the new name
        // is also written as the attribute. If one exists, it keeps its markup value: with
        // name="a", setName("b") gives getName() "b" while getAttribute(63) stays "a".
        boolean setAttr = getAttribute(63) == null;
        if (name != null) {
            nameValue = name;
        } else {
            // A null name is stored as "". nameValue is then no longer null, so getName stops
            // falling back to the attribute.
            nameValue = "";
        }
        if (setAttr) {
            setAttribute(63, nameValue);
        }
    }

    public String getClassName() {
        return getAttribute(21); // class
    }

    private String getClassNameOrEmpty() {
        String className = getClassName();
        return className != null ? className : "";
    }

    /**
     * 
     * @jsfunc
     */
    public void setClassName(String className) {
        setAttribute(21, className); // can be null
        // Unlike the other typed setters here, a class change also calls doc.mutate() after the
        // attribute is written.
        doc.mutate();
    }

    public String getTitle() {
        return getAttribute(110); // title
    }

    /**
     * 
     * @jsfunc
     */
    public void setTitle(String title) {
        setAttribute(110, title);
    }

    public String getLang() {
        return getAttribute(53); // lang
    }

    /**
     * 
     * @jsfunc
     */
    public void setLang(String s) {
        setAttribute(53, s);
    }

    public String getDir() {
        return getAttribute(37); // dir
    }

    /**
     * 
     * @jsfunc
     */
    public void setDir(String s) {
        setAttribute(37, s);
    }

    // ------------------------------------------------------
    // ElementCSSInlineStyle 
    // ------------------------------------------------------

    public CSSStyleDeclaration getStyle() {
        // Created on first access through the DOM's factory with this element as owner; later
        // calls return the same object.
        if (inlineStyle == null) {
            inlineStyle = doc.getDom().createDStyleDeclaration(null, this);
        }
        return inlineStyle;
    }

    // ---------------------------------------------------------
	// dynamic
	// ---------------------------------------------------------

    // empty filters list
    private DynamicObject getFilters(final DynEnv env) {
        // Backs the script property filters. The list reports length zero, yet its index and name
        // lookups still return a new empty DynamicObject on each call rather than null.
        return new DynamicList() {
            
            protected int getLength() {
                return 0;
            }

            protected Object script_item(int i, DynEnv env) {
                return new DynamicObject(); // a stub
            }

            protected Object script_namedItem(String itemName, DynEnv env) {
                return new DynamicObject(); // a stub
            }
        };
    }

    /**
     * Debug text: the superclass string followed by "[tagId tagName class=... id=... name=...]".
     * Each of class, id and name is left out when its attribute is absent.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append('[');
        sb.append(tagId);
        sb.append(' ');        
        sb.append(getTagName());
        
        String s = getClassName();
        if (s!=null) {
            sb.append(" class=");
            sb.append(s);
        }
        s = getId();
        if (s != null) {
            sb.append(" id=");
            sb.append(s);
        }
        // Reads the name attribute directly rather than getName, so a name set only by script does
        // not appear.
        s = getAttribute(63);
        if (s != null) {
            sb.append(" name=");
            sb.append(s);
        }
        sb.append(']');
        return sb.toString();
    }

    // ---------------------------------------------------------
	// 
	// ---------------------------------------------------------

	/**
	 * A prototype method, not part of the DOM. This allows the script to query
	 * whether the element is synthetic, i.e. created by script.
	 * 
	 * @return is the element created through script.
	 * @jsfunc
	 */
	public boolean getSynthetic() {
		return synthetic;
	}

	void setSynthetic(boolean synthetic) {
		this.synthetic = synthetic;
	}

    /**
     * Returns false here, so for a plain DElement isReplacedElement depends only on the listed tag
     * ids.
     */
    boolean isFormControl() {
		return false;
	}

    boolean isReplacedElement() {
		// True for any of five fixed tag ids, or when isFormControl reports true and the tag id is
		// not 15.
		return tagId == 46 || tagId == 5 || tagId == 60
				|| tagId == 93 || tagId == 45
				|| (tagId != 15 && isFormControl());
	}

	boolean isFocusable() {
		// Tag id 47 is focusable unless attribute 111 equals "hidden" in any letter case; a
		// missing attribute counts as focusable.
		if (tagId == 47) {
			String type = getAttribute(111);
			return type == null || !type.equalsIgnoreCase("hidden");
		} else if (tagId == 1) {
			// Tag id 1 is focusable only while attribute 46 is present, whatever its value.
			return getAttribute(46) != null;
		} else if (tagId == 15 || tagId == 82
				|| tagId == 71) {
			// These three tag ids are always focusable; every other tag falls through to false.
			return true;
		}
		return false;
	}

    /**
     * Returns the named attribute as a non-negative int value or -1 if the
     * attribute is missing or could not be parsed
     */
    public int getAttributeAsInt(String name) {
        // Reads through the string lookup, so the name resolves in this tag's namespace like
        // getAttribute(String).
        String str = getAttribute(name);
        long result;
        if (str != null) {
            result = CharKit.parseInt(str, 0, str.length());
            // Keeps only non-negative results: "42" gives 42 and "0" gives 0. A negative result,
            // like a missing attribute, gives -1.
            if (result >= 0) {
                return (int) result;
            }
        }
        return -1;
    }

    Hashtable getAttributesAsHashtable() {
        // Returns null, not an empty table, when the element has no attributes.
        DAttr attr = getDAttrListHead();
        if (attr == null)
            return null;
        Hashtable h = new Hashtable();
        do {
            // Keyed by attribute name in list order; if two attributes reported the same name, the
            // one later in the list would win.
            h.put(attr.getName(), attr.getValue());
			attr = attr.next;
        } while (attr != null);
        return h;
    }
    
    // ---------------------------------------------
    // Namespaces are not supported; only a null or
    // empty namespace URI is handled.
    // ---------------------------------------------

    public String getAttributeNS(String namespaceURI, String name) {
        // A non-empty namespace URI is refused with null; a null or empty URI falls through to the
        // plain name lookup. The trace lines run only when Debug.trace is on.
        if (!isNullOrEmpty(namespaceURI)) {
            if (Debug.trace) Debug.trace("namespaces are not supported: " + namespaceURI);
            return null;
        } else {
			if (Debug.trace) Debug.trace("namespaces are not supported but namespace is null");
            return getAttribute(name);
        }
    }
    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
        // A non-empty URI makes this a no-op apart from tracing; otherwise the qualified name is
        // treated as a plain attribute name.
        if (!isNullOrEmpty(namespaceURI)) {
			if (Debug.trace) Debug.trace("namespaces are not supported: "
					+ namespaceURI);
		} else {
			if (Debug.trace) Debug.trace("namespaces are not supported but namespace is null");
            setAttribute(qualifiedName, value);
        }
    }
    public void removeAttributeNS(String namespaceURI, String localName) {
        // Same split as setAttributeNS: removal happens only for a null or empty URI.
        if (!isNullOrEmpty(namespaceURI)) {
			if (Debug.trace) Debug.trace("namespaces are not supported: "
					+ namespaceURI);
		} else {
			if (Debug.trace) Debug.trace("namespaces are not supported but namespace is null");
            removeAttribute(localName);
        }
    }
    public Attr getAttributeNodeNS(String namespaceURI, String localName) {
        // Returns null for a non-empty URI; otherwise the node is found by its local name alone.
        if (!isNullOrEmpty(namespaceURI)) {
			if (Debug.trace) Debug.trace("namespaces are not supported: "
					+ namespaceURI);
            return null;
        } else {
			if (Debug.trace) Debug.trace("namespaces are not supported but namespace is null");
            return getAttributeNode(localName);
        }
    }
    public Attr setAttributeNodeNS(Attr newAttr) {
        // Here the URI is read from the attribute node itself rather than passed in; an empty or
        // null one hands the node to setAttributeNode.
        String namespaceURI = newAttr.getNamespaceURI();
        if (!isNullOrEmpty(namespaceURI)) {
			if (Debug.trace) Debug.trace("namespaces are not supported: "
					+ namespaceURI);
            return null;
        } else {
			if (Debug.trace) Debug.trace("namespaces are not supported but namespace is null");
            return setAttributeNode(newAttr);
        }
    }
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        // A non-empty URI yields null rather than an empty list; otherwise the plain tag-name list
        // is returned.
        if (!isNullOrEmpty(namespaceURI)) {
            if (Debug.trace) Debug.trace("namespaces are not supported: " + namespaceURI);
            return null;
        } else {
			if (Debug.trace) Debug.trace("namespaces are not supported but namespace is null");
            return getElementsByTagName(localName);
        }
    }
    public boolean hasAttribute(String name) {
        return true;
    }
    public boolean hasAttributeNS(String namespaceURI, String localName) {
        // False for a non-empty URI; otherwise the result of hasAttribute for the local name.
        if (!isNullOrEmpty(namespaceURI)) {
			if (Debug.trace) Debug.trace("namespaces are not supported: "
					+ namespaceURI);
            return false;
        } else {
			if (Debug.trace) Debug.trace("namespaces are not supported but namespace is null");
            return hasAttribute(localName);
        }
    }
	/**
	 * Asks the view for this element's scroll box; callers treat a null result as having no
	 * scroller.
	 */
	private ScrollBox getScroller() {
		return ((TheView)doc.getDefaultView()).getScroller(this);
	}

	// clientTop, clientLeft: scroll position of the document pane, or 0

    public int getClientTop() {
		TheView view = (TheView)doc.getDefaultView();		
		if (view != null && view.getDocPane() != null) {
			return view.getDocPane().getScrollY();
		} else {
			return 0;
		}
    }
    public int getClientLeft() {
		TheView view = (TheView)doc.getDefaultView();		
		if (view != null && view.getDocPane() != null) {
			return view.getDocPane().getScrollX();
		} else {
			return 0;
		}
    }
    public int getClientWidth() {
		TheView view = (TheView)doc.getDefaultView();
		// Tag id 13 reports the document pane's width. Every other element asks its painter,
		// falling back to the bounding-box width when no painter exists.
		if (tagId == 13) {
			// hack...
			if (view != null) {
				return view.getDocPane().getPaneWidth();
			}	else {
				return 0;
			}
		}
		ObjectPainter op = view.getNodePainter(this);			
		if (op != null) {
			return op.getClientWidth();
		} else {
			return getOffsetWidth();
		}
    }
    private int getClientHeight() {
		TheView view = (TheView)doc.getDefaultView();
		// Mirrors getClientWidth for height: the pane height for tag id 13, otherwise the
		// painter's client height or the bounding-box height.
		if (tagId == 13) {
			// hack...
			if (view != null) {
				return view.getDocPane().getPaneHeight();
			}	else {
				return 0;
			}
		}
		ObjectPainter op = view.getNodePainter(this);			
		if (op != null) {
			return op.getClientHeight();
		} else {
			return getOffsetHeight();
		}        
    }
	private DElement getOffsetParent() {
		// The offset parent comes from the view; without a view there is none.
		TheView view = (TheView)doc.getDefaultView();
		if (view != null)
			return view.getOffsetParent(this);
		else
			return null;
	}
    int getOffsetLeft() {
		TheView view = (TheView)doc.getDefaultView();
		// Offset position is computed by the view; with no view both offsets read as 0.
		if (view != null)
			return view.getOffsetLeft(this);
		else
			return 0;
    }
    int getOffsetTop() {
		TheView view = (TheView)doc.getDefaultView();
		if (view != null)
			return view.getOffsetTop(this);
		else
			return 0;
    }
    // offset size is the size of the bounding box
    private int getOffsetWidth() {
        TheView view = (TheView) doc.getDefaultView();
        // Fills a fresh rectangle with this element's bounding box from the view; only its width
        // is used. getOffsetHeight below repeats the lookup for the height.
        Rectangle bbox = new Rectangle();
        view.findBoundingBox2(this, bbox);
        return bbox.width;
    }
    private int getOffsetHeight() {
        TheView view = (TheView) doc.getDefaultView();
        Rectangle bbox = new Rectangle();
        view.findBoundingBox2(this, bbox);
        return bbox.height;
    }
    // scroll position from the scroller object, or 0
    private int getScrollLeft() {
		ScrollBox sc = getScroller();
		if (sc != null)
			return sc.getScrollX();
		else 
			return 0;
    }
    private int getScrollTop() {
		ScrollBox sc = getScroller();
		if (sc != null)
			return sc.getScrollY();
		else 
			return 0;
    }
    private int getScrollWidth() {
        TheView view = (TheView) doc.getDefaultView();
        if (view != null) {
            Rectangle bbox = new Rectangle();
            // For elements other than tag id 13, the scroller's full scrollable width is used,
            // with the bounding-box width as the fallback when there is no scroller.
            if (tagId != 13) {
            	ScrollBox sc = getScroller();
				if (sc != null) {
					return sc.getScrollableWidth();
				} else {
					return getOffsetWidth();
				}
            } else {
                // body is special. it has all the size it needs. 
                bbox.width = view.getWidth();
                // A view width of 0 falls back to the document pane's width.
                if (bbox.width == 0) {
                    bbox.width = view.getDocPane().getPaneWidth();
                }
                return bbox.width;
            }
        }
        return 0;
    }
    private int getScrollHeight() {
        TheView view = (TheView) doc.getDefaultView();
        if (view != null) {
            if (tagId == 13) {
                // body is special. it has all the size it needs. 
                int paneHeight, viewHeight;
                viewHeight = view.getHeight();
                paneHeight = view.getDocPane().getPaneHeight();
                // Takes the larger of view and pane height. With a view height of 300 and a pane
                // height of 500, the result is 500.
                if (viewHeight < paneHeight)
					viewHeight = paneHeight;
				return viewHeight;
            } else {
				// Other elements follow the same rule as getScrollWidth: scrollable height from
				// the scroller, else the bounding-box height.
				ScrollBox sc = getScroller();
				if (sc != null) {
					return sc.getScrollableHeight();
				} else {
					return getOffsetHeight();
				}
			}
        }
        return 0;
    }

    // ------------------------------------------------------
    // IE objects
    // ------------------------------------------------------

    private Object addBehavior(Object[] args, DynEnv env) {
        // Script method addBehavior returns null for any arguments.
        return null;
    }
    private boolean isHomePage(String url) {
        // Script method isHomePage returns false for any URL.
        return false;
    }

    private void insertHtmlBefore(String html, DNode before) {
        // The markup is parsed into a childless shallow copy of the parent, so it is built under a
        // node with the parent's tag. The copy's children are then moved out one by one. This
        // needs a parent to exist.
        DNode tempNode = (DNode) parent.cloneNode(false);
        doc.parseHtmlSubtree(tempNode, html);
        DNode child = tempNode.getFirstDChild();
        DNode nextChild;
        while (child != null) {
            // The next sibling is read before the move because inserting the child takes it out of
            // tempNode. Each child goes before the same node, so the fragment keeps its order.
            nextChild = child.getNextDSibling();
            parent.insertDChildBefore(child, before);
            child = nextChild;
        }
    }
    
    /**
     * Presented solely for script
     * @jsfunc
     */
    public void insertAdjacentHTML(String where, String html) {
        where = where.toLowerCase();
        // The position keyword was lowercased above, so "BeforeBegin" matches too. An unrecognised
        // keyword falls through every branch and changes nothing.
        if (where.equals("beforebegin")) {
            insertHtmlBefore(html, this);
            return;
        } else if (where.equals("afterbegin")) {
            // afterbegin parses into a shallow copy of this element, then inserts each new child
            // before the original first child, captured before the loop. Children [X] plus
            // "<a></a><b></b>" become [a, b, X].
            DNode tempNode = (DNode) this.cloneNode(false);
            doc.parseHtmlSubtree(tempNode, html);
            DNode firstChild = this.getFirstDChild();
            DNode child = tempNode.getFirstDChild();
            DNode nextChild;
            while (child != null) {
                nextChild = child.getNextDSibling();
                this.insertDChildBefore(child, firstChild);
                child = nextChild;
            }
            return;
        } else if (where.equals("beforeend")) {
            // beforeend parses straight into this element, the same call setInnerHTML makes once
            // the children are gone.
            doc.parseHtmlSubtree(this, html);
        } else if (where.equals("afterend")) {
            // afterend inserts before this element's next sibling, which places the fragment
            // directly after this element.
            insertHtmlBefore(html, this.getNextDSibling());
        }
    }

    /**
     * @jsfunc
     */
    public void setInnerHTML(String inner) {
		// Removes children one at a time, re-reading first after each removal, before the new
		// markup is parsed in.
		while (this.first != null) {
			removeDChild(this.first);
		}
        doc.parseHtmlSubtree(this, inner);
    }

    public String getInnerHTML() {
        // Concatenates each child's outer HTML in sibling order; an element with no children gives
        // "".
        if (first != null) {
            StringBuffer ret = new StringBuffer();
            DNode child = first;
            do {
                DNode.appendOuterHTML(child, ret);
				child = child.next;
            } while (child != null);
            return ret.toString();
        }
        return "";
    }
    /**
    @jsfunc
     */
    public void setOuterHTML(String outer) {
        // The new markup goes in while this element still marks the position; only then is this
        // element detached from its parent, so the fragment takes its place.
        insertHtmlBefore(outer, this);
        parent.removeDChild(this);
    }
    public String getOuterHTML() {
		StringBuffer ret = new StringBuffer();
		DNode.appendOuterHTML(this, ret);
		return ret.toString();
    }
    /**
    @jsfunc
     */
    public Node removeNode(boolean deep) {
        // With deep, children are stripped first, reading next before each removal. Child elements
        // run removeNode recursively, which empties them and detaches them from this element;
        // other nodes are removed directly. Without deep, only this element is detached and it
        // keeps its children.
        if (deep) {
            DNode children = getFirstDChild();
            DNode child, next;
            child = children;
            while (child != null) {
                next = child.getNextDSibling();
                // recursively delete elements
                if (child instanceof DElement) {
                    ((DElement) child).removeNode(deep);
                } else {
                    removeDChild(child);
                }
                child = next;
            }
        }
        // Requires a parent; the detached element is returned to the caller.
        parent.removeDChild(this);
        return this;
    }


    /**
     @jsfunc
     */
    public final Node swapNode(final Node node) {
        // Only DNode arguments can be swapped; anything else, including null, gives null.
        if (node instanceof DNode) {
            return swapDNode((DNode) node);
        }
        return null;
    }
    
    protected DNode swapDNode(DNode node) {
        // Swaps only distinct siblings. With children [A, X, B], A.swapNode(B) inserts a deep
        // clone A' before B, moves B before A, then removes A, leaving [B, X, A']. The clone is
        // returned and the original A ends up detached.
        if (node != this && node.getParentDNode() == parent) {
            DElement clone = (DElement) this.cloneNode(true);
            parent.insertDChildBefore(clone, node);
            parent.insertDChildBefore(node, this);
            parent.removeDChild(this);
            return clone;
        }
        return null;
    }

    // ---------------------------------------------------------
	// embedded elements
	// ---------------------------------------------------------

    public static DElement getEmbeddedViewHolder(Viewport childViewport) {
        // Reverse lookup: returns the element that setAsEmbeddedViewHolder stored on this viewport
        // under the private key.
        return (DElement) childViewport.getProperty(embeddedKey);
    }
    void setAsEmbeddedViewHolder(Viewport n) {
        // Marks viewport n as embedded by this element by storing this element under the private
        // key.
        n.setProperty(embeddedKey, this);
    }
    public Viewport getChildViewport() {
        // Searches only the immediate children of the pilot's viewport for the one whose key
        // property is this element; null when the pilot has no viewport.
        Viewport parent = doc.pilot.getPilotViewport();
        Viewport c;
        if (parent != null)
            c = parent.getImmediateChildWithProperty(embeddedKey, this);
        else
            c = null;
        return c;
    }
    protected  DynamicObject getEmbeddedDocument() {
        // Null when no child viewport is found; otherwise that viewport's document object.
        Viewport childViewport = getChildViewport();
        return childViewport == null ? null : childViewport.getDocumentObject();
    }
    
    
    // ----------------------------------------------------------------
    // AbstractNodes override the dynamic value/method get/set/call
    // ----------------------------------------------------------------

    public Object getDynamicValue(String name, DynEnv env) {
        // Example: "swapNode" maps to -23, so reading it returns a wrapped method. "style" maps to
        // 28 and reads the inline style, and an unknown name maps to 0 and goes to the superclass.
        int id = dispatchId(name);
        if (id < 0) {
            // negative ids are methods
            return env.wrapMethod(this, name);
        } else if (id > 0) {
            return getDynamicProperty(id, env);
        } else {
            return super.getDynamicValue(name, env);
        }
    }
    public int setDynamicValue(String name, Object value, DynEnv env) {
        int id = dispatchId(name);
        // Assigning to a method name returns 2, the same code setDynamicProperty gives for ids
        // with no setter.
        if (id < 0) {
            return 2;
        } else if (id > 0) {
            return setDynamicProperty(id, value, env);
        } else {
            return super.setDynamicValue(name, value, env);
        }
    }
    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        int id = dispatchId(name);
        if (id < 0) {
            // Only negative ids run here; property ids and unknown names go to the superclass.
            return this.execMethod(id, args, env);
        } else {
            return super.execDynamicMethod(name, args, env);
        }
    }
    
	// --------------------------------------------------------------
    
    private Object getDynamicProperty(int idx, DynEnv env) {
        // Maps each positive dispatchId id to a getter; int and boolean results are wrapped
        // through env. Any id without a case returns null.
        switch (idx) {
            case 1 : return getAttributes();
            case 2 : return getBgColor();
            case 3 : return getClassNameOrEmpty();
            case 4 : return env.wrapInt(getClientHeight());
            case 5 : return env.wrapInt(getClientLeft());
            case 6 : return env.wrapInt(getClientTop());
            case 7 : return env.wrapInt(getClientWidth());
            case 8 : return getColor();
            // Ids 9 (cols) and 22 (rows) have setters only, so reading them gives null.
            case 9 : break;
            case 10 : return getDir();
            case 11 : return getFilters(env);
            case 12 : return getIdOrEmpty();
            case 13 : return getInnerHTML();
            case 14 : return getLang();
            case 15 : return getNameOrNotFound();
            case 16 : return getOuterHTML();
            case 17 : return getOffsetParent();
            case 18 : return env.wrapInt(getOffsetLeft());
            case 19 : return env.wrapInt(getOffsetTop());
            case 20 : return env.wrapInt(getOffsetWidth());
            case 21 : return env.wrapInt(getOffsetHeight());
            case 22 : return null;
            case 23 : return env.wrapInt(getScrollWidth());
            case 24 : return env.wrapInt(getScrollHeight());
            case 25 : return env.wrapInt(getScrollLeft());
            case 26 : return env.wrapInt(getScrollTop());
            case 27 : return env.wrapInt(sourceIndex);
            case 28 : return getStyle();
            case 29 : return env.wrapBoolean(getSynthetic());
            case 30 : return getTagName();
            case 31 : return getTitle();
            case 32 : {
                // Script property __ice_childWindow: the window object of the embedded child
                // viewport, or null when there is none.
                Viewport childViewport = getChildViewport();
                return childViewport == null ? null : childViewport.getWindowObj();
            }
        }
        return null;
    }

    private int setDynamicProperty(int idx, Object value, DynEnv env) {
        // Returns 1 after a setter runs and 2 for any id without a setter case, including
        // sourceIndex and every geometry id.
        switch (idx) {
            case 2 : setBgColor(env.toStr(value)); return 1;
            case 3 : setClassName(env.toStr(value)); return 1; 
            case 8 : setColor(env.toStr(value)); return 1;
            case 10 : setDir(env.toStr(value)); return 1; 
            case 12 : setId(env.toStr(value)); return 1; 
            case 13 : setInnerHTML(env.toStr(value)); return 1;
            case 14 : setLang(env.toStr(value)); return 1;
            case 15 : setName(env.toStr(value)); return 1; 
            case 16 : setOuterHTML(env.toStr(value)); return 1; 
            case 29 : setSynthetic(env.toBoolean(value)); return 1; 
            case 31 : setTitle(env.toStr(value)); return 1; 

            // The cols and rows setters write their attributes by id on any element, whatever its
            // tag.
            case 9 : setCols(env.toStr(value)); return 1; 
            case 22 : setRows(env.toStr(value)); return 1; 

            default : return 2;
        }
    }

    // ----------- DElement specific, ie. dom.xml --------------

    // Maps a script name to a property id (> 0), a method id (< 0) or 0 if unknown.
    private static int dispatchId(String name) {
        // The switch picks one candidate per name length, narrowed by a few key characters. The
        // check at the end keeps the id only when the name is exactly that candidate, so lookups
        // stay case-sensitive apart from the NAME entry.
        int id = 0;
        String guessed = null;

        switch (name.length()) {
            case 2 : {
                id = 12;
                guessed = "id";
                break;
            }
            case 3 : {
                id = 10;
                guessed = "dir";
                break;
            }	
            case 4 : {
                // Length 4 keys on the third character: "name" has 'm' and "NAME" has 'M', both
                // giving 15. "nope" has 'p', which has no case, so it gives 0.
                switch (name.charAt(2)) {
                    case 'M' : {
                        id = 15;
                        guessed = "NAME";
                        break;
                    }
                    case 'm' : {
                        id = 15;
                        guessed = "name";
                        break;
                    }
                    case 'a' : {
                        id = -13;
                        guessed = "load";
                        break;
                    }
                    case 'l' : {
                        id = 9;
                        guessed = "cols";
                        break;
                    }
                    case 'n' : {
                        id = 14;
                        guessed = "lang";
                        break;
                    }
                    case 'w' : {
                        id = 22;
                        guessed = "rows";
                        break;
                    }
                }
                break;
            }
            case 5 : {
                switch (name.charAt(0)) {
                    case 't' : {
                        id = 31;
                        guessed = "title";
                        break;
                    }	
                    case 'c' : {
                        id = 8;
                        guessed = "color";
                        break;
                    }
                    case 's' : {
                        id = 28;
                        guessed = "style";
                        break;
                    }	
                }
                break;
            }
            case 7 : {
                switch (name.charAt(0)) {
                    case 't' : {
                        id = 30;
                        guessed = "tagName";
                        break;
                    }	
                    case 'f' : {
                        id = 11;
                        guessed = "filters";
                        break;
                    }
                    case 'b' : {
                        id = 2;
                        guessed = "bgColor";
                        break;
                    }
                }
                break;
            }
            case 8 : {
                id = -23;
                guessed = "swapNode";
                break;
            }	
            case 9 : {
                switch (name.charAt(1)) {
                    case 'l' : {
                        // For nine-character names with 'l' second, the last character separates
                        // className ('e') from clientTop ('p').
                        switch(name.charAt(8)) {
                            case 'e':
                                id = 3;
                                guessed = "className";
                                break;
                            case 'p':
                                id = 6;
                                guessed = "clientTop";
                                break;
                        }
                        break;
                    }
                    case 'f' : {
                        id = 19;
                        guessed = "offsetTop";
                        break;
                    }
                    case 'c' : {
                        id = 26;
                        guessed = "scrollTop";
                        break;
                    }	
                    case 'n' : {
                        id = 13;
                        guessed = "innerHTML";
                        break;
                    }
                    case 'u' : {
                        id = 16;
                        guessed = "outerHTML";
                        break;
                    }
                    case 'y' : {
                        id = 29;
                        guessed = "synthetic";
                        break;
                    }
                }
                break;
            }
            case 10 : {
                switch (name.charAt(0)) {
                    case 'c' : {
                        id = 5;
                        guessed = "clientLeft";
                        break;
                    }
                    case 'o' : {
                        id = 18;
                        guessed = "offsetLeft";
                        break;
                    }
                    case 'a' : {
                        id = 1;
                        guessed = "attributes";
                        break;
                    }
                    case 's' : {
                        id = 25;
                        guessed = "scrollLeft";
                        break;
                    }
                    case 'r' : {
                        id = -17;
                        guessed = "removeNode";
                        break;
                    }
                    case 'i' : {
						id = -12;
						guessed = "isHomePage";
						break;
					}
                }
                break;
            }
            case 11 : {
                switch (name.charAt(1)) {
                    case 'l' : {
                        id = 7;
                        guessed = "clientWidth";
                        break;
                    }
                    case 'o' : {
                        id = 27;
                        guessed = "sourceIndex";
                        break;
                    }
                    case 'c' : {
                        id = 23;
                        guessed = "scrollWidth";
                        break;
                    }
                    case 'd' : {
                        id = -1;
                        guessed = "addBehavior";
                        break;
                    }
                    case 'f' : {
                        id = 20;
                        guessed = "offsetWidth";
                        break;
                    }
                }
                break;
            }
            case 12 : {
                switch (name.charAt(0)) {
                    case 's' : {
                        // charAt(11) is the last character of a 12-character name: 'e' means
                        // setAttribute, 't' means scrollHeight.
                        switch (name.charAt(11)) {
                            case 'e' : { // setAttribute
                                id = -18;
                                guessed = "setAttribute";
                                break;
                            }
                            case 't' : {
                                id = 24;
                                guessed = "scrollHeight";
                                break;
                            }
                        }
                        break;
                    }
                    case 'g' : {
                        id = -2;
                        guessed = "getAttribute";
                        break;
                    }
                    case 'h' : {
                        id = -9;
                        guessed = "hasAttribute";
                        break;
                    }
                    case 'o' : {
                        // charAt(6) is the first character after "offset", choosing between
                        // offsetParent and offsetHeight.
                        switch(name.charAt(6)) {
                            case 'P': 
                                id = 17;
                                guessed = "offsetParent";
                                break;
                            case 'H':
                                id = 21;
                                guessed = "offsetHeight";
                                break;
                        }
                        break;
                    }
                    case 'c' : {
                        id = 4;
                        guessed = "clientHeight";
                        break;
                    }
                }
                break;
            }
            case 13 : {
                id = -22;
                guessed = "startDownload";
                break;
            }	
            case 14 : {
                switch (name.charAt(0)) {
                    case 's' : {
                        id = -21;
                        guessed = "setAttributeNS";
                        break;
                    }
                    case 'g' : {
                        id = -6;
                        guessed = "getAttributeNS";
                        break;
                    }
                    case 'h' : {
                        id = -10;
                        guessed = "hasAttributeNS";
                        break;
                    }
                }
                break;
            }
            case 15 : {
                id = -14;
                guessed = "removeAttribute";
                break;
            }
            case 16 : {
                switch (name.charAt(0)) {
                    case 's' : {
                        id = -19;
                        guessed = "setAttributeNode";
                        break;
                    }
                    case 'g' : {
                        id = -4;
                        guessed = "getAttributeNode";
                        break;	
                    }
                }
                break;
            }
            case 17 : {
                switch (name.charAt(0)) {
                    case '_' : {
                        // __ice_childWindow
                        id = 32;
                        guessed = "__ice_childWindow";
                        break;
                    }
                    case 'g' : {
                        id = -3;
                        guessed = "getAttributeAsInt";
                        break;	
                    }
                    case 'r' : {
                        id = -16;
                        guessed = "removeAttributeNS";
                        break;
                    }
                }								
                break;
            }
            case 18 : {
                switch (name.charAt(0)) {
                    case 'g' : {
                        id = -5;
                        guessed = "getAttributeNodeNS";
                        break;
                    }
                    case 's' : {
                        id = -20;
                        guessed = "setAttributeNodeNS";
                        break;
                    }
                    case 'i' : {
                        id = -11;
                        guessed = "insertAdjacentHTML";
                        break;
                    }
                }
                break;
            }
            case 19 : {
                id = -15;
                guessed = "removeAttributeNode";
                break;
            }	
            case 20 : {
                id = -7;
                guessed = "getElementsByTagName";
                break;
            }
            case 22 : {
                id = -8;
                guessed = "getElementsByTagNameNS";
                break;
            }												
        }
        // guessed != name is a quick identity test, and equals covers a distinct string object
        // with the same text. Example: "tilde" is length 5 with 't' first, so the candidate is
        // "title"; the names differ, so id becomes 0.
        if (guessed != null && guessed != name && !guessed.equals(name)) {
            id = 0;
        }
        return id;
    }

    /**
     * Runs a script method by its negative id. Arguments are read by position through env, and
     * results are wrapped the same way the property getters wrap theirs.
     */
    private Object execMethod(int id, Object[] args, DynEnv env) {
        switch(id) {
            case -1 : { // addBehavior
                return addBehavior(args, env);
            }
            case -2 : {
                String name = env.toStr(args, 0);
                // An optional second argument that converts to false lowercases the name before
                // lookup.
                if (args.length > 1 && !env.toBoolean(args, 1))
                    name = name.toLowerCase();
                // "name" in any letter case goes through getNameOrNotFound, so a script-set name
                // and the empty/NOT_FOUND rule apply instead of a plain attribute read.
                if (name.length() == 4 && name.equalsIgnoreCase("name")) {
                    return getNameOrNotFound();
                }
                return getAttribute(name);		
            }
            case -3 : {
                return env.wrapInt(getAttributeAsInt(env.toStr(args, 0)));		
            }
            case -4 : {
                return getAttributeNode(env.toStr(args, 0));	
            }
            case -5 : {
                return getAttributeNodeNS(env.toStr(args, 0), env.toStr(args, 1));					
            }
            case -6 : { // getAttributeNS(namespaceURI, localName)
                return getAttributeNS(env.toStr(args, 0), env.toStr(args, 1));	
            }
            case -7 : {
                return getElementsByTagName(env.toStr(args, 0));
            }
            case -8 : { // getElementsByTagNameNS(namespaceURI, localName)
                return getElementsByTagNameNS(env.toStr(args, 0), env.toStr(args, 1));		
            }
            case -9 : {
                return env.wrapBoolean(hasAttribute(env.toStr(args, 0)));
            }	
            case -10 : {
                return env.wrapBoolean(hasAttributeNS(env.toStr(args, 0), env.toStr(args, 1)));
            }	
            case -11 : { // insertAdjacentHTML
                insertAdjacentHTML(env.toStr(args, 0), env.toStr(args, 1));
                return env.wrapVoid();
            }
            case -12 : { // isHomePage
				return env.wrapBoolean(isHomePage(env.toStr(args, 0)));
			}
            case -13 : { // load
                // load only returns the void wrapper.
                return env.wrapVoid();
            }
            case -14 : { // removeAttribute
                removeAttribute(env.toStr(args, 0));
                return env.wrapVoid();
            }
            case -15 : {
                // The native object behind the script argument is cast to Attr, and then the
                // DAttr-only rule of removeAttributeNode applies.
                return removeAttributeNode((Attr) env.toNative(args, 0));
            }
            case -16 : { // removeAttributeNS
                removeAttributeNS(env.toStr(args, 0), env.toStr(args, 1));
                return env.wrapVoid();
            }
            case -17 : {
                return removeNode(env.toBoolean(args, 0));
            }	
            
            case -18: { // setAttribute
                String name = env.toStr(args, 0);
                String value = env.toStr(args, 1);
                // The optional third argument works like getAttribute's second: a value converting
                // to false lowercases the name.
                if (args.length > 2 && !env.toBoolean(args, 2))
                    name = name.toLowerCase();
                // "name" in any letter case goes through setName, so the script-set name and the
                // attribute stay in step as setName decides.
                if (name.length() == 4 && name.equalsIgnoreCase("name")) {
                    setName(value);
                } else {
                    setAttribute(name, value);
                }
                return env.wrapVoid();	
            }
            case -19 : { // setAttributeNode
                return setAttributeNode((Attr) env.toNative(args, 0));
            }		
            case -20 : { // setAttributeNodeNS
                return setAttributeNodeNS((Attr) env.toNative(args, 0));
            }
            case -21: { // setAttributeNS
                setAttributeNS(env.toStr(args, 0), env.toStr(args, 1), env.toStr(args, 2));
                return env.wrapVoid();	
            }
            case -22 : { // startDownload
                String uri = env.toStr(args, 0);
                // The callback is passed unconverted, together with the scripter, to the pilot's
                // startDownload.
                Object callback = env.getRawObject(args, 1);
                doc.getPilot().startDownload(uri, callback, env.getScripter());
                return env.wrapVoid();
            }
            case -23 : { // swapNode
                return swapNode(((Node) env.toNative(args, 0)));
            }
        }
        // Ids with no case, which dispatchId never produces, return the void wrapper.
        return env.wrapVoid();
    }

}
