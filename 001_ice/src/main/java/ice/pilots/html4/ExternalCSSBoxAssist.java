package ice.pilots.html4;

import java.awt.Graphics;

/**
 * Extra painting a host adds to text and images. The host names its class in the property
 * ice.pilots.html4.GraphicExtension.
 */
public interface ExternalCSSBoxAssist {

    /** Called after a chunk of text is painted at x, width wide and height high. */
    void addonTextProcessing(Graphics g, CSSBox box, int width, int height, int x);

    /** Called after an object box (an image) is painted. */
    void addonImageProcessing(Graphics g, ObjectBox box);
}
