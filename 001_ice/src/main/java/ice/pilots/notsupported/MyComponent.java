package ice.pilots.notsupported;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

// Component that paints the pilot's message.

class MyComponent extends Component {
    private ThePilot pilot;

    MyComponent(ThePilot pilot) {
        this.pilot = pilot;
    }

    public void paint(Graphics g) {
        // Bring the pilot's size in line with the component's before painting,
        // so the message is laid out for the current geometry.
        Dimension size = getSize();
        // The pilot paints into its stored width and height, not the component's size, so these
        // must match before painting.
        if (size.width != pilot.getWidth() || size.height != pilot.getHeight()) {
            pilot.setSize(size.width, size.height);
        }

        pilot.paint(g);
    }
}
