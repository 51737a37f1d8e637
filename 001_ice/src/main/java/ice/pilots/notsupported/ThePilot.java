package ice.pilots.notsupported;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.LPilot;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.IOException;

/**
 * Placeholder pilot for content types with no configured pilot. It paints a bordered box with the
 * error icon and the message, falling back to smaller forms as space shrinks.
 */
public class ThePilot extends LPilot {


    /* ---- TYPICAL INSTANCE VARIABLES FOR A PILOT ---- */

    // This defines the appearance of the pilot in content view. The
    // component provides a simple message, no actual rendering.
    private MyComponent component = null;

    // MIME content type of the current document.
    private String contentType;

    // Current size of the pilot, for use in painting MyComponent.
    private int width = 32;
    private int height = 32;


    /* ---- OTHER USEFUL INSTANCE VARIABLES FOR A PILOT ---- */

    private ContentLoader contentLoader;


    /* ---- BEGIN STATIC VARIABLES TO HELP DRAW THE PILOT ---- */
    
    protected final static String noPilotMessage = "No pilot configured for";

    protected static final Color BACKGROUND_COLOR = new Color(0xe6e6e6);
    
    protected static final Color BORDER_COLOR = Color.lightGray;
    
    protected static final Color MESSAGE_COLOR = Color.darkGray;

    protected static final Font MESSAGE_FONT = new Font("SansSerif", Font.PLAIN, 10);

    protected static FontMetrics fontMetrics;

    protected static int textHeight = 12;

    private static Image errorImage;
    private static int errorImageWidth = 0;
    private static int errorImageHeight = 0;

    private static Image smallErrorImage;
    private static int smallErrorImageWidth = 0;
    private static int smallErrorImageHeight = 0;

    /**
     * Used as image observer and MediaTracker owner, since no visible component exists during
     * static initialization.
     */
    private static final Component observer = new LWComponent();

    static {
        init();
    }


    /* ---- THE FOLLOWING METHODS ARE REQUIRED TO BE PILOT CLASSES ---- */


    /** Prepare the content view for a new document.
     * Only remembers the new content type.
     */
    public void clear(String contentType) {

        // Save new contentType.
        this.contentType = contentType;
    }


    /** Parse the contents.
     * Records the content type and announces location, title and hint.
     */
    public void parse(ContentLoader contentLoader) throws IOException {

        // Save the content loader.
        this.contentLoader = contentLoader;

        // Save the content type. This is the name of the MIME content type.
        this.contentType = contentLoader.getContentType();

        // Let's the environment know about the location, if anybody is
        // remembering it.
        firePropertyChange("location", null, contentLoader.getLocation());

        // Title: the location of the resource.
        firePropertyChange("title", null, contentLoader.getLocation());

        // The hint carries the full content type, parameters included, while the painted text
        // drops them.
        Hint hint = new Hint(this, contentLoader);
        hint.setCustomDescription(
            "No pilot configured for \""
            + contentType
            + "\""
        );
        
        // Let's the environment know about the hint, if anybody is
        // remembering it.
        firePropertyChange("hint", null, hint);

        // Repaints so the message for the new content type shows.
        refreshViewport();
    }


    /* ---- OTHER SUPPORT METHODS ---- */


    /** perform static initialization. */
    private static void init() {

        Toolkit toolkit = Toolkit.getDefaultToolkit();

        fontMetrics = toolkit.getFontMetrics(MESSAGE_FONT);
        textHeight = fontMetrics.getHeight();

        errorImage = toolkit.getImage(
            ThePilot.class.getResource("res/pilot-error.gif")
        );

        smallErrorImage = toolkit.getImage(
            ThePilot.class.getResource("res/pilot-error-small.gif") 
        );

        // Synchronously load the image.
        try {
            MediaTracker tracker = new MediaTracker(observer);
            tracker.addImage(errorImage, 0);
            tracker.addImage(smallErrorImage, 1);
            // Blocks class initialization until both images finish loading or fail. If
            // interrupted, the image sizes stay 0.
            tracker.waitForAll();
            errorImageWidth = errorImage.getWidth(observer);
            errorImageHeight = errorImage.getHeight(observer);
            smallErrorImageWidth = smallErrorImage.getWidth(observer);
            smallErrorImageHeight = smallErrorImage.getHeight(observer);
        }
        catch (InterruptedException ex) {
            if (Debug.ex)
                Debug.ex(ex);
        }
    }


