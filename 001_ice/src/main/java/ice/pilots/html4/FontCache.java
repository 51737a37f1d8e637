package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.CharKit;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Caches font metrics keyed by lower-cased family, style and size, and picks fonts able to display
 * given text by trying the style font, then remembered fallback fonts, then every family of every
 * provider.
 */
public class FontCache
{
    private boolean warned;
    
    /**
     * Static, so setBaseFontFamily and setBaseFontSize on any instance change the base for all
     * instances.
     */
    private static String baseFontFamily = "Serif";
    private static int baseFontSize = 10;
    /**
     * Lower bound for zoomed and relative font sizes; the fallback font does not use it.
     */
    static int minFontSize = 4;
    
    private Font fallbackFont;
    
    // Default screen resolution, used if the toolkit cannot report one.
    private float screenResolution = 120.0f; 
    
    // The |fontSizeScales| array encodes the font scales that need
    // to be applied to get the font size for each of the 8 values
    // defined for CSS "font-size" property. We use 8.8 fixed point
    // arithmetic here.
    // Values: xx-small, x-small, small, medium, large, x-large,
    //         xx-large, MAXIMUM
    private final int[] fontSizeScales =
        {256, 307, 369, 442, 531, 637, 764, 850};
    
    /**
     * Counts cache misses in getFontMetrics; lookupCount counts every call, hits and misses alike.
     */
    private int missCount;
    
    private int lookupCount;
    
    // Instrumentation for monitoring the fallback mechanism.
    private int fallbackResetCount;
    
    // A cache of FontMetrics objects, indexed by font name,
    // style, and size. We're optimizing for the following
    // operations:
    // - get(family, style, size)
    // - put(family, style, size)
    // - clear()
    private Hashtable metricsCache = new Hashtable();
    
    // The set of fallback fonts we keep on hold for rendering
    // fonts which could not found. The fonts are for different
    // font families. Up to |fontSlotCount| different families
    // can be stored here; when all slots are full the array
    // is renewed with the new font in the first slot.
    private int fontSlotCount = 5;
    /**
     * Filled from index 0 with no gaps; addFallbackFont relies on the first null marking the end
     * of the used slots.
     */
    private Font[] fallbackFonts = new Font[fontSlotCount];
    
    /**
     * Read once per instance, so changing the property later has no effect on an existing cache.
     */
    private boolean traceFonts =
        Debug.trace && Defs.sysPropertyBoolean("ice.pilots.html4.traceFonts");
    
    private FontProvider[] fontProviders;
    
    public FontCache()
    {
        init();
    }
    
