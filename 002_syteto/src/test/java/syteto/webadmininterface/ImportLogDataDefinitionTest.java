/*
 * Checks that a new ImportLogDataDefinition is set up for the common log format, and that it
 * splits a line and rebuilds the request URL from its fields.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import org.junit.Test;

public class ImportLogDataDefinitionTest {

	@Test
	public void defaultDefinitionReadsCommonLogFormat() {
		ImportLogDataDefinition definition = new ImportLogDataDefinition();
		assertEquals("#", definition.getCommentTag());
		assertEquals("space", definition.getFieldDelimiter());
		assertEquals("GET", definition.getDefaultHttpMethod());
		assertEquals("http", definition.getDefaultProtocol());
		assertEquals(80, definition.getDefaultPort());
		assertEquals(ImportLogDataDefinitionField.TYPE_REQUEST_LINE, definition.getField(4).getFieldType());

		String[] values = definition.parseLine("10.0.0.1 - - [10/Oct/2000:13:55:36 -0700] \"POST /shop/order.jsp?id=7 HTTP/1.0\" 200 2326");
		// Seven fields: the bracketed date and the quoted request line each count as one field,
		// without their brackets and quotes.
		assertEquals(7, values.length);
		assertEquals("10/Oct/2000:13:55:36 -0700", values[3]);
		assertEquals("POST /shop/order.jsp?id=7 HTTP/1.0", values[4]);
		assertEquals("2326", values[6]);
		String[] request = definition.getRequest(values);
		assertEquals("POST", request[0]);
		// The URL joins the default protocol and host with the path of the request line; the
		// method and the protocol version are split off.
		assertEquals("http://" + definition.getDefaultHost() + "/shop/order.jsp?id=7", request[1]);
		// Leading spaces before the comment tag still make a comment line.
		assertTrue(definition.isCommentLine("  #Fields: date time"));
	}
}
