package ice.scripters.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeFalse;

import ice.storm.StormBase;

import java.applet.Applet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An applet in an html4 page reaches the page's window through netscape.javascript.JSObject. The
 * project's JSObject loads only where the JDK's jdk.jsobject module is left out, so this test runs
 * in its own surefire execution with --limit-modules (see pom.xml); elsewhere it is skipped.
 */
public class JSObjectTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private StormBase storm;

    @After
    public void disposeStorm() {
        if (storm != null) storm.dispose();
    }

    /**
     * Calls into its page from start() and hands the results on. It reaches JSObject by reflection:
     * javac resolves netscape.javascript to the JDK's module, which lacks getWindow.
     */
    public static class PageApplet extends Applet {
        /**
         * Static because the page, not the test, creates the applet instance; start() runs on
         * another thread and the test reads the results here in the order they were added.
         */
        static final LinkedBlockingQueue results = new LinkedBlockingQueue();

        public void start() {
            try {
                Class js = Class.forName("netscape.javascript.JSObject");
                Method getMember = js.getMethod("getMember", String.class);
                Method eval = js.getMethod("eval", String.class);
                // getWindow takes the applet itself, so this can only run once the page has
                // started it.
                Object win = js.getMethod("getWindow", Applet.class).invoke(null, this);
                results.add(eval.invoke(win, "1+1"));
                results.add(getMember.invoke(getMember.invoke(win, "location"), "href"));
                js.getMethod("setMember", String.class, Object.class).invoke(win, "theApplet", this);
                results.add(eval.invoke(win, "theApplet"));
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so the test failure shows the JSObject call's own
                // exception.
                results.add(e.getCause());
            } catch (Throwable t) {
                results.add(t);
            }
        }
    }

    @Test
    public void appletEvaluatesInItsPage() throws Exception {
        // A jrt: URL means the class comes from the JDK's module image, which shadows the
        // project's class. A missing resource gives the string "null", so the test is not skipped
        // then.
        assumeFalse("the JDK's jdk.jsobject module hides the project's JSObject",
                    String.valueOf(ClassLoader.getSystemResource("netscape/javascript/JSObject.class")).startsWith("jrt:"));
        File f = dir.newFile("page.html");
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        w.write("<html><body><p>x</p><applet code=\"" + PageApplet.class.getName()
                + ".class\" width=20 height=20></applet></body></html>");
        w.close();
        String url = f.toURI().toURL().toExternalForm();
        storm = new StormBase();
        storm.setComponentToolkitName("swing");
        JPanel panel = new JPanel();
        panel.setSize(400, 300);
        storm.setContainer(panel, "main");
        storm.renderContent(url, null, "main");

        // Results come in the order start() adds them: the sum, the page URL, then the applet read
        // back from the window.
        Object sum = next();
        assertEquals(2, ((Number) sum).intValue());
        assertEquals(url, next());
        Object applet = next();
        assertFalse(applet instanceof Throwable);
        assertSame(PageApplet.class, applet.getClass());
    }

    private static Object next() throws Exception {
        // After 20 seconds this is null, and the cast or comparison that follows fails.
        Object r = PageApplet.results.poll(20, TimeUnit.SECONDS);
        // A Throwable recorded by the applet becomes a failure with that Throwable as its cause.
        if (r instanceof Throwable) throw new AssertionError((Throwable) r);
        return r;
    }
}
