/*
 * Tests the web admin's page-scanner result weblets against a scan built in the test instead of by
 * a running crawl. Before each test a JDK HttpServer on a loopback port serves three generated
 * HTML pages. Each page is scanned on its own and added to the processed map, and the scan is
 * written to a temp file and loaded into the static WebAdmin.pageScannerThread, which the weblets
 * read. After each test that static is cleared, the server stopped and the file deleted, so an
 * edit such as a deleted URL does not reach the next test. Each test drives a weblet through call
 * with a query string and checks the rendered body or headers.
 */
package syteto.webadmininterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageBarChart;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.femtowebserver.httpd.WebAdminTestExchange;
import syteto.pagescanner.HtmlPageScanner;
import syteto.pagescanner.HtmlPageScannerElement;
import syteto.pagescanner.HtmlPageScannerHyperlinkElement;
import syteto.pagescanner.HtmlPageScannerProcessor;
import syteto.pagescanner.HtmlPageScannerResources;
import syteto.pagescanner.PageScannerThread;
import syteto.proxysniffer.ProxyDataDump;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

/**
 * The page scanner result pages on a scan assembled past the licence key (the crawl reads it):
 * pages of a local server scanned by HtmlPageScannerElement, saved and loaded as
 * WebAdmin.pageScannerThread, as the result page's 'loadScanFile' does.
 */
public class PageScannerResultPagesTest
{
	private HttpServer server;
	private String base;
	private File scanFile;

	@Before
	public void scan() throws Exception
	{
		// Port 0 lets the system pick a free port; the second 0 asks for the default backlog.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				String path = exchange.getRequestURI().getPath();
				// Each page has its path as title, and only index.html links the other two. Only
				// large.html gets 500 needle paragraphs, so it is both the only search hit and the
				// biggest page.
				StringBuffer page = new StringBuffer("<html><head><title>" + path + "</title></head><body>");
				if (path.equals("/index.html"))
					page.append("<a href=\"small.html\">s</a><a href=\"large.html\">l</a>");
				if (path.equals("/large.html"))
					for (int i = 0; i < 500; i++)
						page.append("<p>needle text</p>");
				page.append("</body></html>");
				// The length is taken from the encoded bytes rather than the string, so the
				// declared content length matches what is written.
				byte[] body = page.toString().getBytes("ISO-8859-1");
				exchange.getResponseHeaders().set("Content-Type", "text/html");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		HtmlPageScanner scanner = new HtmlPageScanner(base + "/index.html");
		HtmlPageScannerResources resources = scanner.getHtmlPageScannerResources();
		// These flags make the scan keep headers and bodies, which the search and URL download
		// tests read back.
		resources.setKeepUrlRequestHeader(true);
		resources.setKeepUrlResponseHeader(true);
		resources.setKeepUrlResponseContent(true);
		HtmlPageScannerProcessor processor = scanner.getHtmlPageScannerProcessor();
		String[] paths = { "/index.html", "/small.html", "/large.html" };
		// The pages are scanned one by one rather than crawled from index.html. They are added to
		// the processed map in the order index, small, large, and convertListedPagesToASession
		// expects page 3 to be large.html.
		for (int i = 0; i < paths.length; i++)
		{
			String url = base + paths[i];
			HtmlPageScannerElement element = new HtmlPageScannerElement(resources, new HtmlPageScannerHyperlinkElement(url, url, false));
			element.scan(processor);
			processor.getHtmlPageScannerProcessedMap().add(element);
		}
		scanner.setComment("three pages");
		scanFile = File.createTempFile("scan", ".prxscn");
		// The scan is read back from the file, so the weblets work on a loaded scan, not the
		// object built here.
		scanner.writeObjectToFile(scanFile.getPath());
		WebAdmin.pageScannerThread = new PageScannerThread(scanFile.getPath());
	}

	@After
	public void stop()
	{
		// The thread is static state shared by all weblets; clearing it keeps this scan from
		// leaking into other test classes.
		WebAdmin.pageScannerThread = null;
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
		scanFile.delete();
	}

	private static HttpResponse call(HttpdWebletInterface weblet, String query) throws Exception
	{
		HttpResponse response = new HttpResponse();
		// The query is put into a bare HTTP/1.0 GET request line with an empty header block. The
		// weblet writes into the fresh response, which is returned for inspection.
		weblet.execute(WebAdminTestExchange.request("GET /syteto/webadmininterface/X?" + query + " HTTP/1.0\r\n\r\n"), response, null);
		return response;
	}

