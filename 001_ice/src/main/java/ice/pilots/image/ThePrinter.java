/*
 * Prints an image loaded by the image pilot, splitting the scaled image across as many pages as
 * its size needs. The constructor wraps the pilot's image in an inner component and lays out the
 * pages at once through getPageCount. Whenever the page format reports that its imageable area has
 * changed, getPageCount rescales the image and cuts it into page-sized slices, row by row, storing
 * the corners of each slice. printPage then shifts the scaled image so that the chosen slice lands
 * in the imageable area, and paints the page decorations on top. setZoom and getZoom convert
 * between the format's scale and an integer zoom, where 256 means a scale of 1.0.
 */
package ice.pilots.image;

import ice.debug.Debug;
import ice.storm.print.AbstractStormPrinter;
import ice.storm.print.PageDecoration;
import ice.storm.print.StormPageFormat;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.util.Vector;

class ThePrinter extends AbstractStormPrinter {

    /**
     * One Point[] per page, in print order; element 0 is the top-left corner of that page's slice
     * in scaled-image coordinates.
     */
    private Vector pagePoints;

    private ImageComponent imageComponent;

    ThePrinter(ThePilot imagePilot) {

        this.pagePoints = new Vector();

        // setup page format
        this.pageFormat = new StormPageFormat();

        this.imageComponent = new ImageComponent(imagePilot.getImage());

        // Fills pagePoints and numberOfPages before printPage can be called; nothing is laid out
        // unless the new format reports a changed imageable area.
        getPageCount();
    }

    public void printPage(Graphics g, int pageIndex) {

        // Out-of-range indices are clamped to the first or last page, so index 7 with 3 pages
        // prints page 2.
        if (pageIndex < 0) {
            pageIndex = 0;
        } else if (pageIndex > this.numberOfPages - 1) {
            pageIndex = this.numberOfPages - 1;
        }

        Point[] pagePoints = (Point[]) this.pagePoints.elementAt(pageIndex);

        // Paint image
        Graphics imageG =
                g.create((int) this.pageFormat.getMargin(StormPageFormat.LEFT),
                        (int) this.pageFormat.getMargin(StormPageFormat.TOP),
                        (int) this.pageFormat.getImageableWidth(),
                        (int) this.pageFormat.getImageableHeight());

		imageG.setClip(0,
				0,
				(int) this.pageFormat.getImageableWidth(),
				(int) this.pageFormat.getImageableHeight());

        // Wait for the scaled image to load
        MediaTracker t = new MediaTracker(imageComponent);
        // getScaledInstance builds its image asynchronously, so printing blocks here until the
        // scaled pixels are ready instead of drawing a partial image.
        t.addImage(imageComponent.getScaledImage(), 1);

        try {
            t.waitForAll();
        } catch (InterruptedException ex) {
            Debug.p(" " + ex);
        }

        if (!t.isErrorAny()) {
            // Negative offsets move the page's slice to the origin; the clip set above hides the
            // rest of the image.
            imageG.drawImage(imageComponent.getScaledImage(),
                    -pagePoints[0].x,
                    -pagePoints[0].y,
                    imageComponent);
        } else {
            Debug.trace("Loading Image error");
        }

        // Paint components
        this.imageComponent.paint(imageG);
        imageG.dispose();

        // Paint decorations
        Graphics decG =
                g.create(0,
                        0,
                        (int) this.pageFormat.getPageWidth(),
                        (int) this.pageFormat.getPageHeight());
        decG.translate(0, 0);
        decG.setClip(0, 0,
                (int) this.pageFormat.getPageWidth(),
                (int) this.pageFormat.getPageHeight());
		Vector decoration = this.pageFormat.getDecoration();
		// Decorations are painted from the end of the vector backwards, so the last one added is
		// drawn first.
		for (int i = decoration.size() - 1; i >= 0; i--) {
			PageDecoration dec = (PageDecoration) decoration.elementAt(i);
			dec.paint(decG, pageIndex, this.numberOfPages, this.pageFormat);
		}
        decG.dispose();
    }

