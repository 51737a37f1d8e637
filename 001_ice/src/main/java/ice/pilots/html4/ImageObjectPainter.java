/*
 * Paints one image inside an ObjectBox and follows its loading through AWT ImageObserver
 * callbacks. setImage or an attribute change starts loading; imageUpdate then records failure,
 * size arrival, completion and animation frames, and asks the box to invalidate, reflow or
 * repaint. draw shows a small red-X placeholder when there is no image or loading failed, and
 * otherwise scales the image to the painter size set by setPainterSize, with selection
 * highlighting. width and height stay -1 until known, and displayedImage is read under lock in
 * draw.
 */
package ice.pilots.html4;

import ice.util.Defs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * A layout box painter responsible for rendering  image element <code>Image</code>
 */
class ImageObjectPainter implements ObjectPainter, ImageObserver {
    private ObjectBox box;
    private Image image;

    // The displayed image will be different from image only if animation is
    // in progress.
    private Image displayedImage;

    /**
     * -1 means not yet known; getPrefWidth and getPrefHeight fill them lazily from the image, and
     * setImage resets them for a different image.
     */
    private int width = -1, height = -1;
    /**
     * Set by imageUpdate on ERROR or ABORT; draw then paints the placeholder X.
     */
    private boolean failed = false;

    /**
     * Becomes true on the first complete image or frame; after that, size notifications no longer
     * trigger reflow.
     */
    private boolean imageReady= false;

    // The painter size.
    private int painterWidth = -1, painterHeight = -1;
    
    /**
     * Guards displayedImage between setImage and draw.
     */
    private Object lock = new Object();

    // The time, in milliseconds, when the last frame of the animated gif was
    // painted.
    private long lastFrameTime = System.currentTimeMillis();

    final static int NOTFOUND_WIDTH = 10;
    final static int NOTFOUND_HEIGHT = 10;
    /**
     * Reflow on image arrival stays on unless the system property is set to true.
     */
    private static boolean reflowOnImages
            = !Defs.sysPropertyBoolean("ice.pilots.html4.doNotReflowOnImages", false);

    ImageObjectPainter(Image img) {
        this.image = img;
    }

    void setImage(Image img) {
        // Another image brings its own size and load state; the same one keeps them.
        if (img != image) {
            width = -1;
            height = -1;
            failed = false;
            imageReady = false;
        }
        this.image = img;
        synchronized(lock){
            displayedImage = null;

            // prepareImage starts loading with this as observer; a true result means the image is
            // already complete and can be displayed at once, otherwise displayedImage stays null
            // until imageUpdate reports data.
            if(ThePilot.prepareImage(img, this)){
                displayedImage = img;
            }
        }
        // Without a box there is nothing to lay out; with one, the box is invalidated, optionally
        // reflowed, then repainted.
        if(box != null){
            box.invalidate();
            if(reflowOnImages){
                box.reqReflow();
            }
            box.reqRepaint();
        }
    }

    protected Image getImage() {
        return image;
    }

    public void dispose() {

    }

    public void setBox(ObjectBox box) {
        this.box = box;
    }

    public ObjectBox getBox() {
        return box;
    }

    public void setPainterSize(int width, int height) {
        painterWidth = width;
        painterHeight = height;
    }

    public int getPrefWidth() {
        if (image != null && width < 0) {
            // getWidth returns -1 while the width is unknown and reports it later to this
            // observer; width then stays -1 so the next call asks again, and the 10-pixel
            // placeholder size is returned meanwhile.
            width = image.getWidth(this);
        }
        if (width < 0) return NOTFOUND_WIDTH;
        return width;
    }

    public int getPrefHeight() {
        if (image != null && height < 0) {
            height = image.getHeight(this);
        }
        if (height < 0) return NOTFOUND_HEIGHT;
        return height;
    }

    public void setForeground(Color fg) {
        // no-op
    }

    public void setBackground(Color bg) {
        // no-op
    }

    public void setBorderVisible(boolean b) {
        // no-op
    }

    public void setFontHints(CSSAttribs face) {
        // no-op
    }

    public void draw(Graphics g) {
        if(image == null || failed) {
            // draw an X
            g.setColor(Color.white);
            // The placeholder is fixed at 10x10 whatever the painter size: a white square, a
            // sunken gray frame around the whole painter area when that size is known, and a red X
            // from (2,2) to (7,7).
            g.fillRect(0, 0, NOTFOUND_WIDTH - 1, NOTFOUND_HEIGHT - 1);
            if(painterWidth > 0 && painterHeight > 0) {
                g.setColor(Color.gray);
                g.draw3DRect(0, 0, painterWidth - 1, painterHeight - 1, false);
            }
            g.setColor(Color.red);
            g.drawLine(0 + 2, 0 + 2, 0 + NOTFOUND_WIDTH - 3, 0 + NOTFOUND_HEIGHT - 3);
            g.drawLine(0 + 2, 0 + NOTFOUND_HEIGHT - 3, 0 + NOTFOUND_WIDTH - 3, 0 + 2);
        }else if(width >= 0 || height >= 0){
            // Image size unspecified until loaded
            if(painterWidth == 0 || painterHeight == 0) return;
            synchronized(lock){
                // A displayedImage different from image is drawn with no observer so it requests
                // no callbacks; otherwise image is drawn with this as observer so loading progress
                // reaches imageUpdate.
                if(displayedImage != null && displayedImage != image){
                    paintImage(g, displayedImage, null, width, height, painterWidth, painterHeight);
                }else{
                    paintImage(g, image, this, width, height, painterWidth, painterHeight);
                }
            }
        }
    }

