package ice.pilots.image;

import java.awt.Cursor;

/**
 * The component that shows the image of ThePilot; each toolkit has its TheContainer.
 */
public interface ImageComponent {

    /**
     * Hands over the pilot whose image and size the component shows.
     */
    public void init(ThePilot pilot);

    /**
     * Brings the scroll range and the view up to date with the pilot's size.
     */
    public void updateYourself();

    public void setCursor(Cursor cursor);
}
