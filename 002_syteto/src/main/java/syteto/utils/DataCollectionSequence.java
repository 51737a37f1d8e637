package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * Holds one diagram sequence: its titles, an optional y-axis label, a context object and its
 * items. Float items (type 1) and text items (type 2) share one vector in the order they were
 * added. The context object is never written by writeObject, so a sequence loaded by readObject
 * has a null context.
 */
public class DataCollectionSequence {

	/**
	 * The sequence id identifies the sequence.
	 */
	private int        sequenceId         =-1;
	/**
	 * The diagram-title.
	 */
	private String     diagramTitle       ="";
	/**
	 * The diagram-subtitle.
	 */
	private String     diagramSubTitle    ="";
	/**
	 * The y-axis label.
	 */
	private String     yAxisLabel         =null;
	/**
	 * The extra-data.
	 */
	private Object     sequenceContext    =null;

	/**
	 * Contains the collected items.
	 */
	private Vector     itemVector         =new Vector();


	//===============================================================================
	//===============================================================================
	//===============================================================================

	public DataCollectionSequence (int sequenceId,String diagramTitle,String diagramSubTitle,String yAxisLabel,Object sequenceContext){
		this.sequenceId=sequenceId;
		// The title must not be null: new String(null) throws a NullPointerException. The getters
		// and the title sort rely on a non-null title.
		this.diagramTitle=new String(diagramTitle);
		// A null subtitle is stored as "", so title matching and sorting can call string methods
		// on it without a null check.
		if (diagramSubTitle==null) this.diagramSubTitle=""; else this.diagramSubTitle=new String(diagramSubTitle);

		// Unlike the subtitle, a missing label stays null. Null means "no label" to getYAxisLabel
		// callers.
		if (yAxisLabel==null) this.yAxisLabel=null; else this.yAxisLabel=new String(yAxisLabel);

		// The context is kept by reference, not copied.
		this.sequenceContext=sequenceContext;
	} // Constructor.

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * For serialisable objects only.
	 */
	public DataCollectionSequence(){
	}

	//===============================================================================
	//===============================================================================
	//===============================================================================

