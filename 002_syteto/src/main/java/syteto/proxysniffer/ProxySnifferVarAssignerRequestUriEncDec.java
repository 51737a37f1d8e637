/*
 * Describes assigning a variable to a CGI parameter of a request URI, with an action that keeps,
 * encodes or decodes the value. The handler also builds objects of this type when it converts
 * plain URI assigners. The binary form is the base fields, then the URI, the parameter name and
 * the action.
 */
package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProxySnifferVarAssignerRequestUriEncDec extends ProxySnifferVarAssignerDataInstance
{	
	public static final int VALUE_ACTION_UNCHANGED = 0;
	public static final int VALUE_ACTION_ENCODE = 1;
	public static final int VALUE_ACTION_DECODE = 2;
	
	private String requestUri = null;
	private String cgiParamName = null;
	private int valueAction = VALUE_ACTION_UNCHANGED;
	
	public ProxySnifferVarAssignerRequestUriEncDec() {
	}
	
	/**
	 * The handler's readObject calls this constructor with VALUE_ACTION_UNCHANGED to turn stored
	 * plain URI assigners into this type.
	 */
	public ProxySnifferVarAssignerRequestUriEncDec(String varName, long dataRecordId, String reorderedValue, String requestUri, String cgiParamName, int valueAction) {
		super(varName, dataRecordId, reorderedValue);
		this.requestUri = new String(requestUri);
		this.cgiParamName = new String(cgiParamName);
		this.valueAction = valueAction;
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_HTTP_REQUEST_URI_ENCDEC;
	}
	
	public String getUniqueKey() {
		// Only the parameter name is added to the variable name, record id and type, so two
		// assigners that differ just in request URI or action share a key and the handler keeps
		// the first.
		return getVarName() + ":" + getDataRecordId() + ":" + getAssignerType() + ":" + cgiParamName;
	}
	
	public String getRequestUri() {
		return requestUri;
	}
	
	public String getCgiParamName() {
		return cgiParamName;
	}
	
	public int getValueAction() {
		return valueAction;
	}
	
	/**
	 * Maps 0, 1 and 2 to "none", "encode" and "decode"; any other number gives "???".
	 */
	public static String valueActionToString(int valueAction) {
		switch(valueAction) {
		case VALUE_ACTION_UNCHANGED:
			return "none";
		case VALUE_ACTION_ENCODE:
			return "encode";
		case VALUE_ACTION_DECODE:
			return "decode";
		}
		return "???";		
	}	
	
	/**
	 * readObject below must read the URI before the parameter name, mirroring this order.
	 */
	public void writeObject(DataOutputStream stream) throws IOException
    {        
    	super.writeObject(stream);
    	ObjectTransfer.writeObjectString(stream, requestUri);
    	ObjectTransfer.writeObjectString(stream, cgiParamName);
    	stream.writeInt(valueAction);    	    	
    }
	
	public void readObject(DataInputStream stream) throws IOException
    {
		super.readObject(stream);    	    	
    	requestUri = ObjectTransfer.readObjectString(stream);    	
    	cgiParamName = ObjectTransfer.readObjectString(stream);    	
    	valueAction = stream.readInt();    	    	
    }
}
