package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An item with type code 2 that carries a text fragment. The fragment is never null after either
 * constructor, because the no-argument constructor starts it as an empty string.
 */
public class DataCollectionTextItem extends DataCollectionAbstractItem {

	/**
	 * The text-fragment.
	 */
	private String    textFragment=new String();

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Constructs a text item.
	 * @param timeStamp the global timestamp.
	 * @param textFragment the text fragment (null is stored as "").
	 */
	public DataCollectionTextItem (long timeStamp,String textFragment){
		// item type 2 = text item
		super(2,timeStamp);

		// Null is stored as "", so getTextFragment never returns null for items built here.
		if (textFragment==null) this.textFragment=""; else this.textFragment=new String(textFragment);

	} // Constructor.

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * For serialisable objects only.
	 */
	public DataCollectionTextItem(){

	} // Constructor.

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets the text fragment.
	 * @return Gets the text fragment.
	 */
	public String getTextFragment(){
		return this.textFragment;
	}

	//===============================================================================
	//===============================================================================

	/**
     * Flattens the object.
     * @param data the contens of the object.
     * @throws IOException if some error occurres.
     */
    @Override
    public void writeObject (DataOutputStream data) throws IOException{
    	// The superclass fields go first and the text goes after them. readObject must read in the
    	// same order.
    	super.writeObject(data);
    	ObjectTransfer.writeObjectStringBinary(data,this.textFragment);
    } // writeObject.

    //===============================================================================
	//===============================================================================
	//===============================================================================

    /**
     * Deflattens the object.
     * @param data the contens of the object.
     * @throws IOException if some error occurres.
     */
    @Override
    public void readObject (DataInputStream data) throws IOException{
    	super.readObject(data);
    	// This uses the binary string reader, which must pair with writeObjectStringBinary in
    	// writeObject. The plain string methods would misread these bytes.
    	this.textFragment=ObjectTransfer.readObjectStringBinary(data);
    } // readObject.

    //===============================================================================
	//===============================================================================
	//===============================================================================

} // Class DataCollectionTextItem.
