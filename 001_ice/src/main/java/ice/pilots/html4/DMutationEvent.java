/*
 * Carries the details of a DOM mutation: the related node, the old and new values, an attribute
 * name and a change code, set through setMutationData or the public initMutationEvent. It always
 * reports bubbling and never reports cancelable.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public class DMutationEvent extends DOMEvent implements MutationEvent
{
    /**
     * These are the change codes for attrChange. A fresh event keeps 0 until its data is set.
     */
    public static final short MODIFICATION		= 1;
    public static final short ADDITION			= 2;
    public static final short REMOVAL			= 3;
    public static final short BUILDING			= 100;

    Node relatedNode =null;
    private String prevValue = null;
    private String newValue = null;
    private String attrName = null;
    private short attrChange = 0;

    //----------------------------------------
    // constructor support
    //----------------------------------------

    DMutationEvent(DDocument doc, int type)
    {
	super(doc, type);
    }

    public boolean getBubbles()	{ return true; }
    public boolean getCancelable(){ return false; }

    public Node getRelatedNode()	{ return relatedNode; }
    public String getPrevValue()	{ return prevValue; }
    public String getNewValue()		{ return newValue; }
    public String getAttrName()		{ return attrName; }
    public short getAttrChange()	{ return attrChange; }

    public void initMutationEvent(String _type, boolean canBubble, 
				  boolean cancel, Node src, 
				  String oldValue, String newValue,
				  String name, short change)
    {
	// Only the mutation details are stored. The type, bubble and cancel arguments do not affect
	// what the getters return.
	setMutationData(src, oldValue, newValue,
			name, change);
    }

    void setMutationData(Node src, String oldValue, String newValue,
			 String name, short change)
    {
	relatedNode = src;
	prevValue = oldValue;
	this.newValue = newValue;
	attrName = name;
	attrChange = change;
    }
}