	private String urlB64(String path)
	{
		// Weblet parameters carry absolute URLs Base64-encoded for CGI; for example,
		// urlB64("/large.html") encodes base plus "/large.html".
		return Base64Encoder.encodeForCGI(base + path);
	}

	@Test
	public void listSearchAndUrlDownload() throws Exception
	{
		String details = WebAdminTestExchange.content(call(new PopupPageScannerResultIframeWeblet(), "action=showScanDetails"));
		// URLs are expected in their HTML-escaped form, so the search strings are passed through
		// Lib.toHtmlText as well.
		assertTrue(details, details.indexOf(Lib.toHtmlText(base + "/large.html")) != -1);
		assertTrue(details, details.indexOf(Lib.toHtmlText(base + "/small.html")) != -1);

		// execSearch=1 runs the search. Only large.html holds the word needle, so small.html must
		// be absent from the hit list.
		String found = WebAdminTestExchange.content(call(new PopupPageScannerResultSearchWeblet(), "searchText=needle&execSearch=1"));
		assertTrue(found, found.indexOf(Lib.toHtmlText("/large.html")) != -1);
		assertTrue(found, found.indexOf(Lib.toHtmlText("/small.html")) == -1);

		HttpResponse download = call(new PopupPageScannerResultDownloadUrlWeblet(), "absoluteUrlB64=" + urlB64("/large.html"));
		assertTrue(WebAdminTestExchange.content(download).indexOf("needle text") != -1);
		// The download file name is the last path segment of the URL.
		assertEquals("attachment; filename=\"large.html\"", WebAdminTestExchange.headerField(download, "Content-Disposition"));
	}

	@Test
	public void searchFormPostsTheRefererAndRequestContentOptions() throws Exception
	{
		// Without execSearch only the form is rendered. Its defaults are checked here:
		// searchNotInReferer is ticked and searchRequestContent is not.
		String form = WebAdminTestExchange.content(call(new PopupPageScannerResultSearchWeblet(), "searchText=needle"));
		assertTrue(form, form.indexOf("NAME=\"searchNotInReferer\" VALUE=\"1\" CHECKED>") != -1);
		assertTrue(form, form.indexOf("NAME=\"searchRequestContent\" VALUE=\"1\">") != -1);
	}

	@Test
	public void deleteUrl() throws Exception
	{
		// This removes small.html from the scan held by the static thread. large.html must
		// survive, so only the given URL may be removed.
		call(new PopupPageScannerResultDeleteUrlWeblet(), "action=deleteUrl&displayPageNr=2&displayUrlNr=1&absoluteUrlB64=" + urlB64("/small.html"));
		assertNull(WebAdmin.pageScannerThread.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap().getPageScannerElement(base + "/small.html"));
		assertNotNull(WebAdmin.pageScannerThread.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap().getPageScannerElement(base + "/large.html"));
	}

	@Test
	public void downloadResultLoadsAgain() throws Exception
	{
		// The whole scan is served as a download carrying the new comment. Because ISO-8859-1 maps
		// chars 0 to 255 one to one onto bytes, the binary body survives the trip through a String
		// and the written copy can be loaded again.
		HttpResponse response = call(new DownloadPageScannerResultWeblet(), "filename=copy.prxscn&comment=saved+copy");
		assertEquals("attachment; filename=\"copy.prxscn\"", WebAdminTestExchange.headerField(response, "Content-Disposition"));
		File copy = File.createTempFile("copy", ".prxscn");
		try
		{
			FileOutputStream out = new FileOutputStream(copy);
			out.write(WebAdminTestExchange.content(response).getBytes("ISO-8859-1"));
			out.close();
			PageScannerThread loaded = new PageScannerThread(copy.getPath());
			assertEquals("saved copy", loaded.getComment());
			assertNotNull(loaded.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap().getPageScannerElement(base + "/large.html"));
		}
		finally
		{
			copy.delete();
		}
	}

