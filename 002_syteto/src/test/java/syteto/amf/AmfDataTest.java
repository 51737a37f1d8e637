/*
 * Builds an AMF message byte by byte and checks several things. AmfData must parse its version,
 * headers and bodies. AmfTree must walk the bodies, calling one callback for leaf values and
 * another for containers. AmfTreeFlatMap must list the same elements by id. Ids follow walk order,
 * 1 to 8 here, and both the expected lines and the flat-map indices depend on that. The last test
 * parses every prefix of the message and expects an IOException each time; a timeout makes a
 * parser that loops on short input fail instead of hanging.
 */
package syteto.amf;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class AmfDataTest
{
	/**
	 * One header and one body: an AMF0 object {user: "bob", n: 5} in an array, and an AMF3 object
	 * of class "Login" with a sealed member "pass" = "secret" whose second string is a reference.
	 */
	private static byte[] message() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeShort(3);                          // version
		out.writeShort(1);                          // headers
		out.writeUTF("Credentials");
		// The header's must-understand flag is 0 and its length -1, followed by a type-2 string
		// value.
		out.writeByte(0);
		out.writeInt(-1);
		out.writeByte(2); out.writeUTF("token");
		out.writeShort(2);                          // bodies
		// Each body is a target, a response, length -1, then one value.
		out.writeUTF("app.login"); out.writeUTF("/1"); out.writeInt(-1);
		out.writeByte(10); out.writeInt(1);         // strict array of 1
		out.writeByte(3);                           // object
		out.writeUTF("user"); out.writeByte(2); out.writeUTF("bob");
		out.writeUTF("n"); out.writeByte(0); out.writeDouble(5);
		// An empty member name followed by marker 9 ends the AMF0 object.
		out.writeUTF(""); out.writeByte(9);
		out.writeUTF("null"); out.writeUTF("/2"); out.writeInt(-1);
		// Marker 17 switches this body's value to AMF3 encoding.
		out.writeByte(17);                          // switch to AMF3
		out.writeByte(10);                          // object
		// AMF3 0x13 in binary is 10011: low bits 1 and 1 mean an inline object with inline traits,
		// the next two bits 0 mean neither externalizable nor dynamic, and 0x13 >> 4 = 1 sealed
		// member.
		out.writeByte(0x13);                        // inline traits, 1 sealed member, not dynamic
		// An inline AMF3 string header is (length << 1) | 1: 0x0B = 5 << 1 | 1 for "Login", and
		// 0x09 = 4 << 1 | 1 for "pass".
		out.writeByte(0x0B); out.writeBytes("Login");
		out.writeByte(0x09); out.writeBytes("pass");
		// 0x02 has low bit 0, so it is a reference to entry 0x02 >> 1 = 1 of the string table,
		// where "Login" is 0 and "pass" is 1.
		out.writeByte(6); out.writeByte(0x02);      // string reference 1 = "pass"
		out.close();
		return bos.toByteArray();
	}

	@Test
	public void parsesHeadersBodiesAndTree() throws IOException
	{
		AmfData amf = new AmfData(message());
		assertEquals(3, amf.getVersion());
		assertEquals("Credentials", amf.getHeaders().getBody(0).getTarget());
		AmfBodies bodies = amf.getBodies();
		assertEquals(2, bodies.size());
		assertEquals("app.login", bodies.getBody(0).getTarget());
		assertEquals("/1", bodies.getBody(0).getResponse());

		final Vector lines = new Vector();
		AmfTreeSimpleElementInterface simple = new AmfTreeSimpleElementInterface() {
			public void processSimpleElement(int depth, String key, String value, AmfDataInstance e, Vector treeKey) {
				lines.addElement(depth + " " + e.getId() + " " + AmfDataInstance.dataTypeToString(e.getDataType()) + " " + key + "=" + value + " @" + AmfDataInstance.treeKeyVectorToString(treeKey));
			}
		};
		AmfTreeComplexElementInterface complex = new AmfTreeComplexElementInterface() {
			public void processComplexElement(int depth, String key, AmfDataInstance e, Vector treeKey) {
				lines.addElement(depth + " " + e.getId() + " " + AmfDataInstance.dataTypeToString(e.getDataType()) + " " + key);
			}
		};
		// The body index is the body's key; the array and the AMF3 object have an empty key, and
		// the array element's key is its index. With '.' as separator, an empty segment shows as
		// two dots, as in "0..0.user".
		new AmfTree(simple, complex).displayTree(bodies, "");
		assertEquals(Arrays.asList(new String[] {
				"0 1 Body 0",
				"1 2 Array ",
				"2 3 Object 0",
				"3 4 String user=bob @0..0.user",
				"3 5 Number n=5 @0..0.n",
				"0 6 Body 1",
				"1 7 AMF3-Object ",
				"2 8 AMF3-String pass=pass @1..pass" }), lines);

		// After sortById, flat[i] is the element with id i + 1: flat[3] is id 4 ("user"), and
		// flat[6] is id 7, the AMF3 object with class name Login.
		AmfFlatMapElement[] flat = new AmfTreeFlatMap(bodies).getElements();
		AmfTreeFlatMap.sortById(flat);
		assertEquals(8, flat.length);
		assertEquals("user", flat[3].getKey());
		assertEquals("bob", flat[3].getElement().getSimpleValueAsString());
		assertEquals("Login", flat[6].getElement().getClassName());
	}

	@Test
	public void treeKeyEscapesSeparator()
	{
		Vector key = new Vector(Arrays.asList(new String[] { "0", "a.b", "c\\" }));
		// '.' and '\' inside a segment are each prefixed by '\': "a.b" becomes "a\.b" and "c\"
		// becomes "c\\", so a segment may contain the separator.
		assertEquals("0.a\\.b.c\\\\", AmfDataInstance.treeKeyVectorToString(key));
	}

	@Test(timeout = 5000)
	public void truncatedMessageFails() throws IOException
	{
		byte[] full = message();
		// Every length shorter than the full message, 0 included, must raise an IOException
		// instead of returning a partial result.
		for (int len = 0; len < full.length; len++) {
			try {
				new AmfData(Arrays.copyOf(full, len));
				fail("truncated at " + len + " parsed");
			} catch (IOException expected) {
			}
		}
	}
}
