package syteto.utils;

import com.velvino.xml.Attribute;
import com.velvino.xml.Node;
import com.velvino.xml.SmallXMLParser;
import com.velvino.xml.TagNode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Simple wrapper class for the 'Small XML Parser' library.
 * <p>
 * The simplified & extended functionality of this class allows to access a single XML node (= XML-path) from a XML content string
 * by referencing it by its full(!) path starting from the document root level
 * having the occurrence number as index. The occurrence number counts from one for
 * each distinct path, so 'occurrenceCount=1' addresses the first node found for a path.
 * The item list stores all nodes found as XmlContentParserItem with their
 * complete xml-path: "&lt;tag1&gt;&lt;tag2&gt;&lt;tag3&gt;", an occurrence index number (1..n), and the node itself.
 * <p>
 * Valid paths of XML example below are:
 * <ul>
 * <li>&lt;note&gt; : for the node (tagname) note</li>
 * <li>&lt;note&gt;&lt;from&gt; : for the node (tagname) from, inclusive it's parent-node note</li>
 * <li>&lt;note&gt;&lt;to&gt; : for the node (tagname) to, inclusive it's parent-node note</li>
 * <li>&lt;note&gt;&lt;message&gt; : for the node (tagname) message, inclusive it's parent-node note</li>
 * </ul>
 * <pre>
 * &lt;?xml version="1.0" encoding="ISO-8859-1"?&gt;
 * &lt;note&gt;
 *   &lt;from&gt;Sender&lt;/from&gt;
 *   &lt;to&gt;Recipient&lt;/to&gt;
 *   &lt;subject/&gt;
 *   &lt;message&gt;
 *     This is the message to be sent to the user
 *   &lt;/message&gt;
 * &lt;/note&gt;
 * </pre>
 * Each tag name in the path is enclosed in '&lt;' and '&gt;'; the path ends with
 * the tag name of the node to be addressed.
 */
public class XmlContentParser {
    
	private SmallXMLParser xmlParser = null;
	/**
	 * Counts the nodes seen so far for each path. The stored value is the occurrence number last
	 * handed out for that path.
	 */
	private HashMap xmlKeyMap = new HashMap();                     // <String> key = "<tag><tag>..." <Integer> = counted occurrence
	private XmlContentParserItemList parserItemList = new XmlContentParserItemList();  
	
	/**
	 *  Constructor of the XmlContentParser
	 *  @param xml String containing the complete XML content
	 *  @param log log for errors, or null to print them to the console
	 */
    public XmlContentParser(String xml,LogVector log) {
        // With null content no parser is created and the item list stays empty, so every lookup
        // returns null.
        if(xml == null) {
        	return;
        }
        // Parse errors are logged rather than thrown. If walkTree fails part way, only the nodes
        // already visited can be looked up.
        try {
	    	xmlParser = new SmallXMLParser(xml);
        	walkTree(xmlParser.getRootNode(),"");
        } catch(Exception e) {
        	if(log != null) {
        		log.log(e);
        	} else {
        		e.printStackTrace();
        	}
        }
    }
    /**
     *  Constructor of the XmlContentParser
     *  @param testurl Test URL whose content string contains the complete XML content
     *  @param log log for errors, or null to print them to the console
     */
    public XmlContentParser(HttpTestURL testurl,LogVector log) {
    	// Same handling as the String constructor, using the test URL's content string.
    	String xml = testurl.getContentString();
        if(xml == null) {
        	return;
        }
        try {
        	xmlParser = new SmallXMLParser(xml);
        	walkTree(xmlParser.getRootNode(),"");        	
        } catch(Exception e) {
        	if(log != null) {
        		log.log(e);
        	} else {
        		e.printStackTrace();
        	}
        }
    }

    /**
     *  Method to follow the XML tree by recursively walking down its nodes
     *  @param child (Node) Current node, starting with the root node
     *  @param parentPath String containing the path of the parent's node
     */
    private void walkTree(Node child,String parentPath) {
    	// Paths join tag names from the root down, e.g. a root note with child from gives
    	// "<note><from>".
    	String myPath = parentPath + "<" + child.getName() + ">"; 
        // lookup up & count the occurrences
    	int occurrence = -1;
    	// Occurrences are counted per full path across the whole document, in depth-first document
    	// order. Under <r>, two <a> elements each holding one <b> yield "<r><a>" 1 and 2 and
    	// "<r><a><b>" 1 and 2. So the second b is occurrence 2 even though it is the first b in
    	// its own parent.
    	Object o1 = xmlKeyMap.get(myPath);
    	if(o1 == null) {
    		occurrence = 1;
        	xmlKeyMap.put(myPath,new Integer(occurrence));
    	} else {
    		occurrence = (int) ((Integer) o1);
    		++occurrence;
        	xmlKeyMap.put(myPath,new Integer(occurrence));
    	}
    	// create an instance of the item and add it to the list
    	XmlContentParserItem item = new XmlContentParserItem(myPath,occurrence,child);
    	// The item is recorded before its children are walked, so a parent's path and occurrence
    	// exist even if a child's walk throws.
    	parserItemList.addItem(item);
        // walk recursively through the child-nodes (if any found)
        ArrayList nodes = child.getChildNodes();
        for(int i = 0; i < nodes.size(); i++) {
        	walkTree((Node) nodes.get(i),myPath);
        }
    }
    
