package syteto.webadmininterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.Httpd;

/**
 * The PDF reports of a cached result, asked of the web admin's server over HTTP without a licence
 * key. The charts and the logo the reports fetch from WebAdmin.httpdPort come from a chart server
 * on 127.0.0.1 that answers every URL with a GIF drawn by ServerImage.
 */
public class PdfReportWebletsTest
{
	private static HttpServer chartServer;
	private static int webAdminPort;
	/**
	 * Saved so stopServers can restore the static port for tests that run later.
	 */
	private static int httpdPortBefore;
	/**
	 * Incremented on the chart server's handler threads and read by the test thread, hence
	 * volatile; tests only check that it grew, not by how much.
	 */
	private static volatile int chartRequests;

	@BeforeClass
	public static void startServers() throws Exception
	{
		// Each result passes through AnalyseLoadtestTestResult.writeAndRead before being cached
		// under K or L, the keys the requests pass as key_0 and key_1.
		AnalyseLoadtestResultCache.add("C:\\tests\\analyse.prxres", AnalyseLoadtestTestResult.writeAndRead(AnalyseLoadtestTestResult.create()), "K");
		AnalyseLoadtestResultCache.add("C:\\tests\\analyse2.prxres", AnalyseLoadtestTestResult.writeAndRead(AnalyseLoadtestTestResult.create()), "L");

		// Port 0 picks a free port; the backlog of 10 lets several chart fetches queue at once.
		chartServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
		chartServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				chartRequests++;
				// Every request, whatever its path, gets the same 120 by 60 white image with one
				// blue diagonal from bottom left to top right.
				ServerImage image = new ServerImage(null, 120, 60, ServerImageColor.white());
				image.setDefaultColor(ServerImageColor.blue());
				image.drawLine(0, 59, 119, 0);
				byte[] gif = image.getImageBytes();
				exchange.getResponseHeaders().set("Content-Type", "image/gif");
				// Sending the exact length lets the body go out without chunked encoding.
				exchange.sendResponseHeaders(200, gif.length);
				OutputStream out = exchange.getResponseBody();
				out.write(gif);
				out.close();
			}
		});
		chartServer.start();
		httpdPortBefore = WebAdmin.httpdPort;
		// With the port pointing at the chart server, the reports fetch their charts and logo from
		// it, which makes chartRequests count them.
		WebAdmin.httpdPort = chartServer.getAddress().getPort();
		WebAdmin.getWebAdminJavaSetup().applyDefaults();

		// the web admin's server as WebAdmin.main sets it up, bound to 127.0.0.1 on a free port
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		webAdminPort = s.getLocalPort();
		s.close();
		Httpd httpd = new Httpd();
		Httpd.setLogStream(null);
		httpd.setServerName("127.0.0.1");
		httpd.setServerPort(webAdminPort);
		httpd.setBindAddress("127.0.0.1");
		httpd.setRestrictedMimeMapping();
		httpd.setRequestTimeout(300);
		httpd.addFilter("syteto.webadmininterface.WebUserContextFilter");
		httpd.setDaemon(true);
		httpd.start();
		// Returns as soon as a connection is accepted; after 100 tries of 50 ms it gives up, and
		// the tests then fail on connecting.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", webAdminPort).close();
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
	}

	@AfterClass
	public static void stopServers()
	{
		// Stops with no delay for pending exchanges.
		chartServer.stop(0);
		WebAdmin.httpdPort = httpdPortBefore;
		AnalyseLoadtestResultCache.clear();
	}

	/**
	 * Asserts status 200 before any body is read; the 60 second read timeout leaves time for slow
	 * report generation.
	 */
	private static HttpURLConnection get(String webletAndQuery) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + webAdminPort + "/syteto/webadmininterface/" + webletAndQuery).openConnection();
		connection.setReadTimeout(60000);
		assertEquals(200, connection.getResponseCode());
		return connection;
	}

	private static byte[] body(HttpURLConnection connection) throws Exception
	{
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static void assertPdf(String webletAndQuery) throws Exception
	{
		// Taken before the request, so a rise shows that this report fetched at least one chart
		// itself.
		int chartRequestsBefore = chartRequests;
		HttpURLConnection connection = get(webletAndQuery);
		assertTrue(connection.getContentType(), connection.getContentType().toLowerCase().startsWith("application/pdf"));
		byte[] pdf = body(connection);
		// Every PDF file begins with %PDF; PdfReader then proves the whole file can be parsed.
		assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.ISO_8859_1));
		PdfReader reader = new PdfReader(pdf);
		assertTrue(reader.getNumberOfPages() >= 1);
		reader.close();
		assertTrue(chartRequests > chartRequestsBefore);
	}

	@Test
	public void summaryReport() throws Exception
	{
		assertPdf("AnalyseLoadtestResultPdfFinalWeblet?key_0=K&testersName=Tester&abstractComment=first");
	}

	@Test
	public void comparisonReport() throws Exception
	{
		assertPdf("AnalyseLoadtestResultPdfFinalDiffWeblet?key_0=K&key_1=L");
	}

	@Test
	public void detailReport() throws Exception
	{
		assertPdf("AnalyseLoadtestResultPdfDetailsWeblet?key_0=K");
	}

	@Test
	public void formsPostTheKeysToTheirReports() throws Exception
	{
		// Each form page must name its PDF weblet and carry the keys on to it as form fields.
		String form = new String(body(get("GenerateReportFinalResultWeblet?key_0=K")), StandardCharsets.ISO_8859_1);
		assertTrue(form, form.contains("AnalyseLoadtestResultPdfFinalWeblet"));
		assertTrue(form, form.contains("NAME=\"key_0\" VALUE=\"K\""));
		form = new String(body(get("GenerateReportFinalResultDiffWeblet?key_0=K&key_1=L")), StandardCharsets.ISO_8859_1);
		assertTrue(form, form.contains("AnalyseLoadtestResultPdfFinalDiffWeblet"));
		assertTrue(form, form.contains("NAME=\"key_1\" VALUE=\"L\""));
		form = new String(body(get("GenerateReportDetailResultWeblet?key_0=K")), StandardCharsets.ISO_8859_1);
		assertTrue(form, form.contains("AnalyseLoadtestResultPdfDetailsWeblet"));
		assertTrue(form, form.contains("NAME=\"key_0\" VALUE=\"K\""));
	}

	@Test
	public void detailFormOfADroppedResultSaysSo() throws Exception
	{
		// A key missing from the cache still gives status 200, since get asserts it, with a
		// message in the page.
		String form = new String(body(get("GenerateReportDetailResultWeblet?key_0=dropped")), StandardCharsets.ISO_8859_1);
		assertTrue(form, form.contains("No load test result data available"));
	}
}
