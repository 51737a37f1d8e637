/*
 * Wraps an AWT Color as a W3C RGBColor. The color is kept, but the red, green and blue getters all
 * return null rather than component values.
 */
package ice.dom.css;

import java.awt.Color;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.RGBColor;

public class RGBColorImpl implements RGBColor {

    private Color color;
    
    public CSSPrimitiveValue getRed() {
        return null;
    }
    
    public CSSPrimitiveValue getGreen() {
        return null;
    }
    
    public CSSPrimitiveValue getBlue() {
        return null;
    }
    
    public RGBColorImpl(Color color) {
        this.color = color;
    }

}
