/*
 * Describes assigning a variable by replacing a chosen occurrence of a text inside a request file.
 * It also provides findMatchTextIndex, a non-overlapping search that finds the n-th occurrence or,
 * for position 0, counts all occurrences. The binary form is the base fields, then the replace
 * text and the position.
 */
package syteto.proxysniffer;

import syteto.utils.Base64Encoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProxySnifferVarAssignerRequestFileTextPattern extends ProxySnifferVarAssignerDataInstance
{	
	/**
	 * Occurrence position 0 stands for every occurrence rather than a single one.
	 */
	public final static int REPLACE_OCCURENCE_ALL = 0;
	
	private String replaceText = null;
	private int replaceOccurrencePosition = -1;
	
	public ProxySnifferVarAssignerRequestFileTextPattern() {
	}
	
	public ProxySnifferVarAssignerRequestFileTextPattern(String varName, long dataRecordId, String reorderedValue, String replaceText, int replaceOccurrencePosition) {
		super(varName, dataRecordId, reorderedValue);
		this.replaceText = new String(replaceText);
		this.replaceOccurrencePosition = replaceOccurrencePosition;
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_HTTP_REQUEST_FILE_TEXT_PATTERN;
	}
	
	public String getUniqueKey() {
		// The replace text enters the key through Base64Encoder rather than as it stands. The
		// position is part of the key too, so different occurrences of the same text become
		// separate entries.
		return getVarName() + ":" + getDataRecordId() + ":" + getAssignerType() + ":" + Base64Encoder.encode(replaceText) + ":" + replaceOccurrencePosition;
	}
	
	public String getReplaceText() {
		return replaceText;
	}
	
	public int getReplaceOccurrencePosition() {
		return replaceOccurrencePosition;
	}	
	
	public void writeObject(DataOutputStream stream) throws IOException
    {        
    	super.writeObject(stream);    	
    	ObjectTransfer.writeObjectString(stream, replaceText);    	    	
    	stream.writeInt(replaceOccurrencePosition);    	    	    	
    }
	
	public void readObject(DataInputStream stream) throws IOException
    {
		super.readObject(stream);    	    	
    	replaceText = ObjectTransfer.readObjectString(stream);    	    	
    	replaceOccurrencePosition = stream.readInt();    	    	
    }
	
	/**
	 * Null or empty texts and negative positions all give -1.
	 */
	public static int findMatchTextIndex(String valueText, String matchText, int matchOccurrencePosition) {
		
		if(valueText == null || matchText == null || matchOccurrencePosition < 0) return -1;
		
		if(valueText.length() == 0 || matchText.length() == 0) return -1;
		
		int foundCount = 0;
		int foundIndex = 0;
		
		// Each later search starts at the end of the previous match, so matches never overlap:
		// "aaaa" searched for "aa" counts 2, not 3.
		foundIndex = valueText.indexOf(matchText);
		
		while(foundIndex >= 0)
		{			
			// For position 2 on "x-y-x-y" with "x", the hit at 0 counts 1, the hit at 4 counts 2,
			// and 4 is returned. Position 0 never equals an incremented count, so the loop then
			// runs through the whole text.
			if(++foundCount == matchOccurrencePosition) return foundIndex;
			
			foundIndex = valueText.indexOf(matchText, foundIndex + matchText.length());
		}
		
		if(foundCount == 0) return -1; // No match in general
		
		// With position 0 on "x-y-x-y" and "x", the result is 2, which is a count rather than an
		// index.
		if(matchOccurrencePosition == REPLACE_OCCURENCE_ALL) { // Replace all encountered
			return foundCount;
		}
		
		if(foundCount < matchOccurrencePosition) return -1; // Number of occurrences not reached
				
		return foundIndex;
	}
	
	/**
	 * Command-line trial: the arguments are the text, the search text and the position, and the
	 * result is printed. Fewer than three arguments, or a third one that is not a number, throws.
	 */
	public static void main(String args[]) {
		int matchIndex = findMatchTextIndex(args[0], args[1], Integer.valueOf(args[2]));
		System.out.println(matchIndex);
	}
}