    public int getPageCount() {
        if (pageFormat == null) {
            throw new NullPointerException();
        }

        // If the page format has changed, redetermine number of pages
        if (this.pageFormat.hasImageableAreaChanged()) {
            if (this.pageFormat.isScaleToFitEnabled()) {
                double imageableAreaWidth4Print = this.pageFormat.getImageableWidth();

                // Current scale will rescale image to fill imageable area
                double newScale = 1.0 / this.imageComponent.getWidth() * imageableAreaWidth4Print;
                this.pageFormat.setScale(newScale);
            }

            // Create data for new page (scaling is done here)
            this.imageComponent.rescale(this.pageFormat.getScale());

            this.pagePoints = new Vector();
            this.currentPageIndex = 0;

            // Pages are rendered from left to right and top to bottom
            int xOffset = 0;
            int yOffset = 0;

            // Constraints for singles pages
            Point[] pagePoints =
			{
			new Point(0, 0),
			new Point(0, (int) this.pageFormat.getImageableHeight())};

            // Up untill we render existing pages
            while (yOffset < this.imageComponent.getScaledHeight()) {
                // Up untill we render existing pages
                while (xOffset < this.imageComponent.getScaledWidth()) {
                    // Each inner pass adds one page per column; a scaled width of 1000 with an
                    // imageable width of 400 steps xOffset through 400, 800 and 1200, giving three
                    // columns.
                    xOffset += this.pageFormat.getImageableWidth();
                    Point[] tmpPoints =
						{
						new Point(pagePoints[0].x, pagePoints[0].y),
						new Point(xOffset, pagePoints[0].y),
						new Point(pagePoints[1].x, pagePoints[1].y),
						new Point(xOffset, pagePoints[0].y)};
                    this.pagePoints.addElement(tmpPoints);
                    // The next page in the row starts at the right edge of the page just added.
                    pagePoints[0] =
							new Point(tmpPoints[1].x, tmpPoints[1].y);
                    pagePoints[1] =
							new Point(tmpPoints[3].x, tmpPoints[3].y);
                }
                // Moves to the next row: x restarts at 0 and y advances by one imageable height,
                // so a scaled height of 900 with an imageable height of 400 gives three rows.
                xOffset = 0;
                yOffset += this.pageFormat.getImageableHeight();
                pagePoints[0] = new Point(0, yOffset);
                pagePoints[1] =
						new Point(0, yOffset + (int) this.pageFormat.getImageableHeight());
            }
            this.currentPageIndex = -1;
            this.pageFormat.setImageableAreaChangedFlag(false);
            // Total pages are columns times rows, nine in the examples above.
            this.numberOfPages = this.pagePoints.size();
        }
        return this.numberOfPages;
    }

    public void print(Graphics g) {
        // Draws the whole scaled image at the origin, ignoring page slices.
        g.drawImage(imageComponent.getScaledImage(), 0, 0, null, null);
    }

    public Dimension getDimension() {
        return new Dimension(this.imageComponent.getScaledWidth(),
                this.imageComponent.getScaledHeight());
    }

    public void setZoom(int zoom) {
        // Zoom 128 becomes scale 0.5; the sign of zoom is dropped.
        double scale = Math.abs(zoom) / 256.0;
        this.pageFormat.setScale(scale);
        getPageCount();
    }

    public int getZoom() {
        if (this.pageFormat.isScaleToFitEnabled()) {
            double imageableAreaWidth4Print = this.pageFormat.getImageableWidth();

            // Current scale will rescale image to fill imageable area
            double newScale = 1.0 / this.imageComponent.getWidth() * imageableAreaWidth4Print;
            this.pageFormat.setScale(newScale);
        }
        // Converts back to zoom units, so scale 1.5 returns 384; with scale to fit on, the fitted
        // scale is stored first.
        return (int) Math.round(this.pageFormat.getScale() * 256.0);
    }

    public void dispose() {
    }

    class ImageComponent
            extends Component {

        private Image image;

        private Image scaledImage;

        private int scaledWidth;

        private int scaledHeight;

        ImageComponent(Image anImage) {
            image = anImage;

            // Create a scaled version at the image's own size. This keeps
            // a second copy of the image in memory.
            scaledImage = anImage.getScaledInstance(-1,
                    -1,
                    Image.SCALE_REPLICATE);

            // Store scaled dimensions
            scaledWidth = anImage.getWidth(this);
            scaledHeight = anImage.getHeight(this);
        }

        public Dimension getPreferredSize() {
            return new Dimension(image.getWidth(this),
                    image.getHeight(this));
        }

        public Image getScaledImage() {
            return scaledImage;
        }

        public Image getImage() {
            return image;
        }

        public int getScaledWidth() {
            return scaledWidth;
        }

        public int getWidth() {
            return image.getWidth(this);
        }

        public int getHeight() {
            return image.getHeight(this);
        }

        public int getScaledHeight() {
            return scaledHeight;
        }

        /**
         * Sizes are truncated, so a 333-pixel width at scale 0.5 becomes 166; getScaledInstance
         * then needs time to load, which printPage waits for.
         */
        private void rescale(double sc) {

            // Scale the actual image
            scaledWidth = (int) (image.getWidth(this) * sc);
            scaledHeight = (int) (image.getHeight(this) * sc);
            scaledImage =
                    image.getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_SMOOTH);
        }
    }
}