	protected void setSequenceId(int sequenceId){
		this.sequenceId=sequenceId;
	}

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets the internal used sequence id.
	 * @return the internal used sequence id.
	 */
	public int getSequenceId(){
		return this.sequenceId;
	}

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets the diagram-title.
	 * @return the diagram-title.
	 */
	public String getDiagramTitle(){
		return this.diagramTitle;
	}

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets the diagram-subtitle.
	 * @return the diagram-subtitle (based on ""!)
	 */
	public String getDiagramSubTitle(){
		// readObject also assigns this field, so the getter applies the "" default again instead
		// of relying on the constructor.
		if (this.diagramSubTitle==null) return "";
		return this.diagramSubTitle;
	}

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets the y-axis label.
	 * @return the y-axis label.
	 */
	public String getYAxisLabel (){
		// A blank label such as "  " is reported as null. Callers then only need one null check to
		// know whether to draw a label.
		if ((this.yAxisLabel!=null)&&(this.yAxisLabel.trim().length()==0)) return null;
		return this.yAxisLabel;
	}

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets the sequence context.
	 * @return the sequence context.
	 */
	public Object getSequenceContext(){
		return this.sequenceContext;
	}

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Adds a float item. Duplicates and sorting will be ignored!
	 * @param dataCollectionItem the item to add.
	 */
	public void addItem (DataCollectionFloatItem dataCollectionItem){

		// Appended in call order with no sorting and no duplicate check. getLastTimeStamp depends
		// on this order.
		this.itemVector.addElement(dataCollectionItem);

	} // addItem (DataCollectionItem).

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Adds a text item. Duplicates and sorting will be ignored!
	 * @param dataCollectionItem the item to add.
	 */
	public void addItem (DataCollectionTextItem dataCollectionItem){

		this.itemVector.addElement(dataCollectionItem);

	} // addItem (DataCollectionItem).

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets the timestamp of the last item.
	 * @return the timestamp of the last item (-1 if empty).
	 */
	public long getLastTimeStamp(){
		// Returns the timestamp of the most recently added item. This is the highest timestamp
		// only if callers add items in time order.
		if (this.itemVector.size()==0) return -1;
		return ((DataCollectionAbstractItem)this.itemVector.elementAt(this.itemVector.size()-1)).getTimeStamp();
	} // getLastTimeStamp.

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets the float items.
	 * @return the float items for this sequence.
	 */
	public DataCollectionFloatItem[] getFloatItems (){
		Vector v=new Vector();
		for (int i=0;i<this.itemVector.size();i++){
			// item type 1 = float item
			if (((DataCollectionAbstractItem)this.itemVector.elementAt(i)).getItemType()!=1) continue;
			v.addElement(this.itemVector.elementAt(i));
		}
		DataCollectionFloatItem[] r=new DataCollectionFloatItem[v.size()];
		for (int i=0;i<v.size();i++){
			r[i]=(DataCollectionFloatItem)v.elementAt(i);
		}
		return r;
	}

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets the text items.
	 * @return the text items for this sequence.
	 */
	public DataCollectionTextItem[] getTextItems (){
		Vector v=new Vector();
		for (int i=0;i<this.itemVector.size();i++){
			// item type 2 = text item
			if (((DataCollectionAbstractItem)this.itemVector.elementAt(i)).getItemType()!=2) continue;
			v.addElement(this.itemVector.elementAt(i));
		}
		DataCollectionTextItem[] r=new DataCollectionTextItem[v.size()];
		for (int i=0;i<v.size();i++){
			r[i]=(DataCollectionTextItem)v.elementAt(i);
		}
		return r;
	}

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets the maximum value in a array of float items.
	 * @return the maximum value (0 if empty array).
	 */
	public static float getFloatItemsMaxValue (DataCollectionFloatItem[] items){
		// The start value is 0, so an array of only negative values returns 0 rather than its
		// largest value. Example: {-3, -1} gives 0. A NaN value never passes the comparison, so it
		// is never chosen.
		float r=0.0f;
		for (int i=0;i<items.length;i++){
			if (items[i].getFloatValue()>r) r=items[i].getFloatValue();
		}
		return r;
	}

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets the average value in a array of float items.
	 * @return the average value (0 if empty array).
	 */
	public static float getFloatItemsAverageValue (DataCollectionFloatItem[] items){
		// The empty check avoids 0/0, which would return NaN. Example: {1, 2, 4} sums to 7 and
		// returns about 2.333.
		if (items.length==0) return 0.0f;
		float r=0.0f;
		for (int i=0;i<items.length;i++){
			r+=items[i].getFloatValue();
		}
		return r/items.length;
	}

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Cuts off all items below the lowest timestamp.
	 * @param items the items array (based on no object!)
	 * @param minTimeStamp the low level timestamp.
	 * @return the cutted items array.
	 */
	public static DataCollectionAbstractItem[] cutMinTimeStamp (DataCollectionAbstractItem[] items,long minTimeStamp){
		// The bound is inclusive: an item exactly at minTimeStamp is kept. Order is preserved and
		// the input array is not changed.
		Vector v=new Vector();
		for (int i=0;i<items.length;i++){
			if (items[i].getTimeStamp()<minTimeStamp) continue;
			v.addElement(items[i]);
		}
		DataCollectionAbstractItem[] r=new DataCollectionAbstractItem[v.size()];
		for (int i=0;i<v.size();i++){
			r[i]=(DataCollectionAbstractItem)v.elementAt(i);
		}
		return r;
	} // cutMinTimeStamp.

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Cuts off all items above the highest timestamp.
	 * @param items the items array (based on no object!)
	 * @param maxTimeStamp the high level timestamp.
	 * @return the cutted items array.
	 */
	public static DataCollectionAbstractItem[] cutMaxTimeStamp (DataCollectionAbstractItem[] items,long maxTimeStamp){
		// The bound is inclusive: an item exactly at maxTimeStamp is kept. Applying both cuts
		// gives a closed range [min, max].
		Vector v=new Vector();
		for (int i=0;i<items.length;i++){
			if (items[i].getTimeStamp()>maxTimeStamp) continue;
			v.addElement(items[i]);
		}
		DataCollectionAbstractItem[] r=new DataCollectionAbstractItem[v.size()];
		for (int i=0;i<v.size();i++){
			r[i]=(DataCollectionAbstractItem)v.elementAt(i);
		}
		return r;
	} // cutMaxTimeStamp.

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Sorts a array by timestamp.
	 * @param items the array to be sorted.
	 */
	public static void sortByTimeStamp (DataCollectionAbstractItem[] items){

		// Sorts ascending, in place. The explicit comparisons avoid the overflow that casting a
		// long difference to int could cause. Arrays.sort on objects is stable, so items with
		// equal timestamps keep their relative order.
		Arrays.sort(items,new Comparator(){
			public int compare (Object o1,Object o2){
				DataCollectionAbstractItem item1=(DataCollectionAbstractItem)o1;
				DataCollectionAbstractItem item2=(DataCollectionAbstractItem)o2;
				long v1=item1.getTimeStamp();
				long v2=item2.getTimeStamp();
				if (v1>v2) return 1;
				if (v1<v2) return -1;
				return 0;
			}
		});

	} // sortByTimeStamp.

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Adjusts a timestamp.
	 * @param adjustTimeStamp the timestamp to be adjusted.
	 */
	void adjustTimeStamp (long adjustTimeStamp){
		// Passes the same value to every item, without locking.
		for (int i=0;i<this.itemVector.size();i++){
			((DataCollectionAbstractItem)this.itemVector.elementAt(i)).adjustTimeStamp(adjustTimeStamp);
		}
	}

