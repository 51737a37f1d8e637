/*
 * Provides a live NodeList over a parent's direct children, optionally limited to one tag. It
 * stores no copy: each length, index or name lookup walks the parent's first/next chain again, so
 * results follow later tree changes and each call costs time linear in the number of children.
 * Scripts can index it, look up a child by attribute value, or ask for a further tag-filtered list
 * over the same parent.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DChildrenList extends DynamicList implements NodeList {

    DNode		parent;
    /**
     * Resolved once at construction, so a list built for a tag keeps matching the same tag id.
     */
    int			tagId;	// 0 for all tags

    protected DChildrenList( DNode parent ) {
        this(parent, null);
    }

    protected DChildrenList( DNode parent, String tag ) {
        this.parent = parent;
        // A null tag or "*" means no filter. Any other tag is resolved in the document's default
        // namespace.
        if ( tag == null || "*".equals(tag) ) tagId = 0;
        else tagId = parent.doc.names.getTagId(parent.doc.defaultNamespace, tag);
    }

    // Navigate Parent

    public int getLength() {
        DNode a = parent.first;
        int  i  = 0;
        while (a!=null) {
            if ( tagId == 0 || tagId == a.tagId ) i++;
            a = a.next;
        }
        return i;
    }

    /**
     * The index counts matching children only, so with a filter, item(0) is the first child of
     * that tag. An index past the end, or a negative one, leaves a null and returns null.
     */
    public Node item( int index ) {
        DNode a = parent.first;
        while ( a!=null ) {
            if ( tagId == 0 || tagId == a.tagId ) {
                if ( index == 0 ) return a; else index--;
            }
            a = a.next;
        }
        return a;
    }

    protected Object   script_item( int index, DynEnv env ) {
        return item(index);
    }

    /**
     * Looks at matching element children only. Attribute id 50 is read first, and id 63 only when
     * 50 is absent. The first child whose value equals name is returned, and null when none
     * matches.
     */
    protected Object   script_namedItem( String name, DynEnv env ) {
        DNode a = parent.first;
        while ( a!=null ) {
            if ( (tagId == 0 || tagId == a.tagId) &&  a instanceof DElement ) {
                DElement e = (DElement) a;
                // 50: name attribute, 63: id attribute
                String v = e.getAttribute(50);
                if ( v == null ) v = e.getAttribute(63);
                if ( v != null && v.equals(name) ) return a;
            }
            a = a.next;
        }
        return a;
    }

    /**
     * Builds a new list on the same parent, so scripts get a tag-filtered view of the same
     * children.
     */
    protected Object   script_tags( String tagName, DynEnv env ) {
        return new DChildrenList(parent, tagName);
    }

}
