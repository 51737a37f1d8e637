package ice.pilots.text;

import java.awt.Cursor;
import java.awt.Font;

/**
 * The component that shows the text of ThePilot; each toolkit has its TextArea.
 */
public interface VisualComponent {

    /**
     * Replaces all the text shown with the given text.
     */
    public void setTheText(String text);

    public void setTheFont(Font font);

    public Font getTheFont();

    public void setTheCursor(Cursor cursor);
}
