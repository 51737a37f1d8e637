package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 1 assigner, the old form of ProxySnifferVarAssignerRequestUriEncDec (type 20) without a
 * value action. It is only read from old data: ProxySnifferVarAssignerHandler turns it into the
 * new form.
 */
public class ProxySnifferVarAssignerRequestUri extends ProxySnifferVarAssignerDataInstance
{	
	private String requestUri = null;
	private String cgiParamName = null;
	
	public ProxySnifferVarAssignerRequestUri() {
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_HTTP_REQUEST_URI;
	}
	
	public String getUniqueKey() {
		// requestUri is not part of the key, so only cgiParamName tells two such assigners apart.
		return getVarName() + ":" + getDataRecordId() + ":" + getAssignerType() + ":" + cgiParamName;
	}
	
	public String getRequestUri() {
		return requestUri;
	}
	
	public String getCgiParamName() {
		return cgiParamName;
	}
	
	public void writeObject(DataOutputStream stream) throws IOException
    {        
    	super.writeObject(stream);
    	// Must match readObject in order and string form.
    	ObjectTransfer.writeObjectString(stream, requestUri);
    	ObjectTransfer.writeObjectString(stream, cgiParamName);
    }
	
	public void readObject(DataInputStream stream) throws IOException
    {
		super.readObject(stream);    	    	
    	requestUri = ObjectTransfer.readObjectString(stream);    	
    	cgiParamName = ObjectTransfer.readObjectString(stream);    	
    }
}
