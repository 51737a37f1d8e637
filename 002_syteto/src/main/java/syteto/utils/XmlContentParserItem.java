package syteto.utils;

import com.velvino.xml.Node;

/**
 * Class defining the items composing the item list of the XmlContentParser.
 */
public class XmlContentParserItem {
	private String xmlPath = null;
	/**
	 * -1 marks an unset count. walkTree always assigns 1 or more.
	 */
	private int occurrenceCount = -1;
	private Node node = null;
	/**
	 * Null for items describing a node itself. It is set only on copies made by findValue for
	 * attribute matches.
	 */
	private String attributeName = null;
	
	/**
	 * Constructor of the content parser's item
	 * @param xmlPath The complete path of hierarchical directed tag names, e.g. &lt;note&gt;&lt;from&gt;
	 * @param occurrenceCount The occurrence count, in general starting by one for the first occurrence
	 * @param node The address to the node in the Small XML parser's node structure 
	 */
	XmlContentParserItem(String xmlPath,int occurrenceCount,Node node) {
		this.xmlPath = xmlPath;
		this.occurrenceCount = occurrenceCount;
		this.node = node;
	}
	/**
	 * Copy constructor of the content parser's item.
	 * @param xmlItem The xmlContentParserItem to copy
	 */
	XmlContentParserItem(XmlContentParserItem xmlItem) {
		if(xmlItem.getXmlPath() != null) {
			this.xmlPath = new String(xmlItem.getXmlPath()); 
		}
		this.occurrenceCount = xmlItem.getOccurrenceCount();
		// The node reference is shared, not copied, so edits through either item change the same
		// parsed tree.
		this.node = xmlItem.getNode();
		if(xmlItem.getAttributeName() != null) {
			this.attributeName = new String(xmlItem.getAttributeName());
		}
	}
	
	/**
	 * Setter for the attribute name of the item
	 * @param attributeName
	 */
	void setAttributeName(String attributeName) {
		// Requires a non-null name, because new String(null) throws NullPointerException.
		this.attributeName = new String(attributeName);
	}
	/**
	 * Get the xmlPath of the tag node, could be more as one level
	 * @return XmlPath of the selected tag node
	 */
	public String getXmlPath() {
		return xmlPath;
	}
	/**
	 * Get occurrence count of the key listed in this item
	 * @return occurrence count of the key
	 */
	public int getOccurrenceCount() {
		return occurrenceCount;
	}
	
	/**
	 * Get the attributename of the Item if existing
	 * @return The attributename of the item
	 */
	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * Get the node address of the tagnode as Node in the SmallXMLParser's tree
	 * @return node-reference of the node found, see SmallXMLParser
	 */
	public Node getNode() {
		return node;
	}
}
