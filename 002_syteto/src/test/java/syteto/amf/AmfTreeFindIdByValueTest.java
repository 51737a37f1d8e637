/*
 * Checks value search over parsed AMF bodies. AmfTreeFindIdByValue collects the key and element id
 * of each simple element whose value equals a given string. AmfVarFinderMap pairs values sent in
 * requests with a response that carried them, reporting where each was first seen. Both tests
 * build the same one-body AMF0 object and vary only the body target.
 */
package syteto.amf;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class AmfTreeFindIdByValueTest {

	/** one body: an AMF0 object {sid: "abc", copy: "abc", n: 5} */
	private static AmfBodies bodies(String target) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// Version 0, no headers, one body.
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(1);
		out.writeUTF(target); out.writeUTF("/1"); out.writeInt(-1);
		out.writeByte(3);
		out.writeUTF("sid"); out.writeByte(2); out.writeUTF("abc");
		out.writeUTF("copy"); out.writeByte(2); out.writeUTF("abc");
		out.writeUTF("n"); out.writeByte(0); out.writeDouble(5);
		out.writeUTF(""); out.writeByte(9);
		out.close();
		return new AmfData(bos.toByteArray()).getBodies();
	}

	@Test
	public void findsEveryElementHoldingTheValue() throws Exception {
		AmfTreeFindIdByValue find = new AmfTreeFindIdByValue(bodies("app.login"), "abc");
		// Keys come back in the object's member order, and the two hits get distinct ids although
		// their values are equal.
		assertArrayEquals(new String[] {"sid", "copy"}, find.getResultKeys());
		int[] ids = find.getResultIds();
		assertEquals(2, ids.length);
		assertTrue(ids[0] != ids[1]);
		assertEquals(0, new AmfTreeFindIdByValue(bodies("app.login"), "xyz").getResultIds().length);
	}

	@Test
	public void varFinderMapPairsRequestValueWithEarlierResponse() throws Exception {
		AmfVarFinderMap map = new AmfVarFinderMap();
		// Requests 4 and 6 are added before response 2; the expected element still pairs request 4
		// with response 2.
		map.addAmfRequest(4, 40L, true, bodies("app.next"));
		map.addAmfRequest(6, 60L, true, bodies("app.next"));
		map.addAmfResponse(2, 20L, true, bodies("app.login"));
		AmfVarFinderMapElement[] elements = map.getMapElements();
		AmfVarFinderMap.sortMapElementsByFirstRequestDisplayIndex(elements);
		assertEquals(3, elements.length);                  // sid, copy and n, each from request 4 only
		AmfVarFinderMapElement sid = elements[0];
		assertEquals("sid", sid.getAmfKey());
		assertEquals(4, sid.getFirstRequestDisplayIndex());
		assertEquals(2, sid.getFirstResponseDisplayIndex());
		assertEquals(20L, sid.getFirstResponseDataRecordId());
		// Body index 0, an empty segment, then the member name.
		assertEquals("0..sid", sid.getAmfResponseTreeKey());
	}
}
