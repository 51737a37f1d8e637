package syteto.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of the items of a DataCollectionSequence: an item type code (1 = float, 2 = text)
 * and a time stamp.
 */
public abstract class DataCollectionAbstractItem {

	/**
	 * The item type (1 = float item, 2 = text item).
	 */
	private int itemType = -1;
	/**
	 * The global timestamp.
	 */
	private long timeStamp = -1;

	/**
	 * @param itemType the item type code.
	 * @param timeStamp the global timestamp.
	 */
	public DataCollectionAbstractItem(int itemType, long timeStamp) {
		this.itemType = itemType;
		this.timeStamp = timeStamp;
	}

	/**
	 * For serialisable objects only.
	 */
	public DataCollectionAbstractItem() {
	}

	public int getItemType() {
		return this.itemType;
	}

	public long getTimeStamp() {
		return this.timeStamp;
	}

	/**
	 * Moves the timestamp by the given milliseconds.
	 * @param adjustTimeStamp the offset in milliseconds.
	 */
	public void adjustTimeStamp(long adjustTimeStamp) {
		// A negative offset moves the timestamp earlier.
		this.timeStamp += adjustTimeStamp;
	}

	/**
	 * Flattens the object. Subclasses write their own data after this.
	 */
	public void writeObject(DataOutputStream data) throws IOException {
		// The layout is a 4-byte type, then an 8-byte timestamp. readObject must read them in the
		// same order, and subclass data follows these 12 bytes.
		data.writeInt(this.itemType);
		data.writeLong(this.timeStamp);
	}

	/**
	 * Deflattens the object.
	 */
	public void readObject(DataInputStream data) throws IOException {
		// The type is taken from the stream and is not checked against the subclass.
		this.itemType = data.readInt();
		this.timeStamp = data.readLong();
	}
}
