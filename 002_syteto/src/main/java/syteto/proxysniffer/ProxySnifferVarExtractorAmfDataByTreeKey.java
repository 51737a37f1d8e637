/*
 * Describes where in an AMF response a variable's value is found and carries that through a binary
 * stream. The tree key and the choice of bodies or headers identify the value. The recorded AMF id
 * and key are kept only for serialization and have no getter here.
 */
package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 60 extractor: a value of an AMF response, found by its tree key in the AMF bodies or
 * headers. The AMF id and key are those of the value in the recorded response.
 */
public class ProxySnifferVarExtractorAmfDataByTreeKey extends ProxySnifferVarExtractorDataInstance
{
	private boolean extractFromBodies = true;
	private String amfTreeKey = null;
	private int amfId = -1;
	private String amfKey = null;

	public ProxySnifferVarExtractorAmfDataByTreeKey() {
	}

	/**
	 * amfTreeKey must not be null, since new String(null) throws a NullPointerException. amfKey is
	 * stored as given, without a copy.
	 */
	public ProxySnifferVarExtractorAmfDataByTreeKey(String varName, String varSourceKey, String recordedValue,
			boolean extractFromBodies, String amfTreeKey, int amfId, String amfKey) {
		super(varName, varSourceKey, recordedValue);
		this.extractFromBodies = extractFromBodies;
		this.amfTreeKey = new String(amfTreeKey);
		this.amfId = amfId;
		this.amfKey = amfKey;
	}

	public int getExtractorType() {
		return VAR_EXTRACTOR_FROM_AMF_DATA_BY_TREE_KEY;
	}

	/**
	 * amfId and amfKey stay out of the key, so two extractors that differ only in them share one
	 * key.
	 */
	public String getUniqueKey() {
		return super.getUniqueKey() + ":" + extractFromBodies + ":" + amfTreeKey;
	}

	public boolean extractFromBodies() {
		return extractFromBodies;
	}

	public String getAmfTreeKey() {
		return amfTreeKey;
	}

	/**
	 * The four fields follow the superclass fields in the order readObject reads them back.
	 */
	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
		stream.writeBoolean(extractFromBodies);
		ObjectTransfer.writeObjectStringBinary(stream, amfTreeKey);
		stream.writeInt(amfId);
		ObjectTransfer.writeObjectStringBinary(stream, amfKey);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		extractFromBodies = stream.readBoolean();
		amfTreeKey = ObjectTransfer.readObjectStringBinary(stream);
		amfId = stream.readInt();
		amfKey = ObjectTransfer.readObjectStringBinary(stream);
	}
}
