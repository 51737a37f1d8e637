/*
 * Runs HtmlPageScannerElement against a JDK HttpServer on a free loopback port, which serves pages
 * from an in-memory map keyed by request path. Each test builds fresh resources whose whitelist
 * holds the server root and which keep request headers, response headers and content. It then
 * scans urls one at a time through the scan helper, which adds each element to the processor's
 * processed map after its scan returns. The tests check what a scan records for a page, how the
 * file-extension and pattern lists split its links into considered and non-considered ones, and
 * how identical content under a second url becomes a doublet that survives writing and reading the
 * resources.
 */
package syteto.pagescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The parts of the crawl past the licence key: pages of a local server fetched and parsed by
 * HtmlPageScannerElement, with the file-type lists, the ignore patterns and the content doublets
 * that decide which links are followed.
 */
public class HtmlPageScannerElementTest {

    private HttpServer server;
    private String base;
    /**
     * Maps a request path to a page body; it is filled in startServer before the server starts,
     * and after that the handler only reads it.
     */
    private final Map<String, String> pages = new HashMap<String, String>();

    @Before
    public void startServer() throws Exception {
        // The start page has six links: a relative html page, a gif, a tif, an absolute path under
        // /archive, a page with copied content and a mailto link.
        pages.put("/index.html", "<html><head><title>Start</title></head><body>"
                + "<a href=\"page2.html\">2</a> <a href=\"logo.gif\">logo</a> <a href=\"scan.tif\">scan</a>"
                + " <a href=\"/archive/old.html\">old</a> <a href=\"copy.html\">copy</a> <a href=\"mailto:a@b.example\">mail</a>"
                + "</body></html>");
        pages.put("/page2.html", "<html><head><title>Two</title></head><body><a href=\"index.html\">back</a></body></html>");
        // The same string under a second path gives the doublet test identical bytes under two
        // urls.
        pages.put("/copy.html", pages.get("/page2.html"));

        // Port 0 lets the system pick a free port, and backlog 0 takes the system default; base is
        // built from the bound port afterwards, so every test url depends on startServer having
        // run.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String page = pages.get(exchange.getRequestURI().getPath());
                // Unknown paths get a 404 with a plain-text body. The body is encoded as
                // ISO-8859-1 and its byte count is sent as a fixed length, which for these ASCII
                // pages equals the string length.
                byte[] body = (page == null ? "not found" : page).getBytes("ISO-8859-1");
                exchange.getResponseHeaders().set("Content-Type", page == null ? "text/plain" : "text/html");
                exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    private HtmlPageScannerResources resources() {
        HtmlPageScannerResources resources = new HtmlPageScannerResources();
        resources.getHtmlPageScannerWhitelist().add(base + "/");
        // The keep flags are set because the first test reads the request header and the response
        // content of a scanned element.
        resources.setKeepUrlRequestHeader(true);
        resources.setKeepUrlResponseHeader(true);
        resources.setKeepUrlResponseContent(true);
        return resources;
    }

    /**
     * The hyperlink element gets the url as both its original and its absolute form. The element
     * goes into the processed map only after scan returns, so pages enter the map in call order.
     */
    private static HtmlPageScannerElement scan(HtmlPageScannerResources resources, HtmlPageScannerProcessor processor, String url) throws Exception {
        HtmlPageScannerElement element = new HtmlPageScannerElement(resources, new HtmlPageScannerHyperlinkElement(url, url, false));
        element.scan(processor);
        processor.getHtmlPageScannerProcessedMap().add(element);
        return element;
    }

    /**
     * A set makes the assertions independent of link order and of repeated links.
     */
    private static Set<String> urls(HtmlPageScannerHyperlinkElement[] links, boolean absolute) {
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < links.length; i++) set.add(absolute ? links[i].getAbsoluteUrl() : links[i].getOriginalUrl());
        return set;
    }

    @Test
    public void pageIsFetchedAndItsLinksSortedByTypeListsAndIgnorePatterns() throws Exception {
        HtmlPageScannerResources resources = resources();
        // as HtmlPageScanner.main applies "-add image -remove .tif -ignore /archive"
        resources.getHtmlPageScannerFileExtensionBlacklist().removeList("image");
        resources.getHtmlPageScannerFileExtensionBlacklist().add(".tif");
        resources.getHtmlPageScannerPatternBlacklist().addPattern("/archive");
        HtmlPageScannerProcessor processor = new HtmlPageScannerProcessor(resources);

        HtmlPageScannerElement start = scan(resources, processor, base + "/index.html");

        assertEquals(200, start.getHttpStatus());
        assertEquals(HtmlPageScannerElement.TYPE_HTML_PAGE, start.getElementType());
        assertEquals("Start", start.getHtmlTitle());
        // Content size equals the string length only because the page is pure ASCII and was sent
        // with exactly that many bytes.
        assertEquals(pages.get("/index.html").length(), start.getContentSize());
        assertNotNull(start.getRequestHeader());
        assertTrue(new String(start.getResponseContent(), "ISO-8859-1").contains("page2.html"));

        Set<String> considered = urls(start.getConsideredHyperlinkElements(), true);
        assertEquals(3, considered.size());
        assertTrue(considered.contains(base + "/page2.html"));
        assertTrue(considered.contains(base + "/logo.gif"));
        assertTrue(considered.contains(base + "/copy.html"));

        // Non-considered links are compared by the href text exactly as written in the page.
        Set<String> notConsidered = urls(start.getNonConsideredHyperlinkElements(), false);
        assertTrue(notConsidered.contains("scan.tif"));
        assertTrue(notConsidered.contains("/archive/old.html"));
        assertFalse(notConsidered.contains("page2.html"));
    }

