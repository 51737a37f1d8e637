/*
 * Tests URLResolver.resolve and the header map. Converting backslashes in http URLs depends on the
 * system property ice.util.net.convertURLBackslashes. Each test that sets it clears it in a
 * finally block, so later tests run with the default.
 */
package ice.util.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NetTest {

	@Test
	public void backslashesInHttpUrlsAreConvertedOnlyWhenAsked() {
		String key = "ice.util.net.convertURLBackslashes";
		// With the property unset, the backslash stays in the resolved path.
		assertEquals("http://h/x/a\\b.html", URLResolver.resolve("http://h/x/y.html", "a\\b.html"));
		System.setProperty(key, "true");
		try {
			assertEquals("http://h/x/a/b.html", URLResolver.resolve("http://h/x/y.html", "a\\b.html"));
			// With a null base, an absolute URL is converted too.
			assertEquals("http://h/a/b.html", URLResolver.resolve(null, "http://h/a\\b.html"));
		} finally {
			System.clearProperty(key);
		}
	}

	@Test
	public void dotSegmentsGoAfterBackslashesAreConverted() {
		String key = "ice.util.net.convertURLBackslashes";
		System.setProperty(key, "true");
		try {
			// Resolved against directory /x/: "../" goes up to "/", and after conversion
			// "a\b.html" becomes a/b.html.
			assertEquals("http://h/a/b.html", URLResolver.resolve("http://h/x/y.html", "../a\\b.html"));
		} finally {
			System.clearProperty(key);
		}
	}

	@Test
	public void relativeRefOnAScriptBaseKeepsTheSchemeColon() {
		// The base has no path to resolve against, so the reference replaces everything after
		// "javascript:".
		assertEquals("javascript:go()", URLResolver.resolve("javascript:void(0)", "go()"));
	}

	@Test
	public void headerMapReplacesByNameIgnoringCaseAndClonesIndependently() {
		ice.net.HeaderMap headers = new ice.net.HeaderMap();
		headers.putHeader("Accept", "*/*");
		headers.putHeader("Cookie", "a=1");
		// Adding under a name that differs only in case adds a second value to the same header.
		headers.putHeader("cookie", "b=2");
		assertArrayEquals(new String[] { "a=1", "b=2" }, headers.getFieldValues("COOKIE"));
		// The three-argument form with true drops all values of the name in any case; the field
		// keeps the new spelling "COOKIE" at index 1.
		headers.putHeader("COOKIE", "c=3", true);
		assertArrayEquals(new String[] { "c=3" }, headers.getFieldValues("Cookie"));
		assertEquals("Accept", headers.getFieldName(0));
		assertEquals("COOKIE", headers.getFieldName(1));

		// The original is expected to keep its two headers and its Accept value after the copy is
		// changed.
		HeaderMap copy = (HeaderMap) headers.clone();
		copy.putHeader("User-Agent", "test");
		copy.removeHeaders("accept");
		assertEquals(2, headers.getSize());
		assertFalse(headers.containsFieldName("User-Agent"));
		assertEquals("*/*", headers.getFieldValue(0));
		assertEquals(0, copy.getFieldValues("Accept").length);
	}
}
