/*
 * Tests the rules StormBase follows when it picks a pilot, keeps history, follows refs and reads
 * its registry, using the test-storm registry and the small pilots and scripter below. setUp
 * builds a fresh StormBase for each test, with a Swing container named "main". It also records
 * each "end" or "error" value of a contentLoading event in a queue. load() starts rendering a URL
 * and blocks until "end" arrives, so each assertion after it sees the finished page. The pilots
 * keep the first line they parse, so the text field shows which document was rendered last.
 */
package ice.storm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the StormBase frame, over the test registry test-storm and small test pilots.
 */
public class StormBaseRulesTest {

    /**
     * Records the first line of parsed content, how many times parse ran and the last ref passed
     * to gotoRef, so tests can see what reached the pilot and whether it was parsed again.
     */
    public static class TestPilot extends Pilot {
        String text;
        int parses;
        String gotoRef;

        public Component createComponent() {
            return null;
        }

        /**
         * Only the first line is read; parses counts every call, so a value of 1 after a ref
         * navigation shows the document was not parsed a second time.
         */
        public void parse(ContentLoader loader) throws IOException {
            BufferedReader r = new BufferedReader(new InputStreamReader(loader.getInputStream()));
            text = r.readLine();
            r.close();
            parses++;
        }

        /**
         * Answering true for every ref lets any fragment reach gotoRef.
         */
        public boolean refExists(String ref) {
            return true;
        }

        public void gotoRef(String ref) {
            gotoRef = ref;
        }
    }

    /**
     * Differs from TestPilot only by its class, so a getClass check tells which registry entry
     * produced the pilot.
     */
    public static class FallbackPilot extends TestPilot {
    }

    /**
     * Keeps the StormBase passed to init, so a test can check that the base handed itself to the
     * scripter.
     */
    public static class TestScripter extends Scripter {
        StormBase base;

        public void init(StormBase base) {
            this.base = base;
        }

        public Object eval(Viewport context, String source, String sourceName, int lineno) {
            return null;
        }

        public boolean evalEventHandler(Viewport context, DynamicObject target, Object handler,
                                        DynamicObject event) {
            return true;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StormBase storm;
    /**
     * Holds the terminal contentLoading values of the main viewport; each load or goBack consumes
     * one of them.
     */
    private final LinkedBlockingQueue ends = new LinkedBlockingQueue();

    @Before
    public void setUp() {
        // The property is set only around the StormBase constructor and cleared right after, so
        // this instance gets the test registry and later tests do not see the property.
        System.setProperty("ice.storm.storm",
                           getClass().getResource("test-storm").toExternalForm());
        storm = new StormBase();
        System.clearProperty("ice.storm.storm");
        storm.setComponentToolkitName("swing");
        // Every later call addresses the viewport by this name.
        storm.setContainer(new JPanel(), "main");
        storm.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if ("contentLoading".equals(e.getPropertyName())
                    && ("end".equals(e.getNewValue()) || "error".equals(e.getNewValue()))) {
                    ends.add(e.getNewValue());
                }
            }
        }, "main");
    }

    @After
    public void tearDown() {
        storm.dispose();
    }

    /**
     * Writes content to a new temporary file and returns its file: URL; the extension chooses the
     * content type in the tests, e.g. "page.tst".
     */
    private String file(String name, String content) throws IOException {
        File f = tmp.newFile(name);
        FileWriter w = new FileWriter(f);
        w.write(content);
        w.close();
        return f.toURI().toURL().toExternalForm();
    }

    /**
     * A 10 second timeout makes poll return null and a failed load yields "error"; either way
     * assertEquals fails instead of the test hanging.
     */
    private void load(String url) throws InterruptedException {
        storm.renderContent(url, null, "main");
        assertEquals("end", ends.poll(10, TimeUnit.SECONDS));
    }

    /**
     * A FallbackPilot also passes the cast because it extends TestPilot.
     */
    private TestPilot pilot() {
        return (TestPilot)storm.findViewportByName("main").getPilot();
    }

    @Test
    public void unknownFileTypeIsTakenFromTheRegistryExtensions() throws Exception {
        // ".tst" has no common type, so the test expects the extension list of the registry to map
        // it to TestPilot.
        load(file("page.tst", "first"));
        assertEquals(TestPilot.class, pilot().getClass());
        assertEquals("first", pilot().text);
    }

    @Test
    public void goBackRendersTheFirstPageAgain() throws Exception {
        load(file("a.tst", "A"));
        load(file("b.tst", "B"));
        assertTrue(storm.canGoBack("main"));
        assertFalse(storm.canGoForward("main"));
        // goBack is not wrapped in load, so its end event is awaited here before reading the
        // pilot.
        storm.goBack("main");
        assertEquals("end", ends.poll(10, TimeUnit.SECONDS));
        assertEquals("A", pilot().text);
        assertTrue(storm.canGoForward("main"));
        assertFalse(storm.canGoBack("main"));
    }

    @Test
    public void refOfTheSameDocumentScrollsWithoutReloading() throws Exception {
        String url = file("c.tst", "C");
        load(url);
        // Checked at once without waiting for an event: jumping to "#part2" in the loaded document
        // is expected to call gotoRef directly and leave parses at 1.
        storm.renderContent(url + "#part2", null, "main");
        assertEquals("part2", pilot().gotoRef);
        assertEquals(1, pilot().parses);
    }

    @Test
    public void disabledTypeGetsTheDisabledPilot() {
        storm.setMimeTypeEnabled("application/x-test", false);
        // The Fully variant is read right after the call with no event wait, so the pilot is
        // expected to be in place when it returns.
        storm.renderStringContentFully("x", "application/x-test", "main");
        assertEquals(FallbackPilot.class, pilot().getClass());
        storm.setMimeTypeEnabled("application/x-test", true);
        storm.renderStringContentFully("y", "application/x-test", "main");
        assertEquals(TestPilot.class, pilot().getClass());
        assertEquals("y", pilot().text);
    }

    @Test
    public void entryWhoseClassFailsFallsThroughToTheNextMatch() {
        // The registry lists a "broken" entry for application/x-test before TestPilot; the factory
        // is expected to skip it and return the next match.
        Pilot p = storm.getPilotFactory().createPilot("application/x-test");
        assertEquals(TestPilot.class, p.getClass());
        // the broken entry is gone; the fallback is still last
        assertEquals(FallbackPilot.class,
                     storm.getPilotFactory().createPilot("text/whatever").getClass());
    }

    @Test
    public void registryRecordsOverContinuationLinesAndAliasesInAnyCase() {
        // The same scripter instance is expected for "TestScript" and the alias "tst", and null
        // for "ecmascript", which this registry does not list.
        Scripter s = storm.getScripter("TestScript");
        assertNotNull(s);
        assertSame(storm, ((TestScripter)s).base);
        assertSame(s, storm.getScripter("tst"));
        assertEquals(null, storm.getScripter("ecmascript"));
        // The first pilot info is the broken entry, which keeps its name, class name and content
        // type even though its class cannot be loaded.
        PilotInfo info = (PilotInfo)storm.getPilotFactory().getAllPilotInfos().nextElement();
        assertEquals("broken", info.name);
        assertEquals("ice.storm.NoSuchPilot", info.className);
        assertTrue(info.isSupportedContentType("application/x-test"));
    }
}
