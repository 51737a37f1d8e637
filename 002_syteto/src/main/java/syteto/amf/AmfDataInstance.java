package syteto.amf;

import java.util.Vector;

/**
 * One element of a parsed AMF message: a simple value (number, string, boolean, date, ...) or a
 * complex one (object, array, body) that holds child elements. Every element of a message section
 * (headers or bodies) has a unique id, counted in the order of the bytes. The bodies are
 * AmfBodyElements; the values are of a sibling class, so that the web admin's tree displays can tell
 * a body from a value by class.
 */
public abstract class AmfDataInstance
{
	// AMF0 type markers
	public static final int AMF0_NUMBER = 0;
	public static final int AMF0_BOOLEAN = 1;
	public static final int AMF0_STRING = 2;
	public static final int AMF0_OBJECT = 3;
	public static final int AMF0_NULL = 5;
	public static final int AMF0_UNDEFINED = 6;
	public static final int AMF0_REFERENCE = 7;
	public static final int AMF0_ECMA_ARRAY = 8;
	public static final int AMF0_STRICT_ARRAY = 10;
	public static final int AMF0_DATE = 11;
	public static final int AMF0_LONG_STRING = 12;
	public static final int AMF0_UNSUPPORTED = 13;
	public static final int AMF0_XML_DOCUMENT = 15;
	public static final int AMF0_TYPED_OBJECT = 16;

	// AMF3 type markers, offset by AMF3_BASE
	public static final int AMF3_BASE = 0x100;
	public static final int AMF3_UNDEFINED = AMF3_BASE + 0;
	public static final int AMF3_NULL = AMF3_BASE + 1;
	public static final int AMF3_FALSE = AMF3_BASE + 2;
	public static final int AMF3_TRUE = AMF3_BASE + 3;
	public static final int AMF3_INTEGER = AMF3_BASE + 4;
	public static final int AMF3_DOUBLE = AMF3_BASE + 5;
	public static final int AMF3_STRING = AMF3_BASE + 6;
	public static final int AMF3_XML_DOC = AMF3_BASE + 7;
	public static final int AMF3_DATE = AMF3_BASE + 8;
	public static final int AMF3_ARRAY = AMF3_BASE + 9;
	public static final int AMF3_OBJECT = AMF3_BASE + 10;
	public static final int AMF3_XML = AMF3_BASE + 11;
	public static final int AMF3_BYTE_ARRAY = AMF3_BASE + 12;
	public static final int AMF3_VECTOR_INT = AMF3_BASE + 13;
	public static final int AMF3_VECTOR_UINT = AMF3_BASE + 14;
	public static final int AMF3_VECTOR_DOUBLE = AMF3_BASE + 15;
	public static final int AMF3_VECTOR_OBJECT = AMF3_BASE + 16;
	public static final int AMF3_DICTIONARY = AMF3_BASE + 17;
	/** an object reference (AMF3) */
	public static final int AMF3_REFERENCE = AMF3_BASE + 0x7F;

	/** a message body or header, see AmfBodyElement */
	public static final int AMF_BODY = 0x200;

	private int id;
	private int dataType;
	private String simpleValue = null;
	private String className = null;
	/**
	 * childKeys and children are parallel lists with the same index. Both are null for a simple
	 * element, and duplicate keys are kept.
	 */
	private Vector childKeys = null;       // String per child: property name or array index
	private Vector children = null;        // AmfDataInstance per child
	private int startOffset = -1;          // bytes of the element in the message, -1 for the items of int, uint and double vectors
	private int endOffset = -1;

	protected AmfDataInstance(int dataType, int id)
	{
		this.dataType = dataType;
		this.id = id;
	}

	protected AmfDataInstance(int dataType, int id, String simpleValue)
	{
		this(dataType, id);
		this.simpleValue = simpleValue;
	}

	public int getId()
	{
		return id;
	}

	public int getDataType()
	{
		return dataType;
	}

	/**
	 * @return true for values without children (numbers, strings, booleans, dates, null, ...)
	 */
	public boolean isSimpleDataType()
	{
		// An element that was made complex stays complex even with no children.
		return children == null;
	}

	/**
	 * @return the value as text; "" for complex elements
	 */
	public String getSimpleValueAsString()
	{
		if (simpleValue == null)
			return "";
		return simpleValue;
	}

	/**
	 * @return the class name of a typed object, or null
	 */
	public String getClassName()
	{
		return className;
	}

