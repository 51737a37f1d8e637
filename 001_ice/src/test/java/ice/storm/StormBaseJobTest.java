/*
 * Renders the string hello as text/plain into a StormBase in a JPanel and checks the outcome. The
 * text pilot must be chosen, its JTextArea must hold the text with a trailing newline, the
 * contentLoading states must arrive in order, and the pilot's scroll pane must end up as the
 * panel's first component. The storm is disposed in finally.
 */
package ice.storm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.Test;

/**
 * The frame as a caller uses it: a StormBase in a JPanel, with the shipped registry.
 */
public class StormBaseJobTest {

    @Test
    public void stringContentShowsInTheTextPilot() throws Exception {
        StormBase storm = new StormBase();
        try {
            storm.setComponentToolkitName("swing");
            JPanel panel = new JPanel();
            panel.setSize(400, 300);
            storm.setContainer(panel, "main");
            // Synchronized because the listener may add from a thread other than the one that
            // reads the list.
            final List states = Collections.synchronizedList(new ArrayList());
            storm.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if ("contentLoading".equals(e.getPropertyName())) {
                        states.add(e.getNewValue());
                    }
                }
            }, "main");

            storm.renderStringContentFully("hello", "text/plain", "main");

            Viewport main = storm.findViewportByName("main");
            assertEquals(ice.pilots.text.ThePilot.class, main.getPilot().getClass());
            JScrollPane view = (JScrollPane)main.getPilotComponent();
            assertEquals("hello\n", ((JTextArea)view.getViewport().getView()).getText());
            // Compared right after renderStringContentFully returns, so all five states must have
            // fired by then, in this order.
            assertEquals(Arrays.asList(new Object[] {"stop", "request", "connect", "begin", "end"}),
                         states);
            // the component goes into the container on the event thread
            for (int i = 0; i < 100 && panel.getComponentCount() == 0; i++) {
                // Polls for at most about five seconds; assertSame then fails if the component has
                // not arrived.
                Thread.sleep(50);
            }
            assertSame(view, panel.getComponent(0));
        } finally {
            storm.dispose();
        }
    }
}
