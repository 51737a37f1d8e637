/*
 * Stand-in for the Handler of the WebEQ equation library (commercial, not on Maven Central), with
 * the members ice.pilots.mathml.ThePilot calls. It keeps the container the equation is shown in.
 */
package webeq.app;

import java.awt.Container;
import java.awt.Dimension;

public class Handler {
    private Container container;

    public void setParameters(Container container, Object parameters) {
        this.container = container;
    }

    /**
     * The size of the container, or 400 x 300 when there is none yet.
     */
    public Dimension size() {
        Container c = container;
        if (c != null && c.getWidth() > 0 && c.getHeight() > 0) {
            return c.getSize();
        }
        return new Dimension(400, 300);
    }
}