	//===============================================================================
	//===============================================================================
	//===============================================================================

    /**
     * Flattens the object.
     * @param data the contens of the object.
     * @throws IOException if some error occurres.
     */
    public void writeObject (DataOutputStream data) throws IOException{
    	// Version of the class definition.
    	ObjectTransfer.writeObjectString(data,"V4.1-C");

    	// Write contens ...
    	data.writeInt(this.sequenceId);
    	// The stream layout is: version string, id, title, subtitle, label, item count, then for
    	// each item its type code followed by its own data. readObject must read the fields in
    	// exactly this order.
    	ObjectTransfer.writeObjectString(data,this.diagramTitle);
    	ObjectTransfer.writeObjectString(data,this.diagramSubTitle);
    	ObjectTransfer.writeObjectString(data,this.yAxisLabel);

    	// Items ...
    	data.writeInt(this.itemVector.size());
    	for (int i=0;i<this.itemVector.size();i++){
    		int itemType=((DataCollectionAbstractItem)this.itemVector.elementAt(i)).getItemType();
    		data.writeInt(itemType);
    		// An item with any type code other than 1 or 2 writes only its code. readObject reads
    		// that code and adds nothing, so such items are lost on a round trip.
    		switch (itemType){

    			case 1:
    				((DataCollectionFloatItem)this.itemVector.elementAt(i)).writeObject(data);
    				break;

    			case 2:
    				((DataCollectionTextItem)this.itemVector.elementAt(i)).writeObject(data);
    				break;
    		}
    	}

    }// writeObject.

    //===============================================================================
	//===============================================================================
	//===============================================================================

    /**
     * Deflattens the object.
     * @param data the contens of the object.
     * @throws IOException if some error occurres.
     */
    public void readObject (DataInputStream data) throws IOException{
    	// Version of the class definition (not evaluated).
    	ObjectTransfer.readObjectString(data);

    	// Load contens ...
    	this.sequenceId=data.readInt();
    	// The version string is read and discarded. It still has to be read so the following
    	// fields line up with the stream.
    	this.diagramTitle=ObjectTransfer.readObjectString(data);
    	this.diagramSubTitle=ObjectTransfer.readObjectString(data);
    	// The context is not in the stream and stays as constructed.
    	this.yAxisLabel=ObjectTransfer.readObjectString(data);

    	// Load items ...
    	int size=data.readInt();
    	// This replaces any existing items. A negative count from the stream makes Vector(int)
    	// throw IllegalArgumentException.
    	this.itemVector=new Vector(size);
    	for (int i=0;i<size;i++){
    		int itemType=data.readInt();
    		// The type code selects which item class reads the following bytes. It must match the
    		// code writeObject wrote before that item.
    		switch (itemType){

    			case 1:
    				DataCollectionFloatItem f=new DataCollectionFloatItem();
    				f.readObject(data);
    				this.itemVector.addElement(f);
					break;

    			case 2:
    				DataCollectionTextItem b=new DataCollectionTextItem();
    				b.readObject(data);
    				this.itemVector.addElement(b);
    				break;
    		}
    	}

    } // readObject.

    //===============================================================================
	//===============================================================================
	//===============================================================================

} // Class DataCollectionSequence.
