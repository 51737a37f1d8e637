/*
 * Checks the URL list importer, the CSV and HTML export, and the session filter. Imported items
 * become data records that are checked for method, URL, headers, content tests and page breaks,
 * and that still hold their content after the record round trip. Bad lines must fail with a
 * message that starts with their line number. The export and filter tests both end in the shared
 * static WebAdminHashtable, so values put there by one test stay visible to the others.
 */
package syteto.proxysniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.Test;

import syteto.utils.URLImportReader;
import syteto.utils.URLImportReaderItem;
import syteto.webadmininterface.WebAdminHashtable;

/**
 * The import of URL lists as records (ImportSessionWeblet), the CSV/HTML export and the session
 * filter the recorder view reads.
 */
public class SessionImportExportTest {

	/**
	 * Reads the whole list as ISO-8859-1 and closes the reader before taking the items. A line
	 * that cannot be parsed surfaces as the IOException thrown by readImport.
	 */
	static URLImportReaderItem[] read(String list) throws IOException {
		URLImportReader reader = new URLImportReader(new InputStreamReader(new ByteArrayInputStream(list.getBytes("ISO-8859-1"))));
		reader.readImport();
		reader.close();
		return reader.getResultItems();
	}

	@Test
	public void urlListBecomesRecords() throws Exception {
		URLImportReaderItem[] items = read("# shop\n"
				+ "http://127.0.0.1:8080/shop/ type=text/html status=200 test=\"Welcome to the \"\"shop\"\"\"\n"
				+ "\n"
				+ "PAGE think=2.5 random=10 Order page\n"
				+ "POST https://127.0.0.1/order content=\"item=7&qty=1\" header=\"X-Test: yes\" size=1200 deviation=8\n");
		// The comment line and the blank line yield no item. The list starts with a URL, not PAGE,
		// and a page break named Start Page comes first, so the four items are that break, the
		// GET, the PAGE line and the POST.
		assertEquals(4, items.length);
		assertTrue(items[0].isPageBreak());
		assertEquals("Start Page", items[0].getComment());

		ProxyDataRecord get = new ProxyDataRecord(items[1]);
		assertEquals(10, get.getDataType());
		assertEquals("http://127.0.0.1:8080/shop/", get.getHttpRequest().getUrl());
		assertEquals("GET", get.getHttpRequest().getHttpMethod());
		assertEquals("127.0.0.1:8080", get.getHttpRequest().getHeaderField("Host"));
		assertEquals(200, get.getHttpResponse().getStatus());
		assertEquals(HttpContentTest.CONTENT_TEST_STRING, get.getHttpContentTest().getTestMethod());
		// Doubled quotes inside a quoted value stand for a single quote, so ""shop"" reads back as
		// "shop".
		assertEquals("Welcome to the \"shop\"", get.getHttpContentTest().getTestString());

		ProxyDataRecord page = new ProxyDataRecord(items[2]);
		assertTrue(page.isDataTypePageBreak());
		assertEquals("Order page", page.getHttpPageBreak().getComment());
		// think=2.5 is in seconds and is stored as 2500 milliseconds.
		assertEquals(2500, page.getHttpPageBreak().getDelayMillis());
		assertEquals(10, page.getHttpPageBreak().getRandomization());

		ProxyDataRecord post = new ProxyDataRecord(items[3]);
		assertEquals("https://127.0.0.1/order", post.getHttpRequest().getUrl());
		assertEquals("POST", post.getHttpRequest().getHttpMethod());
		assertEquals("item=7&qty=1", post.getHttpRequest().getContentString());
		assertEquals("yes", post.getHttpRequest().getHeaderField("X-Test"));
		// The content item=7&qty=1 has 12 characters, and that count becomes the Content-Length
		// header.
		assertEquals("12", post.getHttpRequest().getHeaderField("Content-Length"));
		assertEquals(HttpContentTest.CONTENT_TEST_SIZE, post.getHttpContentTest().getTestMethod());
		assertEquals(1200, post.getHttpContentTest().getTestSizeSize());
		assertEquals(8, post.getHttpContentTest().getTestSizeDeviation());
		// The POST line comes after the GET, and its start date must come later too.
		assertTrue(post.getHttpRequest().getRequestStartDate().after(get.getHttpRequest().getRequestStartDate()));

		// imported records travel like recorded ones
		ProxyDataRecord copy = ProxyDataRecordTest.roundTrip(post);
		assertEquals("item=7&qty=1", copy.getHttpRequest().getContentString());
	}

