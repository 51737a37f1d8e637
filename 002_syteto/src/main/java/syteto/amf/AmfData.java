/*
 * Parses an AMF message from a byte array in one pass: a version, then headers and bodies, each
 * wrapping one AMF0 value that may switch to AMF3 partway. The constructor drives the reading, and
 * the recursive readers share the stream, the id counter and the AMF3 string and traits tables
 * through fields. Each element gets an id in byte order and the byte range it occupies. The stream
 * is dropped after parsing, so only the getters are usable afterwards.
 */
package syteto.amf;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Parses an AMF message (content type application/x-amf): the version, the headers and the
 * bodies, each with its AMF0 value, which may switch to AMF3. Every element of the headers and of
 * the bodies gets an id, counted from 1 in each of the two sections.
 */
public class AmfData
{
	private int version;
	private AmfBodies headers = new AmfBodies();
	private AmfBodies bodies = new AmfBodies();

	/**
	 * Set only while the constructor runs; every reader method reads from it, so none of them may
	 * be called after parsing.
	 */
	private DataInputStream in;
	private int length;
	/**
	 * Next id to hand out, shared by all readers, so ids follow byte order across a whole section.
	 */
	private int nextId;
	// AMF3 reference tables, kept per value of a header or body
	private Vector stringTable;
	/**
	 * Each entry is an Object[] of class name, externalizable flag, dynamic flag and member names,
	 * so trait references can rebuild an object's layout.
	 */
	private Vector traitsTable;

	/**
	 * @param content the message bytes
	 * @throws IOException if the bytes are no complete AMF message
	 */
	public AmfData(byte[] content) throws IOException
	{
		if (content == null)
			throw new IOException("no AMF data");
		in = new DataInputStream(new ByteArrayInputStream(content));
		// Kept with the stream so that pos() can turn the remaining byte count into an offset.
		length = content.length;
		version = in.readUnsignedShort();

		// Ids restart at 1 for the headers, so a header gets id 1 and its value id 2.
		nextId = 1;
		int headerCount = in.readUnsignedShort();
		for (int i = 0; i < headerCount; i++) {
			String name = in.readUTF();
			// The must-understand flag and the length are read only to advance the stream; the
			// value is parsed on its own.
			in.readUnsignedByte();                  // must understand
			in.readInt();                           // length, often -1
			AmfBodyElement header = new AmfBodyElement(null, nextId++);
			header.setTarget(name);
			// A header's range covers only its value, from the value's type marker onward.
			int start = pos();
			header.addChild("", readAmf0Value());
			header.setByteRange(start, pos());
			headers.add(header);
		}

		// Ids restart at 1 for the bodies, so a body and a header can share an id.
		nextId = 1;
		int bodyCount = in.readUnsignedShort();
		for (int i = 0; i < bodyCount; i++) {
			String target = in.readUTF();
			String response = in.readUTF();
			in.readInt();                           // length, often -1
			AmfBodyElement body = new AmfBodyElement(null, nextId++);
			body.setTarget(target);
			body.setResponse(response);
			int start = pos();
			body.addChild("", readAmf0Value());
			body.setByteRange(start, pos());
			bodies.add(body);
		}
		in = null;
	}

	public int getVersion()
	{
		return version;
	}

	public AmfBodies getBodies()
	{
		return bodies;
	}

	public AmfBodies getHeaders()
	{
		return headers;
	}

	/**
	 * A value of the message (every element but the headers and bodies).
	 */
	static class AmfValue extends AmfDataInstance
	{
		AmfValue(int dataType, int id)
		{
			super(dataType, id);
		}

		AmfValue(int dataType, int id, String simpleValue)
		{
			super(dataType, id, simpleValue);
		}
	}

	/**
	 * Starts fresh AMF3 reference tables for each header or body value, so a reference never
	 * reaches into another value.
	 */
	private AmfDataInstance readAmf0Value() throws IOException
	{
		stringTable = new Vector();
		traitsTable = new Vector();
		return readAmf0();
	}

	/**
	 * @return the offset in the message of the next byte to read
	 */
	private int pos() throws IOException
	{
		// ByteArrayInputStream reports the bytes still unread, so with 100 bytes and 30 unread the
		// offset is 70.
		return length - in.available();
	}