    /**
     * Get value of a node for a given xml-path
     * @param xmlPath
     * @param occurrence
     * @return String containing the node's value
     */
    public String getNodeValue(String xmlPath,int occurrence) {
    	return parserItemList.getNodeValue(xmlPath,occurrence);
    }

    /**
     * Return the value token of a node for a given xml-path's node value
     * @param xmlPath The complete xmlpath
     * @param occurrence The occurrence count of the xml-path
     * @param tokenIdx The token index counted from one (1=first token)
     * @param delimiters String containing the delimiters, e.g. "," for comma delimited token
     * @param trimSpaces true or false to indicate to trim leading & trailing spaces or not
     * @return the token value, null if node does not exist or the token value does not exist
     */
    public String getNodeValueToken(String xmlPath,int occurrence,int tokenIdx,String delimiters,boolean trimSpaces) {
    	// Null is returned both for a missing node and for a missing token, and callers cannot
    	// tell the two apart.
    	String value = getNodeValue(xmlPath,occurrence);
    	if(value == null) {
    		return null;
    	}
		String token = Lib.extractTextToken(value,tokenIdx,delimiters);
		if(token == null) {
    		return null;
		}
		if(trimSpaces) {
			token = token.trim();
		}
		return token;
    }
    
    /**
     * Set value of a node for a given xml-path
     * @param xmlPath
     * @param occurrence
     * @param value
     */
    public void setNodeValue(String xmlPath,int occurrence,String value) {
    	parserItemList.setNodeValue(xmlPath,occurrence,value);
    }

    /**
     * Set node value pattern with regexp search and replace of a XML node's text
     * @param xmlPath
     * @param occurrence
     * @param regexpSearch
     * @param offset Start offset of the search/replace
     * @param replaceString
     */
    public void setNodeValuePattern(String xmlPath,int occurrence,String regexpSearch,int offset,String replaceString) {
    	// A null pattern or replacement, or a missing node, makes this a no-op. Nothing is
    	// created.
    	if(regexpSearch == null || replaceString == null) {
    		return;
    	}
    	String value = getNodeValue(xmlPath,occurrence);
    	if(value == null) {
    		return;
    	}
    	// The rewritten text is stored back through setNodeValue, so the change lands in the
    	// parsed tree and shows in getXMLAsText.
    	value = Lib.replaceTextPattern(value,regexpSearch,replaceString,offset);
    	setNodeValue(xmlPath,occurrence,value);
    }
    
    /**
     * Get value of an attribute for a node for a given xmlPath
     * @param xmlPath
     * @param occurrence
     * @param attributeName
     * @return String attribute-value or null if not available
     */
    public String getAttributeValue(String xmlPath,int occurrence,String attributeName) {
    	return parserItemList.getAttributeValue(xmlPath,occurrence,attributeName);
    }

    /**
     * Return the value token of an attribute's value for a given xml-path
     * @param xmlPath The complete xmlpath 
     * @param occurrence The occurrence count of the xml-path 
     * @param attributeName The name of the attribute
     * @param tokenIdx The token index counted from one (1=first token)
     * @param delimiters String containing the delimiters, e.g. "," for comma delimited token
     * @param trimSpaces true or false to indicate to trim leading & trailing spaces or not
     * @return the token value, null if node does not exist or the token value does not exist
     */
    public String getAttributeValueToken(String xmlPath,int occurrence,String attributeName,int tokenIdx,String delimiters,boolean trimSpaces) {
    	String value = getAttributeValue(xmlPath,occurrence,attributeName);
    	if(value == null) {
    		return null;
    	}
		String token = Lib.extractTextToken(value,tokenIdx,delimiters);
		if(token == null) {
    		return null;
		}
		if(trimSpaces) {
			token = token.trim();
		}
		return token;
    }
    
    /**
     * Set value of an attribute for a node for a given xmlPath and occurrence value 
     * @param xmlPath
     * @param occurrence
     * @param attributeName
     * @param attributeValue
     */
    public void setAttributeValue(String xmlPath,int occurrence,String attributeName,String attributeValue) {
    	parserItemList.setAttributeValue(xmlPath,occurrence,attributeName,attributeValue);
    }