	@Test
	public void invalidLinesNameTheirLine() throws Exception {
		String[] lists = { "PAGE start\nftp://127.0.0.1/file\n", "PAGE start\nhttp://127.0.0.1/ status=x\n",
				"http://127.0.0.1/ colour=red\n", "http://127.0.0.1/ test=\"open\n" };
		int[] lines = { 2, 2, 1, 1 };
		for (int i = 0; i < lists.length; i++) {
			try {
				read(lists[i]);
				fail(lists[i]);
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("line " + lines[i] + ":"));
			}
		}
	}

	@Test
	public void exportAsCsvAndHtmlTable() throws Exception {
		// The output below shows ';' as the field separator and ',' as the decimal mark.
		// System.nanoTime keeps the name apart from other runs, since the name is also the key in
		// WebAdminHashtable.
		DataExportFile export = new DataExportFile("export-test-" + System.nanoTime(), ';', ',');
		export.setCommentChar('#');
		export.addCommentLine("\"Page Response Times in Seconds\"");
		export.nextLine();
		export.addEmptyLine();
		export.nextLine();
		export.addTextItem("Page");
		// Quotes inside a text item are doubled in CSV and become &quot; in HTML.
		export.addTextItem("Say \"hi\"");
		export.nextLine();
		export.setTableHeader(true);
		export.addIntItem(1);
		// 1.2345 with two decimals gives 1,23, and 3 with one decimal gives 3,0.
		export.addFloatItem(1.2345f, 2);
		export.nextLine();
		export.addIntItem(2);
		// An empty item leaves nothing between two separators, giving 2;;3,0.
		export.addEmptyItem();
		export.addFloatItem(3, 1);
		export.nextLine();

		assertEquals("#\"Page Response Times in Seconds\"\r\n\r\n\"Page\";\"Say \"\"hi\"\"\"\r\n1;1,23\r\n2;;3,0\r\n", export.toCsvText());
		String html = export.toHtmlTable();
		assertTrue(html, html.indexOf("<TH NOWRAP>Page</TH><TH NOWRAP>Say &quot;hi&quot;</TH>") > 0);
		assertTrue(html, html.indexOf("<TD NOWRAP>1</TD><TD NOWRAP>1,23</TD>") > 0);
		// The empty line spans all three columns of the widest row.
		assertTrue(html, html.indexOf("<TD COLSPAN=3>&nbsp;</TD>") > 0);

		export.putToWebAdminHashtable();
		assertSame(export, WebAdminHashtable.getAttribute(export.getFilename()));
	}

	@Test
	public void sessionFilterTravelsAndReachesTheRecorderView() throws Exception {
		// The assertions show that the four booleans become the binary, cache, error and
		// no-HTML-text filters in that order, and the string becomes the host filter.
		ProxyDataDumpSessionFilter filter = new ProxyDataDumpSessionFilter(true, false, true, false, "127.0.0.1");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		filter.writeObject(new DataOutputStream(bytes));
		ProxyDataDumpSessionFilter read = new ProxyDataDumpSessionFilter();
		read.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		read.writeToWebAdminHashtable();
		assertEquals(Boolean.TRUE, WebAdminHashtable.getAttribute("filterBinary"));
		assertEquals(Boolean.FALSE, WebAdminHashtable.getAttribute("filterCache"));
		assertEquals(Boolean.TRUE, WebAdminHashtable.getAttribute("filterError"));
		assertEquals(Boolean.FALSE, WebAdminHashtable.getAttribute("filterNoHtmlText"));
		assertEquals("127.0.0.1", WebAdminHashtable.getAttribute("filterHost"));

		// a new session shows everything but cached responses, as the recorder view does unset
		new ProxyDataDumpSessionFilter().writeToWebAdminHashtable();
		assertEquals(Boolean.TRUE, WebAdminHashtable.getAttribute("filterCache"));
		assertEquals(Boolean.FALSE, WebAdminHashtable.getAttribute("filterBinary"));
		assertEquals("", WebAdminHashtable.getAttribute("filterHost"));
	}
}
