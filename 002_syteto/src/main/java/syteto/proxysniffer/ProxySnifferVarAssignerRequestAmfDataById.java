package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 30 assigner: replaces a value of an AMF request, found by its unique AMF id in the AMF
 * bodies or headers. The AMF key is the name of the value in the recorded request.
 */
public class ProxySnifferVarAssignerRequestAmfDataById extends ProxySnifferVarAssignerDataInstance
{	
	/**
	 * true assigns in the AMF bodies, false in the headers.
	 */
	private boolean assignToBodies = true;
	private int uniqueAmfId = -1;
	private String amfKey = null;
	
	public ProxySnifferVarAssignerRequestAmfDataById() {
	}
	
	public ProxySnifferVarAssignerRequestAmfDataById(String varName, long dataRecordId, String reorderedValue, boolean assignToBodies, int uniqueAmfId, String amfKey) {
		super(varName, dataRecordId, reorderedValue);
		this.assignToBodies = assignToBodies;
		this.uniqueAmfId = uniqueAmfId;
		this.amfKey = amfKey;
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_HTTP_REQUEST_AMF_DATA_BY_ID;
	}
	
	public String getUniqueKey() {
		// amfKey is not part of the key, so two assigners differing only in amfKey count as the
		// same.
		return getVarName() + ":" + getDataRecordId() + ":" + getAssignerType() + ":" + assignToBodies + ":" + uniqueAmfId;
	}
	
	public boolean assignToBodies() {
		return assignToBodies;
	}
	
	public int getUniqueAmfId() {
		return uniqueAmfId;
	}
	
	public void writeObject(DataOutputStream stream) throws IOException
    {        
    	super.writeObject(stream);
    	// The order must match readObject. amfKey uses the binary string form on both sides.
    	stream.writeBoolean(assignToBodies);
    	stream.writeInt(uniqueAmfId);
    	ObjectTransfer.writeObjectStringBinary(stream, amfKey);
    }
	
	public void readObject(DataInputStream stream) throws IOException
    {
		super.readObject(stream);    	
    	assignToBodies = stream.readBoolean();
    	uniqueAmfId = stream.readInt();
    	amfKey = ObjectTransfer.readObjectStringBinary(stream);
    }
}
