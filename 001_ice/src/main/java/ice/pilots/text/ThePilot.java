/*
 * Shows a loaded document as plain text. init loads a mode-specific text component by reflection,
 * and that component exists only after init has loaded it. parse reads the loader's stream line by
 * line into two forms: a Vector of lines, which the printer gets through getLines, and a
 * newline-joined string that goes into the component. Zoom is kept in 1/256 units. setZoom and
 * setFont scale font sizes by it and never go below 4. The default font is static, so every
 * instance and the printer share it.
 */
package ice.pilots.text;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.StormPrinter;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class ThePilot extends Pilot {
    private static final Cursor WAIT_CURSOR = new Cursor(Cursor.WAIT_CURSOR);
    private static final Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);

    private VisualComponent component = null;

    private Vector lines = null;

    // Zoom factor in 1/256 units (256 = 100%)
    private int zoom = 256;

    private static Font defaultFont;

    public static int DEFAULT_FONT_SIZE = 12;

    /**
     * The SansSerif plain font at DEFAULT_FONT_SIZE is created lazily on first request and cached
     * in defaultFont.
     */
    public static Font getDefaultFont() {
        Font f = defaultFont;
        if (f == null) {
            f = new Font("SansSerif", Font.PLAIN, DEFAULT_FONT_SIZE);
            defaultFont = f;
        }
        return f;
    }

    public static void setDefaultFont(Font font) {
        defaultFont = font;
    }

    public ThePilot() {
    }

    public void init(String mode) {
        super.init(mode);
        // The class name is built from the mode; for example, "swing" resolves to
        // ice.pilots.text.swing.TextArea.
        String name = "ice.pilots.text." + mode + ".TextArea";
        try {
            component = (VisualComponent) Class.forName(name).newInstance();
            component.setTheFont(getDefaultFont());
        } catch (Exception e) {
        }
    }

    public Component createComponent() {
        return (Component) component;
    }

    public Vector getLines() {
        return lines;
    }

    public void clear(String contentType) {
        component.setTheText("");
    }

    public void parse(ContentLoader loader) throws java.io.IOException {
        try {
            applyCursor(WAIT_CURSOR);

            lines = new Vector();

            // The loader's location is reported both as the location and as the title.
            firePropertyChange("location", null, loader.getLocation());
            firePropertyChange("title", null, loader.getLocation());

            BufferedReader r;

            StringBuffer text = new StringBuffer();

            r = new BufferedReader(new InputStreamReader(loader
                    .getInputStream()));

            String line = r.readLine();
            try {
                while (line != null) {
                    lines.addElement(line);
                    text.append(line);
                    text.append('\n');
                    line = r.readLine();
                }
            } catch (OutOfMemoryError e) {
                line = null;
                text = null;
                throw new OutOfMemoryError();
            }
            r.close();
            component.setTheText(text.toString());

        } finally {
            // This runs in finally, so the wait cursor is cleared even when reading throws an
            // IOException.
            applyCursor(DEFAULT_CURSOR);
        }
    }

    public void setZoom(int zm) {
        if (zm != zoom) {
            zoom = zm;
            Font f = defaultFont;
            if (f != null) {
                // The size is 12 * zoom / 256. For example, zoom 512 gives 24 and zoom 64 gives 3,
                // which is raised to 4.
                int s = (DEFAULT_FONT_SIZE * zoom) >> 8;
                if (s < 4) {
                    s = 4;
                }
                if (!new Font(f.getName(), f.getStyle(), s).equals(component.getTheFont())) {
                    component.setTheFont(new Font(f.getName(), f.getStyle(), s));
                }
                // The scaled font replaces the shared default, so the printer and later
                // getDefaultFont calls see the zoomed size. Nothing changes while defaultFont has
                // never been created.
                defaultFont = new Font(f.getName(), f.getStyle(), s);
            }

        }
    }

    public void setFont(Font font) {
        int size = font.getSize();
        // The given size is scaled by the current zoom; for example, size 10 at zoom 384 becomes
        // 15.
        size = (size * zoom) >> 8;
        if (size < 4) {
            size = 4;
        }
        Font newFont = new Font(font.getName(), font.getStyle(), size);
        if (!newFont.equals(component.getTheFont())) {
            component.setTheFont(newFont);
        }
    }

    public StormPrinter createPrinter() {
        return new ThePrinter(this);
    }

    /**
     * Cursor changes are skipped while no component has been loaded.
     */
    private void applyCursor(Cursor c) {
        if (component != null) {
            component.setTheCursor(c);
        }
    }
}
