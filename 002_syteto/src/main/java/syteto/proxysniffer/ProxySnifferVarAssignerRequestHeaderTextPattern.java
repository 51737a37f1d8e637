/*
 * Describes a header text pattern assignment: a replace text, an occurrence position and an encode
 * or decode action. writeObject and readObject carry the base fields, then the text, the position
 * and the action, in that order.
 */
package syteto.proxysniffer;

import syteto.utils.Base64Encoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProxySnifferVarAssignerRequestHeaderTextPattern extends ProxySnifferVarAssignerDataInstance
{	
	public static final int VALUE_ACTION_UNCHANGED = 0;
	public static final int VALUE_ACTION_ENCODE = 1;
	public static final int VALUE_ACTION_DECODE = 2;
	
	/**
	 * Objects built with the no-argument constructor hold "" and 0 until readObject replaces them.
	 */
	private String replaceText = "";
	private int replaceOccurrencePosition = 0;
	private int valueAction = VALUE_ACTION_UNCHANGED;

	public ProxySnifferVarAssignerRequestHeaderTextPattern() {
	}
	
	public ProxySnifferVarAssignerRequestHeaderTextPattern(String varName, long dataRecordId, String reorderedValue, 
			String replaceText, int replaceOccurrencePosition, int valueAction) {
		super(varName, dataRecordId, reorderedValue);
		
		// Unlike the header assigner, this constructor keeps the text and position
		// unconditionally.
		this.replaceText = new String(replaceText);
		this.replaceOccurrencePosition = replaceOccurrencePosition;
		
		this.valueAction = valueAction;
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_HTTP_REQUEST_HEADER_TEXT_PATTERN;
	}
	
	public String getUniqueKey() {
		// The key holds the Base64Encoder form of the text and the position but not the value
		// action, so assigners that differ only in action collide in the handler.
		return getVarName() + ":" + getDataRecordId() + ":" + getAssignerType() + ":" + Base64Encoder.encode(replaceText) + ":" + replaceOccurrencePosition;
	}
	
	public String getReplaceText() {
		return replaceText;
	}	
	
	public int getReplaceOccurrencePosition() {
		return replaceOccurrencePosition;
	}
	
	public int getValueAction() {
		return valueAction;
	}
	
	public void writeObject(DataOutputStream stream) throws IOException
    {        
    	super.writeObject(stream);    	
    	ObjectTransfer.writeObjectString(stream, replaceText);    	
    	stream.writeInt(replaceOccurrencePosition);
    	stream.writeInt(valueAction);
    }
	
	public void readObject(DataInputStream stream) throws IOException
    {
		super.readObject(stream);    	    	
    	replaceText = ObjectTransfer.readObjectString(stream);    	    	
    	replaceOccurrencePosition = stream.readInt();
    	valueAction = stream.readInt();
    }
}
