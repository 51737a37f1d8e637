package ice.pilots.text.awt;

import ice.pilots.text.VisualComponent;

import java.awt.Cursor;
import java.awt.Font;

/**
 * Scrollable, read-only AWT text view, the twin of text.swing.TextArea. ThePilot creates it by
 * reflection for mode "awt", so the no-argument constructor must stay public.
 */
public class TextArea extends java.awt.TextArea implements VisualComponent {

    public TextArea() {
        super();
        // The text can be read and scrolled but not edited.
        setEditable(false);
    }

    public Font getTheFont() {
        return getFont();
    }

    public void setTheFont(Font f) {
        setFont(f);
    }

    public void setTheText(String txt) {
        setText(txt);
    }

    public void setTheCursor(Cursor c) {
        setCursor(c);
    }
}
