/*
 * Caches one result under key "K" for all tests of the class, then drives the select-error list,
 * the two download weblets and the real-time comment popup through HTTP GET requests built in
 * memory. The last test adds a comment to that shared cached result, and the cache is cleared
 * after the class.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.femtowebserver.httpd.WebAdminTestExchange;

/**
 * The error snapshots and real-time comments of an uploaded result, through the weblets as the
 * web admin runs them: the list selects the failure and its details, the download weblets return
 * the response and request content of the failed call.
 */
public class AnalyseLoadtestErrorWebletsTest
{
	@BeforeClass
	public static void cacheResult() throws Exception
	{
		// The stored path uses backslashes, yet the list shows only "analyse.prxres".
		AnalyseLoadtestResultCache.add("C:\\tests\\analyse.prxres", AnalyseLoadtestTestResult.writeAndRead(AnalyseLoadtestTestResult.create()), "K");
	}

	@AfterClass
	public static void clearCache()
	{
		AnalyseLoadtestResultCache.clear();
	}

	/**
	 * Each weblet is reached under /syteto/webadmininterface/ by its simple class name, with the
	 * query string passed as is; execute gets null as its third argument.
	 */
	private static HttpResponse get(HttpdWebletInterface weblet, String query) throws Exception
	{
		HttpResponse response = new HttpResponse();
		String name = weblet.getClass().getSimpleName();
		weblet.execute(
				WebAdminTestExchange.request("GET /syteto/webadmininterface/" + name + "?" + query + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n"), response, null);
		return response;
	}

	@Test
	public void failureListedSelectedAndDownloaded() throws Exception
	{
		String list = WebAdminTestExchange.content(get(new AnalyseLoadtestSelectErrorWeblet(), "key=K&selectAll=1"));
		assertTrue(list.contains("<B>File:</B> analyse.prxres"));
		// Anchor "d4f0" names data record 4, failure 0: the failed POST /c of the cached result.
		assertTrue(list.contains("<A NAME=\"d4f0\">"));
		// the only failure is selected and shown in the display frame
		assertTrue(list.contains("parent.AnalyseLoadtestDisplayError.location.href = \"/syteto/webadmininterface/AnalyseLoadtestDisplayErrorWeblet?key=K&dataRecordIndex=4&failureInfoIndex=0"));
		// The only failure has no following item, so no next link is written.
		assertFalse(list.contains("nextDetailsContext"));

		HttpResponse content = get(new AnalyseLoadtestDownloadContentWeblet(), "key=K&dataRecordIndex=4&failureInfoIndex=0");
		assertEquals(AnalyseLoadtestTestResult.CONTENT, WebAdminTestExchange.content(content));
		// The attachment filename starts with "c.", taken from the request file "/c".
		assertTrue(WebAdminTestExchange.headerField(content, "Content-Disposition").startsWith("attachment; filename=\"c."));

		HttpResponse direct = get(new AnalyseLoadtestDownloadContentWeblet(), "key=K&dataRecordIndex=4&failureInfoIndex=0&direct=1");
		assertEquals(AnalyseLoadtestTestResult.CONTENT, WebAdminTestExchange.content(direct));
		// direct=1 sends the same content without a Content-Disposition header.
		assertNull(WebAdminTestExchange.headerField(direct, "Content-Disposition"));

		HttpResponse request = get(new AnalyseLoadtestDownloadRequestContentWeblet(), "key=K&dataRecordIndex=4&failureInfoIndex=0");
		assertEquals(AnalyseLoadtestTestResult.POST_CONTENT, WebAdminTestExchange.content(request));
		// The request content is the POST body, and its file is named "download".
		assertEquals("attachment; filename=\"download\"", WebAdminTestExchange.headerField(request, "Content-Disposition"));
	}

	@Test
	public void unknownKeyAnswersWithoutContent() throws Exception
	{
		// An unknown key gives a placeholder text instead of content.
		assertTrue(WebAdminTestExchange.content(get(new AnalyseLoadtestSelectErrorWeblet(), "key=X&selectAll=1")).contains("[no loadtest result details]"));
		assertTrue(WebAdminTestExchange.content(get(new AnalyseLoadtestDownloadContentWeblet(), "key=X&dataRecordIndex=4&failureInfoIndex=0")).contains("[no error detail available]"));
	}

	@Test
	public void realTimeCommentAddedToCachedResult() throws Exception
	{
		String page = WebAdminTestExchange.content(get(new PopupAnalyseLoadtestDetailsWebletRtComments(), "key=K&action=add&elapsedTimeSeconds=0&realTimeComment=peak"));
		// The comment is added to the result held in the cache, so getItem sees it.
		assertEquals(1, AnalyseLoadtestResultCache.getItem("K").getPerformanceData().getRealTimeComments().length);
		assertEquals("peak", AnalyseLoadtestResultCache.getItem("K").getPerformanceData().getRealTimeComments()[0].getRealTimeComment());
		assertTrue(page.contains("peak"));
	}
}
