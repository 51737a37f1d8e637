/*
 * Builds three failures on two data records and lists them with FailureInfoList. It checks the
 * default order, the date order, selection with its previous and next contexts, the HTML list, and
 * a list without failures.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import org.junit.Test;

import syteto.femtowebserver.httpd.WebAdminTestExchange;
import syteto.utils.Base64Decoder;
import syteto.utils.HttpTestURL;
import syteto.utils.LogVector;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;

public class FailureInfoListTest
{
	/**
	 * Records a failure without executing the call; the 5 ms pause makes each failure later than
	 * the one before, and the date order checked below depends on that.
	 */
	private static void fail(PerformanceData pd, int recordIndex, String path) throws Exception
	{
		HttpTestURL url = new HttpTestURL("http", "127.0.0.1", 1, "GET " + path + " HTTP/1.1\r\n\r\n", null, 10, null, null, null);
		pd.setFailed(recordIndex, "*** error " + path, url, new LogVector());
		Thread.sleep(5);
	}

	/**
	 * Contexts come Base64-encoded, so the test compares their decoded text.
	 */
	private static String decode(String context)
	{
		return new Base64Decoder(context, true).processString();
	}

	@Test
	public void sortSelectAndNeighbours() throws Exception
	{
		PerformanceData pd = new PerformanceData(1, 4, 1, 0, 1, "1.1", 0, 10, 10);
		pd.setStartDate();
		pd.setPageBreak(0, "page 1", 0);
		fail(pd, 3, "/c");
		fail(pd, 1, "/a1");
		fail(pd, 1, "/a2");

		FailureInfoList list = new FailureInfoList("K");
		PerformanceDataRecord[] records = pd.getPerformanceDataRecord();
		// Every record is added, including those without failures.
		for (int i = 0; i < records.length; i++)
			list.add(i, records[i], records[i].getFailureInfo(), false);

		FailureInfoListItem[] items = list.getItemList();
		// The default order is by data record, then failure index: (1,0), (1,1), (3,0).
		assertEquals(3, items.length);
		assertEquals(1, items[0].getDataRecordIndex());
		assertEquals(1, items[1].getFailureInfoIndex());
		assertEquals(3, items[2].getDataRecordIndex());

		list.sortByDate();
		items = list.getItemList();
		// By date, (3,0) comes first because it was recorded first, followed by (1,0) and (1,1).
		assertEquals(3, items[0].getDataRecordIndex());
		assertEquals(1, items[1].getDataRecordIndex());
		assertEquals(0, items[1].getFailureInfoIndex());
		assertEquals(1, items[2].getFailureInfoIndex());

		// first item: no previous
		assertTrue(list.select(3, 0));
		assertNull(list.getPrevDetailsContext());
		// The next context names the following item and its list position 1.
		assertEquals("&dataRecordIndex=1&failureInfoIndex=0&jumpToIndex=1", decode(list.getNextDetailsContext()));

		// last item: no next
		assertTrue(list.select(1, 1));
		assertEquals(1, list.getSelectedDataRecordIndex());
		assertEquals(1, list.getSelectedFailureInfoIndex());
		// The previous context of the last item points to the middle one.
		assertEquals("&dataRecordIndex=1&failureInfoIndex=0&jumpToIndex=1", decode(list.getPrevDetailsContext()));
		assertNull(list.getNextDetailsContext());

		// nothing asked for: the first item is selected
		assertTrue(list.select(-1, -1));
		assertEquals(3, list.getSelectedDataRecordIndex());
		assertEquals(0, list.getSelectedFailureInfoIndex());

		String html = list.getHtmlList(WebAdminTestExchange.request("GET /syteto/webadmininterface/AnalyseLoadtestSelectErrorWeblet?key=K HTTP/1.1\r\n\r\n"), true, true, "null");
		assertTrue(html.contains("<A NAME=\"d3f0\">"));
		// Links carry sortByDate=1 because the list is sorted, "&" is written as &amp; and "/" as
		// &#047;.
		assertTrue(html.contains("HREF=\"AnalyseLoadtestSelectErrorWeblet?key=K&amp;backContext=null&amp;selectAll=1&amp;sortByDate=1&amp;dataRecordIndex=1&amp;failureInfoIndex=1\""));
		assertTrue(html.contains("&#047;a2&nbsp;"));

		FailureInfoList empty = new FailureInfoList("K");
		empty.add(0, records[0], records[0].getFailureInfo(), false);
		// Record 0 is a page break with no failures, so nothing can be selected and the index
		// stays -1.
		assertFalse(empty.select(-1, -1));
		assertEquals(-1, empty.getSelectedDataRecordIndex());
		assertNull(empty.getNextDetailsContext());
	}
}
