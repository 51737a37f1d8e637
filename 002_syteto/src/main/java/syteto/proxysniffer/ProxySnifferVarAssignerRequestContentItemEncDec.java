/*
 * Describes assigning a variable to a named item of request content, with an action telling
 * whether the value is kept, encoded or decoded. writeObject and readObject carry the base fields,
 * then the parameter name, then the action.
 */
package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProxySnifferVarAssignerRequestContentItemEncDec extends ProxySnifferVarAssignerDataInstance
{	
	public static final int VALUE_ACTION_UNCHANGED = 0;
	public static final int VALUE_ACTION_ENCODE = 1;
	public static final int VALUE_ACTION_DECODE = 2;
	
	private String paramName = null;
	/**
	 * One of the VALUE_ACTION_ constants; objects built with the no-argument constructor keep
	 * "unchanged" until readObject runs.
	 */
	private int valueAction = VALUE_ACTION_UNCHANGED;
	
	public ProxySnifferVarAssignerRequestContentItemEncDec() {
	}
	
	/**
	 * reorderedValue goes to the base class as its third argument, the slot that the handler's
	 * conversion fills from getRecordedValue.
	 */
	public ProxySnifferVarAssignerRequestContentItemEncDec(String varName, long dataRecordId, String reorderedValue, String paramName, int valueAction) {
		super(varName, dataRecordId, reorderedValue);
		this.paramName = new String(paramName);
		this.valueAction = valueAction;
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_ITEM_ENCDEC;
	}
	
	public String getUniqueKey() {
		// The key leaves out the value action. Two assigners for the same variable, record and
		// parameter that differ only in action share one key, and the handler keeps the first.
		return getVarName() + ":" + getDataRecordId() + ":" + getAssignerType() + ":" + paramName;
	}
	
	public String getParamName() {
		return paramName;
	}
	
	public int getValueAction() {
		return valueAction;
	}
	
	/**
	 * Maps the three action ids to display words; any other number, for example 3, gives "???".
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
	
	public void writeObject(DataOutputStream stream) throws IOException
    {        
    	super.writeObject(stream);
    	ObjectTransfer.writeObjectString(stream, paramName);    	
    	stream.writeInt(valueAction);    	    	
    }
	
	public void readObject(DataInputStream stream) throws IOException
    {
		super.readObject(stream);    	
    	paramName = ObjectTransfer.readObjectString(stream);    	
    	valueAction = stream.readInt();    	    	
    }
}
