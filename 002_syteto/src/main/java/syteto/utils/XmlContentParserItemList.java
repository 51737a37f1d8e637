package syteto.utils;

import com.velvino.xml.Attribute;
import com.velvino.xml.TagNode;

import java.util.HashMap;

/**
 * HashMap of XmlContentParserItems collecting the items of the XML-Parser. 
 */
class XmlContentParserItemList extends HashMap {
	
	/**
	 * Add item to the HashMap with "xmlPath:occurrence" as the key
	 * @param xmlItem Xml-value content set to store
	 */
	void addItem(XmlContentParserItem xmlItem) {
		// The key is path + ":" + occurrence, e.g. "<note><from>:2". A second item with the same
		// key replaces the first; walkTree's per-path counter keeps keys unique. A colon inside
		// tag names, as in "<D:prop>:1", does not clash, because the path always ends with '>' and
		// the occurrence follows it.
		super.put(xmlItem.getXmlPath() + ":" + xmlItem.getOccurrenceCount(),xmlItem);
	}

	/**
	 * @param xmlPath The xml-path part of the key
	 * @param occurrenceCount The number of the path occurrence (mostly 1,2,3,...)
	 * @return String containing the node value as found in the content by the xmlPath
	 */
	String getNodeValue(String xmlPath,int occurrenceCount) {
		// An unknown path or occurrence returns null rather than throwing.
		Object o = get(xmlPath + ":" + occurrenceCount);
		if(o == null) {
			return null;
		}
		return ((XmlContentParserItem) o).getNode().getText();  
	}
	
	/**
	 * @param xmlPath The xml-path part of the key
	 * @param occurrenceCount The number of the path occurrence (mostly 1,2,3,...)
	 * @param newNodeValue The new node value
	 */
	void setNodeValue(String xmlPath,int occurrenceCount,String newNodeValue) {
		Object o = get(xmlPath + ":" + occurrenceCount);
		if(o == null) {
			// A missing node is ignored silently.
			return;
		}
		((XmlContentParserItem) o).getNode().setText(newNodeValue);
	}

	/**
	 * Get the value of the attribute [attributeName] of the tag node indicated by xmlPath and occurrenceCount
	 * @param xmlPath The xml-path part of the key
	 * @param occurrenceCount The number of the path occurrence (mostly 1,2,3,...)
	 * @param attributeName The name of the attribute to be found and its value to be extracted
	 * @return String containing node's attribute value, or null if not found
	 */
	String getAttributeValue(String xmlPath,int occurrenceCount,String attributeName) {
		Object o = get(xmlPath + ":" + occurrenceCount);
		if(o == null) {
			return null;
		}
		// Assumes the node is a TagNode. An attribute that is not present returns null.
		Attribute attribute = ((com.velvino.xml.TagNode) ((XmlContentParserItem) o).getNode()).findAttribute(attributeName);
		if(attribute == null) {
			return null;
		}
		return attribute.getValue();
	}
	
	/**
	 * Set the value of the attribute [attributeName] of the tag node indicated by xmlPath and occurrenceCount
	 * @param xmlPath The xml-path part of the key
	 * @param occurrenceCount The number of the path occurrence (mostly 1,2,3,...)
	 * @param attributeName The name of the attribute to be found and its value to be set
	 * @param attributeValue The new value
	 */
	void setAttributeValue(String xmlPath,int occurrenceCount,String attributeName,String attributeValue) {
		Object o = get(xmlPath + ":" + occurrenceCount);
		if(o == null) {
			return;
		}
		XmlContentParserItem item = (XmlContentParserItem) o;
		// Only an existing attribute is changed. A missing one is not added, so the call then does
		// nothing.
		Attribute attribute = ((com.velvino.xml.TagNode) item.getNode()).findAttribute(attributeName);
		if(attribute == null) {
			return;
		}
		attribute.setValue(attributeValue);
		((com.velvino.xml.TagNode) item.getNode()).resetAttributeParsing();
	}

}
