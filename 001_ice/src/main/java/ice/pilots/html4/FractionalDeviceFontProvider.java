package ice.pilots.html4;

import ice.debug.Debug;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * This FontProvider returns FontMetrics measured with an offscreen
 * Graphics2D that is configured with the rendering hints provided
 * by CSSLayout, so the FontRenderContext of those hints is used.
 */
public class FractionalDeviceFontProvider extends JavaFontProvider
{

    /**
     * Null when setup in the constructor fails; getFontMetrics then throws.
     */
    private Graphics2D graphics;

    public FractionalDeviceFontProvider()
    {
        
        try {
            // A 1x1 image only gives a Graphics2D carrying the hints; nothing is drawn.
            graphics = (Graphics2D) new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
            RenderingHints hints = (RenderingHints)CSSLayout.instantiateRenderingHints( true );
            graphics.setRenderingHints( hints );
        } catch (Exception ex) {
            if (Debug.trace)
                Debug.trace("Exception loading FractionalFontProvider: "+ex);
        }
    }
    
    /**
   Returns the font metrics of the font as measured by the hinted
   offscreen graphics.
   @return the font metrics for the font
    */
    public FontMetrics getFontMetrics(Font font)
    { 
        // Metrics depend on the hints set on this graphics, unlike the parent provider.
        return graphics.getFontMetrics(font);
    }
}
