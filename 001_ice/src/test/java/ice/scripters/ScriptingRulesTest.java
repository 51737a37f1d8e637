/*
 * Checks single behaviours of the JavaScript scripter against a StormBase, mostly on a plain-text
 * page shown in "main". It covers assigning location, javascript: URLs, syntax error reports, Java
 * exceptions inside a script try, suspend stopping a busy script, and window.open passing its
 * features to the host. setUp makes a fresh storm and takes its scripter, each test builds its
 * viewport, and tearDown disposes the storm. Tests that wait for a page call listen, whose
 * listener feeds the shared ends queue they poll.
 */
package ice.scripters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ice.storm.Scripter;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;
import ice.storm.ViewportGuiParams;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the scripter and the window object rest on, on a text page in "main".
 */
public class ScriptingRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StormBase storm;
    private Scripter js;
    /**
     * Receives end or error values from every viewport listen was called for; JUnit makes a new
     * instance per test, so the queue starts empty.
     */
    private final LinkedBlockingQueue ends = new LinkedBlockingQueue();

    @Before
    public void setUp() {
        storm = new StormBase();
        storm.setComponentToolkitName("swing");
        js = storm.getScripter("javascript");
    }

    @After
    public void tearDown() {
        storm.dispose();
    }

    /**
     * Events fired before this registers are not queued, so a test calls it before the load it
     * waits for can end.
     */
    private void listen(String viewName) {
        storm.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if ("contentLoading".equals(e.getPropertyName())
                    && ("end".equals(e.getNewValue()) || "error".equals(e.getNewValue()))) {
                    ends.add(e.getNewValue());
                }
            }
        }, viewName);
    }

    private Viewport showText() {
        storm.setContainer(new JPanel(), "main");
        // Shows a string as text/plain so the window has a page before any script runs.
        storm.renderStringContentFully("text", "text/plain", "main");
        return storm.findViewportByName("main");
    }

    private String file(String name, String content) throws Exception {
        File f = tmp.newFile(name);
        FileWriter w = new FileWriter(f);
        w.write(content);
        w.close();
        return f.toURI().toURL().toExternalForm();
    }

    @Test
    public void assigningLocationLoadsThatPage() throws Exception {
        Viewport main = showText();
        listen("main");
        String other = file("other.txt", "other");
        // Assigning location starts a load of that URL; the test waits for its end, then checks
        // the viewport location against the same string.
        js.eval(main, "location = '" + other + "'", "rule", 1);
        assertEquals("end", ends.poll(10, TimeUnit.SECONDS));
        assertEquals(other, main.getLocation());
    }

    @Test
    public void javascriptUrlRunsTheCode() {
        Viewport main = showText();
        // No wait follows, so the test expects the javascript: code to have run by the time
        // renderContent returns, leaving ran set for the next eval.
        storm.renderContent("javascript:ran = 6 * 7", null, "main");
        assertEquals(42, ((Number)js.eval(main, "ran", "rule", 1)).intValue());
    }

    @Test
    public void syntaxErrorIsReportedWithItsLine() {
        Viewport main = showText();
        final List lines = new ArrayList();
        storm.setScripterCallback(new ScripterCallback() {
            public void reportScriptError(Viewport viewport, boolean warning, String message,
                                          String sourceName, int line, String lineSource, int column) {
                // Records source name and line, so the assert can look for the second line of
                // page.js.
                lines.add(sourceName + ":" + line);
            }
        });
        js.eval(main, "var a = 1;\nvar b = ;\n", "page.js", 1);
        assertTrue(lines.toString(), lines.contains("page.js:2"));
    }

    @Test
    public void javaExceptionOfAHostMethodIsCaughtByScriptTry() {
        Viewport main = showText();
        // location.replace reads its first argument unchecked
        Object caught = js.eval(main,
            "try { location.replace(); 'not thrown' } catch (e) { '' + e.getClass().getName() }",
            "rule", 1);
        // The script's catch receives the Java exception itself, whose class name it reads through
        // getClass.
        assertEquals("java.lang.ArrayIndexOutOfBoundsException", caught);
    }

    @Test
    public void suspendStopsARunningScript() throws Exception {
        final Viewport main = showText();
        Thread loop = new Thread() {
            public void run() {
                js.eval(main, "for (;;) {}", "rule", 1);
            }
        };
        // Daemon, so a loop that never stops does not keep the JVM running after the test.
        loop.setDaemon(true);
        loop.start();
        // The 200 ms pause lets the loop get going before suspend is called.
        Thread.sleep(200);
        assertTrue(loop.isAlive());
        storm.suspend();
        // Waits up to ten seconds for the thread to end after suspend.
        loop.join(10000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void openGivesTheFeaturesToTheHostsNewContainer() throws Exception {
        final List params = new ArrayList();
        storm.setViewportCallback(new ViewportCallback() {
            public void init(StormBase base) {
            }
            public Container createTopLevelContainer(Viewport viewport) {
                // Called for each top-level container the storm needs, so params grows with each
                // viewport.
                params.add(viewport.getGuiParams());
                return new JPanel();
            }
            public void disposeTopLevelContainer(Viewport viewport) {
            }
            public void processViewportMessage(Viewport viewport, String name, Object oldValue,
                                               Object newValue) {
            }
        });
        // No container is set here, so "main" too gets its container from the callback.
        storm.renderStringContentFully("text", "text/plain", "main");
        Viewport main = storm.findViewportByName("main");
        String page = file("w2.txt", "second window");

        Object w2 = js.eval(main, "window.open('" + page + "', 'w2', 'width=300,height=200')", "rule", 1);

        assertNotNull(w2);
        // Two containers: the first for main, made without GUI params, the second for w2 with the
        // width and height from the feature string.
        assertEquals(2, params.size());
        assertNull(params.get(0));
        ViewportGuiParams p = (ViewportGuiParams)params.get(1);
        assertEquals(300, p.width);
        assertEquals(200, p.height);
        // The listener goes on w2 only once window.open has made that viewport; the test expects
        // its load to end after that.
        listen("w2");
        assertEquals("end", ends.poll(10, TimeUnit.SECONDS));
        assertEquals(page, storm.findViewportByName("w2").getLocation());
    }
}
