package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * Holds an ordered list of sequences. A sequence's id always equals its index in the vector, and
 * addFloatValue and the other id-based methods use that id directly as the index. Only adding is
 * synchronized.
 */
public class DataCollectionSet {

	/**
	 * The sequence-vector.
	 */
	private Vector     dataCollectionSequenceVector       =new Vector();

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Adds a diagramm-sequence.
	 * @param diagramTitle the diagram-title.
	 * @param diagramSubTitle the diagram-subtitle (null possible for equal title).
	 * @param yAxisLabel the label of the y axis of the diagram (null possible for no label).
	 * @param sequenceContext the context-object of this sequence (null possible).
	 * @return the sequence-id for unique non String devidable identification (needed for adding values).
	 */
	public int addDataCollectionSequence (String diagramTitle,String diagramSubTitle,String yAxisLabel,Object sequenceContext){
		// Reading the size and appending happen under one lock. Without it, two concurrent adds
		// could get the same id. Ids are handed out as 0, 1, 2 and so on.
		synchronized (this.dataCollectionSequenceVector){
			DataCollectionSequence sequence=new DataCollectionSequence(
				this.dataCollectionSequenceVector.size(),diagramTitle,diagramSubTitle,yAxisLabel,sequenceContext
			);
			this.dataCollectionSequenceVector.addElement(sequence);
			return sequence.getSequenceId();
		}
	} // addDataCollectionSequence.

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Adds a diagramm-sequence.
	 * @param sequence the sequence to add (its sequence id will be reassigned).
	 * @return the sequence-id for unique non String devidable identification (needed for adding values).
	 */
	int addDataCollectionSequence (DataCollectionSequence sequence){
		synchronized (this.dataCollectionSequenceVector){
			// Any id the sequence already had is overwritten, so the rule that id equals index
			// still holds.
			sequence.setSequenceId(this.dataCollectionSequenceVector.size());
			this.dataCollectionSequenceVector.addElement(sequence);
			return sequence.getSequenceId();
		}
	} // addDataCollectionSequence.

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Adjusts a timestamp.
	 * @param adjustTimeStamp the timestamp to be adjusted.
	 */
	void adjustTimeStamp (long adjustTimeStamp){
		// Adjusts every item of every sequence, without locking.
		for (int i=0;i<this.dataCollectionSequenceVector.size();i++){
			((DataCollectionSequence)this.dataCollectionSequenceVector.elementAt(i)).adjustTimeStamp(adjustTimeStamp);
		}
	}

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets the diagram sequences.
	 * @return the array of diagram sequences.
	 */
	public DataCollectionSequence[] getDataCollectionSequences (){
		// This is a new array, but it holds the same sequence objects. Changes made through it
		// affect this set.
		DataCollectionSequence[] r=new DataCollectionSequence[this.dataCollectionSequenceVector.size()];
        for (int i=0;i<r.length;i++){
			r[i]=(DataCollectionSequence)this.dataCollectionSequenceVector.elementAt(i);
		}
        return r;
	} // getDataCollectionSequences.

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Sorts a DataCollectionSequence array.
	 * @param sequences the array to be sorted.
	 */
	public static void sortDataCollectionSequencesByTitle (DataCollectionSequence[] sequences){

		// The key is the lower-cased title, "|", then the lower-cased subtitle. For example, title
		// "Ab" with subtitle "C" gives "ab|c". The order is case-insensitive and stable, and the
		// array is sorted in place.
		Arrays.sort(sequences,new Comparator(){
			public int compare (Object o1,Object o2){
				DataCollectionSequence item1=(DataCollectionSequence)o1;
				DataCollectionSequence item2=(DataCollectionSequence)o2;
				String v1=item1.getDiagramTitle().toLowerCase()+"|"+item1.getDiagramSubTitle().toLowerCase();
				String v2=item2.getDiagramTitle().toLowerCase()+"|"+item2.getDiagramSubTitle().toLowerCase();
				return v1.compareTo(v2);
			}
		});

	} // sortDataCollectionSequencesByTitle.

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets all sequences matching the needed diagram title and diagram subtitle.
	 * @param diagramTitle the diagram-title.
	 * @param diagramSubTitle the diagram-subtitle.
	 * @return the sequences matching both titles.
	 */
	DataCollectionSequence[] getDataCollectionSequences (String diagramTitle,String diagramSubTitle){
		Vector r=new Vector();
        for (int i=0;i<this.dataCollectionSequenceVector.size();i++){
			DataCollectionSequence sequence=(DataCollectionSequence)this.dataCollectionSequenceVector.elementAt(i);
			// Matching here is exact and case-sensitive, unlike the sort. A sequence created with
			// a null subtitle stores "", so callers must pass "" to find it. Passing null for
			// either argument makes compareTo throw.
			if (sequence.getDiagramTitle().compareTo(diagramTitle)!=0) continue;
			if (sequence.getDiagramSubTitle().compareTo(diagramSubTitle)!=0) continue;
			r.addElement(sequence);
		}
        DataCollectionSequence[] rr=new DataCollectionSequence[r.size()];
        for (int i=0;i<r.size();i++){
			rr[i]=(DataCollectionSequence)r.elementAt(i);
		}
        return rr;
	} // getDataCollectionSequences.

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Adds a float value.
	 * @param sequenceId the sequence id (created by addDataCollectionSequence).
	 * @param localTimeStamp the time stamp for the displayed diagram.
	 * @param value the float value.
	 */
	public void addFloatValue (int sequenceId,long localTimeStamp,float value){
		// sequenceId must come from addDataCollectionSequence. An id outside the range makes
		// elementAt throw ArrayIndexOutOfBoundsException. The timestamp is not checked against
		// earlier items.
		DataCollectionFloatItem dataCollectionItem=new DataCollectionFloatItem(localTimeStamp,value);
		((DataCollectionSequence)this.dataCollectionSequenceVector.elementAt(sequenceId)).addItem(dataCollectionItem);
	} // addFloatValue.

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Adds a String value.
	 * @param sequenceId the sequence id (created by addDataCollectionSequence).
	 * @param localTimeStamp the time stamp for the displayed diagram.
	 * @param text the String text.
	 */
	public void addTextFragment (int sequenceId,long localTimeStamp,String text){
		// A null text is stored as "" by the text item constructor.
		DataCollectionTextItem dataCollectionItem=new DataCollectionTextItem(localTimeStamp,text);
		((DataCollectionSequence)this.dataCollectionSequenceVector.elementAt(sequenceId)).addItem(dataCollectionItem);
	} // addTextFragment.

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets the timestamp of the last item of a sequence.
	 * @param sequenceId the sequence id (created by addDataCollectionSequence).
	 * @return the timestamp of the last item (-1 if empty).
	 */
	public long getLastTimeStamp (int sequenceId){
		// Returns -1 for a sequence with no items.
		return ((DataCollectionSequence)this.dataCollectionSequenceVector.elementAt(sequenceId)).getLastTimeStamp();
	} // getLastTimeStamp

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets the float items.
	 * @param sequenceId the sequence id (created by addDataCollectionSequence).
	 * @return the float items for this sequence.
	 */
	public DataCollectionFloatItem[] getFloatItems (int sequenceId){
		return ((DataCollectionSequence)this.dataCollectionSequenceVector.elementAt(sequenceId)).getFloatItems();
	}

