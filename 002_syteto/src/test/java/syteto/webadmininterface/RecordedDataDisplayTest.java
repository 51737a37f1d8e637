/*
 * Runs weblets directly on requests built by WebAdminTestExchange, with no server, and checks
 * status, headers and content. One test stores a DataExportFile in the web admin hashtable and
 * fetches it as CSV, as an HTML table and under an unknown name. Another asks for throughput data
 * under a key that is not cached. The last builds a ThroughputVector from imported records, caches
 * it and decodes the GIF the image weblet draws, checking its size and chosen pixels.
 */
package syteto.webadmininterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Test;

import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.WebAdminTestExchange;
import syteto.proxysniffer.DataExportFile;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Base64Encoder;
import syteto.utils.URLImportReader;
import syteto.utils.URLImportReaderItem;

/**
 * The web admin's displays of recorded data: an export that an export weblet stored under its
 * file name, shown by ExportDataFileDisplayWeblet, and the throughput diagram of recorded records.
 */
public class RecordedDataDisplayTest {

	/**
	 * The path uses the weblet's simple class name after the web admin's prefix, and the weblet is
	 * cast to the httpd's weblet interface to call execute.
	 */
	static HttpResponse get(Object weblet, String query) throws Exception {
		HttpResponse response = new HttpResponse();
		String path = "/syteto/webadmininterface/" + weblet.getClass().getSimpleName() + "?" + query;
		((syteto.femtowebserver.httpd.HttpdWebletInterface) weblet).execute(
				WebAdminTestExchange.request("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:7990\r\n\r\n"), response, null);
		return response;
	}

	@Test
	public void storedExportIsDownloadedAsCsvAndShownAsTable() throws Exception {
		// nanoTime makes the name unique, so an export left by another test cannot be found
		// instead.
		String filename = "ExportFinalResult " + System.nanoTime();
		DataExportFile export = new DataExportFile(filename, ';', '.');
		export.addTextItem("Concurrent Users");
		export.addTextItem("Page 1");
		export.nextLine();
		export.setTableHeader(true);
		export.addIntItem(10);
		// 0.25 with 3 decimals is written as 0.250 with '.' as decimal sign, as the CSV and table
		// checks expect.
		export.addFloatItem(0.25f, 3);
		export.nextLine();
		export.putToWebAdminHashtable();
		// The weblet looks the export up by this Base64 form of the file name.
		String filenameB64 = Base64Encoder.encodeForCGI(filename);

		HttpResponse csv = get(new ExportDataFileDisplayWeblet(), "filenameB64=" + filenameB64 + "&exportTarget=1");
		// Text items are quoted and numbers are not, fields are joined by ';' and lines end with
		// CR LF; exportTarget=1 sends the CSV as a download named after the export.
		assertEquals("\"Concurrent Users\";\"Page 1\"\r\n10;0.250\r\n", WebAdminTestExchange.content(csv));
		assertTrue(WebAdminTestExchange.headerField(csv, "Content-Disposition").indexOf(filename + ".csv") > 0);

		// exportTarget=5 renders an HTML table in which the first line's items become header
		// cells.
		HttpResponse table = get(new ExportDataFileDisplayWeblet(), "filenameB64=" + filenameB64 + "&exportTarget=5");
		String html = WebAdminTestExchange.content(table);
		assertTrue(html, html.indexOf("<TH NOWRAP>Concurrent Users</TH>") > 0);
		assertTrue(html, html.indexOf("<TD NOWRAP>0.250</TD>") > 0);

		HttpResponse missing = get(new ExportDataFileDisplayWeblet(), "filenameB64=" + Base64Encoder.encodeForCGI("no such export") + "&exportTarget=1");
		assertEquals(404, missing.getStatus());
	}

	@Test
	public void throughputDataNoLongerCachedIsReported() throws Exception {
		// The key gone is not cached: the popup reports this in its page, while the image weblet
		// answers 404.
		String page = WebAdminTestExchange.content(get(new PopupThroughputMapWeblet(), "data=gone?10,20"));
		assertTrue(page, page.indexOf("[throughput data no longer available") > 0);
		assertEquals(404, get(new ThroughputImageWeblet(), "data=gone").getStatus());
	}

	@Test
	public void throughputDiagramOfRecords() throws Exception {
		URLImportReader reader = new URLImportReader(new InputStreamReader(new ByteArrayInputStream(
				"http://127.0.0.1/ size=30000\nhttp://127.0.0.1/logo.gif size=2000\n".getBytes("ISO-8859-1"))));
		reader.readImport();
		URLImportReaderItem[] items = reader.getResultItems();
		// items[1] and items[2] set the span of the diagram from the first request's start to the
		// second response's end; items[0] is added as well.
		ProxyDataRecord first = new ProxyDataRecord(items[1]);
		ProxyDataRecord second = new ProxyDataRecord(items[2]);
		Date start = first.getHttpRequest().getRequestStartDate();
		Date end = second.getHttpResponse().getResponseEndDate();
		ThroughputVector vector = new ThroughputVector(start, end);
		vector.add(new ProxyDataRecord(items[0]), 0);
		vector.add(first, 1);
		vector.add(second, 2);
		vector.sort();
		assertEquals(8, vector.getData().size());
		// The returned key is what the weblets take as their data parameter.
		String key = vector.putToCache();

		// timeMark is an offset from the start, here half the span, so the mark falls at half of
		// DRAW_WIDTH.
		long timeMark = (end.getTime() - start.getTime()) / 2;
		HttpResponse response = get(new ThroughputImageWeblet(), "data=" + key + "&timeMark=" + timeMark);
		// Reading back as ISO-8859-1 turns each char into one byte of the GIF again.
		byte[] gif = WebAdminTestExchange.content(response).getBytes("ISO-8859-1");
		assertEquals("GIF8", new String(gif, 0, 4, "ISO-8859-1"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(gif));
		assertEquals(ThroughputImageWeblet.IMAGE_WIDTH, image.getWidth());
		assertEquals(ThroughputImageWeblet.IMAGE_HEIGHT, image.getHeight());
		// the red time mark in the middle, above the drawing area
		int markX = ThroughputImageWeblet.BORDER_OFFSET_X - 1 + ThroughputImageWeblet.DRAW_WIDTH / 2;
		int red = image.getRGB(markX, ThroughputImageWeblet.BORDER_OFFSET_Y - 4) & 0xffffff;
		int red2 = image.getRGB(markX + 1, ThroughputImageWeblet.BORDER_OFFSET_Y - 4) & 0xffffff;
		assertTrue(Integer.toHexString(red) + " " + Integer.toHexString(red2), red == 0xff0000 || red2 == 0xff0000);
		// the first request's throughput (30000 bytes in 1 ms) is cut off at the top: a filled column
		assertEquals(0, image.getRGB(ThroughputImageWeblet.BORDER_OFFSET_X + 1, ThroughputImageWeblet.BORDER_OFFSET_Y + 2) & 0xffffff);
	}
}
