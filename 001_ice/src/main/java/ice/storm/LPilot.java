package ice.storm;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A pilot that paints its content itself. Unless a subclass makes its own component, it is shown
 * in a lightweight component whose preferred size is the pilot's getWidth and getHeight.
 */
public abstract class LPilot extends Pilot {

    public abstract void paint(Graphics g);

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * Tells the pilot the size of the area it paints into.
     */
    public void setSize(int width, int height) {
    }

    public Component createComponent() {
        // Subclasses that show their content some other way override this.
        return new LComponent(this);
    }

    static class LComponent extends Component {
        private final LPilot pilot;

        LComponent(LPilot pilot) {
            this.pilot = pilot;
        }

        public Dimension getPreferredSize() {
            // The size is asked for each time, so a pilot whose size changes reports the new size
            // at the next layout.
            return new Dimension(pilot.getWidth(), pilot.getHeight());
        }

        public void paint(Graphics g) {
            // Painting is clipped to the pilot's size. The copy is disposed afterwards, so the
            // caller's Graphics keeps its own state.
            Graphics g2 = g.create(0, 0, pilot.getWidth(), pilot.getHeight());
            try {
                pilot.paint(g2);
            } finally {
                g2.dispose();
            }
        }
    }
}