	//===============================================================================
	//===============================================================================
	//===============================================================================

	/**
	 * Gets the text items.
	 * @param sequenceId the sequence id (created by addDataCollectionSequence).
	 * @return the text items for this sequence.
	 */
	public DataCollectionTextItem[] getTextItems (int sequenceId){
		return ((DataCollectionSequence)this.dataCollectionSequenceVector.elementAt(sequenceId)).getTextItems();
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

    	// Write list of sequences ...
    	int anz=this.dataCollectionSequenceVector.size();
    	// The stream layout is: version string, count, then each sequence's own data in index
    	// order.
    	data.writeInt(anz);
        for (int i=0;i<anz;i++){
			((DataCollectionSequence)this.dataCollectionSequenceVector.elementAt(i)).writeObject(data);
		}

    } // writeObject.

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

    	// Load sequencelist ...
    	int anz=data.readInt();
    	// This replaces the current list. Ids come from the stream and are not reassigned, so id
    	// equals index only if the writing set kept that rule. A negative count throws
    	// IllegalArgumentException.
    	this.dataCollectionSequenceVector=new Vector(anz);
        for (int i=0;i<anz;i++){
			DataCollectionSequence sequence=new DataCollectionSequence();
			sequence.readObject(data);
			this.dataCollectionSequenceVector.addElement(sequence);
		}

    } // readObject.

    //===============================================================================
	//===============================================================================
	//===============================================================================

} // Class DataCollectionSet.
