package syteto.appserver;

import syteto.utils.ScreenshotImage;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Reads the image on the system clipboard (a screenshot the user copied) as a JPEG
 * ScreenshotImage. Run it as a thread and join it with a timeout: a clipboard owner that does not
 * answer must not hang the web page. The image stays null when headless, when the clipboard holds
 * no image, or when reading fails.
 */
public class ScreenshotImageCaptureThread extends Thread {

	/**
	 * volatile, so a caller whose join timed out still sees an image written later by run.
	 */
	private volatile ScreenshotImage screenshotImage = null;

	public ScreenshotImageCaptureThread() {
		// A daemon thread, so a capture still waiting on the clipboard never keeps the JVM from
		// exiting.
		setDaemon(true);
	}

	public void run() {
		try {
			if (GraphicsEnvironment.isHeadless())
				return;
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			if (!clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor))
				return;
			Image image = (Image) clipboard.getData(DataFlavor.imageFlavor);
			// getWidth(null) gives -1 while the size is not known yet; such images are skipped,
			// not waited for.
			int width = image.getWidth(null);
			int height = image.getHeight(null);
			if (width <= 0 || height <= 0)
				return;
			// JPEG has no alpha, so the image is redrawn into an opaque RGB image first;
			// transparent areas come out black.
			BufferedImage rgbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			rgbImage.getGraphics().drawImage(image, 0, 0, null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(rgbImage, "jpeg", out);
			screenshotImage = new ScreenshotImage(out.toByteArray(), "image/jpeg", width, height);
		} catch (Exception e) {
			// Any failure, such as the flavor vanishing between the check and getData, leaves no
			// image.
			screenshotImage = null;
		}
	}

	public ScreenshotImage getScreenshotImage() {
		return screenshotImage;
	}
}
