/*
 * Stand-in for the PEquation of the WebEQ equation library (commercial, not on Maven Central),
 * with the members ice.pilots.mathml.ThePilot calls. It draws the text of its root Equation as a
 * plain line into an image; it does not typeset mathematics.
 */
package webeq.app;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class PEquation {
    public Equation root = new Equation();
    public boolean use_controls = true;
    private Color background = Color.white;
    private int width;
    private int height;
    private BufferedImage image;

    public PEquation(Handler handler) {
    }

    /**
     * Gives the image a white background.
     */
    public void initBG() {
        background = Color.white;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setPointSize(int size) {
        root.pointSize = size;
    }

    /**
     * Draws the equation into its image at the current size.
     */
    public void directRedraw() {
        if (width <= 0 || height <= 0) {
            image = null;
            return;
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setColor(background);
            g.fillRect(0, 0, width, height);
            g.setColor(Color.black);
            g.setFont(root.font());
            g.drawString(root.text, 1, root.ascent);
        } finally {
            g.dispose();
        }
        image = img;
    }

    public Image getImage() {
        return image;
    }

    public void paint(Graphics g) {
        if (image != null) {
            g.drawImage(image, 0, 0, null);
        }
    }
}
