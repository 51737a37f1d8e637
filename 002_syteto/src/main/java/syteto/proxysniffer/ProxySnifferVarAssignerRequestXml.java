/*
 * Describes assigning a variable to an XML element or attribute in a request, chosen by a path, an
 * occurrence count and an optional attribute name. The whole value or one occurrence of a replace
 * text can be assigned, with an encode or decode action. The key lowercases the path and the
 * attribute name. findMatchTextIndex repeats the shared occurrence search, and writeObject and
 * readObject carry the fields in declaration order after the base fields.
 */
package syteto.proxysniffer;

import syteto.utils.Base64Encoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProxySnifferVarAssignerRequestXml extends ProxySnifferVarAssignerDataInstance
{	
	public static final int ASSIGN_METHOD_FULL = 1;
	public static final int ASSIGN_METHOD_PATTERN = 2;
	
	public static final int VALUE_ACTION_UNCHANGED = 0;
	public static final int VALUE_ACTION_ENCODE = 1;
	public static final int VALUE_ACTION_DECODE = 2;
	
	private String xmlPath = null;
	/**
	 * Holds -1 until the full constructor or readObject sets it.
	 */
	private int occurrenceCount = -1;
	/**
	 * Null means the element itself is assigned; assignAttribute reports whether a name is
	 * present.
	 */
	private String attributeName = null;
	private int assignMethod = ASSIGN_METHOD_FULL;
	private String replaceText = "";
	private int replaceOccurrencePosition = 0;
	private int valueAction = VALUE_ACTION_UNCHANGED;

	public ProxySnifferVarAssignerRequestXml() {
	}
	
	public ProxySnifferVarAssignerRequestXml(String varName, long dataRecordId, String reorderedValue, 
			String xmlPath, int occurrenceCount, String attributeName, int assignMethod, String replaceText, int replaceOccurrencePosition, int valueAction) {
		super(varName, dataRecordId, reorderedValue);
		
		this.xmlPath = new String(xmlPath);
		this.occurrenceCount = occurrenceCount;
		// A null attribute name stays null instead of being copied, which keeps the element case
		// apart.
		if(attributeName != null) this.attributeName = new String(attributeName);
		this.assignMethod = assignMethod;
		if(replaceText == null) replaceText = "";
		// As in the header assigner, only the pattern method keeps the replace text and position;
		// otherwise they stay "" and 0.
		if(assignMethod == ASSIGN_METHOD_PATTERN) {
			this.replaceText = new String(replaceText);
			this.replaceOccurrencePosition = replaceOccurrencePosition;
		}
		this.valueAction = valueAction;
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_HTTP_REQUEST_XML;
	}
	
	public String getUniqueKey() {
		// The path is lowercased only in the key, so "/Order/Id" and "/order/id" collide there
		// while the stored path keeps its case.
		String key = getVarName() + ":" + getDataRecordId() + ":" + getAssignerType() + ":" + xmlPath.toLowerCase() + ":" + occurrenceCount;
		// The attribute segment appears only when an attribute is set, so element keys have one
		// segment fewer; the value action is never part of the key.
		if(attributeName != null) key += ":" + attributeName.toLowerCase();
		key += ":" + assignMethod + ":" + Base64Encoder.encode(replaceText) + ":" + replaceOccurrencePosition;
		return key;
	}
	
	public String getXmlPath() {
		return xmlPath;
	}	
	
	public int getOccurrenceCount() {
		return occurrenceCount;
	}
	
	public boolean assignAttribute() {
		return attributeName != null;
	}
	
	public String getAttributeName() {
		return attributeName;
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
    	ObjectTransfer.writeObjectString(stream, xmlPath);
    	stream.writeInt(occurrenceCount);
    	ObjectTransfer.writeObjectString(stream, attributeName);
    	stream.writeInt(assignMethod);
    	ObjectTransfer.writeObjectString(stream, replaceText);    	
    	stream.writeInt(replaceOccurrencePosition);
    	stream.writeInt(valueAction);
    }
	
	public void readObject(DataInputStream stream) throws IOException
    {
		super.readObject(stream);    	
    	xmlPath = ObjectTransfer.readObjectString(stream);
    	occurrenceCount = stream.readInt();
    	attributeName = ObjectTransfer.readObjectString(stream);
    	assignMethod = stream.readInt();
    	replaceText = ObjectTransfer.readObjectString(stream);    	
    	replaceOccurrencePosition = stream.readInt();
    	valueAction = stream.readInt();
    }
	
	/**
	 * Same search as the header assigner. "a;b;a;b" with "a" gives 2 for position 0 (a count), 4
	 * for position 2, and -1 for position 3.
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
