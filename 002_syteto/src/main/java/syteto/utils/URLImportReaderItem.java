package syteto.utils;

/**
 * One item of an imported URL list: a page break, or (as URLImportReaderURLItem) a URL.
 */
public class URLImportReaderItem
{
	/**
	 * URL items keep these defaults: no comment, no delay and no randomization.
	 */
	private String comment = null;
	private long delayMillis = 0;
	private int randomization = 0;

	/**
	 * For URLImportReaderURLItem.
	 */
	protected URLImportReaderItem()
	{
	}

	/**
	 * A page break.
	 *
	 * @param comment the name of the page.
	 * @param delayMillis the think time before the page.
	 * @param randomization the randomization of the think time in percent.
	 */
	public URLImportReaderItem(String comment, long delayMillis, int randomization)
	{
		this.comment = comment;
		this.delayMillis = delayMillis;
		this.randomization = randomization;
	}

	public boolean isPageBreak()
	{
		// A page break is decided by class alone. Every URLImportReaderURLItem is a URL, whatever
		// its fields hold.
		return !(this instanceof URLImportReaderURLItem);
	}

	public String getComment()
	{
		return comment;
	}

	public long getDelayMillis()
	{
		return delayMillis;
	}

	public int getRandomization()
	{
		return randomization;
	}
}
