package syteto.generator;

import syteto.utils.ScreenshotImage;

/**
 * The screenshot captured at a page break, with the number of the page.
 */
public class ScreenshotImageElement
{
	private int pageNumber = 0;
	private ScreenshotImage screenshotImage = null;

	/**
	 * Both values are stored as given, and a null image stays null.
	 */
	public ScreenshotImageElement(int pageNumber, ScreenshotImage screenshotImage)
	{
		this.pageNumber = pageNumber;
		this.screenshotImage = screenshotImage;
	}

	public int getPageNumber()
	{
		return pageNumber;
	}

	public ScreenshotImage getScreenshotImage()
	{
		return screenshotImage;
	}
}
