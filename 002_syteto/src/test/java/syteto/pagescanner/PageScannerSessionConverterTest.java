/*
 * Builds a saved scan file and checks what PageScannerSessionConverter and PageScannerThread make
 * of it. A local HttpServer on a free loopback port answers every path with a small html page
 * titled by that path, and only /index.html links on to page2 and page3. savedScan scans each
 * given path in order into an HtmlPageScanner's processed map, writes the scanner to a temporary
 * .prxscn file and returns a second scanner read back from that file, so each test works on loaded
 * data. The converter tests check the page limit, page ranges and think-time page breaks in the
 * resulting dump, and the thread test checks loading, re-serialising and the delta log.
 */
package syteto.pagescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.ProxyDataDump;
import syteto.proxysniffer.ProxyDataRecord;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The converter on a scan the test assembles past the licence key: pages of a local server fetched
 * and parsed by HtmlPageScannerElement, put in the scanner's processed map, saved as a .prxscn and
 * read back, then turned into a web session.
 */
public class PageScannerSessionConverterTest {

    private HttpServer server;
    private String base;
    /**
     * A new temporary file is created before each test and deleted after it.
     */
    private File scanFile;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                // Every path returns 200; the title is the request path, so each page differs in
                // content.
                String page = "<html><head><title>" + path + "</title></head><body>"
                        + (path.equals("/index.html") ? "<a href=\"page2.html\">2</a><a href=\"page3.html\">3</a>" : "")
                        + "</body></html>";
                byte[] body = page.getBytes("ISO-8859-1");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        scanFile = File.createTempFile("scan", ".prxscn");
    }

    @After
    public void stopServer() {
        server.stop(0);
        scanFile.delete();
    }

    /** A saved and reloaded scan of the given pages. */
    private HtmlPageScanner savedScan(String[] paths) throws Exception {
        // The first path becomes the scanner's starting page, and the thread test later reads that
        // value back from the file.
        HtmlPageScanner scanner = new HtmlPageScanner(base + paths[0]);
        HtmlPageScannerResources resources = scanner.getHtmlPageScannerResources();
        resources.setKeepUrlRequestHeader(true);
        resources.setKeepUrlResponseHeader(true);
        resources.setKeepUrlResponseContent(true);
        HtmlPageScannerProcessor processor = scanner.getHtmlPageScannerProcessor();
        // Elements are scanned and added in array order, and that order is the one page ranges
        // count in.
        for (int i = 0; i < paths.length; i++) {
            String url = base + paths[i];
            HtmlPageScannerElement element = new HtmlPageScannerElement(resources, new HtmlPageScannerHyperlinkElement(url, url, false));
            element.scan(processor);
            processor.getHtmlPageScannerProcessedMap().add(element);
        }
        scanner.setComment("three pages");
        // The file is read into a new scanner, and the comment check confirms that the read-back
        // worked; the false flag is passed as it stands.
        scanner.writeObjectToFile(scanFile.getPath());

        HtmlPageScanner loaded = new HtmlPageScanner();
        loaded.readObjectFromFile(scanFile.getPath(), false);
        assertEquals("three pages", loaded.getComment());
        return loaded;
    }

    /**
     * Keeps only the page-break records of the dump, in their recorded order.
     */
    private static Vector pageBreaks(ProxyDataDump dump) {
        Vector breaks = new Vector();
        Vector records = dump.getProxyData();
        for (int i = 0; i < records.size(); i++) {
            ProxyDataRecord record = (ProxyDataRecord) records.elementAt(i);
            if (record.isDataTypePageBreak()) breaks.addElement(record.getHttpPageBreak());
        }
        return breaks;
    }

    @Test
    public void scanBecomesSessionWithPageBreaksThinkTimeAndPageLimit() throws Exception {
        HtmlPageScanner scanner = savedScan(new String[] { "/index.html", "/page2.html", "/page3.html" });

        PageScannerSessionConverter converter = new PageScannerSessionConverter(scanner, "project", "author", "comment");
        // The value 5 becomes 5000 ms on the page break, so think time is given in seconds;
        // randomization 10 comes through unchanged.
        converter.setThinkTime(5);
        converter.setThinkTimeRandomization(10);
        // Limiting output to two of the three pages ends the convert early with the max-webpages
        // status, which still counts as successful.
        converter.setMaxWebPages(2);
        converter.convert();

        assertEquals(PageScannerSessionConverter.STATUS_CONVERT_TERMINATED_MAX_WEBPAGES, converter.getConvertStatus());
        assertTrue(converter.isSuccessfulConvert());
        assertEquals(2, converter.getConvertedWebPages());
        ProxyDataDump dump = converter.getProxyDataDump();
        assertEquals("project", dump.getProjectName());
        // The four records are two page breaks and two page records, and the last record belongs
        // to page2.
        assertEquals(4, dump.getProxyData().size());
        Vector breaks = pageBreaks(dump);
        assertEquals(2, breaks.size());
        HttpPageBreak first = (HttpPageBreak) breaks.elementAt(0);
        assertEquals(5000L, first.getDelayMillis());
        assertEquals(10, first.getRandomization());
        assertEquals("/index.html", first.getComment());
        ProxyDataRecord page = (ProxyDataRecord) dump.getProxyData().elementAt(3);
        assertEquals(200, page.getHttpResponse().getStatus());
        assertTrue(page.getHttpRequest().getUrl().endsWith("/page2.html"));
    }

    @Test
    public void pageRangesPickPagesInScanOrder() throws Exception {
        HtmlPageScanner scanner = savedScan(new String[] { "/index.html", "/page2.html", "/page3.html" });

        PageScannerSessionConverter converter = new PageScannerSessionConverter(scanner, "", "", "");
        // "1,3" selects the first and third pages in scan order, counting from 1.
        converter.setPageRanges("1,3");
        converter.convert();

        assertEquals(PageScannerSessionConverter.STATUS_NORMAL_TERMINATED, converter.getConvertStatus());
        assertEquals(2, converter.getConvertedWebPages());
        Vector breaks = pageBreaks(converter.getProxyDataDump());
        assertEquals("/index.html", ((HttpPageBreak) breaks.elementAt(0)).getComment());
        assertEquals("/page3.html", ((HttpPageBreak) breaks.elementAt(1)).getComment());
        // No think time is set here, and the delay is 3000 ms.
        assertEquals(3000L, ((HttpPageBreak) breaks.elementAt(1)).getDelayMillis());
    }

    @Test
    public void webAdminThreadLoadsSavedScanAndHandsOutItsLogOnce() throws Exception {
        savedScan(new String[] { "/index.html", "/page2.html", "/page3.html" });

        // Given a file path, the thread loads the saved scan.
        PageScannerThread thread = new PageScannerThread(scanFile.getPath());
        assertEquals(base + "/index.html", thread.getStartingWebPage());
        assertEquals("three pages", thread.getComment());
        HtmlPageScannerElement[] elements = thread.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap().getPageScannerElements();
        assertEquals(3, elements.length);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        thread.writePageScannerObject(new java.io.DataOutputStream(bytes));
        // Writing the loaded scan back out gives exactly as many bytes as the file holds.
        assertEquals(scanFile.length(), bytes.size());

        // Each logged element gives one log line containing its url, a space, its status and a
        // space.
        thread.logLastScannedElement(elements[0]);
        thread.logLastScannedElement(elements[1]);
        String[] log = thread.getDeltaLog();
        assertEquals(2, log.length);
        assertTrue(log[0].contains(elements[0].getAbsoluteUrl() + " 200 "));
        // getDeltaLog hands out only what was logged since the previous call, so a second call
        // right after returns nothing.
        assertEquals(0, thread.getDeltaLog().length);
    }
}
