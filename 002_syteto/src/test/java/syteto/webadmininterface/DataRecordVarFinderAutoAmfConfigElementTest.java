/*
 * Round-trips an AMF var finder config element through its byte form.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import org.junit.Test;

public class DataRecordVarFinderAutoAmfConfigElementTest {

	@Test
	public void bytesRoundTrip() throws Exception {
		// The id exceeds the int range, the tree key holds a backslash and the value a non-ASCII
		// character; each must survive the byte form unchanged.
		DataRecordVarFinderAutoAmfConfigElement element = new DataRecordVarFinderAutoAmfConfigElement(123456789012L, true, "0..user\\.id", 17, "user.id", "4711\u00e4");
		DataRecordVarFinderAutoAmfConfigElement copy = new DataRecordVarFinderAutoAmfConfigElement(element.toByteArray());
		assertEquals(123456789012L, copy.getExtractDataRecordId());
		assertTrue(copy.extractFromBodies());
		assertEquals("0..user\\.id", copy.getExtractAmfTreeKey());
		assertEquals(17, copy.getExtractAmfId());
		assertEquals("user.id", copy.getExtractAmfKey());
		assertEquals("4711\u00e4", copy.getRecordedValue());
	}
}
