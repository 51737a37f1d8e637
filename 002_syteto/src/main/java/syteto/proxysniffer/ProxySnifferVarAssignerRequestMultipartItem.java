/*
 * Holds which part of a multipart form request an assigner targets and which attribute of that
 * part, and carries both through a binary stream.
 */
package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 12 assigner: a part of a multipart/form-data request. The disposition index counts the
 * parts from 0; attribute index 0 assigns the part's value, 1 its file name.
 */
public class ProxySnifferVarAssignerRequestMultipartItem extends ProxySnifferVarAssignerDataInstance
{	
	public static final int ATTRIBUTE_VALUE = 0;
	public static final int ATTRIBUTE_FILENAME = 1;
	
	/**
	 * Stays -1 after the default constructor until readObject sets it.
	 */
	private int dispositionIndex = -1;
	private int attributeIndex = ATTRIBUTE_VALUE;
	private String paramName = null;
	
	public ProxySnifferVarAssignerRequestMultipartItem() {
	}
	
	public ProxySnifferVarAssignerRequestMultipartItem(String varName, long dataRecordId, String reorderedValue, int dispositionIndex, int attributeIndex, String paramName) {
		super(varName, dataRecordId, reorderedValue);
		this.dispositionIndex = dispositionIndex;
		this.attributeIndex = attributeIndex;
		// paramName must not be null, as new String(null) throws a NullPointerException.
		this.paramName = new String(paramName);
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_HTTP_REQUEST_MULTIPART_FORM;
	}
	
	/**
	 * Only the part index and the attribute index follow the type, not paramName. For example,
	 * part 2 with ATTRIBUTE_FILENAME makes the key end in ":2:1", whatever the parameter name.
	 */
	public String getUniqueKey() {
		return getVarName() + ":" + getDataRecordId() + ":" + getAssignerType() + ":" + dispositionIndex + ":" + attributeIndex;
	}
	
	public int getDispositionIndex() {
		return dispositionIndex;
	}
	
	public int getAttributeIndex() {
		return attributeIndex;
	}
	
	public String getParamName() {
		return paramName;
	}
	
	/**
	 * After the superclass fields, readObject reads the two ints and then paramName, in this
	 * order.
	 */
	public void writeObject(DataOutputStream stream) throws IOException
    {        
    	super.writeObject(stream);
    	stream.writeInt(dispositionIndex);
    	stream.writeInt(attributeIndex);
    	ObjectTransfer.writeObjectString(stream, paramName);
    }
	
	public void readObject(DataInputStream stream) throws IOException
    {
		super.readObject(stream);    	
    	dispositionIndex = stream.readInt();
    	attributeIndex = stream.readInt();
    	paramName = ObjectTransfer.readObjectString(stream);
    }
}
