package syteto.webadmininterface;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import syteto.utils.PerformanceDataRecord;

/**
 * The live figures per page of a running load test, from the records of a result with two pages
 * (records: 0 page 1, 1 GET /a, 2 page 2, 3 GET /b, 4 POST /c failed) and a user step snapshot.
 */
public class LiveStatisticTest {

	@Test
	public void sumsTheUrlsOfEachPage() throws Exception {
		PerformanceDataRecord[] records = AnalyseLoadtestTestResult.create().getPerformanceDataRecord();
		// The snapshot counts are summed over each page's records: page 1 gives 0+2 = 2, page 2
		// gives 0+1+3 = 4. The 5 is the number of entries.
		LiveStatistic statistic = new LiveStatistic(records, new int[] { 0, 2, 0, 1, 3 }, 5);
		assertEquals(2, statistic.getPageCount());

		LiveStatisticPageData page1 = statistic.getPageData(0);
		assertEquals(0, page1.getPageIndex());
		// A page's last URL is the record just before the next page break, or the last record.
		assertEquals(1, page1.getLastUrlIndex());
		assertEquals("Page 1", page1.getPageInfoText());
		assertEquals(2, page1.getThreadStepCount());
		assertEquals(records[1].getAverageTime(), page1.getAverageTime());
		assertEquals(records[1].getAverageSize(), page1.getAverageSize());
		assertEquals(1, page1.getPassedCount());
		assertEquals(0, page1.getFailedCount());

		// the failed POST has no average: the page time is that of GET /b; a page passes when all its URLs pass
		LiveStatisticPageData page2 = statistic.getPageData(1);
		assertEquals(2, page2.getPageIndex());
		assertEquals(4, page2.getLastUrlIndex());
		assertEquals(4, page2.getThreadStepCount());
		assertEquals(records[3].getAverageTime(), page2.getAverageTime());
		assertEquals(0, page2.getPassedCount());
		assertEquals(1, page2.getFailedCount());

		// without a snapshot the users are unknown
		assertEquals(-1, new LiveStatistic(records, null, 0).getPageData(1).getThreadStepCount());
	}
}
