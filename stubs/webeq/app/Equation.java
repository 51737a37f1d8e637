/*
 * Stand-in for the Equation node of the WebEQ equation library (commercial, not on Maven Central).
 * No equation layout is done: the node keeps the plain text of the MathML and lays it out as one
 * line in a plain font at the point size.
 */
package webeq.app;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Equation {
    String text = "";
    int pointSize = 12;
    private int width;
    private int height;
    int ascent;

    public void setText(String text) {
        this.text = text;
    }

    Font font() {
        return new Font("Serif", Font.PLAIN, pointSize);
    }

    public void layout() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        try {
            FontMetrics fm = g.getFontMetrics(font());
            width = fm.stringWidth(text);
            height = fm.getHeight();
            ascent = fm.getAscent();
        } finally {
            g.dispose();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
