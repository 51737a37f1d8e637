package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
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
    private final Hashtable pages = new Hashtable();
    private final Vector requests = new Vector();
    private StormBase storm;
    private Frame frame;
    private final LinkedBlockingQueue messages = new LinkedBlockingQueue();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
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
        frame.addNotify();
        storm.setContainer(panel, "main");
        storm.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                messages.add(e);
            }
        }, null);
    }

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
        await("contentLoading", "end");
        ThePilot pilot = (ThePilot) main().getPilot();
        assertEquals("Hello page", pilot.getDDocument().getElementsByTagName("H1").item(0).getFirstChild().getNodeValue());
        Component panel = find((Container) main().getPilotComponent(), "ice.pilots.html4." + toolkit + ".DocPanel");
        assertNotNull(panel);
        final Component docPanel = panel;
        final Component pane = main().getPilotComponent();
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                pane.setSize(400, 300);
                ((Container) pane).validate();
            }
        });
        // the layout runs on the event thread once the document is built
        for (int i = 0; i < 100 && pilot.getCSSLayout().getHeight() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(pilot.getCSSLayout().getHeight() > 0);
        final BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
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
}