    /** Paint the component.
     * Draws the background, a border and the best-fitting message.
     */
    public void paint(Graphics g) {
        // Clear the background first.
        g.setColor(BACKGROUND_COLOR);
        // Uses the size recorded by setSize, which MyComponent keeps in step with its own size.
        g.fillRect(0, 0, width, height);

        // Draw the border on the component
        g.setFont(MESSAGE_FONT);
        g.setColor(BORDER_COLOR);
        // A 2-pixel border on each side: top, right, bottom, left.
        g.fillRect(0, 0, width, 2);
        g.fillRect(width - 2, 0, 2, height);
        g.fillRect(0, height - 2, width, 2);
        g.fillRect(0, 0, 2, height);

        g.setColor(MESSAGE_COLOR);
        // Fallback order: icon with both text lines, then the small icon alone, then "?".
        if (!drawErrorMessage(g))
            if (!drawSmallErrorIcon(g))
                g.drawString("?", 3, textHeight);
    }

    private boolean drawSmallErrorIcon(Graphics g) {
        if (smallErrorImage == null)
            return false;

        // Centered; a box smaller than the image gives a negative offset and the icon is clipped.
        int x = (width - smallErrorImageWidth) / 2;
        int y = (height - smallErrorImageHeight) / 2;
        g.drawImage(smallErrorImage, x, y, observer);
        return true;
    }

    private boolean drawErrorMessage(Graphics g) {
        // Try to get it to fit. If it does not, give up.
        if (errorImage == null)
            return false;

        int totalHeight = errorImageHeight + textHeight;
        // Needs height strictly greater than image height plus one text line. For example, a
        // 32-pixel image and a 12-pixel line need a height of at least 45.
        if (totalHeight >= height)
            return false;

        String theTypeName = "'" + typeName() + "'";
        int mWidth0 = fontMetrics.stringWidth(noPilotMessage);
        int mWidth1 = fontMetrics.stringWidth(theTypeName);
        // Each line must be strictly narrower than the box.
        if (mWidth0 >= width || mWidth1 >= width)
            return false;

        int x = (width - errorImageWidth) / 2;
        int y = (height - totalHeight) / 2;
        g.drawImage(errorImage, x, y, observer);

        x = (width - mWidth0) / 2;
        // drawString takes a baseline, so adding one line height places the first line's text just
        // below the image.
        y = y + errorImageHeight + textHeight;
        g.drawString(noPilotMessage, x, y);

        x = (width - mWidth1) / 2;
        y += textHeight;
        g.drawString(theTypeName, x, y);
        return true;
    }

    /**
     * Drops parameters after ';': "text/html; charset=utf-8" gives "text/html". A null type gives
     * "", shown as ''.
     */
    private String typeName() {
        if (contentType == null)
            return "";

        int index = contentType.indexOf(";");
        if (index < 0)
            return contentType;

        return contentType.substring(0, index);
    }

    /* ---- FOLLOWING METHODS ARE FOR CONTENT VIEW INTEGRATION ---- */


    /** Factory method to create rendering component.
     * This creates the AWT Component that contains the Pilot's "document".
     */
    public Component createComponent() {
        // One component per pilot, created on first call and reused.
        if (component != null)
            return component;
        // Create the component that will be used for rendering the pilot.
        component = new MyComponent(this);
        return component;
    }


    /** Size the pilot document.
     * Records the area the pilot paints into.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    public int getHeight() {
        return height;
    }
    
    public int getWidth() {
        return width;
    }
}
