package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 10 assigner, the old form of ProxySnifferVarAssignerRequestContentItemEncDec (type 21)
 * without a value action. It is only read from old data: ProxySnifferVarAssignerHandler turns it
 * into the new form.
 */
public class ProxySnifferVarAssignerRequestContentItem extends ProxySnifferVarAssignerDataInstance
{	
	private String paramName = null;
	
	/**
	 * There is no other constructor: paramName is set only by readObject.
	 */
	public ProxySnifferVarAssignerRequestContentItem() {
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_ITEM;
	}
	
	public String getUniqueKey() {
		// A null paramName shows as "null" in the key.
		return getVarName() + ":" + getDataRecordId() + ":" + getAssignerType() + ":" + paramName;
	}
	
	public String getParamName() {
		return paramName;
	}
	
	public void writeObject(DataOutputStream stream) throws IOException
    {        
    	super.writeObject(stream);
    	// Must match readObject in order and string form.
    	ObjectTransfer.writeObjectString(stream, paramName);    	
    }
	
	public void readObject(DataInputStream stream) throws IOException
    {
		super.readObject(stream);    	
    	paramName = ObjectTransfer.readObjectString(stream);    	
    }
}
