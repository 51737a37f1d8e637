package syteto.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An item with type code 1 that carries a measured float value.
 */
public class DataCollectionFloatItem extends DataCollectionAbstractItem {

	private float floatValue = 0.0f;

	/**
	 * @param timeStamp the global timestamp.
	 * @param floatValue the value.
	 */
	public DataCollectionFloatItem(long timeStamp, float floatValue) {
		// item type 1 = float item
		super(1, timeStamp);
		this.floatValue = floatValue;
	}

	/**
	 * For serialisable objects only.
	 */
	public DataCollectionFloatItem() {
	}

	public float getFloatValue() {
		return this.floatValue;
	}

	@Override
	public void writeObject(DataOutputStream data) throws IOException {
		super.writeObject(data);
		// Four bytes follow the 12 header bytes, 16 bytes in all.
		data.writeFloat(this.floatValue);
	}

	@Override
	public void readObject(DataInputStream data) throws IOException {
		super.readObject(data);
		// Must stay in step with writeObject.
		this.floatValue = data.readFloat();
	}
}
