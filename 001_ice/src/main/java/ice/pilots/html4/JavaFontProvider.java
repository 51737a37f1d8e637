/*
 * Builds one table of font names, shared by every instance, the first time one is constructed,
 * then answers lookups from it. The logical fonts go in first, then each installed family whose
 * lower-cased name is not yet present, then each CSS generic name that no real family already
 * uses. Lookups lower-case the name given, so they match in any case.
 */
package ice.pilots.html4;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.util.Hashtable;

/**
 * The fonts of the Java VM: its logical fonts (Serif, SansSerif, Monospaced, Dialog,
 * DialogInput) and the families the graphics environment lists. The generic CSS families map to
 * the logical fonts.
 */
public class JavaFontProvider extends FontProvider {

    private static final String[] LOGICAL = { "Serif", "SansSerif", "Monospaced", "Dialog", "DialogInput" };

    private static final String[][] GENERIC = {
        { "serif", "Serif" }, { "sans-serif", "SansSerif" }, { "monospace", "Monospaced" },
        { "cursive", "Serif" }, { "fantasy", "SansSerif" }
    };

    private static String[] families;
    /** lower-cased family name or generic name -> family name */
    private static Hashtable byName;

    public JavaFontProvider() {
        init();
    }

    private static synchronized void init() {
        // families is assigned last, so once it is set the table is complete and later
        // constructors return at once.
        if (families != null) return;
        String[] installed;
        try {
            // If the graphics environment cannot list its families, only the logical fonts are
            // offered.
            installed = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        } catch (Throwable t) {
            installed = new String[0];
        }
        Hashtable names = new Hashtable();
        String[] all = new String[LOGICAL.length + installed.length];
        int n = 0;
        for (int i = 0; i < LOGICAL.length; i++) {
            all[n++] = LOGICAL[i];
            names.put(LOGICAL[i].toLowerCase(), LOGICAL[i]);
        }
        for (int i = 0; i < installed.length; i++) {
            String key = installed[i].toLowerCase();
            // An installed family equal to a logical font or an earlier family, ignoring case, is
            // skipped.
            if (names.get(key) == null) {
                all[n++] = installed[i];
                names.put(key, installed[i]);
            }
        }
        for (int i = 0; i < GENERIC.length; i++) {
            // An installed family named "fantasy" would keep that name instead of mapping to
            // SansSerif.
            if (names.get(GENERIC[i][0]) == null) names.put(GENERIC[i][0], GENERIC[i][1]);
        }
        // Trims the array, sized as if no names were skipped, to the n names actually added.
        String[] f = new String[n];
        System.arraycopy(all, 0, f, 0, n);
        byName = names;
        families = f;
    }

    public String[] getFontFamilies() {
        return families;
    }

    public boolean isFamilySupported(String family) {
        return family != null && byName.get(family.toLowerCase()) != null;
    }

    public Font getFont(String family, int style, int size) {
        if (family == null) return null;
        String name = (String) byName.get(family.toLowerCase());
        // An unknown family gives null, not a fallback font: "Cursive" maps to Serif unless an
        // installed family is named "cursive", while a name in neither the table nor the generic
        // list gives null.
        if (name == null) return null;
        return new Font(name, style, size);
    }

    public FontMetrics getFontMetrics(Font font) {
        return Toolkit.getDefaultToolkit().getFontMetrics(font);
    }
}
