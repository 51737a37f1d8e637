/*
 * Provides a live NodeList and HTMLCollection over the elements beneath a root node, filtered by
 * tag and optionally by the presence of an attribute. Every accessor compares the document's
 * mutation counter with the stamp taken at the last refresh and collects again when they differ,
 * so results follow the current tree. refresh walks the subtree depth-first, filling a position
 * vector and a name-and-id map that are swapped in together.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.util.Defs;
import ice.util.alg.HashArray;

import java.util.Vector;

import org.w3c.dom.Node;

public class DNodeList extends DynamicList 
    implements org.w3c.dom.NodeList, 
	       org.w3c.dom.html.HTMLCollection
{
    public static final String		ALL="*";
    public static final String		LINKS="_links_";

    private DNode root;
    /**
     * A value of 0 matches every element, and -100 matches elements whose tagId is 1 or 6. Any
     * other value must equal the element's tagId.
     */
    private int tagFilter;
    private String attrName=null;
    private Vector<Node> items= new Vector<Node>();
    private HashArray named = new HashArray();
    private int mutationStamp = 0;

    DNodeList(DNode Root, String tagName)
    { 
	this(Root,tagName,null); 
    }

    DNodeList(DNode Root, String tagName, String attrNm)
    { 
	super();
	root=Root;
	attrName=attrNm;
	// ALL and LINKS are compared by reference, so only these exact constants select the special
	// modes. An equal string built elsewhere is looked up as a tag name.
	if(tagName==ALL) tagFilter=0;
	else if(tagName==LINKS) tagFilter=-100;
	else tagFilter=Root.doc.
	    names.getTagId(
		Root.doc.defaultNamespace,
			       tagName);
	refresh();
    }

    private void refresh()
    {
	HashArray nm = new HashArray(Defs.NO_SYNCHRONIZATION);
	Vector<Node> it = new Vector<Node>();
	collect(root, it, nm);
	// The new vector and map are built completely before being assigned, and the stamp is recorded
	// last.
	nm.sealObject();
	items = it;
	named = nm;
	mutationStamp = root.doc.getMutation();
    }

    private void collect(DNode sub, Vector<Node> it, HashArray nm)
    {
	if( sub instanceof DElement ) {
	    DElement ele = (DElement) sub;
	    if( (tagFilter == 0 
		 || tagFilter == ele.tagId
		 || tagFilter == -100
		 && (ele.tagId==1
		     || ele.tagId==6))
		&& (attrName==null
		    || ele.getAttribute(attrName)!=null) ) {
		// A matching element is added before its children are visited, so items come out in
		// document order.
		it.addElement(ele);
		//----------------------------------------
		// Record named
		//----------------------------------------
		String idValue=DAllList.getIdValue(ele);
		// The element is recorded under the value of attribute 63 and under its id value, so one
		// element can be reached by two keys.
		String name=ele.getAttribute(63);
		if ( name != null ) {
		    DAllList.recordEntry(nm, name, ele);
		}
		if ( idValue!=null )  {
		    DAllList.recordEntry(nm, idValue, ele);
		}
	    }
	}
	DNode iter = sub.getFirstDChild();
	while( iter!=null ) { 
	    collect(iter,it,nm); iter=iter.next; 
	};
    }

    //--------------------------------
    // DOM methods
    //--------------------------------

    public Node item(int index)	{ 
	if ( root.doc.getMutation() != mutationStamp ) {
	    refresh();
	}

	// Out-of-range indexes, including negative ones, give null instead of throwing.
	return (index>=0 && index<items.size()) ?
	    items.elementAt(index) : null;
    }
    protected Object script_item(int index, DynEnv denv)
    {
	return item(index);
    }

    public int getLength()	{ 
	if ( root.doc.getMutation() != mutationStamp ) {
	    refresh();
	}
	return items.size();
    }

    public Node namedItem(String name)
    {
	if ( root.doc.getMutation() != mutationStamp ) {
	    refresh();
	}
	Object val = named.get(name);

	// When the map holds a DFlatList for the key, its first item is returned. script_namedItem
	// below returns the whole entry instead.
	if ( val instanceof DFlatList ) {
	    val = ((DFlatList) val).item(0);
	}
	return (Node) val;
    }
    protected Object script_namedItem(String name, DynEnv denv)
    {
	if ( root.doc.getMutation() != mutationStamp ) {
	    refresh();
	}
	return named.get(name);
    }

    protected Object script_tags(String tagname, DynEnv denv)
    {
	// Each call builds a new list over the same root, with its own filter and stamp.
	return new DNodeList(root, tagname);
    }
}
