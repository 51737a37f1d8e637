/*
 * Tests the plug-in pilots through StormBase. Each test opens a StormBase whose viewport "main"
 * lives in a JPanel that is sized but never shown. Content is rendered either synchronously, with
 * the renderString/renderContentFully calls, or asynchronously with renderContent; in the async
 * case the test waits for property-change events that a listener puts into a queue. Helpers write
 * temporary files and PNGs and look for pixels that differ from a background. Tests that need a
 * real display are skipped with Assume when the environment is headless.
 */
package ice.pilots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.storm.print.jdk12.PageableDocument;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in pilots, each reached through StormBase and the shipped registry.
 */
public class SimplePilotsTest {

    /**
     * Gives each test a new folder that is deleted afterwards. newFile throws if the name already
     * exists, so png() with its fixed name can run only once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StormBase storm;
    /**
     * Filled from whatever thread fires the events and drained by await on the test thread; JUnit
     * builds a new test instance for each test, so every test starts with an empty queue.
     */
    private final LinkedBlockingQueue messages = new LinkedBlockingQueue();

    /**
     * Disposes any earlier storm first, so a test can reopen with another toolkit, as the text
     * test does with "awt".
     */
    private void open(String toolkit) {
        if (storm != null) {
            storm.dispose();
        }
        storm = new StormBase();
        storm.setComponentToolkitName(toolkit);
        JPanel panel = new JPanel();
        // A fixed size gives the viewport room to lay out even though the panel is never shown.
        panel.setSize(400, 300);
        storm.setContainer(panel, "main");
        // Every property change from the storm goes into messages, which await later filters by
        // name and value.
        storm.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                messages.add(e);
            }
        }, null);
    }

    @After
    public void tearDown() {
        if (storm != null) {
            storm.dispose();
        }
    }

    private Viewport main() {
        return storm.findViewportByName("main");
    }

    /** Waits for a message with the name, and with the new value unless that is null. */
    private PropertyChangeEvent await(String name, Object newValue) throws InterruptedException {
        // Each poll waits up to 20 seconds and fails the test on timeout. Events that don't match
        // are dropped, so consecutive awaits must match the order in which the events are fired.
        for (;;) {
            PropertyChangeEvent e = (PropertyChangeEvent)messages.poll(20, TimeUnit.SECONDS);
            if (e == null) {
                fail("no message " + name + " " + newValue);
            }
            if (name.equals(e.getPropertyName())
                && (newValue == null || newValue.equals(e.getNewValue()))) {
                return e;
            }
        }
    }

    private String file(String name, byte[] content) throws IOException {
        File f = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
        // Returns a file: URL as a string, ready for renderContent or new URL.
        return f.toURI().toURL().toExternalForm();
    }

    private String png(int w, int h, Color color) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        File f = tmp.newFile("pic.png");
        ImageIO.write(img, "png", f);
        return f.toURI().toURL().toExternalForm();
    }

    /**
     * Compares every pixel's RGB with the background and returns at the first difference; an image
     * that has only the background colour returns false.
     */
    private static boolean hasInk(BufferedImage img, int background) {
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (img.getRGB(x, y) != background) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Component find(Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component k = c.getComponent(i);
            if (type.isInstance(k)) {
                return k;
            }
            if (k instanceof Container) {
                Component f = find((Container)k, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void textShowsItsLinesInBothToolkits() {
        open("swing");
        storm.renderStringContentFully("a\nb", "text/plain", "main");
        ice.pilots.text.ThePilot pilot = (ice.pilots.text.ThePilot)main().getPilot();
        // getLines holds the lines without their separators; the text area below holds each line
        // followed by "\n", so "a\nb" shows as "a\nb\n".
        assertEquals(Arrays.asList(new String[] {"a", "b"}), pilot.getLines());
        JScrollPane view = (JScrollPane)main().getPilotComponent();
        assertEquals("a\nb\n", ((JTextArea)view.getViewport().getView()).getText());

        // In a headless JVM the test is skipped here, after the swing half has already run its
        // checks.
        Assume.assumeFalse("the awt toolkit needs a display", GraphicsEnvironment.isHeadless());
        open("awt");
        storm.renderStringContentFully("a\nb", "text/plain", "main");
        pilot = (ice.pilots.text.ThePilot)main().getPilot();
        assertEquals(Arrays.asList(new String[] {"a", "b"}), pilot.getLines());
        assertEquals("a\nb\n", ((java.awt.TextArea)main().getPilotComponent()).getText());
    }

    @Test
    public void textZoomedBackToOneHundredPercentShowsTheBaseSize() {
        open("swing");
        storm.renderStringContentFully("a", "text/plain", "main");
        JScrollPane view = (JScrollPane)main().getPilotComponent();
        JTextArea area = (JTextArea)view.getViewport().getView();
        // A zoom of 256 is 100 percent: 384 is 384 / 256 = 1.5 times, so the 12-point base font
        // becomes 18, and going back to 256 must restore exactly 12.
        main().setZoom(384);
        assertEquals(18, area.getFont().getSize());
        main().setZoom(256);
        assertEquals(12, area.getFont().getSize());
    }

    @Test
    public void reusedPilotIsClearedBeforeTheNextDocument() {
        open("swing");
        storm.renderStringContentFully("old text", "text/plain", "main");
        Pilot first = main().getPilot();
        // A stream whose every read fails, loaded into the viewport that already shows "old text"
        // through a text pilot.
        InputStream failing = new InputStream() {
            public int read() throws IOException {
                throw new IOException("broken stream");
            }
        };
        ContentLoader loader =
            storm.getContentLoaderFactory().createContentLoader(null, failing, "text/plain");
        storm.renderContentFully(loader, "main");
        // The failed load reuses the existing pilot rather than creating a new one, keeps its
        // exception on the loader, and still leaves the text area empty rather than showing the
        // old document.
        assertSame(first, main().getPilot());
        assertNotNull(loader.getException());
        JScrollPane view = (JScrollPane)main().getPilotComponent();
        assertEquals("", ((JTextArea)view.getViewport().getView()).getText());
    }

    /** Shows a red 30 x 20 PNG in the swing viewport and waits for its size. */
    private ice.pilots.image.ThePilot loadRedImage() throws Exception {
        open("swing");
        // renderContent returns before the image has loaded, so the end of loading is awaited as a
        // property-change event.
        storm.renderContent(png(30, 20, Color.red), null, "main");
        await("contentLoading", "end");
        ice.pilots.image.ThePilot pilot = (ice.pilots.image.ThePilot)main().getPilot();
        // The size can be known only after loading ends, so this polls for up to 100 × 50 ms, five
        // seconds, until the width reaches 30.
        for (int i = 0; i < 100 && pilot.getWidth() != 30; i++) {
            Thread.sleep(50);
        }
        return pilot;
    }

    @Test
    public void imageHasItsSizeAndZoomDoublesIt() throws Exception {
        ice.pilots.image.ThePilot pilot = loadRedImage();
        assertEquals(30, pilot.getWidth());
        assertEquals(20, pilot.getHeight());
        // 512 is twice the 100 percent value of 256, so 30 × 20 becomes 60 × 40.
        main().setZoom(512);
        assertEquals(60, pilot.getWidth());
        assertEquals(40, pilot.getHeight());
    }

    @Test
    public void imagePrinterDrawsASmallImageOnOnePage() throws Exception {
        ice.pilots.image.ThePilot pilot = loadRedImage();
        StormPrinter printer = pilot.createPrinter();
        assertEquals(1, printer.getPageCount());
        // 612 × 792 points is a US Letter page at 72 points per inch, filled white so any drawing
        // shows.
        BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 612, 792);
        printer.printPage(g, 0);
        g.dispose();
        // the default margins are 36 points
        assertEquals(Color.red.getRGB(), page.getRGB(36 + 15, 36 + 10));
        assertEquals(Color.white.getRGB(), page.getRGB(36 + 40, 36 + 10));
    }

    @Test
    public void textPrinterPagesThreeHundredLines() {
        open("swing");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 300; i++) {
            sb.append("line ").append(i).append('\n');
        }
        storm.renderStringContentFully(sb.toString(), "text/plain", "main");
        StormPrinter printer = main().getPilot().createPrinter();
        int pages = printer.getPageCount();
        // 300 short lines cannot fit on fewer than three pages at this page size.
        assertTrue("pages: " + pages, pages >= 3);

        BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 612, 792);
        // Printing the last page, at index pages - 1, must draw something, which shows the page
        // count includes no empty page.
        printer.printPage(g, pages - 1);
        g.dispose();
        assertTrue(hasInk(page, Color.white.getRGB()));
        // all pages but the last are full
        double pageHeight = printer.getStormPageFormat().getImageableHeight();
        // The laid-out height has to exceed the height of pages - 1 full pages, so the content
        // really reaches into the last page.
        assertTrue("height: " + printer.getDimension().height,
                printer.getDimension().height > (pages - 1) * pageHeight);
        try {
            // The request reaches past the last page, so it must end in IndexOutOfBoundsException
            // rather than print.
            new PageableDocument(printer).print(0, pages);
            fail("printed past the last page");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void unknownAndDisabledTypesReachNotSupported() {
        open("swing");
        // A type no pilot knows goes to the notsupported pilot; disabling text/plain sends it
        // there too, and enabling it again brings back the text pilot.
        storm.renderStringContentFully("x", "application/x-nothing-knows-this", "main");
        assertEquals(ice.pilots.notsupported.ThePilot.class, main().getPilot().getClass());
        storm.setMimeTypeEnabled("text/plain", false);
        storm.renderStringContentFully("y", "text/plain", "main");
        assertEquals(ice.pilots.notsupported.ThePilot.class, main().getPilot().getClass());
        storm.setMimeTypeEnabled("text/plain", true);
        storm.renderStringContentFully("z", "text/plain", "main");
        assertEquals(ice.pilots.text.ThePilot.class, main().getPilot().getClass());
    }

    @Test
    public void svgFiresItsTitleAndEnd() throws Exception {
        open("swing");
        // The title element is expected to be reported as a "title" property change after loading
        // ends; await drops events, so it is awaited second.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"30\">"
            + "<title>Small drawing</title><rect width=\"20\" height=\"10\" fill=\"green\"/></svg>";
        storm.renderContent(file("d.svg", svg.getBytes("UTF-8")), null, "main");
        await("contentLoading", "end");
        await("title", "Small drawing");
        assertEquals(ice.pilots.svg.batik.ThePilot.class, main().getPilot().getClass());
    }

    @Test
    public void jmfPlaysAWav() throws Exception {
        open("swing");
        // 8000 Hz, 8-bit, mono, signed, little-endian; the 8000 zero bytes make one second of
        // silence.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        byte[] silence = new byte[8000];
        File wav = tmp.newFile("beep.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, 8000),
                          AudioFileFormat.Type.WAVE, wav);
        ContentLoader loader = storm.getContentLoaderFactory()
            .createContentLoader(wav.toURI().toURL(), (String)null);
        Error playerError = null;
        try {
            // On a machine with no audio device the pilot throws an Error while creating its
            // player; the error is kept and its message checked below.
            storm.renderContentFully(loader, "main");
        } catch (Error e) {
            // the pilot's error, where the machine has no audio device for a player
            playerError = e;
        }
        // The location event is expected whether or not a player could be created, and the jmf
        // pilot is set in both cases.
        PropertyChangeEvent location = await("location", null);
        assertTrue(((String)location.getNewValue()).endsWith("beep.wav"));
        assertEquals(ice.pilots.jmf.ThePilot.class, main().getPilot().getClass());
        if (playerError != null) {
            assertTrue(playerError.getMessage(),
                       playerError.getMessage().startsWith("Could not create player for "));
        } else {
            await("jmfEvent", "playerRealized");
        }
    }

    @Test
    public void esShowsTheScriptInTheConsole() throws Exception {
        Assume.assumeFalse("the es console is AWT and needs a display",
                           GraphicsEnvironment.isHeadless());
        open("swing");
        // Only the .js name gives the type here, since renderContent gets no content type.
        storm.renderContent(file("code.js", "var x = 1 + 2;\n".getBytes("UTF-8")), null, "main");
        await("contentLoading", "end");
        assertEquals(ice.pilots.es.ThePilot.class, main().getPilot().getClass());
        Container console = (Container)main().getPilotComponent();
        boolean shown = false;
        // Looks only at the console's direct children for an AWT TextArea that holds the script
        // text.
        for (int i = 0; i < console.getComponentCount(); i++) {
            Component c = console.getComponent(i);
            if (c instanceof java.awt.TextArea
                && ((java.awt.TextArea)c).getText().indexOf("var x = 1 + 2;") >= 0) {
                shown = true;
            }
        }
        assertTrue(shown);
    }

    @Test
    public void mathmlInAChildViewportPaintsItsText() {
        open("swing");
        storm.renderStringContentFully("page", "text/plain", "main");
        // A child viewport named "equation" under main, so the MathML is rendered into a viewport
        // that is not the top one.
        Viewport child = new Viewport(storm, "equation");
        main().addChild(child);
        storm.renderStringContentFully("<math><mi>x</mi><mo>+</mo><mn>1</mn></math>",
                                       "text/mathml", child);
        ice.pilots.mathml.ThePilot pilot = (ice.pilots.mathml.ThePilot)child.getPilot();
        assertTrue(pilot.getWidth() > 10);
        BufferedImage img = new BufferedImage(pilot.getWidth(), pilot.getHeight(),
                                              BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        pilot.paint(g);
        g.dispose();
        boolean dark = false;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                // A pixel counts as dark when its blue byte, the low eight bits of the RGB value,
                // is below 0x80.
                dark |= (img.getRGB(x, y) & 0xff) < 0x80;
            }
        }
        assertTrue(dark);
    }

    /** The applet of appletGetsInitAndStart: it records its life cycle. */
    public static class TestApplet extends java.applet.Applet {
        /**
         * Static because the pilot, not the test, creates the applet instance; the test reads the
         * calls from here. The queue lasts for the whole JVM.
         */
        static final LinkedBlockingQueue calls = new LinkedBlockingQueue();

        public void init() {
            // The parameter is stored under "greeting"; the assertion expects this lookup with
            // "Greeting" to find it.
            calls.add("init " + getParameter("Greeting"));
        }

        public void start() {
            calls.add("start");
        }
    }

    @Test
    public void appletGetsInitAndStart() throws Exception {
        open("swing");
        ContentLoader loader = storm.getContentLoaderFactory()
            .createContentLoader(new URL(file("page.html", "x".getBytes("UTF-8"))), "application/java");
        Hashtable params = new Hashtable();
        // The code parameter names the applet's class file, built from the nested class's binary
        // name.
        params.put("code", TestApplet.class.getName() + ".class");
        params.put("greeting", "hi");
        loader.setParams(params);
        storm.renderContentFully(loader, "main");
        assertEquals("init hi", TestApplet.calls.poll(20, TimeUnit.SECONDS));
        assertEquals("start", TestApplet.calls.poll(20, TimeUnit.SECONDS));
        ice.pilots.applet.ThePilot pilot = (ice.pilots.applet.ThePilot)main().getPilot();
        AppletContext context = pilot.getApplet().getAppletContext();
        // Stores one stream in the applet context; the key iterator must then hold exactly "k",
        // and reading the stream gives back the byte 'v'.
        context.setStream("k", new ByteArrayInputStream("v".getBytes("UTF-8")));
        Iterator keys = context.getStreamKeys();
        assertEquals("k", keys.next());
        assertFalse(keys.hasNext());
        assertEquals('v', context.getStream("k").read());
    }
}
