/*
 * Checks that HttpCgiParamHandler splits a query string into parallel name, equals-sign and value
 * lists: the empty pair is dropped, a bare name gets empty entries and values stay encoded.
 */
package syteto.generator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HttpCgiParamHandlerTest {

	@Test
	public void splitsIntoNamesEqualsAndEncodedValues() {
		HttpCgiParamHandler handler = new HttpCgiParamHandler("a=1&b=&c&d=x=y&&e=%20+");
		assertEquals(Arrays.asList("a", "b", "c", "d", "e"), handler.getParamNameVector());
		assertEquals(Arrays.asList("=", "=", "", "=", "="), handler.getParamEqualVector());
		assertEquals(Arrays.asList("1", "", "", "x=y", "%20+"), handler.getParamValueVector());
	}
}
