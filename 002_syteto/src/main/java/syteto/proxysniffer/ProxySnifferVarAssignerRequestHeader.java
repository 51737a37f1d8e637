/*
 * Describes assigning a variable to an HTTP request header field, either its whole value or one
 * occurrence of a text inside it, with an optional encode or decode action. fieldNameInBlackList
 * checks a name against a fixed list, ignoring case. findMatchTextIndex repeats the occurrence
 * search of the file pattern class. The binary form is the base fields, then field name, assign
 * method, replace text, position and action, and readObject reads them back in the same order.
 */
package syteto.proxysniffer;

import syteto.utils.Base64Encoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProxySnifferVarAssignerRequestHeader extends ProxySnifferVarAssignerDataInstance
{	
	/**
	 * Compared with equalsIgnoreCase, so "content-type" matches the "Content-Type" entry.
	 */
	private static final String[] FIELD_NAME_BLACKLIST = new String[] {
		"Accept",
		"Accept-Encoding",
		"Authorization",
		"Cache-Control",
		"Connection",
		"Content-Length",
		"Content-Type",
		"Cookie",
		"Etag",
		"Host",
		"If-Modified-Since",
		"Keep-Alive",
		"Pragma",
		"Proxy-Authorization",
		"Proxy-Connection",
		"Referer",
	};
	
	public static final int ASSIGN_METHOD_FULL = 1;
	public static final int ASSIGN_METHOD_PATTERN = 2;
	
	public static final int VALUE_ACTION_UNCHANGED = 0;
	public static final int VALUE_ACTION_ENCODE = 1;
	public static final int VALUE_ACTION_DECODE = 2;
	
	private String fieldName = null;
	private int assignMethod = ASSIGN_METHOD_FULL;
	/**
	 * Stays "" and 0 (below) unless the constructor receives ASSIGN_METHOD_PATTERN.
	 */
	private String replaceText = "";
	private int replaceOccurrencePosition = 0;
	private int valueAction = VALUE_ACTION_UNCHANGED;

	public ProxySnifferVarAssignerRequestHeader() {
	}
	
	public ProxySnifferVarAssignerRequestHeader(String varName, long dataRecordId, String reorderedValue, 
			String fieldName, int assignMethod, String replaceText, int replaceOccurrencePosition, int valueAction) {
		super(varName, dataRecordId, reorderedValue);
		
		this.fieldName = new String(fieldName);
		this.assignMethod = assignMethod;
		// Null becomes "" before the copy below, because new String(null) would throw.
		if(replaceText == null) replaceText = "";
		// Only the pattern method keeps the replace text and position. For the full method they
		// stay "" and 0, so all full-value assigners for one variable, record and field share a
		// key, whatever was passed.
		if(assignMethod == ASSIGN_METHOD_PATTERN) {
			this.replaceText = new String(replaceText);
			this.replaceOccurrencePosition = replaceOccurrencePosition;
		}
		this.valueAction = valueAction;
	}
	
	/**
	 * Returns false for null, since equalsIgnoreCase(null) is false.
	 */
	public static boolean fieldNameInBlackList(String fieldName) {
		for(int i = 0; i < FIELD_NAME_BLACKLIST.length; i++) {
			if(FIELD_NAME_BLACKLIST[i].equalsIgnoreCase(fieldName))
				return true;
		}
		return false;
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_HTTP_REQUEST_HEADER;
	}
	
	public String getUniqueKey() {
		// fieldName enters the key as given, so "Accept-Language" and "accept-language" are
		// separate keys even though the blacklist ignores case. The value action is not part of
		// the key.
		return getVarName() + ":" + getDataRecordId() + ":" + getAssignerType() + ":" + fieldName + ":" + assignMethod + ":" + Base64Encoder.encode(replaceText) + ":" + replaceOccurrencePosition;
	}
	
	public String getFieldName() {
		return fieldName;
	}
	
	public int getAssignMethod() {
		return assignMethod;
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
    	ObjectTransfer.writeObjectString(stream, fieldName);
    	stream.writeInt(assignMethod);
    	ObjectTransfer.writeObjectString(stream, replaceText);    	
    	stream.writeInt(replaceOccurrencePosition);
    	stream.writeInt(valueAction);
    }
	
	public void readObject(DataInputStream stream) throws IOException
    {
		super.readObject(stream);    	
    	fieldName = ObjectTransfer.readObjectString(stream);
    	assignMethod = stream.readInt();
    	replaceText = ObjectTransfer.readObjectString(stream);    	
    	replaceOccurrencePosition = stream.readInt();
    	valueAction = stream.readInt();
    }
	
	/**
	 * Same rules as the file text pattern search, with 0 meaning count all through that class's
	 * constant; "a;b;a" with "a" and position 0 gives 2, and with position 2 gives 4.
	 */
	public static int findMatchTextIndex(String valueText, String matchText, int matchOccurrencePosition) {
		
		if(valueText == null || matchText == null || matchOccurrencePosition < 0) return -1;
		
		if(valueText.length() == 0 || matchText.length() == 0) return -1;
		
		int foundCount = 0;
		int foundIndex = 0;
		
		foundIndex = valueText.indexOf(matchText);
		
		while(foundIndex >= 0)
		{			
			if(++foundCount == matchOccurrencePosition) return foundIndex;
			
			foundIndex = valueText.indexOf(matchText, foundIndex + matchText.length());
		}
		
		if(foundCount == 0) return -1; // No match in general
		
		if(matchOccurrencePosition == ProxySnifferVarAssignerRequestFileTextPattern.REPLACE_OCCURENCE_ALL) { // Replace all encountered
			return foundCount;
		}
		
		if(foundCount < matchOccurrencePosition) return -1; // Number of occurrences not reached
				
		return foundIndex;
	}
}
