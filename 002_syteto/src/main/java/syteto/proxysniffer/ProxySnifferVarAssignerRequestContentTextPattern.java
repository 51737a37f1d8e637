/*
 * Describes how a text fragment in request content is replaced and carries that through a binary
 * stream. The match lookup itself is handed on to ProxySnifferVarAssignerRequestFileTextPattern.
 */
package syteto.proxysniffer;

import syteto.utils.Base64Encoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 13 assigner: replaces a text fragment of the request content, at one occurrence position
 * or, with position 0, at all of them.
 */
public class ProxySnifferVarAssignerRequestContentTextPattern extends ProxySnifferVarAssignerDataInstance
{	
	private String replaceText = "";
	private int replaceOccurrencePosition = 0;

	public ProxySnifferVarAssignerRequestContentTextPattern() {
	}
	
	/**
	 * replaceText must not be null, because new String(null) throws a NullPointerException. The
	 * default constructor leaves it "" with position 0 until readObject fills them.
	 */
	public ProxySnifferVarAssignerRequestContentTextPattern(String varName, long dataRecordId, String reorderedValue, 
			String replaceText, int replaceOccurrencePosition) {
		super(varName, dataRecordId, reorderedValue);
		this.replaceText = new String(replaceText);
		this.replaceOccurrencePosition = replaceOccurrencePosition;
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_PATTERN;
	}
	
	/**
	 * The replace text is Base64-encoded so its characters are not joined raw with the ':'
	 * separators. The occurrence position is kept in the key, so positions 0 and 2 of one text
	 * give two different keys.
	 */
	public String getUniqueKey() {
		return getVarName() + ":" + getDataRecordId() + ":" + getAssignerType() + ":" + Base64Encoder.encode(replaceText) + ":" + replaceOccurrencePosition;
	}
	
	public String getReplaceText() {
		return replaceText;
	}	
	
	public int getReplaceOccurrencePosition() {
		return replaceOccurrencePosition;
	}
	
	/**
	 * After the superclass fields, readObject must read the binary replace text and then the int
	 * position, in this order.
	 */
	public void writeObject(DataOutputStream stream) throws IOException
    {        
    	super.writeObject(stream);    	
    	ObjectTransfer.writeObjectStringBinary(stream, replaceText);    	
    	stream.writeInt(replaceOccurrencePosition);
    }
	
	public void readObject(DataInputStream stream) throws IOException
    {
		super.readObject(stream);    	    	
    	replaceText = ObjectTransfer.readObjectStringBinary(stream);    	    	
    	replaceOccurrencePosition = stream.readInt();
    }
	
	/**
	 * Same as ProxySnifferVarAssignerRequestFileTextPattern.findMatchTextIndex: position 0 returns
	 * the match count.
	 */
	public static int findMatchTextIndex(String valueText, String matchText, int matchOccurrencePosition) {
		return ProxySnifferVarAssignerRequestFileTextPattern.findMatchTextIndex(valueText, matchText, matchOccurrencePosition);
	}
}