    private void logFontMetrics(FontMetrics fm)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\n\tfont: ");
        sb.append(fm.getFont().toString());
        sb.append("\n\tascent: ");
        sb.append(fm.getAscent());
        sb.append(", descent: ");
        sb.append(fm.getDescent());
        sb.append(", height: ");
        sb.append(fm.getHeight());
        sb.append(", max-ascent: ");
        sb.append(fm.getMaxAscent());
        sb.append(", max-descent: ");
        sb.append(fm.getMaxDescent());
        sb.append("\n\tmax-advance: ");
        sb.append(fm.getMaxAdvance());
        sb.append(", test-width: ");
        sb.append(fm.stringWidth("Hello, world!"));
        if (Debug.trace)
        {
            Debug.trace(sb.toString());
        }
    }
    
    /**
    Initialize the font cache by reading the screen resolution
    and loading the configured font providers.
    */
    void init()
    {
        // A headless toolkit throws here; the 120 default keeps the resolution usable.
        try {
            screenResolution = Toolkit.getDefaultToolkit()
            .getScreenResolution();
        }catch (Exception ex) {
            screenResolution = 120;
        }
        
        // Comma separated list of provider class names; "JavaVM" (any case) stands for
        // JavaFontProvider. Order in the list is the order providers are tried.
        String addonFontProviders =
            Defs.sysProperty("ice.pilots.html4.addonFontProviders", "JavaVM");
        boolean js1dot1jvm = false;
        Vector theFontProviders = new Vector();
        if (addonFontProviders != null) {
            StringTokenizer st = new StringTokenizer(addonFontProviders, ",");
            while (st.hasMoreTokens()) {
                String nextProvider = st.nextToken();
                if ("JavaVM".equalsIgnoreCase(nextProvider)) {
                    theFontProviders.addElement(new JavaFontProvider());
                    js1dot1jvm = true;
                } else { 
                    try {
                        // Needs a public no-argument constructor; any load or cast failure only
                        // drops that provider.
                        FontProvider ap = (FontProvider) Class.
                        forName(nextProvider).newInstance();
                        if (Debug.trace)
                            Debug.trace("FontProvider instance loaded: "+
                                    nextProvider);
                        theFontProviders.addElement(ap); 
                    } catch (Exception ex) {
                        if (Debug.trace)
                            Debug.trace("Exception loading FontProvider: "+
                                    nextProvider+", ex: "+ex);
                    }
                }
            }
        } 
        // Guarantees at least one provider, so the provider loops below always have something to
        // try.
        if (!js1dot1jvm) {
            // Always have a JavaFontProvider
            theFontProviders.addElement(new JavaFontProvider());
        }
        fontProviders = new FontProvider[theFontProviders.size()];
        for (int i=0; i<fontProviders.length; ++i) {
            fontProviders[i] = (FontProvider)theFontProviders.elementAt(i); 
        }
    }
    
    
    /**
     * Searches only chars[from..to); the style font wins if it can show them. May rewrite
     * attrs.font_family to the family actually chosen.
     */
    public Font getTestedFont(char[] chars, int from, int to, 
            CSSAttribs attrs)
    {       
        Font styleFont = null;
        int style = attrs != null ? attrs.font_style : Font.PLAIN;
        int size = attrs != null ? attrs.font_size : baseFontSize;
        if (attrs!=null){
            // Assumes getFontMetrics finds a font for the family; a null result would throw here.
            styleFont = getFontMetrics(attrs.font_family, attrs.font_style, 
                    attrs.font_size).getFont();
            if (canDisplay(styleFont, chars, from, to)) {
                return styleFont;
            }
        }
        
        // Without attrs, a plain style and the base size stand in for the style values, and
        // no family is written back.
        for (int i=0; i<fallbackFonts.length; ++i) {
            Font f = fallbackFonts[i];
            if (f != null && canDisplay(f, chars, from, to)) { 
                // This font supports the char[] start,end
                // Set the style to use this font for painting
                if (attrs == null) return f;
                attrs.font_family = f.getFamily();
                return getFontMetrics(attrs.font_family, attrs.font_style, 
                        attrs.font_size).getFont();
            }
        } 
        // Costly full scan; a hit is cached and remembered as a fallback so later runs stop at the
        // loop above.
        for (int i=0; i<fontProviders.length; ++i) {
            String[] families = fontProviders[i].getFontFamilies();
            for (int j=0; j<families.length; ++j) {
                styleFont = fontProviders[i].getFont(families[j], 
                        style, size);
                if (styleFont != null && canDisplay(styleFont, chars, from, to)) { 
                    // This font supports the char[] start,end
                    // Set the style to use this font for painting
                    FontMetrics fm = fontProviders[i].getFontMetrics(styleFont);
                    cacheMetrics(families[j], style,
                            size, fm);
                    // Remember this font 
                    addFallbackFont(styleFont);
                    if (attrs != null)
                        attrs.font_family = families[j];
                    return styleFont;
                }
            }
        }
        // No font we have supports the text: use the base fallback font,
        // or load the requested family if there is none yet
        Font f = fallbackFont; 
        // Before any base family or size is set fallbackFont is null, so the requested family is
        // loaded and attrs is left unchanged; loadFallbackFont may still return null.
        if (fallbackFont == null) {
            f = loadFallbackFont(attrs != null ? attrs.font_family : baseFontFamily, size, style);
        }else if (attrs != null) {
            // use the base font family in the CSSAttribs object
            attrs.font_family = baseFontFamily;
        }
        return f; 
    }
    
    public Font getTestedFont(String chars, CSSAttribs attrs)
    {
        Font matchingFont = null;
        matchingFont = getFontMetrics(attrs.font_family, attrs.font_style,
                attrs.font_size).getFont();
        if (canDisplay(matchingFont, chars)) {
            return matchingFont;
        } else
        for (int i=0; i<fallbackFonts.length; ++i) {
            Font f = fallbackFonts[i];
            if (f != null && canDisplay(f, chars)) {
                // This font supports the chars
                // Set the style to use this font for painting
                attrs.font_family = getSupportedFontFamily(f.getFamily());
                return getFontMetrics(attrs.font_family, attrs.font_style, 
                        attrs.font_size).getFont();
            }
        }
        
        for (int i=0; i<fontProviders.length; ++i) {
            String[] families = fontProviders[i].getFontFamilies();
            for (int j=0; j<families.length; ++j) {
                matchingFont = fontProviders[i].getFont(families[j], 
                        attrs.font_style, attrs.font_size);
                if (matchingFont != null && canDisplay(matchingFont, chars)) {
                    FontMetrics fm = fontProviders[i].getFontMetrics(matchingFont);
                    cacheMetrics(families[j], attrs.font_style,
                            attrs.font_size, fm);
                    // Remember this font
                    addFallbackFont(matchingFont);
                    attrs.font_family = families[j];
                    return matchingFont;
                }
            }
        }
        // No font we have supports the text: use the base fallback font,
        // or load the requested family if there is none yet
        Font f = fallbackFont; 
        if (fallbackFont == null) {
            f = loadFallbackFont(attrs.font_family, attrs.font_size,
                    attrs.font_style);
        }else {
            // use the base font family in the CSSAttribs object
            attrs.font_family = baseFontFamily;
        }
        return f;
    }
    
    private Font loadFallbackFont(String familyName, int size, int style)
    {
        Font fallbackFont = null;
        for (int i=0; i<fontProviders.length; ++i) {
            fallbackFont = fontProviders[i]
                    .getFont(familyName, style, size);
            if (fallbackFont !=null) {
                return fallbackFont;
            }
        }
        // Reached only when every provider returned null for the family, and the method then
        // returns null.
        Debug.trace("No FontProvider able to load the fallback font family: "+
                familyName);
        return fallbackFont;
    }
    
    
    
    private boolean canDisplay(Font theFont, char[] string,
            int from, int to)
    { 
        try {
            Class cls = theFont.getClass();
            // Found by reflection so the code also runs where Font lacks canDisplayUpTo; any
            // failure counts as displayable.
            Method method = cls.getMethod("canDisplayUpTo",
                    new Class[]{string.getClass(),int.class, int.class});           
            
            int canDisplay = ((Integer)method.invoke(theFont, new Object[]{string, 
                    new Integer(from), new Integer(to)}))
                    .intValue();
            
            // -1 means the whole range can be shown.
            if (canDisplay==-1) {
                return true;
            }
            // Compared with the range length, not an index; a returned index equal to to-from only
            // matches when from is 0.
            if (canDisplay==(to-from)) {
                return true;
            }
            // Text is accepted when every character the font cannot show is Latin-1 (0..0xFF);
            // only a wider character rejects the font.
            for ( int i=canDisplay; i<to; i++) {
                if (string[i]>0xFF) {
                    return false;
                }
            }
            return true; 
        } catch (Throwable t) {
            // warned is shared by both canDisplay variants, so only the first failure of either is
            // logged.
            if (Debug.trace && !warned) { 
                Debug.p("canDisplay Exception in char[] Introspection test, "+
                        "One warning only, continuing... ");
                warned = true;
            }
        }
        return true;
    }
    
    /**
     * Same test as the char[] variant, over the whole string.
     */
    private boolean canDisplay(Font theFont, String string)
    { 
        try {
            Class cls = theFont.getClass();
            Method method = cls.getMethod("canDisplayUpTo", 
                    new Class[]{string.getClass()});           
            
            int canDisplay = ((Integer)method.invoke(theFont, new Object[]{string}))
            .intValue();
            
            if (canDisplay==-1) {
                return true;
            }
            if (canDisplay==(string.length())) {
                return true;
            }
            for ( int i=canDisplay; i<string.length(); i++) {
                if (string.charAt(i)>0xFF) {
                    return false;
                }
            }
            return true; 
        } catch (Throwable t) {
            if (Debug.trace && !warned) { 
                Debug.p("canDisplay Exception in String introspection test, "+
                        "One warning only, continuing...  ");
                warned = true;
            }
        }
        return true;
    }
    
    /**
     * Keeps at most one font per family. When all fontSlotCount slots hold other families the
     * array is replaced and the new font goes alone into slot 0, dropping the rest.
     */
    private void addFallbackFont(Font aFont)
    {
        String fontFamily = aFont.getFamily();
        for (int i=0; i<fallbackFonts.length; ++i) {
            if (fallbackFonts[i]==null) {
                // We've iterated on all existing fallbacks
                // without finding this font family there
                // it can now be inserted in the first place
                fallbackFonts[i] = aFont;
                return;
            } else if (fontFamily.equals(fallbackFonts[i].getFamily())) {
                // We found the same font family at this position
                // no need to add it again
                return;
            }
        }
        // renew the fallback fonts
        fallbackResetCount++;
        fallbackFonts = new Font[fontSlotCount];
        fallbackFonts[0] = aFont;
    }
    
    /**
    Returns the screen resolution, in pixels/inch.
    */
    float getScreenResolution()
    {
        return screenResolution;
    }
    
    public String getDefaultFontFamily()
    {
        return baseFontFamily;
    }
    
    String getSupportedFontFamily(String fontFamily)
    {
        // Empty list falls back to the base family; a null argument throws.
        if (fontFamily.equals(""))
            return baseFontFamily;
        
        // Takes a CSS font-family list such as "'Times New Roman', serif" and returns the first
        // entry some provider supports.
        StringTokenizer st = new StringTokenizer(fontFamily, ",");
        
        while (st.hasMoreTokens()) {
            // Process the next font family in list
            String fam = st.nextToken().trim();
            // Get rid of any quotation marks around the font family
            if (fam.startsWith("\"") || fam.startsWith("'"))
                fam = fam.substring(1, fam.length());
            // Quotes are stripped independently at each end, so a quote on one side only is also
            // removed.
            if (fam.endsWith("\"") || fam.endsWith("'"))
                fam = fam.substring(0, fam.length()-1);
            // There may be extra spaces inside the quotes
            fam = fam.trim();
            if (isFamilySupported(fam)) {
                return fam;
            }
        }
        return baseFontFamily;
    }
    
    private boolean isFamilySupported(String family)
    {
        for (int i=0; i<fontProviders.length; ++i) {
            if (fontProviders[i].isFamilySupported(family)) {
                return true;
            }
        }
        return false;
    }
    
    /**
    Returns the font metrics for the font with the specified family,
    style, and size.
    @param family the font family
    @param style the font style
    @param size the font size
    */
    FontMetrics getFontMetrics(String family, int style, int size)
    {
        FontMetrics fontMetrics = null;
        
        // Check the font metrics cache
        String fontKey = cacheKey(family, style, size);
        // Keys are case-insensitive on family, since cacheKey lower-cases it.
        fontMetrics = (FontMetrics) metricsCache.get(fontKey);
        if (fontMetrics == null)
        {
            // Font not found, so update the lookup count
            // and put the Font in the metrics cache.
            lookupCount++;
            loadFont(family, style, size);
            // Still null when no provider supports the family; callers that call getFont() on the
            // result then throw.
            fontMetrics = (FontMetrics) metricsCache.get(fontKey);
            
            missCount++;
        }
        else
        {
            // Font found in cache, increment the lookup count
            lookupCount++;
        }
        return fontMetrics;
    }
    
    /**
     * The first provider that both supports the family and returns a font wins; its metrics go
     * into the cache under the requested family.
     */
    private Font loadFont(String fontFamily,
            int fontStyle, int fontSize)
    {
        Font fallbackFont = null;
        
        for (int i=0; i<fontProviders.length; ++i) {
            if (fontProviders[i].isFamilySupported(fontFamily)) {
                fallbackFont = fontProviders[i]
                        .getFont(fontFamily, fontStyle, fontSize);
                if (fallbackFont != null) {
                    FontMetrics fm = fontProviders[i].getFontMetrics(fallbackFont);
                    if (traceFonts)
                        logFontMetrics(fm);
                    cacheMetrics(fontFamily, fontStyle, fontSize, fm);
                    break;
                }
            }
        }
        // Only the cache side effect matters to getFontMetrics; the returned font is ignored
        // there.
        return fallbackFont != null ? fallbackFont : this.fallbackFont;
    }
    
    private void cacheMetrics(String fontFamily, int fontStyle, int fontSize,
            FontMetrics fm)
    {
        // Create a "font key" of family, style, and size
        // separated by underscores.
        String fontKey = cacheKey(fontFamily, fontStyle, fontSize);
        // Put the metrics in the cache
        metricsCache.put(fontKey, fm);
    }
    
    
    /**
    Clears the internal font metrics cache.
    */
    public void clear()
    {
        metricsCache.clear();
    }
    
    /**
    Sets the base font family to use when selecting fonts if none is
    specified in the document.
    
    @param baseFontFam the base font family to use
    */
    void setBaseFontFamily(String baseFontFam)
    {
        // Does not clear metricsCache, so metrics cached under earlier settings stay.
        FontCache.baseFontFamily = new String(baseFontFam);
        
        updateFallbackFont();
    }
    
    /**
    Sets the base font size to use when selecting fonts if none is
    specified in the document.
    @param baseFontSize the base font size to use
    */
    void setBaseFontSize(int baseFontSize)
    {
        FontCache.baseFontSize = baseFontSize;
        updateFallbackFont();
    }
    
    void setMinFontSize(int minFontSize) {
        // minFontSize is static, so this changes the limit for every instance.
        this.minFontSize = minFontSize;
        updateFallbackFont();
    }
    
    private void updateFallbackFont()
    {
        // Recreate the fallback font based on size/family change
        fallbackFont =
                new Font(baseFontFamily, Font.PLAIN, baseFontSize);
    }
    
    // Given a desired font size 'level' (an HTML size between 0 and 7)
    // and a zoom factor (8.8 fixed point), compute a device 
    // font size taking zoom into account 
    int getFontSizeAbs(int level, int zoom) {
        // calculate device font size given level
        if (level < 0)
            level = 0;
        else if (level > 7) 
            level = 7; 
        // Worked number: base 10 at level 3 (medium) gives (10*442)>>8 = 17.
        int sz = (baseFontSize * fontSizeScales[level]) >> 8;
        
        // At zoom 1.0 the size is returned without the minFontSize clamp.
        if (zoom == 256) // i.e. 1.0 
            return sz;
        
        // Apply zoom 
        int zoomed_sz = (sz * zoom) >> 8; // 8.8 fixed point
        
        // Zoomed font sizes never go below minFontSize 
        if (zoomed_sz < minFontSize)
            zoomed_sz = minFontSize;
        
        return zoomed_sz;        
    }
    
    // Given a font size, and a level offset relative to the
    //  parent element's font size, the method computes the
    //  new font size. The zoom factor has already been applied
    //  in computing the parent font size, and will be applied 
    //  to the new value (outside of this method)
    int getFontSizeRel(int level, int fontSize) {
        if (level==0)
            return fontSize;
        
        /* Each level scales by 1.2 = 307/256 (8.8 fixed point) */
        if (level < 0) {
            while (level<0) {
                // Division truncates, so repeated steps down shrink faster than exact 1/1.2; size
                // 12 at level -1 gives 12*256/307 = 10.
                fontSize =(fontSize * 256)/307;
                level++;
            }
        } else if (level > 0) {
            while (level>0) {
                // Size 10 at level +1 gives (10*307)>>8 = 11; each step truncates.
                fontSize = (fontSize * 307) >> 8;
                level--;
            }
        }
        
        /* Never go below minFontSize */
        if (fontSize < minFontSize) {
            fontSize = minFontSize;
        }
        return fontSize;
    }
    
    
    /**
    Returns a "font key" of family, style, and size
    separated by underscores.
    */
    private String cacheKey(String fontFamily, int fontStyle, int fontSize)
    {
        // Worked number: family "Serif", style 1, size 12 gives "serif_1_12".
        return (new StringBuffer(CharKit.toLowerCase(fontFamily))
        .append("_").append(fontStyle)
                .append("_").append(fontSize) ).toString();
    }
}