	private AmfDataInstance readAmf0() throws IOException
	{
		int start = pos();
		AmfDataInstance value = readAmf0Type();
		if (value.getDataType() < AmfDataInstance.AMF3_BASE)     // AMF3 values keep their own range, without the switch marker
			value.setByteRange(start, pos());
		return value;
	}

	private AmfDataInstance readAmf0Type() throws IOException
	{
		int type = in.readUnsignedByte();
		// The id is taken before the payload is read, so a container always gets a smaller id than
		// its children.
		int id = nextId++;
		switch (type) {
			case AmfDataInstance.AMF0_NUMBER:
				return new AmfValue(type, id, numberToString(in.readDouble()));
			case AmfDataInstance.AMF0_BOOLEAN:
				return new AmfValue(type, id, String.valueOf(in.readUnsignedByte() != 0));
			case AmfDataInstance.AMF0_STRING:
				return new AmfValue(type, id, in.readUTF());
			case AmfDataInstance.AMF0_NULL:
				return new AmfValue(type, id, "null");
			case AmfDataInstance.AMF0_UNDEFINED:
			case AmfDataInstance.AMF0_UNSUPPORTED:
				return new AmfValue(type, id, "undefined");
			case AmfDataInstance.AMF0_REFERENCE:
				// Keeps only the referenced index as text; the earlier object is not resolved.
				return new AmfValue(type, id, String.valueOf(in.readUnsignedShort()));
			case AmfDataInstance.AMF0_DATE: {
				String value = numberToString(in.readDouble());
				in.readShort();                     // time zone, unused
				return new AmfValue(type, id, value);
			}
			case AmfDataInstance.AMF0_LONG_STRING:
			case AmfDataInstance.AMF0_XML_DOCUMENT:
				return new AmfValue(type, id, readUtf8(in.readInt()));
			case AmfDataInstance.AMF0_OBJECT:
			case AmfDataInstance.AMF0_TYPED_OBJECT:
			case AmfDataInstance.AMF0_ECMA_ARRAY: {
				AmfDataInstance obj = new AmfValue(type, id);
				obj.makeComplex();
				if (type == AmfDataInstance.AMF0_TYPED_OBJECT)
					obj.setClassName(in.readUTF());
				if (type == AmfDataInstance.AMF0_ECMA_ARRAY)
					in.readInt();                   // count, not binding
				while (true) {
					String key = in.readUTF();
					// Short-circuiting reads the extra marker byte only after an empty key; a 9
					// there ends the object.
					if (key.length() == 0 && in.readUnsignedByte() == 9)     // object end
						break;
					// An empty key followed by any byte other than 9 has already consumed that
					// byte and is rejected.
					if (key.length() == 0)
						throw new IOException("AMF0 object end marker expected");
					obj.addChild(key, readAmf0());
				}
				return obj;
			}
			case AmfDataInstance.AMF0_STRICT_ARRAY: {
				AmfDataInstance array = new AmfValue(type, id);
				array.makeComplex();
				// The masked read treats the count as unsigned, so 0xFFFFFFFF is read as
				// 4294967295 rather than -1.
				long count = in.readInt() & 0xFFFFFFFFL;
				for (long i = 0; i < count; i++)
					array.addChild(String.valueOf(i), readAmf0());
				return array;
			}
			case 17:                                // switch to AMF3
				// Returns the id taken for the switch marker, so the AMF3 value gets that same id.
				nextId--;
				return readAmf3();
		}
		throw new IOException("unsupported AMF0 type " + type);
	}

	private AmfDataInstance readAmf3() throws IOException
	{
		int start = pos();
		AmfDataInstance value = readAmf3Type();
		value.setByteRange(start, pos());
		return value;
	}

