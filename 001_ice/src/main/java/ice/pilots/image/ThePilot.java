package ice.pilots.image;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.LPilot;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.JavaVersion;
import ice.util.memory.MemoryManager;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Content handler for MIME type image/* which displays a single image.
 */
@SuppressWarnings("all")
public class ThePilot extends LPilot implements ImageObserver {

	//
	// Instance data
	//

	private static final Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
	private static final Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);

	/**
	 * Null until parse succeeds or after flushImage; paint and createPrinter skip their work while
	 * it is null.
	 */
	private Image loadedImage;

	/**
	 * Negative means no explicit view size, so paint falls back to the zoom level.
	 */
	private int viewWidth;
	private int viewHeight;
	private int imageWidth;
	private int imageHeight;

	private String containerType;

	// Component displaying the image
	private ImageComponent component;

	// Memory manager used to impose a memory constraint on this pilot.
	private MemoryManager memoryManager = null;

	// Cached classes used in reflective lookups
	static Class inputStreamClass;
	/**
	 * Filled lazily by the reflective lookups below and reused afterwards.
	 */
	static Class stringClass;
	static Class parameterBlockClass;


	//
	// StormPilot interface methods - Initialization
	//

    public ThePilot() {
        this.loadedImage = null;
        this.viewWidth = -1;
        this.viewHeight = -1;
        // A 20x20 placeholder is used until the image header reports real dimensions, so the view
        // never starts at zero size.
        this.imageWidth = 20;
        this.imageHeight = 20;
    }

	public void init(String containerType) {
		super.init(containerType);
		memoryManager = MemoryManager.getInstance();

		this.containerType = containerType;
	}


	//
	// StormPilot interface methods - Initialization
	//

	public Component createComponent() {

		// For example, "awt" gives "ice.pilots.image.awt.TheContainer".
		String className = "ice.pilots.image." + containerType + ".TheContainer";

		try {
			component = (ImageComponent) (Class.forName(className).newInstance());
			component.init(this);
		} catch (Exception e) {
			if (Debug.ex) {
				Debug.ex(e);
			}
			if (Debug.trace) {
				Debug.trace("Failed to create component: " + e);
			}
			// Can't create this? Try the default.

			if (!containerType.equals("awt")) {
				// Retried only once: if "awt" also fails, the check above stops further recursion.
				containerType = "awt";
				// The return value is ignored; the retry sets the component field, which is
				// returned below.
				createComponent();
			}
		}
		return (Component) component;
	}

	// Return newly created printer object, or null when no image is loaded
	public StormPrinter createPrinter() {
		ThePrinter printer = null;

		// The printer builds its own scaled copy from the loaded image, so it needs one.
		if (loadedImage != null) {
			printer = new ThePrinter(this);
		}

		return printer;
	}


	//
	// StormPilot interface
	//

	void flushImage() {
		if (loadedImage != null) {
			loadedImage.flush();
			loadedImage = null;
		}
	}

	//
	// StormPilot interface
	//

	public void clear(String contentType) {
		flushImage();
	}

	/**
	 * Called by our presenter, this routine should process the input stream
	 * from the content loader.
	 */
	public void parse(ContentLoader loader) throws IOException {

		// The finally block restores the default cursor even when reading the stream throws.
		try {
			// Set the cursor to wait
			applyCursor(ThePilot.waitCursor);

			firePropertyChange("location", null, loader.getLocation());
			// Also change the title
			firePropertyChange("title", null, loader.getLocation());

			InputStream is = loader.getInputStream();
			if (is != null) {

				boolean useJAI = false;
				String contentType = loader.getContentType();

				if ("image/png".equalsIgnoreCase(contentType)) {
					// Try to display it with PngImage first.
					ImageProducer producer = createPngImageProducer(loader);
					if (producer != null) {
						loadedImage = Toolkit.getDefaultToolkit().createImage(producer);
					}
				}

				if (loadedImage == null && JavaVersion.isV13orGreater()) {

					String JAIImageType = null;
					// Skips the six characters of "image/", so "image/tiff" gives "tiff". This
					// relies on the type starting with "image/".
					String imageTypeString = contentType.substring(6); // MIME type image/...

					if (imageTypeString.equalsIgnoreCase("bmp")) {
						JAIImageType = "bmp";
					} else if (imageTypeString.equalsIgnoreCase("tiff") || imageTypeString.equalsIgnoreCase("tif")) {
						JAIImageType = "tiff";
					} else if (imageTypeString.equalsIgnoreCase("vnd.fpx")) {
						JAIImageType = "fpx";
					} else if (imageTypeString.equalsIgnoreCase("x-portable-anymap")) {
						JAIImageType = "pnm";
					}

					if (JAIImageType != null) {
						// createJAIImage sets loadedImage and the sizes itself. It returns true
						// only when JAI produced an image.
						useJAI = createJAIImage(is, JAIImageType);
					}
				}

				// Try using just basic image loading.
				if (loadedImage == null) {
					try {
						// This up-front check covers the two 8192-byte buffers allocated below.
						if (!memoryManager.canAllocate(16 * 1024)) {
							throw new ICEException(1, 3, 2);
						}
						byte[] dataArray;
						byte[] readBuffer = new byte[8192];
						byte[] allData = new byte[8192];
						int allLength = 0;

						int bytesRead;
						boolean done = false;

						while (!done) {
							bytesRead = is.read(readBuffer);
							if (bytesRead == -1) {
								done = true;
							} else {
								// The strict ">" also grows the buffer when a chunk would exactly
								// fill it. For example, with an 8192-byte buffer holding 0 bytes,
								// a read of 8192 still triggers growth.
								if (allData.length - allLength > bytesRead) {
									System.arraycopy(readBuffer, 0, allData, allLength, bytesRead);
									allLength += bytesRead;
								} else {
									// Got to allocate a bigger buffer
									int newSize = Math.max(allData.length * 2, allData.length + bytesRead);
									if (!memoryManager.canAllocate(newSize)) {
										// Too big!
										dataArray = null;
										// Fail!
										throw new ICEException(1, 3, 2);
									} else {
										dataArray = new byte[newSize];
									}

									System.arraycopy(allData, 0, dataArray, 0, allLength);
									allData = dataArray;
									System.arraycopy(readBuffer, 0, allData, allLength, bytesRead);
									allLength += bytesRead;
								}
							}
						}

						// Trims to the exact length. This needs allLength more bytes while allData
						// is still held.
						if (!memoryManager.canAllocate(allLength)) {
							// Too big! Fail!
							throw new ICEException(1, 3, 2);
						} else {
							dataArray = new byte[allLength];
							System.arraycopy(allData, 0, dataArray, 0, allLength);
							loadedImage = Toolkit.getDefaultToolkit().createImage(dataArray);
						}
					} finally {
						// The stream is closed whether reading finishes or a memory check throws.
						is.close();
					}
				}

				if (loadedImage != null) {
					if (!useJAI) {
						// Start loading the image.
						Toolkit.getDefaultToolkit().prepareImage(loadedImage, -1, -1, this);

						// Initialize image width and height in case the image header has been loaded but not
						// the image data. The image may not be done loading yet.
						int tempWidth = loadedImage.getWidth(this);
						int tempHeight = loadedImage.getHeight(this);
						// A value of -1 means the size is not known yet; the current size is kept
						// until imageUpdate reports it.
						if (tempWidth > 0) {
							imageWidth = tempWidth;
						}
						if (tempHeight > 0) {
							imageHeight = tempHeight;
						}

						// Parent may be null.
						Viewport parent = getPilotViewport().getParent();
						// The parent viewport is refreshed so it can lay out again with the new
						// size.
						if (parent != null) {
							parent.getPilot().refresh();
						}
					} else { // using JAI
						// No observer is passed here, so imageUpdate is not called for this image;
						// the refresh and update below are done directly instead.
						Toolkit.getDefaultToolkit().prepareImage(loadedImage, imageWidth, imageHeight, null);

						// refresh viewport
						refreshViewport();

						// Notify our component 
						if (component != null) {
							component.updateYourself();
						}
					}
				}
			}
		} finally {
			// Restore the cursor
			applyCursor(ThePilot.DEFAULT_CURSOR);
		}
	}

	public Image getImage() {
		return loadedImage;
	}

	/**
	 * This routine should flush resources held by the pilot, such as the
	 * underlying data loaded by a webView.
	 */
	public void dispose() {
		flushImage();
	}

	//
	// ViewportPilot
	//

	/**
	 * Return the width to use for the view, scaled by the zoom level. Zoom is
	 * an integer which gets divided by 256 (resulting in a fraction).
	 */
	public int getWidth() {
		int zoom = getPilotViewport().getZoom();
		// A zoom of 256 means 100%. For example, a 200-pixel width at zoom 384 gives (200*384)>>8
		// = 300.
		return (imageWidth * zoom) >> 8;
	}

	/**
	 * Return the height to use for the view, scaled by the zoom level. Zoom is
	 * an integer which gets divided by 256 (resulting in a fraction).
	 */
	public int getHeight() {
		int zoom = getPilotViewport().getZoom();
		return (imageHeight * zoom) >> 8;
	}

	/**
	 * Set the size of the view. If the width or height is negative, the
	 * image's natural width and height, scaled by the zoom, are used.
	 */
	public void setSize(int newWidth, int newHeight) {
		// Both values must be non-negative for paint to use them; otherwise the zoom level
		// applies.
		this.viewWidth = newWidth;
		this.viewHeight = newHeight;
	}

	/**
	 * When zoom is changed, the image needs to be re-rendered.
	 */
	protected void setZoom(int zoom) {
		// The zoom is not stored here; getWidth, getHeight and paint read it from the viewport
		// each time.
		refreshViewport();

		// Notify our component 
		if (component != null) {
			component.updateYourself();
		}
	}

	/**
	 * Paints the image, scaled to the view size or the zoom level.
	 *
	 * @param g The graphics object to paint into.
	 */
	public void paint(Graphics g) {

		if (loadedImage == null) {
			return;
		}

		int zoom = getPilotViewport().getZoom();

		// An explicit view size takes precedence over the zoom level.
		if (viewWidth >= 0 && viewHeight >= 0) {
			g.drawImage(loadedImage, 0, 0, viewWidth, viewHeight, 0, 0, imageWidth, imageHeight, this);
		} else if (zoom != 256) {
			int width = (imageWidth * zoom) >> 8;
			int height = (imageHeight * zoom) >> 8;
			g.drawImage(loadedImage, 0, 0, width, height, 0, 0, imageWidth, imageHeight, this);
		} else {
			g.drawImage(loadedImage, 0, 0, imageWidth, imageHeight, this);
		}
	}

	/**
	 * Used by ImageObserver. Remember the image width and height if available.
	 * Hit the viewportListener and repaint.
	 */
	public boolean imageUpdate(Image image, int infoflags, int x, int y, int newWidth, int newHeight) {

		// The flags say which arguments carry valid values; others are left unchanged.
		if ((infoflags & ImageObserver.WIDTH) != 0) {
			imageWidth = newWidth;
		}
		if ((infoflags & ImageObserver.HEIGHT) != 0) {
			imageHeight = newHeight;
		}
		// Refreshes on size information and on each completed frame, so animated images repaint.
		if ((infoflags & (ImageObserver.WIDTH | ImageObserver.HEIGHT | ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
			refreshViewport();

			// Notify our component 
			if (component != null) {
				component.updateYourself();
			}
		}
		// Returning false stops further callbacks once the image is complete, aborted or in error.
		return (infoflags & (ImageObserver.ALLBITS | ImageObserver.ABORT | ImageObserver.ERROR)) == 0;
	}

    boolean createJAIImage(InputStream is, String imageType) {
        boolean useJAI = false;
        try {
            String className = "com.sun.media.jai.codec.SeekableStream";
            // A null class is treated as JAI being absent; reflection avoids any link-time
            // dependency on JAI.
            Class cla = ice.util.Defs.getClass(className);
            Object stream;
            if (cla != null) {
                Method wrapMethod = cla.getMethod("wrapInputStream", inputStreamClass == null ? (inputStreamClass = classForName("java.io.InputStream")) : inputStreamClass, boolean.class);
                stream = wrapMethod.invoke(null, is, Boolean.TRUE);

                ParameterBlock streamBlock = new ParameterBlock();
                streamBlock.add(stream);

                // JAI.create(String, ParameterBlock)
                Class[] params = new Class[] { stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, parameterBlockClass == null ? (parameterBlockClass = classForName("java.awt.image.renderable.ParameterBlock")) : parameterBlockClass };
                // The imageType, for example "bmp" or "tiff", is passed as the operation name.
                Method createMethod = ice.util.Defs.getClass("javax.media.jai.JAI").getMethod("create", params);
                Object oper = createMethod.invoke(null, new Object[]{imageType, streamBlock});

                if (oper != null) {
                    RenderedImage idata = (RenderedImage) oper;
                    Class opClass = Defs.getClass("javax.media.jai.RenderedOp");
                    Method op_getAsBufferedImage = opClass.getMethod("getAsBufferedImage");
                    // Converts the result to a BufferedImage so it can be drawn like any other
                    // Image.
                    loadedImage = (BufferedImage) op_getAsBufferedImage.invoke(oper);
                    int tempWidth = idata.getWidth();
                    int tempHeight = idata.getHeight();
                    if (tempWidth > 0) {
                        imageWidth = tempWidth;
                    }
                    if (tempHeight > 0) {
                        imageHeight = tempHeight;
                    }

                    // branch used as an indicator of JAI mode
                    if (loadedImage != null) {
                        useJAI = true;
                    }
                }
            } else {
                Debug.trace("Java Advanced Imaging (JAI) classes not found.");
            }
        } catch (Exception ex) {
			// Any reflective failure is logged and false is returned; parse then falls back to
			// basic loading if loadedImage is still null.
			Debug.ex(ex);
		}
        return useJAI;
    }

    /*
	 * Attempt to create a producer from the PNG loader.  It will use reflection to create
	 * the class and invocation methods so that there is no link-time dependency on com.sixlegs
	 * objects.
	 */
    ImageProducer createPngImageProducer(ContentLoader loader) {
        ImageProducer producer = null;
        try {
            Class clazz = Class.forName("com.sixlegs.image.png.PngImage");
			Constructor constructor = clazz.getConstructor(new Class[] {inputStreamClass == null ? (inputStreamClass = classForName("java.io.InputStream")) : inputStreamClass});
			producer = (ImageProducer) constructor.newInstance(new Object[] {loader.getInputStream()});
		} catch (Exception e) {
			// On failure null is returned and the caller falls back to other loaders.
		}
		return producer;
	}

	/**
	 * Sets the cursor on the component, if there is one.
	 */
	private void applyCursor(Cursor cursor) {

		if (component != null) {
			component.setCursor(cursor);
		}
	}

    /**
     * Turns the checked ClassNotFoundException into an Error. It is used here only for core
     * platform classes.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
