/*
 * Drives the html4 pilot through StormBase, the way a host would, against an HTTP server started
 * on a free loopback port. startServer answers each path with the type and body registered in
 * pages, or else with a default page reading "answer <path>". It records each request's method,
 * URI, Content-Type and body in requests. open builds a StormBase on the named toolkit inside a
 * frame that is never shown and queues every property change in messages; await drains that queue
 * until the named message arrives. load registers a page, renders its URL and awaits the end of
 * content loading. Layout, images, frames and refreshes finish on other threads, so tests poll for
 * them with bounded sleeps.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The html4 pilot as a host reaches it: StormBase, the registry, a page from a local server.
 */
public class Html4PilotTest {

    private HttpServer server;
    /**
     * Maps a path to a {content type, body} pair. Bodies are sent as ISO-8859-1 bytes, so binary
     * data such as a PNG is stored as a string decoded with the same charset and goes out
     * unchanged.
     */
    private final Hashtable pages = new Hashtable();
    /**
     * Each entry is {method, URI with query, Content-Type header or null, body}. The server thread
     * adds entries and the test thread reads them, which is why a synchronized Vector is used.
     */
    private final Vector requests = new Vector();
    private StormBase storm;
    private Frame frame;
    /**
     * Every property change from StormBase, in arrival order; await takes events off the front and
     * discards those that do not match.
     */
    private final LinkedBlockingQueue messages = new LinkedBlockingQueue();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; url reads the chosen port back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Reads the whole request body before answering, so POST and multipart bodies can
                // be checked; the loop stops when read returns -1 at the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                String path = ex.getRequestURI().getPath();
                requests.add(new String[] {ex.getRequestMethod(), ex.getRequestURI().toString(),
                    ex.getRequestHeaders().getFirst("Content-Type"), body.toString("ISO-8859-1")});
                String[] page = (String[]) pages.get(path);
                if (page == null) {
                    page = new String[] {"text/html", "<html><body><p>answer " + path + "</p></body></html>"};
                }
                byte[] data = page[1].getBytes("ISO-8859-1");
                ex.getResponseHeaders().set("Content-Type", page[0]);
                // The declared length equals the byte count, so the client knows where the body
                // ends.
                ex.sendResponseHeaders(200, data.length);
                OutputStream out = ex.getResponseBody();
                out.write(data);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        if (storm != null) {
            storm.dispose();
        }
        if (frame != null) {
            frame.dispose();
        }
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void open(String toolkit) {
        storm = new StormBase();
        storm.setComponentToolkitName(toolkit);
        JPanel panel = new JPanel();
        panel.setSize(500, 400);
        // AWT lays out only displayable components: the panel goes into a frame that is never
        // shown
        frame = new Frame();
        frame.add(panel);
        // Makes the frame displayable without showing it.
        frame.addNotify();
        storm.setContainer(panel, "main");
        storm.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                messages.add(e);
            }
        }, null);
    }

    /**
     * Each poll waits up to 20 seconds and the test fails if no message arrives in that time. A
     * null newValue matches any value. Non-matching events are dropped, so a later await cannot
     * see them.
     */
    private void await(String name, Object newValue) throws InterruptedException {
        for (;;) {
            PropertyChangeEvent e = (PropertyChangeEvent) messages.poll(20, TimeUnit.SECONDS);
            if (e == null) {
                fail("no message " + name + " " + newValue);
            }
            if (name.equals(e.getPropertyName()) && (newValue == null || newValue.equals(e.getNewValue()))) {
                return;
            }
        }
    }

    private Viewport main() {
        return storm.findViewportByName("main");
    }

    private static Component find(Container c, String className) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component k = c.getComponent(i);
            if (k.getClass().getName().equals(className)) {
                return k;
            }
            if (k instanceof Container) {
                Component f = find((Container) k, className);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Takes the bottom-right pixel as the background and reports ink if any pixel differs. An
     * image of one single colour gives false.
     */
    private static boolean hasInk(BufferedImage img) {
        int bg = img.getRGB(img.getWidth() - 1, img.getHeight() - 1);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (img.getRGB(x, y) != bg) {
                    return true;
                }
            }
        }
        return false;
    }

    private void pageShowsIn(String toolkit) throws Exception {
        pages.put("/p.html", new String[] {"text/html",
            "<html><head><title>T</title></head><body><h1>Hello page</h1><p>Some text</p></body></html>"});
        open(toolkit);
        storm.renderContent(url("/p.html"), null, "main");
        // Loading is finished once the "contentLoading" message carries "end".
        await("contentLoading", "end");
        ThePilot pilot = (ThePilot) main().getPilot();
        assertEquals("Hello page", pilot.getDDocument().getElementsByTagName("H1").item(0).getFirstChild().getNodeValue());
        // The DocPanel class depends on the toolkit; for example, "swing" gives
        // ice.pilots.html4.swing.DocPanel.
        Component panel = find((Container) main().getPilotComponent(), "ice.pilots.html4." + toolkit + ".DocPanel");
        assertNotNull(panel);
        final Component docPanel = panel;
        waitForLayout(pilot);
        final BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // Painting happens on the event thread into a white 400 x 300 image, so any drawn text
        // shows up as pixels that differ from the background.
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Graphics2D g = img.createGraphics();
                g.setColor(Color.white);
                g.fillRect(0, 0, 400, 300);
                g.setClip(0, 0, 400, 300);
                docPanel.paint(g);
                g.dispose();
            }
        });
        assertTrue(hasInk(img));
    }

    @Test
    public void pageShowsInSwing() throws Exception {
        pageShowsIn("swing");
    }

    @Test
    public void pageShowsInAwt() throws Exception {
        pageShowsIn("awt");
    }

    /**
     * The test passes if painting a text area narrower than one character returns within 20
     * seconds without throwing.
     */
    @Test(timeout = 20000)
    public void textAreaNarrowerThanOneCharacterStillPaints() throws Exception {
        open("swing");
        ThePilot pilot = load("/ta.html", "text/html",
            "<html><body><form><textarea>ab cd</textarea></form></body></html>");
        waitForLayout(pilot);
        final Component area = find((Container) main().getPilotComponent(), "ice.pilots.html4.swing.FormTextArea");
        assertNotNull(area);
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Three pixels is narrower than one character of "ab cd".
                area.setSize(3, 40);
                Graphics2D g = new BufferedImage(10, 40, BufferedImage.TYPE_INT_RGB).createGraphics();
                area.paint(g);
                g.dispose();
            }
        });
    }

    private ThePilot load(String path, String type, String content) throws Exception {
        pages.put(path, new String[] {type, content});
        storm.renderContent(url(path), null, "main");
        await("contentLoading", "end");
        return (ThePilot) main().getPilot();
    }

    /**
     * Sizes the pilot component to 400 x 300 and validates it on the event thread, then polls up
     * to about 5 seconds for the CSS layout to get a height. It fails if that height is still
     * zero.
     */
    private static void waitForLayout(ThePilot pilot) throws Exception {
        final Component pane = pilot.getPilotViewport().getPilotComponent();
        if (pane != null) {
            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    pane.setSize(400, 300);
                    ((Container) pane).validate();
                }
            });
        }
        // the layout runs on the event thread once the document is built
        for (int i = 0; i < 100 && pilot.getCSSLayout().getHeight() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(pilot.getCSSLayout().getHeight() > 0);
    }

    /**
     * Clears requests first, so the single recorded request is the one made by the submission. The
     * response loads into the viewport and ends with a "contentLoading" "end" message.
     */
    private String[] submit(ThePilot pilot) throws Exception {
        requests.clear();
        ((DFormElement) pilot.getDDocument().getForms().item(0)).submit();
        await("contentLoading", "end");
        assertEquals(1, requests.size());
        return (String[]) requests.get(0);
    }

    private static String text(ThePilot pilot) {
        return ((DElement) pilot.getDDocument().getBody()).getInnerText().trim();
    }

    @Test
    public void formsSubmitGetPostAndMultipartIntoTheViewport() throws Exception {
        open("swing");
        ThePilot pilot = load("/form.html", "text/html",
            "<html><body><form action=\"/f\"><input name=\"q\" value=\"x\"></form></body></html>");
        String[] req = submit(pilot);
        assertEquals("GET", req[0]);
        // A GET form appends its fields to the action as a query, here q=x.
        assertEquals("/f?q=x", req[1]);
        // The response replaced the document, so the current pilot is fetched again before its
        // text is read.
        pilot = (ThePilot) main().getPilot();
        assertEquals("answer /f", text(pilot));

        pilot = load("/post.html", "text/html",
            "<html><body><form action=\"/f\" method=\"post\"><input name=\"q\" value=\"x\"></form></body></html>");
        req = submit(pilot);
        assertEquals("POST", req[0]);
        // A plain POST sends the same fields url-encoded in the body instead of the query.
        assertEquals("q=x", req[3]);

        pilot = load("/multi.html", "text/html",
            "<html><body><form action=\"/f\" method=\"post\" enctype=\"multipart/form-data\">"
            + "<input name=\"q\" value=\"x\"></form></body></html>");
        req = submit(pilot);
        assertEquals("POST", req[0]);
        assertTrue(req[2], req[2].startsWith("multipart/form-data"));
        assertTrue(req[3], req[3].indexOf("name=\"q\"") > 0);
        // Inside the multipart part, the headers end with a blank line (CRLF CRLF), then comes the
        // value x, then a CRLF before the next boundary.
        assertTrue(req[3], req[3].indexOf("\r\n\r\nx\r\n") > 0);
    }

    @Test
    public void framesetSplitsTheViewportIntoNamedFrames() throws Exception {
        open("swing");
        load("/frames.html", "text/html",
            "<html><frameset cols=\"100,*\"><frame name=\"l\" src=\"/a\"><frame name=\"r\" src=\"/b\"></frameset></html>");
        Viewport l = null;
        Viewport r = null;
        // Up to 400 rounds of revalidation plus a 50 ms sleep. The loop breaks once both named
        // viewports hold a ThePilot with a body and the left frame's component is 100 pixels wide.
        for (int i = 0; i < 400; i++) {
            l = storm.findViewportByName("l");
            r = storm.findViewportByName("r");
            try {
                if (l != null && r != null && l.getPilot() instanceof ThePilot && r.getPilot() instanceof ThePilot
                    && ((ThePilot) l.getPilot()).getDDocument().getBody() != null
                    && ((ThePilot) r.getPilot()).getDDocument().getBody() != null
                    && l.getPilotComponent() != null && l.getPilotComponent().getWidth() == 100) {
                    break;
                }
            } catch (NullPointerException documentNotYetThere) {
                // a frame's pilot is made before its document: look again
            }
            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Revalidating the main container on the event thread lets the frameset lay
                    // out and size its frames.
                    if (main().getContainer() != null) {
                        main().getContainer().invalidate();
                        main().getContainer().validate();
                    }
                }
            });
            Thread.sleep(50);
        }
        assertNotNull(l);
        assertNotNull(r);
        // Both frames are child viewports of main.
        assertEquals(main(), l.getParent());
        assertEquals("answer /a", text((ThePilot) l.getPilot()));
        assertEquals("answer /b", text((ThePilot) r.getPilot()));
        assertEquals(100, l.getPilotComponent().getWidth());
    }

    @Test
    public void longPagePrintsOnSeveralPages() throws Exception {
        open("swing");
        StringBuffer sb = new StringBuffer("<html><body>");
        for (int i = 0; i < 300; i++) {
            sb.append("<p>Line ").append(i).append("</p>");
        }
        ThePilot pilot = load("/long.html", "text/html", sb.append("</body></html>").toString());
        ice.storm.StormPrinter printer = pilot.createPrinter();
        assertTrue(printer.getPageCount() > 1);
        BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 612, 792);
        printer.printPage(g, 1);
        g.dispose();
        assertTrue(hasInk(page));
    }

    @Test
    public void domViewerShowsTheTreeOfAnotherViewport() throws Exception {
        // two top-level viewports: the host hands out their containers
        storm = new StormBase();
        storm.setComponentToolkitName("swing");
        storm.setViewportCallback(new ice.storm.ViewportCallback() {
            public void init(StormBase base) {
            }
            public Container createTopLevelContainer(Viewport viewport) {
                JPanel panel = new JPanel();
                panel.setSize(400, 300);
                return panel;
            }
            public void disposeTopLevelContainer(Viewport viewport) {
            }
            public void processViewportMessage(Viewport viewport, String name, Object oldValue,
                                               Object newValue) {
            }
        });
        storm.renderStringContentFully("<html><body><p id=\"x\">hi</p></body></html>", "text/html", "main");
        // A dom: URL built with the domviewer handler names the viewport "main" as the one whose
        // tree the viewer shows.
        java.net.URL dom = new java.net.URL(null, "dom:main", new ice.pilots.domviewer.Handler());
        storm.renderContentFully(storm.getContentLoaderFactory().createContentLoader(dom, null), "viewer");
        Viewport viewer = storm.findViewportByName("viewer");
        assertEquals("ice.pilots.domviewer.JavaPilot", viewer.getPilot().getClass().getName());
        javax.swing.JTree tree = (javax.swing.JTree) ((javax.swing.JScrollPane) viewer.getPilotComponent())
            .getViewport().getView();
        javax.swing.tree.TreeNode root = (javax.swing.tree.TreeNode) tree.getModel().getRoot();
        assertEquals("HTML", root.toString());
        String all = dump(root);
        // Tree nodes show the tag with its attributes and text nodes in quotes, so both the P
        // element and its text must appear.
        assertTrue(all, all.indexOf("P id=\"x\"") >= 0 && all.indexOf("\"hi\"") >= 0);
    }

    /**
     * Lists the nodes in preorder, one per line, so a single string search covers the whole tree.
     */
    private static String dump(javax.swing.tree.TreeNode n) {
        StringBuffer sb = new StringBuffer(n.toString()).append('\n');
        for (int i = 0; i < n.getChildCount(); i++) {
            sb.append(dump(n.getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void xmlShowsTheTransformedHtmlOrTheTree() throws Exception {
        open("swing");
        // Sets the transformer that this StormBase uses for XML with a stylesheet; the anonymous
        // subclass of XalanTransformer adds nothing.
        DOM.setTransformFactory(storm, new TransformerFactory() {
            public Transformer createTransformer() {
                return new ice.xslt.XalanTransformer() {
                };
            }
        });
        pages.put("/s.xsl", new String[] {"text/xml",
            "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:template match=\"/\"><html><body><h1><xsl:value-of select=\"doc/item\"/></h1></body></html>"
            + "</xsl:template></xsl:stylesheet>"});
        // The xml-stylesheet instruction points at /s.xsl, which the server answers from pages;
        // the stylesheet turns the item text into the only H1.
        ThePilot pilot = load("/d.xml", "text/xml",
            "<?xml version=\"1.0\"?><?xml-stylesheet type=\"text/xsl\" href=\"/s.xsl\"?><doc><item>made by xslt</item></doc>");
        org.w3c.dom.NodeList h1 = pilot.getDDocument().getElementsByTagName("H1");
        assertEquals(1, h1.getLength());
        assertEquals("made by xslt", ((DElement) h1.item(0)).getInnerText().trim());

        // a local file opened as ShowPage opens it: the JDK types it application/xml
        java.io.File file = java.io.File.createTempFile("tree", ".xml");
        file.deleteOnExit();
        OutputStream out = new java.io.FileOutputStream(file);
        out.write("<doc><item>in a tree</item></doc>".getBytes("UTF-8"));
        out.close();
        // The property is set only around this load and cleared in finally, so other tests see the
        // default.
        System.setProperty("ice.pilots.html4.viewXmlAsTree", "true");
        try {
            storm.renderContent(file.toURI().toURL().toExternalForm(), null, "main");
            await("contentLoading", "end");
        } finally {
            System.clearProperty("ice.pilots.html4.viewXmlAsTree");
        }
        assertTrue(String.valueOf(main().getPilot()), main().getPilot() instanceof ThePilot);
        String tree = text((ThePilot) main().getPilot());
        // In the tree view, the markup itself is page text, so the text contains "<item>in a
        // tree".
        assertTrue(tree, tree.indexOf("<item>in a tree") >= 0);
    }

    @Test
    public void eachBranchOfAnXmlTreeGetsItsOwnToggleId() throws Exception {
        open("swing");
        System.setProperty("ice.pilots.html4.viewXmlAsTree", "true");
        try {
            // The branches under a and b have the same shape, each ending in an empty i.
            load("/t.xml", "text/xml", "<doc><a><x><i/></x></a><b><y><i/></y></b></doc>");
        } finally {
            System.clearProperty("ice.pilots.html4.viewXmlAsTree");
        }
        org.w3c.dom.NodeList divs = ((ThePilot) main().getPilot()).getDDocument().getElementsByTagName("DIV");
        java.util.HashSet ids = new java.util.HashSet();
        for (int i = 0; i < divs.getLength(); i++) {
            String id = ((DElement) divs.item(i)).getAttribute("id");
            // A null id is allowed. A repeated id makes add return false and fails with that id as
            // the message.
            assertTrue(id, id == null || ids.add(id));
        }
        assertEquals(5, ids.size());
    }

    /**
     * Unlike pageShowsIn, nothing is filled first. The method reports whether any pixel is exactly
     * blue.
     */
    private static boolean drawsBlue(final Component docPanel) throws Exception {
        final BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Graphics2D g = img.createGraphics();
                g.setClip(0, 0, 400, 300);
                docPanel.paint(g);
                g.dispose();
            }
        });
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (img.getRGB(x, y) == Color.blue.getRGB()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void settingAnImagesWidthKeepsItsSrc() throws Exception {
        open("swing");
        BufferedImage blue = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = blue.createGraphics();
        g.setColor(Color.blue);
        g.fillRect(0, 0, 40, 40);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(blue, "png", png);
        // The PNG bytes become an ISO-8859-1 string so the server writes them back byte for byte.
        pages.put("/i.png", new String[] {"image/png", png.toString("ISO-8859-1")});
        ThePilot pilot = load("/img.html", "text/html", "<html><body><img src=\"/i.png\"></body></html>");
        waitForLayout(pilot);
        Component docPanel = find((Container) main().getPilotComponent(), "ice.pilots.html4.swing.DocPanel");
        // The image loads asynchronously; this polls up to about 5 seconds for blue to appear.
        for (int i = 0; i < 100 && !drawsBlue(docPanel); i++) {
            Thread.sleep(50);
        }
        assertTrue(drawsBlue(docPanel));
        requests.clear();
        ((DElement) pilot.getDDocument().getElementsByTagName("IMG").item(0)).setAttribute("width", "120");
        // the image stays drawn, and an image load started by the change has time to ask
        for (int i = 0; i < 10; i++) {
            assertTrue(drawsBlue(docPanel));
            Thread.sleep(100);
        }
        // No request may ask for "/120", the width value taken as a URL.
        for (int i = 0; i < requests.size(); i++) {
            assertFalse("/120".equals(((String[]) requests.get(i))[1]));
        }
    }

    @Test
    public void tabMovesThroughLinksThatAllHaveTabindexZero() throws Exception {
        open("swing");
        ThePilot pilot = load("/tab.html", "text/html",
            "<html><body><a href=\"/1\" tabindex=\"0\">first</a> <a href=\"/2\" tabindex=\"0\">second</a></body></html>");
        waitForLayout(pilot);
        FocusManager fm = pilot.getCSSLayout().getFocusManager();
        org.w3c.dom.NodeList links = pilot.getDDocument().getElementsByTagName("A");
        // With nothing focused, nextFocus gives the first link, then the second; with equal
        // tabindex 0 they follow document order.
        fm.setFocusedBox(fm.nextFocus());
        assertEquals(links.item(0), fm.getFocusedElement());
        fm.setFocusedBox(fm.nextFocus());
        assertEquals(links.item(1), fm.getFocusedElement());
    }

    @Test
    public void anImageTakesTheSizeOfItsNewSrc() throws Exception {
        open("swing");
        pages.put("/a.png", new String[] {"image/png", png(40, 40)});
        pages.put("/b.png", new String[] {"image/png", png(80, 20)});
        ThePilot pilot = load("/imgs.html", "text/html", "<html><body><img id=\"i\" src=\"/a.png\"></body></html>");
        waitForLayout(pilot);
        // offsetWidth is read through the page's own JavaScript, so the size comes from the
        // laid-out image.
        ice.storm.Scripter js = storm.getScripter("javascript");
        String width = "document.getElementById('i').offsetWidth";
        // Waits up to about 5 seconds for the first image's width of 40.
        for (int i = 0; i < 100 && ((Number) js.eval(main(), width, "test", 1)).intValue() != 40; i++) {
            Thread.sleep(50);
        }
        ((DElement) pilot.getDDocument().getElementById("i")).setAttribute("src", "/b.png");
        // After the src change, waits up to about 5 seconds for the new image's width of 80.
        for (int i = 0; i < 100 && ((Number) js.eval(main(), width, "test", 1)).intValue() != 80; i++) {
            Thread.sleep(50);
        }
        assertEquals(80, ((Number) js.eval(main(), width, "test", 1)).intValue());
    }

    /**
     * Encodes a black image of the given size as PNG and returns its bytes as an ISO-8859-1 string
     * for pages.
     */
    private static String png(int w, int h) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toString("ISO-8859-1");
    }

    @Test
    public void directionFocusMovesToTheBoxOnTheRight() throws Exception {
        // Set before open so the layout's focus manager is a DirectionFocusManager; cleared in
        // finally.
        System.setProperty("ice.browser.directionFocus", "true");
        try {
            open("swing");
            ThePilot pilot = load("/links.html", "text/html",
                "<html><body><a href=\"/1\">first</a> <a href=\"/2\">second</a></body></html>");
            waitForLayout(pilot);
            FocusManager fm = pilot.getCSSLayout().getFocusManager();
            assertTrue(fm instanceof DirectionFocusManager);
            org.w3c.dom.NodeList links = pilot.getDDocument().getElementsByTagName("A");
            fm.setFocusedBox((DNode) links.item(0));
            assertTrue(fm.globalDFM(FocusManager.RIGHT));
            assertEquals(links.item(1), fm.getFocusedElement());
            // Nothing lies to the right of the second link, so the move returns false.
            assertFalse(fm.globalDFM(FocusManager.RIGHT));
            assertTrue(fm.globalDFM(FocusManager.LEFT));
            assertEquals(links.item(0), fm.getFocusedElement());
        } finally {
            System.clearProperty("ice.browser.directionFocus");
        }
    }

    @Test
    public void metaRefreshLoadsTheNamedPage() throws Exception {
        open("swing");
        load("/r.html", "text/html",
            "<html><head><meta http-equiv=\"refresh\" content=\"0; url=/next\"></head><body>first</body></html>");
        // the refresh may start before or after the first page's end message: wait for the text
        String shown = null;
        // Polls up to 200 times, 100 ms apart, until the refreshed page reads "answer /next".
        for (int i = 0; i < 200 && !"answer /next".equals(shown); i++) {
            Thread.sleep(100);
            try {
                shown = text((ThePilot) main().getPilot());
            } catch (RuntimeException notYetParsed) {
                shown = null;
            }
        }
        assertEquals("answer /next", shown);
    }
}