	private AmfDataInstance readAmf3Type() throws IOException
	{
		int marker = in.readUnsignedByte();
		int type = AmfDataInstance.AMF3_BASE + marker;
		int id = nextId++;
		switch (marker) {
			case 0: return new AmfValue(type, id, "undefined");
			case 1: return new AmfValue(type, id, "null");
			case 2: return new AmfValue(type, id, "false");
			case 3: return new AmfValue(type, id, "true");
			case 4: {
				int i = readU29();
				// Bit 28 is the sign of the 29-bit value, so 0x1FFFFFFF becomes 0x1FFFFFFF -
				// 0x20000000 = -1.
				if ((i & 0x10000000) != 0)          // sign of the 29 bit integer
					i -= 0x20000000;
				return new AmfValue(type, id, String.valueOf(i));
			}
			case 5: return new AmfValue(type, id, numberToString(in.readDouble()));
			case 6: return new AmfValue(type, id, readAmf3String());
			case 7:
			case 11:
			case 12: {
				int ref = readU29();
				// A clear low bit marks a reference: ref 6 points to index 3. Otherwise ref >> 1
				// is the byte length.
				if ((ref & 1) == 0)
					return new AmfValue(AmfDataInstance.AMF3_REFERENCE, id, String.valueOf(ref >> 1));
				byte[] b = readBytes(ref >> 1);
				if (marker == 12)
					return new AmfValue(type, id, b.length + " bytes");
				return new AmfValue(type, id, new String(b, "UTF-8"));
			}
			case 8: {
				int ref = readU29();
				if ((ref & 1) == 0)
					return new AmfValue(AmfDataInstance.AMF3_REFERENCE, id, String.valueOf(ref >> 1));
				return new AmfValue(type, id, numberToString(in.readDouble()));
			}
			case 9: {
				int ref = readU29();
				if ((ref & 1) == 0)
					return new AmfValue(AmfDataInstance.AMF3_REFERENCE, id, String.valueOf(ref >> 1));
				AmfDataInstance array = new AmfValue(type, id);
				array.makeComplex();
				int count = ref >> 1;
				// Associative entries come first and end with an empty key. After them come the
				// dense items, whose count is taken from the header.
				for (String key = readAmf3String(); key.length() > 0; key = readAmf3String())
					array.addChild(key, readAmf3());
				for (int i = 0; i < count; i++)
					array.addChild(String.valueOf(i), readAmf3());
				return array;
			}
			case 10:
				return readAmf3Object(type, id);
			case 13:
			case 14:
			case 15:
			case 16: {
				int ref = readU29();
				if ((ref & 1) == 0)
					return new AmfValue(AmfDataInstance.AMF3_REFERENCE, id, String.valueOf(ref >> 1));
				AmfDataInstance vector = new AmfValue(type, id);
				vector.makeComplex();
				int count = ref >> 1;
				// The fixed-length flag is read only to advance the stream.
				in.readUnsignedByte();              // fixed length
				if (marker == 16)
					vector.setClassName(readAmf3String());
				for (int i = 0; i < count; i++) {
					AmfDataInstance item;
					// Items of int, uint and double vectors are raw fixed-size numbers with their
					// own ids but no byte range.
					if (marker == 13)
						item = new AmfValue(AmfDataInstance.AMF3_INTEGER, nextId++, String.valueOf(in.readInt()));
					else if (marker == 14)
						item = new AmfValue(AmfDataInstance.AMF3_INTEGER, nextId++, String.valueOf(in.readInt() & 0xFFFFFFFFL));
					else if (marker == 15)
						item = new AmfValue(AmfDataInstance.AMF3_DOUBLE, nextId++, numberToString(in.readDouble()));
					else
						item = readAmf3();
					vector.addChild(String.valueOf(i), item);
				}
				return vector;
			}
			case 17: {
				int ref = readU29();
				if ((ref & 1) == 0)
					return new AmfValue(AmfDataInstance.AMF3_REFERENCE, id, String.valueOf(ref >> 1));
				AmfDataInstance dictionary = new AmfValue(type, id);
				dictionary.makeComplex();
				int count = ref >> 1;
				in.readUnsignedByte();              // weak keys
				for (int i = 0; i < count; i++) {
					AmfDataInstance key = readAmf3();
					// A complex key gives "" as text, so only simple keys produce readable child
					// keys.
					dictionary.addChild(key.getSimpleValueAsString(), readAmf3());
				}
				return dictionary;
			}
		}
		throw new IOException("unsupported AMF3 type " + marker);
	}

