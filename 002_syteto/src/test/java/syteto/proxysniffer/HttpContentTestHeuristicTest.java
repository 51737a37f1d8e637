/*
 * Checks which content test the heuristic gives a recorded record, using ProxyDataRecordTest's
 * helper to build a recorded response with a given content type and body. An html page with
 * ordinary text gets a string test whose string occurs in the page. An image, html holding only
 * numbers, a date and code, and a style sheet all fall back to a size test.
 */
package syteto.proxysniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HttpContentTestHeuristicTest {

	@Test
	public void htmlPageGetsAStringOfItsText() throws Exception {
		HttpContentTest test = ProxyDataRecordTest.recordedHttpRecord("text/html", ProxyDataRecordTest.PAGE.getBytes("ISO-8859-1")).getHttpContentTest();
		assertEquals(HttpContentTest.CONTENT_TEST_STRING, test.getTestMethod());
		String chosen = test.getTestString();
		assertTrue(chosen, ProxyDataRecordTest.PAGE.indexOf(chosen) >= 0);
		// text with a date or script code is not taken
		assertTrue(chosen, chosen.equals("Order Overview") || chosen.equals("Thank you for shopping with us"));
	}

	@Test
	public void imageAndTextWithoutWordsFallBackToSizeTest() throws Exception {
		// The 200 bytes are i*7 cut to a byte, not a real image; only the content type declares it
		// a png.
		byte[] png = new byte[200];
		for (int i = 0; i < png.length; i++)
			png[i] = (byte) (i * 7);
		HttpContentTest image = ProxyDataRecordTest.recordedHttpRecord("image/png", png).getHttpContentTest();
		assertEquals(HttpContentTest.CONTENT_TEST_SIZE, image.getTestMethod());
		// The size test records the full body length of 200 bytes together with the default
		// deviation.
		assertEquals(200, image.getTestSizeSize());
		assertEquals(HttpContentTest.DEFAULT_SIZE_DEVIATION, image.getTestSizeDeviation());

		String numbers = "<html><body><td>4711</td><td>12.10.2026 13:45</td><td>{x:1}</td></body></html>";
		HttpContentTest noWords = ProxyDataRecordTest.recordedHttpRecord("text/html", numbers.getBytes("ISO-8859-1")).getHttpContentTest();
		assertEquals(HttpContentTest.CONTENT_TEST_SIZE, noWords.getTestMethod());

		// A style sheet with a word-bearing comment still gets a size test, so text outside html
		// does not get a string test here.
		HttpContentTest css = ProxyDataRecordTest.recordedHttpRecord("text/css", "body { color: black; } /* the main style sheet */".getBytes("ISO-8859-1")).getHttpContentTest();
		assertEquals(HttpContentTest.CONTENT_TEST_SIZE, css.getTestMethod());
	}
}
