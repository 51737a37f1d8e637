/*
 * Fills a PerformanceData from calls to a local test server, writes it as a .prxres file and reads
 * it back into a fresh instance. It then checks the info texts, the passed tick with its captured
 * request and response, the failed call's snapshot and the real-time comments. A second test pins
 * the percentile, min, max and average of Percentile.
 */
package syteto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * A load-test result with a passed and a failed URL call, written as .prxres and read back.
 */
public class PerformanceDataTest {

	@Test
	public void resultIsWrittenAndReadAsPrxres() throws Exception {
		// The server answers every request with HttpTestURLTest.HELLO, which the content assertion
		// below expects to be <html>hello</html>.
		HttpTestURLTest.TestServer server = new HttpTestURLTest.TestServer(HttpTestURLTest.HELLO);
		File file = File.createTempFile("result", ".prxres");
		try {
			// sample every URL call with its full snapshot (extension type 8)
			PerformanceData performanceData = new PerformanceData(0, 2, 1, 0, 1, "1.1", 0, 10, 10, 1, 1, 8);
			HttpTestURL passed = new HttpTestURL("http", "127.0.0.1", server.port(), "GET /a HTTP/1.1\r\n\r\n", null, 10, null, null, null);
			passed.execute();
			// setInfoText derives the record text from the executed call: the method plus the full
			// URL, as the first assertion after reading shows.
			performanceData.setInfoText(0, passed);
			performanceData.setPassed(0, passed);

			HttpTestURL failed = new HttpTestURL("http", "127.0.0.1", server.port(), "GET /b HTTP/1.1\r\n\r\n", null, 10, null, null, null);
			failed.execute();
			failed.setStatusType(18);
			// The failed call is stored with its status type and message; after reading,
			// getFailedUrl on record 1 returns it with status 18 and request file "/b".
			performanceData.setFailed(1, "*** error: string not found", failed, new LogVector());
			performanceData.addRealTimeComment(new PerformanceDataRealTimeComment(500, "first"));
			// Both comments share elapsed time 500, and after reading only "second" is left, so a
			// comment at an existing time replaces the earlier one.
			performanceData.addRealTimeComment(new PerformanceDataRealTimeComment(500, "second"));

			performanceData.writeObjectToFile(file.getPath());
			PerformanceData read = new PerformanceData();
			read.readObjectFromFile(file.getPath());

			PerformanceDataRecord[] records = read.getPerformanceDataRecord();
			assertEquals("GET http://127.0.0.1:" + server.port() + "/a", records[0].getInfoText());
			assertEquals(1, records[0].getPassedCount());
			PerformanceDataTick[] ticks = records[0].getPassedPerformanceDataTicks();
			assertEquals(1, ticks.length);
			assertEquals("<html>hello</html>", new String(ticks[0].getDataTickExtension().getResponseContent()));
			assertTrue(ticks[0].getDataTickExtension().getRequestHeaderString().startsWith("GET /a HTTP/1.1"));
			// With a single tick, the 90th percentile equals that tick's response time.
			assertEquals(ticks[0].getResponseTime(), records[0].getPercentile().getPercent(90));

			assertEquals(1, records[1].getFailedCount());
			HttpTestURL snapshot = records[1].getFailedUrl(records[1].getFailureInfo()[0]);
			assertEquals(18, snapshot.getStatusType());
			assertEquals("/b", snapshot.getRequestFile());

			PerformanceDataRealTimeComment[] comments = read.getRealTimeComments();
			assertEquals(1, comments.length);
			assertEquals("second", comments[0].getRealTimeComment());
		} finally {
			server.close();
			file.delete();
		}
	}

	@Test
	public void percentileUsesNearestRank() {
		Percentile percentile = new Percentile();
		// Values are added in descending order, 1000 down to 100, so the results must not depend
		// on insertion order.
		for (int i = 10; i >= 1; i--)
			percentile.add(i * 100);
		// Nearest rank gives ceil(0.9 × 10) = 9, and the ninth smallest of 100..1000 is 900; the
		// average is 5500 / 10 = 550.
		assertEquals(900, percentile.getPercent(90));
		assertEquals(100, percentile.getMinValue());
		assertEquals(1000, percentile.getMaxValue());
		assertEquals(550, percentile.getAverage());
	}
}