    private void paintImage(Graphics g, Image img, ImageObserver o, int w, int h, int pw, int ph){
        boolean hasSelection = false;
        if (box != null) {
            // Highlighting applies only when the box's layout has a selection that contains this
            // element.
            hasSelection = box.cssLayout.isSelection() && box.cssLayout.isInSelection(box.getDomNode());
        }

        Color selectColor = null;
        if (hasSelection) {
            selectColor = box.cssLayout.getImageSelectionColor();
        }

        boolean supportTransparency = false;
        if (box != null) {
            supportTransparency = box.cssLayout.isSupportsTransparency();
        }

        // The image is stretched to the painter size when that size is known and differs from the
        // natural one, so a 100x50 image in a 200x100 painter doubles; otherwise it is drawn at
        // natural size. Without transparency support the selection shows by XOR-drawing the image;
        // with it, the selection color is filled over the image after drawing.
        if(pw >= 0 && ph >= 0 && (pw != w || ph != h)){
            if (selectColor != null && hasSelection && !supportTransparency) {
                g.setXORMode(selectColor);
            }
            g.drawImage(img, 0, 0, pw, ph, o);
            if (selectColor != null && hasSelection && supportTransparency) {
                g.setColor(selectColor);
                g.fillRect(0, 0, pw, ph);
            }
        }else{
            if (selectColor != null && hasSelection && !supportTransparency) {
                g.setXORMode(selectColor);
            }
            g.drawImage(img, 0, 0, o);
            if (selectColor != null && hasSelection && supportTransparency) {
                g.setColor(selectColor);
                g.fillRect(0, 0, w, h);
            }
        }
    }

    public boolean imageUpdate(Image img, int infoflags,
            int x, int y,
            int w, int h) {
        try {
            CSSBox boxLa = box;
            // Returning false tells the image producer to stop sending updates. Callbacks for an
            // image other than the current one, or before a box is set, keep flowing only until a
            // frame, completion, error or abort arrives.
            if(img != image || boxLa == null) return (infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0;
            if((infoflags & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0){
                failed = true;
                return false;
            }
            // Reflow only while a dimension is still unknown and before the image is ready, so
            // later size notices are ignored.
            if((infoflags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) != 0
                && (width < 0 || height < 0)
                && !imageReady
                    ){
                // Image size could have changed from the placeholder values used until now.
                boxLa.invalidate();
                if(reflowOnImages){
                    boxLa.reqReflow();
                }
            }
            if((infoflags & ImageObserver.ALLBITS) != 0){
                // Completion fires a LOAD DOM event on the element, then marks the image ready and
                // displayable and repaints.
                DNode domNode = boxLa.getDomNode();
                if (domNode != null) {
                    domNode.doc.processEvent(DOMEvent.LOAD, domNode);
                }
                imageReady= true;
                boxLa.reqRepaint();
                displayedImage = image;
            }
            if((infoflags & ImageObserver.FRAMEBITS) != 0){
                // Minimum frame time to force a visible animation.
                final long MIN_INTER_FRAME_TIME_MILLIS = 50L;
                long now = System.currentTimeMillis();
                long elapsed = now - lastFrameTime;
                // Frames closer than 50 ms apart are delayed by sleeping on the callback thread: a
                // frame 20 ms after the last one waits 30 ms more, and an interrupt only cuts the
                // wait short.
                if (elapsed < MIN_INTER_FRAME_TIME_MILLIS) {
                    try { Thread.sleep(MIN_INTER_FRAME_TIME_MILLIS - elapsed); }
                    catch(InterruptedException ignored) {}
                }
                imageReady= true;
                displayedImage = image;
                // Repaint only if image animation is enabled.
                if(boxLa != null && boxLa.cssLayout != null && boxLa.cssLayout.doImageAnimation){
                    boxLa.reqRepaint();
                }
                // Remember when this frame was shown.
                lastFrameTime = System.currentTimeMillis();
            }
            // Returning true keeps updates coming, which an animation needs for its next frames.
            return true;
        } catch (Exception e) {
			// Any exception stops further updates for this image.
			return false;
		}
    }

    // Dynamic Dom Interface

    public void onElementAttrChange(DElement elem, DAttr attr) {
		int id = attr.nameId;
		// A change to attribute 102, 119 or 45 triggers a reload, but only attribute 102 supplies
		// the source; if it is absent the current image stays.
		if (id == 102 || id == 119 || id == 45) {
			ObjectPool pool = elem.getPilot().objectPool;

			// The src is resolved against the document and loaded through the pilot's object
			// pool. A null load keeps the current image.
			String srcUrlString = elem.getAttribute(102);
			if (srcUrlString != null) {
				srcUrlString = elem.doc.resolveUrl(srcUrlString);
				Image newImage = pool.loadImage(srcUrlString);
				if (newImage != null)
					setImage(newImage);
			}

		}
	}

    /**
     * Reports the size set through setPainterSize, or -1 before any call.
     */
    public int getClientWidth() {
        return painterWidth;
    }

    public int getClientHeight() {
        return painterHeight;
    }

}
