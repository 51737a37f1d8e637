package ice.pilots.html4;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * A source of fonts for FontCache. The providers are named in the property
 * ice.pilots.html4.addonFontProviders ("JavaVM" is JavaFontProvider); a provider class needs a
 * public constructor without arguments.
 */
public abstract class FontProvider {

    /** The names of the font families the provider has. */
    public abstract String[] getFontFamilies();

    /** True if the provider has the family (the name is compared without case). */
    public abstract boolean isFamilySupported(String family);

    /** The font of the family in the given AWT style and size, or null if there is none. */
    public abstract Font getFont(String family, int style, int size);

    public abstract FontMetrics getFontMetrics(Font font);
}
