package syteto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import syteto.amf.AmfBodyElement;
import syteto.amf.AmfData;
import syteto.amf.AmfDataInstance;

/**
 * The AMF calls of the generated programs: values of a recorded request replaced by id, values of
 * a response extracted by tree key.
 */
public class AmfRequestResponseDataTest
{
	/**
	 * Header 1 "Credentials" = "token"; body 1 (length -1) an AMF0 object {user: "bob", n: 5};
	 * body 2 (with its length) an AMF3 object of class "Login" with sealed members pass = "pw" and
	 * id = 7, then a reference to the string "pw".
	 */
	private static byte[] message() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// The message version, then the header count 1. DataOutputStream writes all numbers
		// big-endian, as AMF expects.
		out.writeShort(3);
		out.writeShort(1);
		// Header name, must-understand flag 0 and length -1, which means the length is not given.
		out.writeUTF("Credentials"); out.writeByte(0); out.writeInt(-1);
		out.writeByte(2); out.writeUTF("token");               // id 2
		out.writeShort(2);
		out.writeUTF("app.login"); out.writeUTF("/1"); out.writeInt(-1);
		out.writeByte(3);                                      // id 2
		out.writeUTF("user"); out.writeByte(2); out.writeUTF("bob");       // id 3
		out.writeUTF("n"); out.writeByte(0); out.writeDouble(5);          // id 4
		// An empty name followed by marker 9 ends the AMF0 object.
		out.writeUTF(""); out.writeByte(9);
		// 28 is the byte count of the AMF3 value that follows: 1 + 3 + 2 + 6 + 5 + 3 + 4 + 2 + 2.
		out.writeUTF("app.check"); out.writeUTF("/2"); out.writeInt(28);
		// Marker 17 switches this value from AMF0 to AMF3.
		out.writeByte(17);
		// 0x05 is (2 << 1) | 1, an inline dense length of 2. The 1 is the empty name that ends the
		// associative part.
		out.writeByte(9); out.writeByte(0x05); out.writeByte(1);           // id 6: dense array of 2
		// 0x23 sets the inline object and inline traits bits, is neither externalizable nor
		// dynamic, and has 2 << 4 for two sealed members.
		out.writeByte(10); out.writeByte(0x23);                            // id 7: 2 sealed members
		// Inline strings carry (length << 1) | 1: 0x0B is 5 for "Login", 0x09 is 4, 0x05 is 2.
		out.writeByte(0x0B); out.writeBytes("Login");
		out.writeByte(0x09); out.writeBytes("pass");
		out.writeByte(0x05); out.writeBytes("id");
		out.writeByte(6); out.writeByte(0x05); out.writeBytes("pw");       // id 8
		out.writeByte(4); out.writeByte(7);                                // id 9
		// 0x06 is 3 << 1 with the inline bit clear: string table entry 3 after "Login", "pass" and
		// "id", which is "pw".
		out.writeByte(6); out.writeByte(0x06);                             // id 10: reference to "pw"
		out.close();
		return bos.toByteArray();
	}

	@Test
	public void requestValuesAreReplacedById() throws IOException
	{
		byte[] recorded = message();
		AmfRequestData request = new AmfRequestData(new String(recorded, "ISO-8859-1"));
		// A non-ASCII value checks that the header string is written back in the UTF form with its
		// new length.
		request.replaceValueInAmfHeaders(2, "token-\u00e4");
		request.replaceValueInAmfBodies(3, "alice");
		// A text for an AMF0 number turns the value into a string, as the next asserts show.
		request.replaceValueInAmfBodies(4, "not a number");
		request.replaceValueInAmfBodies(8, "secret");
		// -300 no longer fits the one-byte integer, so body 2 grows and its length field must be
		// rewritten.
		request.replaceValueInAmfBodies(9, "-300");
		byte[] content = request.toByteArray();

		AmfData amf = new AmfData(content);
		assertEquals("token-\u00e4", amf.getHeaders().getBody(0).getValue().getSimpleValueAsString());
		AmfDataInstance object = amf.getBodies().getBody(0).getValue();
		assertEquals("alice", object.getChild(0).getSimpleValueAsString());
		assertEquals(AmfDataInstance.AMF0_STRING, object.getChild(1).getDataType());
		assertEquals("not a number", object.getChild(1).getSimpleValueAsString());
		AmfDataInstance login = amf.getBodies().getBody(1).getValue().getChild(0);
		assertEquals("Login", login.getClassName());
		assertEquals("secret", login.getChild(0).getSimpleValueAsString());
		assertEquals(AmfDataInstance.AMF3_INTEGER, login.getChild(1).getDataType());
		assertEquals("-300", login.getChild(1).getSimpleValueAsString());
		// a later reference to the replaced string reads the new one
		assertEquals("secret", amf.getBodies().getBody(1).getValue().getChild(1).getSimpleValueAsString());

		// the length of body 2 follows its new value, the -1 of body 1 stays
		AmfBodyElement body = amf.getBodies().getBody(1);
		// A body starts right after its 4-byte length field.
		assertEquals(body.getEndOffset() - body.getStartOffset(), readInt(content, body.getStartOffset() - 4));
		assertEquals(-1, readInt(content, amf.getBodies().getBody(0).getStartOffset() - 4));

		// without replacements the recorded bytes are sent
		assertEquals(new String(recorded, "ISO-8859-1"), new String(new AmfRequestData(new String(recorded, "ISO-8859-1")).toByteArray(), "ISO-8859-1"));
	}

	private static int readInt(byte[] b, int i)
	{
		// Big-endian, the order DataOutputStream.writeInt used.
		return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
	}

	@Test
	public void responseValuesAreExtractedByTreeKey() throws IOException
	{
		AmfResponseData response = new AmfResponseData(message());
		assertEquals("token", response.extractValueFromAmfHeaders("0."));
		assertEquals("bob", response.extractValueFromAmfBodies("0..user"));
		assertEquals("5", response.extractValueFromAmfBodies("0..n"));
		assertEquals("7", response.extractValueFromAmfBodies("1..0.id"));
		assertNull(response.extractValueFromAmfBodies("0..password"));
	}
}