	@Test
	public void convertListedPagesToASession() throws Exception
	{
		// selectWebPages=2 with pageRanges=3 selects page 3 alone. The dump therefore holds two
		// records: a page-break record, then the request for large.html.
		HttpResponse response = call(new PopupPageScannerDownloadConvertSessionWeblet(), "filename=large.prxdat&selectWebPages=2&pageRanges=3&maxUrls=10&comment=c");
		assertEquals("attachment; filename=\"large.prxdat\"", WebAdminTestExchange.headerField(response, "Content-Disposition"));
		ProxyDataDump dump = new ProxyDataDump();
		dump.readObject(new DataInputStream(new ByteArrayInputStream(WebAdminTestExchange.content(response).getBytes("ISO-8859-1"))));
		Vector records = dump.getProxyData();
		assertEquals(2, records.size());
		assertTrue(((ProxyDataRecord) records.elementAt(0)).isDataTypePageBreak());
		assertEquals(base + "/large.html", ((ProxyDataRecord) records.elementAt(1)).getHttpRequest().getUrl());
	}

	@Test
	public void messageFrameShowsMessageAndReasonAsText() throws Exception
	{
		// The reason contains & so the test can check that it is escaped as text; "&b=2" must
		// appear as "&amp;b=2".
		String reason = "java.net.MalformedURLException: no protocol: shop?a=1&b=2";
		String failed = WebAdminTestExchange.content(call(new PopupPageScannerIframeWeblet(), "action=displayFormattedMessage&message=" + Base64Encoder.encodeForCGI("Unable to Start Scan.")
				+ "&reason=" + Base64Encoder.encodeForCGI(reason)));
		assertTrue(failed, failed.indexOf("<B><FONT COLOR=\"RED\">Unable to Start Scan.</FONT></B>\r\n<BR>&nbsp;<BR>" + Lib.toHtmlText(reason)) != -1);
		assertTrue(failed, failed.indexOf("&amp;b=2") != -1);
		// With no reason parameter the message is still shown in red, followed by a Continue
		// button.
		String running = WebAdminTestExchange.content(call(new PopupPageScannerIframeWeblet(), "action=displayFormattedMessage&message=" + Base64Encoder.encodeForCGI("Scan Currently Running.")));
		assertTrue(running, running.indexOf("<B><FONT COLOR=\"RED\">Scan Currently Running.</FONT></B>") != -1);
		assertTrue(running, running.indexOf("<INPUT TYPE=SUBMIT VALUE=\"Continue\">") != -1);
	}

	/** The largest-pages chart below drawTitle (which reads the licence key): bars by content size. */
	@Test
	public void largestPagesChart() throws Exception
	{
		// Statistics come from the loaded scan, with null as the second argument. After sorting by
		// content size the largest page is first, so large.html sits at index 0.
		PageScannerWebPageStatisticResult[] statistic = new PageScannerResultDetails(WebAdmin.pageScannerThread, null).getWebPageStatistic();
		PageScannerWebPageStatisticResult.sortByPageContentSize(statistic);
		assertEquals(base + "/large.html", statistic[0].getWebPage().getAbsoluteUrl());
		assertTrue(statistic[0].getPageContentSize() > statistic[statistic.length - 1].getPageContentSize());

		PageScannerResultLargeWebPagesImageWeblet diagram = new PageScannerResultLargeWebPagesImageWeblet();
		// resize with a bare request sets the width and height the image is created with.
		diagram.resize(WebAdminTestExchange.request("GET /syteto/webadmininterface/X HTTP/1.0\r\n\r\n"));
		ServerImage image = new ServerImage("LargestWebPages", diagram.getWidth(), diagram.getHeight(), ServerImageColor.prxLightgrey());
		ServerImageBarChart chart = diagram.initBarChart(image);
		int series = chart.addSeries(null);
		int[] pageNr = new int[statistic.length];
		for (int i = 0; i < statistic.length; i++)
		{
			// Sizes are divided by 1000 to give KBytes. The 500 needle paragraphs are 18 bytes
			// each, so large.html is 9000 bytes plus its frame, a bar of just over 9. Bars are
			// labelled "/p" plus the page number.
			chart.addSeriesValue(series, statistic[i].getPageContentSize() / 1000.0f, "/p" + statistic[i].getPageNr(), "PageScannerResult", "page");
			pageNr[i] = statistic[i].getPageNr();
		}
		diagram.drawYValueScale(image, "KBytes");
		chart.drawBarChart();
		// The x scale uses the page numbers in sorted order, so each label sits under its own bar.
		diagram.drawXValueScale(image, pageNr, 1, "#", "Page Nr.");
		// Only the first four bytes of the GIF signature are checked.
		assertEquals("GIF8", new String(image.getImageBytes(), 0, 4, "ISO-8859-1"));
	}
}