    /**
     * Set attribute value pattern with regexp search and replace of a XML node's attribute's value
     * @param xmlPath
     * @param occurrence
     * @param attributeName
     * @param regexpSearch
     * @param offset
     * @param replaceString
     */
    public void setAttributeValuePattern(String xmlPath,int occurrence,String attributeName,String regexpSearch,int offset,String replaceString) {
    	if(regexpSearch == null || replaceString == null) {
    		return;
    	}
    	String value = getAttributeValue(xmlPath,occurrence,attributeName);
    	if(value == null) {
    		return;
    	}
    	value = Lib.replaceTextPattern(value,regexpSearch,replaceString,offset);
    	setAttributeValue(xmlPath,occurrence,attributeName,value);
    }
    
    /**
     * Find all occurrences of a given text by going through the complete item list's
     * node texts and attribute values to find all the nodes exactly matching this text.
     * 
     * @param text
     * @return XmlContentParserItem[] containing the items
     */
    public XmlContentParserItem[] findValue(String text) {
    	// Matching uses compareTo, so it is exact and case-sensitive. Results follow the HashMap's
    	// iteration order, not document order.
    	Vector vector = new Vector();
    	Object[] array = parserItemList.values().toArray();
    	// compare the node texts of all nodes
    	for(int i = 0; i < array.length; i++) {
    		XmlContentParserItem item = (XmlContentParserItem) array[i]; 
    		// A text match adds the stored item itself, whose attribute name is null.
    		if(item.getNode().getText() != null) {
    			if(item.getNode().getText().compareTo(text) == 0) {
    				// node text of the item equals
    				vector.addElement(item);
    			}	
    		}
    		// compare the attribute values
    		ArrayList children = ((com.velvino.xml.TagNode) item.getNode()).getAttributes();
    		for(int j = 0; j < children.size(); j++) {
    			Attribute attribute = (Attribute) children.get(j);
    			// Attributes without a name are skipped.
    			if(attribute.getName() != null) {
        			if(attribute.getValue() != null) {
        				if(attribute.getValue().compareTo(text) == 0) {
        					// attribute value of the item equals
        					XmlContentParserItem newItem = new XmlContentParserItem(item);
        					newItem.setAttributeName(attribute.getName());
        					vector.addElement(newItem);
        				}
        			}    				
    			}
    		}
    	}
    	XmlContentParserItem[] resultArray = new XmlContentParserItem[vector.size()]; 
    	for(int j = 0; j < vector.size(); j++) {
    		resultArray[j] = (XmlContentParserItem) vector.elementAt(j);
    	}
    	return resultArray;
    }
    
    /**
     * Transform the parsed document to a XML-Text content format
     * @return String containing the XML text
     */
    public String getXMLAsText() {
    	return xmlParser.getXMLAsText();
    }
    
    public static void main(String[] args) {
    	XmlContentParser xmlDocumentWrapper = null; 
    	try {
        	// read the file into a single string
			StringBuffer buffer = new StringBuffer();
    		// The file path comes from args[0].
    		BufferedReader in = new BufferedReader(new FileReader(args[0]));
    		String line = in.readLine();
    		while(line != null) {
    			// Lines are appended without their terminators, so line breaks inside text content
    			// are lost.
    			buffer.append(line);
    			line = in.readLine(); 
    		}
    		in.close();
    		// parse the document
    		xmlDocumentWrapper = new XmlContentParser(buffer.toString(),null);
    		// *** some actions on the parsed tree
			System.out.println("");
			System.out.println("Node Value = " + xmlDocumentWrapper.getNodeValue("<D:prop><D:lockdiscovery><D:activelock><D:locktoken><D:href>",1));
			System.out.println("Attribute Value = " + xmlDocumentWrapper.getAttributeValue("<D:prop>",1,"xmlns:D"));
			System.out.println("Attribute Value 2 = " + xmlDocumentWrapper.getAttributeValue("<D:prop><D:lockdiscovery><D:activelock><D:locktoken><D:href>",1,"order"));
			// ***			
			System.out.println("");
			System.out.println(xmlDocumentWrapper.getXMLAsText());
			System.out.println("");
			xmlDocumentWrapper.setNodeValuePattern("<D:prop><D:lockdiscovery><D:activelock><D:locktoken><D:href>",1,"o",3,"X");
			xmlDocumentWrapper.setAttributeValuePattern("<D:prop>",1,"xmlns:D","DAV",0,"DAV2");
			xmlDocumentWrapper.setAttributeValue("<D:prop><D:lockdiscovery><D:activelock><D:locktoken><D:href>",1,"order","down");
			System.out.println(xmlDocumentWrapper.getXMLAsText());
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
}