	private AmfDataInstance readAmf3Object(int type, int id) throws IOException
	{
		int ref = readU29();
		if ((ref & 1) == 0)
			return new AmfValue(AmfDataInstance.AMF3_REFERENCE, id, String.valueOf(ref >> 1));
		Object[] traits;                            // class name, Boolean externalizable, Boolean dynamic, String[] members
		// Bit 1 clear means the traits are a reference to entry ref >> 2 of the traits table.
		if ((ref & 2) == 0) {
			int index = ref >> 2;
			if (index >= traitsTable.size())
				throw new IOException("invalid AMF3 traits reference " + index);
			traits = (Object[]) traitsTable.elementAt(index);
		} else {
			// For inline traits, bit 2 is the externalizable flag, bit 3 the dynamic flag, and the
			// rest is the member count: ref 0x23 is plain, not dynamic, with 2 members.
			boolean externalizable = (ref & 4) != 0;
			boolean dynamic = (ref & 8) != 0;
			String[] members = new String[ref >> 4];
			String className = readAmf3String();
			for (int i = 0; i < members.length; i++)
				members[i] = readAmf3String();
			traits = new Object[] { className, Boolean.valueOf(externalizable), Boolean.valueOf(dynamic), members };
			// Stored before any member value is read, so nested objects may refer to these traits.
			traitsTable.addElement(traits);
		}
		AmfDataInstance obj = new AmfValue(type, id);
		obj.makeComplex();
		String className = (String) traits[0];
		if (className.length() > 0)
			obj.setClassName(className);
		if (((Boolean) traits[1]).booleanValue()) {
			// Only the Flex collection wrappers are known; they write their source as one value.
			if (className.equals("flex.messaging.io.ArrayCollection") || className.equals("flex.messaging.io.ArrayList") || className.equals("flex.messaging.io.ObjectProxy"))
				obj.addChild("source", readAmf3());
			else
				throw new IOException("externalizable AMF3 class " + className + " not supported");
			return obj;
		}
		String[] members = (String[]) traits[3];
		// Sealed members are read in the order their names were declared in the traits.
		for (int i = 0; i < members.length; i++)
			obj.addChild(members[i], readAmf3());
		if (((Boolean) traits[2]).booleanValue()) {
			// Dynamic members follow the sealed ones as name/value pairs, ending with an empty
			// name.
			for (String key = readAmf3String(); key.length() > 0; key = readAmf3String())
				obj.addChild(key, readAmf3());
		}
		return obj;
	}

	private String readAmf3String() throws IOException
	{
		int ref = readU29();
		if ((ref & 1) == 0) {
			int index = ref >> 1;
			if (index >= stringTable.size())
				throw new IOException("invalid AMF3 string reference " + index);
			return (String) stringTable.elementAt(index);
		}
		String s = new String(readBytes(ref >> 1), "UTF-8");
		// The empty string never goes into the table, so string references index only non-empty
		// strings.
		if (s.length() > 0)
			stringTable.addElement(s);
		return s;
	}

	/**
	 * Reads the variable length unsigned 29 bit integer of AMF3.
	 */
	private int readU29() throws IOException
	{
		int result = 0;
		// Each of up to three bytes gives 7 bits and continues while its top bit is set. A fourth
		// byte gives all 8 bits, so 0x81 0x00 yields (1 << 7) | 0 = 128.
		for (int i = 0; i < 3; i++) {
			int b = in.readUnsignedByte();
			result = (result << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return result;
		}
		return (result << 8) | in.readUnsignedByte();
	}

	private String readUtf8(int length) throws IOException
	{
		return new String(readBytes(length), "UTF-8");
	}

	private byte[] readBytes(int length) throws IOException
	{
		// Checked before allocating, so a negative or oversized length from the data fails instead
		// of creating a huge array.
		if (length < 0 || length > in.available())
			throw new IOException("AMF data truncated");
		byte[] b = new byte[length];
		in.readFully(b);
		return b;
	}

	/**
	 * Whole numbers are shown without fraction ("5", not "5.0").
	 */
	private static String numberToString(double d)
	{
		// The infinity test is needed because rint leaves infinity unchanged. NaN fails the
		// equality and prints as "NaN". Below 1e15 the long cast is exact, so 5.0 prints "5",
		// while 2.5 and 1e15 keep the double form.
		if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
			return String.valueOf((long) d);
		return String.valueOf(d);
	}
}
