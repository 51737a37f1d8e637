/*
 * Holds the settings of one text-line-pattern assigner and carries them through a binary stream.
 * The pattern, its position, the line offset, the delimiters and the token number are set by the
 * constructor or by readObject, and are only read through getters after that. getUniqueKey joins
 * all of them into one key separated by ':'.
 */
package syteto.proxysniffer;

import syteto.utils.Base64Encoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 11 assigner: replaces the nth token of a request content line, found by a text pattern and
 * a line offset from the line that holds it (see syteto.utils.TextLineTokenAssignerItem).
 */
public class ProxySnifferVarAssignerRequestContentTextLinePattern extends ProxySnifferVarAssignerDataInstance
{	
	private int searchPatternPosition = 0;
	private String searchPattern = null;
	private int varAssignLineOffset = 0;
	private String delimiterChars = null;
	private int tokenNumber = 0;
	
	public ProxySnifferVarAssignerRequestContentTextLinePattern() {
	}
	
	/**
	 * searchPattern and delimiterChars must not be null, since new String(null) throws a
	 * NullPointerException.
	 */
	public ProxySnifferVarAssignerRequestContentTextLinePattern(String varName, long dataRecordId, String reorderedValue,
			int searchPatternPosition, String searchPattern, int varAssignLineOffset, String delimiterChars, int tokenNumber) {
		super(varName, dataRecordId, reorderedValue);
		this.searchPatternPosition = searchPatternPosition;
		this.searchPattern = new String(searchPattern);
		this.varAssignLineOffset = varAssignLineOffset;
		this.delimiterChars = new String(delimiterChars);
		this.tokenNumber = tokenNumber;
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_LINE_PATTERN;
	}
	
	/**
	 * The pattern and the delimiters go into the key Base64-encoded, so their free text is not
	 * joined raw with the ':' separators. Every field takes part, so changing any one setting
	 * gives a different key.
	 */
	public String getUniqueKey() {
		return getVarName() + ":" + getDataRecordId() + ":" + getAssignerType() + ":" + searchPatternPosition + ":" + Base64Encoder.encode(searchPattern) + ":" + varAssignLineOffset + ":" + Base64Encoder.encode(delimiterChars) + ":" + tokenNumber;
	}
	
	public int getSearchPatternPosition() {
		return searchPatternPosition;
	}
	
	public String getSearchPattern() {
		return searchPattern;
	}
	
	public int getVarAssignLineOffset() {
		return varAssignLineOffset;
	}
	
	public String getDelimiterChars() {
		return delimiterChars;
	}
	
	public int getTokenNumber() {
		return tokenNumber;
	}
	
	/**
	 * After the superclass fields, readObject must read in this same order and string form (binary
	 * for the pattern, plain for the delimiters), or each later field is read from the wrong
	 * bytes.
	 */
	public void writeObject(DataOutputStream stream) throws IOException
    {        
    	super.writeObject(stream);
    	stream.writeInt(searchPatternPosition);
    	ObjectTransfer.writeObjectStringBinary(stream, searchPattern);
    	stream.writeInt(varAssignLineOffset);
    	ObjectTransfer.writeObjectString(stream, delimiterChars);
    	stream.writeInt(tokenNumber);
    }
	
	public void readObject(DataInputStream stream) throws IOException
    {
		super.readObject(stream);    	
    	searchPatternPosition = stream.readInt();
    	searchPattern = ObjectTransfer.readObjectStringBinary(stream);
    	varAssignLineOffset = stream.readInt();
    	delimiterChars = ObjectTransfer.readObjectString(stream);
    	tokenNumber = stream.readInt();
    }
}