    @Test
    public void defaultListsProcessHtmlOnly() {
        HtmlPageScannerResources resources = resources();
        HtmlPageScannerFileExtensionBlacklist blacklist = resources.getHtmlPageScannerFileExtensionBlacklist();
        // Extensions match regardless of case, and a fragment after the extension still matches,
        // but a query before the fragment stops the match; html is not in the list.
        assertTrue(blacklist.inList(base + "/logo.GIF"));
        assertTrue(blacklist.inList(base + "/doc.pdf#page2"));
        assertFalse(blacklist.inList(base + "/doc.pdf?x=1#page2"));
        assertFalse(blacklist.inList(base + "/index.html"));
        assertEquals("[html only]", blacklist.getWhiteListString());

        // The string is sorted rather than kept in removal order: image is removed first, yet css
        // comes first. After .TIF is added back, image no longer appears.
        blacklist.removeList("image");
        blacklist.removeList("css");
        assertEquals("css, image", blacklist.getWhiteListString());
        blacklist.add(".TIF");
        assertEquals("css", blacklist.getWhiteListString());

        HtmlPageScannerPatternBlacklist ignore = resources.getHtmlPageScannerPatternBlacklist();
        // The pattern matches anywhere in the path, so a bare path such as /x/news matches too.
        assertFalse(ignore.inList(base + "/news/a.html"));
        ignore.addPattern("/news");
        assertTrue(ignore.inList(base + "/news/a.html"));
        assertTrue(ignore.inList("/x/news"));
        // the host is no part of the path
        assertFalse(ignore.inList("http://news.example/a.html"));
    }

    @Test
    public void sameContentUnderAnotherUrlIsADoubletAndNotParsed() throws Exception {
        HtmlPageScannerResources resources = resources();
        HtmlPageScannerProcessor processor = new HtmlPageScannerProcessor(resources);

        // Scan order decides which url is the original: page2 comes first, so copy becomes its
        // doublet. The third scan is not added to the processed map.
        HtmlPageScannerElement page2 = scan(resources, processor, base + "/page2.html");
        HtmlPageScannerElement copy = scan(resources, processor, base + "/copy.html");
        // scanned again under its own url, a page is no doublet of itself
        HtmlPageScannerElement again = new HtmlPageScannerElement(resources, new HtmlPageScannerHyperlinkElement(base + "/page2.html", base + "/page2.html", false));
        again.scan(processor);

        // page2 keeps its one link back to index.html, while copy, though still typed as an html
        // page, yields no considered links.
        assertFalse(page2.isDuplicatedContent());
        assertEquals(1, page2.getConsideredHyperlinkElements().length);
        assertTrue(copy.isDuplicatedContent());
        assertEquals(HtmlPageScannerElement.TYPE_HTML_PAGE, copy.getElementType());
        assertEquals(0, copy.getConsideredHyperlinkElements().length);
        assertFalse(again.isDuplicatedContent());

        // Exactly one doublet entry exists; it is keyed by the first url scanned and lists the
        // copy url as its only doublet.
        HtmlPageScannerContentChecksumMapElement[] doublets = resources.getHtmlPageScannerContentChecksumMap().getDoubletsContentChecksumMapElements();
        assertEquals(1, doublets.length);
        assertEquals(base + "/page2.html", doublets[0].getOriginalAbsoluteUrl());
        assertEquals(1, doublets[0].getDoubletsAbsoluteUrls().length);
        assertEquals(base + "/copy.html", doublets[0].getDoubletsAbsoluteUrls()[0]);

        // the map goes with the saved scan
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // A round trip through data streams into fresh resources shows that the checksum map is
        // part of the written form.
        resources.writeObject(new java.io.DataOutputStream(bytes));
        HtmlPageScannerResources read = new HtmlPageScannerResources();
        read.readObject(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        doublets = read.getHtmlPageScannerContentChecksumMap().getDoubletsContentChecksumMapElements();
        assertEquals(base + "/copy.html", doublets[0].getDoubletsAbsoluteUrls()[0]);
    }
}
