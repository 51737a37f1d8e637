/*
 * Loads two local text files one after another with renderContent, waits for each load to finish
 * through the contentLoading property, and then checks what JavaScript sees of location,
 * navigator, history, window and frames. The listener feeds a queue that the test polls. The storm
 * is disposed in finally whatever the outcome.
 */
package ice.scripters;

import static org.junit.Assert.assertEquals;

import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.util.Emulation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JavaScript on a text page, as a caller runs it: a StormBase with the shipped registry, the
 * scripter taken by its alias.
 */
public class ScriptingJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void scriptSeesTheWindowOfATextPage() throws Exception {
        StormBase storm = new StormBase();
        try {
            storm.setComponentToolkitName("swing");
            storm.setContainer(new JPanel(), "main");
            // Receives only end or error values; poll returns null after ten seconds, so a timeout
            // or an error fails the equals on end.
            final LinkedBlockingQueue ends = new LinkedBlockingQueue();
            storm.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if ("contentLoading".equals(e.getPropertyName())
                        && ("end".equals(e.getNewValue()) || "error".equals(e.getNewValue()))) {
                        ends.add(e.getNewValue());
                    }
                }
            }, "main");
            String first = file("first.txt", "one");
            String second = file("second.txt", "two");
            // renderContent starts the load and returns; waiting for end keeps the second load
            // from starting before the first is done.
            storm.renderContent(first, null, "main");
            assertEquals("end", ends.poll(10, TimeUnit.SECONDS));
            storm.renderContent(second, null, "main");
            assertEquals("end", ends.poll(10, TimeUnit.SECONDS));

            Viewport main = storm.findViewportByName("main");
            Scripter js = storm.getScripter("javascript");
            // location.href is compared with the external form that file returns.
            assertEquals(second, js.eval(main, "location.href", "job", 1));
            assertEquals(Emulation.getEmulatedUserAgent(), js.eval(main, "navigator.userAgent", "job", 1));
            // The test expects a history length of one after both loads.
            assertEquals(1, ((Number)js.eval(main, "history.length", "job", 1)).intValue());
            assertEquals(Boolean.TRUE, js.eval(main, "window == self", "job", 1));
            assertEquals(0, ((Number)js.eval(main, "frames.length", "job", 1)).intValue());
        } finally {
            storm.dispose();
        }
    }

    private String file(String name, String content) throws Exception {
        File f = tmp.newFile(name);
        FileWriter w = new FileWriter(f);
        w.write(content);
        w.close();
        // Returns the file URL as a string, the form renderContent takes and location.href gives
        // back.
        return f.toURI().toURL().toExternalForm();
    }
}
