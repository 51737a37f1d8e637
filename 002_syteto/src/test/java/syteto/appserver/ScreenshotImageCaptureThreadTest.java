/*
 * Runs the capture thread under headless AWT and expects it to end within ten seconds with no
 * image. The previous headless setting is restored afterwards.
 */
package syteto.appserver;

import static org.junit.Assert.*;

import org.junit.Test;

public class ScreenshotImageCaptureThreadTest {

	@Test
	public void headlessCaptureEndsWithoutImage() throws Exception {
		String headless = System.getProperty("java.awt.headless");
		System.setProperty("java.awt.headless", "true");
		try {
			ScreenshotImageCaptureThread thread = new ScreenshotImageCaptureThread();
			thread.start();
			thread.join(10 * 1000);
			assertFalse(thread.isAlive());
			assertNull(thread.getScreenshotImage());
		} finally {
			if (headless == null) System.clearProperty("java.awt.headless");
			else System.setProperty("java.awt.headless", headless);
		}
	}
}