	void setClassName(String className)
	{
		this.className = className;
	}

	void setByteRange(int startOffset, int endOffset)
	{
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/**
	 * @return the offset of the element's first byte (its type marker) in the message; for a body
	 *         or header, of its value, right after the length field; -1 if unknown
	 */
	public int getStartOffset()
	{
		return startOffset;
	}

	/**
	 * @return the offset after the element's last byte in the message, -1 if unknown
	 */
	public int getEndOffset()
	{
		return endOffset;
	}

	void makeComplex()
	{
		if (children == null) {
			children = new Vector();
			childKeys = new Vector();
		}
	}

	/**
	 * Adding a child makes a simple element complex.
	 */
	void addChild(String key, AmfDataInstance child)
	{
		makeComplex();
		childKeys.addElement(key);
		children.addElement(child);
	}

	/**
	 * @return the number of child elements (0 for simple elements)
	 */
	public int getChildCount()
	{
		return children == null ? 0 : children.size();
	}

	/**
	 * Valid only for 0 <= i < getChildCount(). A simple element has no child list at all.
	 */
	public AmfDataInstance getChild(int i)
	{
		return (AmfDataInstance) children.elementAt(i);
	}

	public String getChildKey(int i)
	{
		return (String) childKeys.elementAt(i);
	}

	/**
	 * Name of an AMF data type, as shown in the web admin's AMF trees.
	 */
	public static String dataTypeToString(int dataType)
	{
		switch (dataType) {
			case AMF0_NUMBER: return "Number";
			case AMF0_BOOLEAN: return "Boolean";
			case AMF0_STRING: return "String";
			case AMF0_OBJECT: return "Object";
			case AMF0_NULL: return "Null";
			case AMF0_UNDEFINED: return "Undefined";
			case AMF0_REFERENCE: return "Reference";
			case AMF0_ECMA_ARRAY: return "ECMA-Array";
			case AMF0_STRICT_ARRAY: return "Array";
			case AMF0_DATE: return "Date";
			case AMF0_LONG_STRING: return "Long-String";
			case AMF0_UNSUPPORTED: return "Unsupported";
			case AMF0_XML_DOCUMENT: return "XML-Document";
			case AMF0_TYPED_OBJECT: return "Typed-Object";
			case AMF3_UNDEFINED: return "AMF3-Undefined";
			case AMF3_NULL: return "AMF3-Null";
			case AMF3_FALSE:
			// True and false share one name. The simple value tells them apart.
			case AMF3_TRUE: return "AMF3-Boolean";
			case AMF3_INTEGER: return "AMF3-Integer";
			case AMF3_DOUBLE: return "AMF3-Double";
			case AMF3_STRING: return "AMF3-String";
			case AMF3_XML_DOC: return "AMF3-XML-Document";
			case AMF3_DATE: return "AMF3-Date";
			case AMF3_ARRAY: return "AMF3-Array";
			case AMF3_OBJECT: return "AMF3-Object";
			case AMF3_XML: return "AMF3-XML";
			case AMF3_BYTE_ARRAY: return "AMF3-ByteArray";
			case AMF3_VECTOR_INT: return "AMF3-Vector-int";
			case AMF3_VECTOR_UINT: return "AMF3-Vector-uint";
			case AMF3_VECTOR_DOUBLE: return "AMF3-Vector-Number";
			case AMF3_VECTOR_OBJECT: return "AMF3-Vector-Object";
			case AMF3_DICTIONARY: return "AMF3-Dictionary";
			case AMF3_REFERENCE: return "AMF3-Reference";
			case AMF_BODY: return "Body";
		}
		// An unknown type gives, for example, "Type-4".
		return "Type-" + dataType;
	}

	/**
	 * Joins the keys of a tree path (a Vector of Strings, from the body down to the element) into
	 * one string. The keys are separated by '.'; a '.' or '\' inside a key is escaped by '\'.
	 */
	public static String treeKeyVectorToString(Vector treeKey)
	{
		// Example: the keys "a.b" and "c\d" give "a\.b.c\\d", which can be split back without
		// ambiguity. Keys that are not strings go through String.valueOf.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < treeKey.size(); i++) {
			if (i > 0)
				sb.append('.');
			String key = String.valueOf(treeKey.elementAt(i));
			for (int n = 0; n < key.length(); n++) {
				char c = key.charAt(n);
				if (c == '.' || c == '\\')
					sb.append('\\');
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
