package syteto.proxysniffer;

import syteto.utils.ScreenshotImage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A page break of a recorded session: it starts a new web page. It carries the page's comment,
 * the think time before the page (a fixed delay, or the name of a variable that holds the delay in
 * seconds, and a randomization in percent), an optional screenshot, the page break actions (inner
 * loops), and the collapsed and selected state of the recorder view.
 */
public class HttpPageBreak
{
	private String comment = null;
	private long delayMillis = 0;
	private String delaySecondsVarName = null;
	private int randomization = 0;

	private ScreenshotImage screenshotImage = null;
	/**
	 * writeObject calls this handler without a null check, so it must not be null when the page
	 * break is saved.
	 */
	private PageBreakActionHandler pageBreakActionHandler = new PageBreakActionHandler();

	private boolean collapsed = false;
	private boolean selected = false;

	/**
	 * For readObject only.
	 */
	public HttpPageBreak()
	{
	}

	/**
	 * The screenshot starts as null and the action handler starts empty.
	 */
	public HttpPageBreak(String comment, long delayMillis, String delaySecondsVarName, int randomization)
	{
		update(comment, delayMillis, delaySecondsVarName, randomization);
	}

	/**
	 * Sets comment, delay, delay variable and randomization at once; the screenshot, the actions
	 * and the view state stay.
	 */
	public void update(String comment, long delayMillis, String delaySecondsVarName, int randomization)
	{
		this.comment = comment;
		this.delayMillis = delayMillis;
		this.delaySecondsVarName = delaySecondsVarName;
		this.randomization = randomization;
	}

	public String getComment()
	{
		return comment;
	}

	/**
	 * The comment, or "" if there is none.
	 */
	public String getCommentOrBlank()
	{
		if (comment == null)
			return "";
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public long getDelayMillis()
	{
		return delayMillis;
	}

	public void setDelayMillis(long delayMillis)
	{
		this.delayMillis = delayMillis;
	}

	/**
	 * The name of the variable that holds the think time in seconds, or null if the fixed delay
	 * applies.
	 */
	public String getDelaySecondsVarName()
	{
		return delaySecondsVarName;
	}

	public void setDelaySecondsVarName(String delaySecondsVarName)
	{
		this.delaySecondsVarName = delaySecondsVarName;
	}

	/**
	 * The randomization of the think time in percent.
	 */
	public int getRandomization()
	{
		return randomization;
	}

	public void setRandomization(int randomization)
	{
		this.randomization = randomization;
	}

	/**
	 * The screenshot of the page, or null.
	 */
	public ScreenshotImage getScreenshotImage()
	{
		return screenshotImage;
	}

	public void setScreenshotImage(ScreenshotImage screenshotImage)
	{
		this.screenshotImage = screenshotImage;
	}

	public PageBreakActionHandler getPageBreakActionHandler()
	{
		return pageBreakActionHandler;
	}

	public void setPageBreakActionHandler(PageBreakActionHandler pageBreakActionHandler)
	{
		this.pageBreakActionHandler = pageBreakActionHandler;
	}

	public boolean isCollapsed()
	{
		return collapsed;
	}

	public void setCollapsed(boolean collapsed)
	{
		this.collapsed = collapsed;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	//--------------------------------------------------------------------------------------------
	// Serialize / Deserialize: the field order of writeObject and readObject must match.
	//--------------------------------------------------------------------------------------------

	public void writeObject(DataOutputStream dos) throws IOException
	{
		// readObject reads this version string and skips it, so it must stay the first field.
		ObjectTransfer.writeObjectString(dos, ProxySnifferSettings.PROXY_SNIFFER_VERSION);
		ObjectTransfer.writeObjectString(dos, comment);
		dos.writeLong(delayMillis);
		ObjectTransfer.writeObjectString(dos, delaySecondsVarName);
		dos.writeInt(randomization);
		dos.writeBoolean(collapsed);
		dos.writeBoolean(selected);
		// A flag tells readObject whether a screenshot follows.
		dos.writeBoolean(screenshotImage != null);
		if (screenshotImage != null)
			screenshotImage.writeObject(dos);
		// Written last, with no presence flag.
		pageBreakActionHandler.writeObject(dos);
	}

	public void readObject(DataInputStream dis) throws IOException
	{
		// version of the class definition (not evaluated)
		ObjectTransfer.readObjectString(dis);
		comment = ObjectTransfer.readObjectString(dis);
		delayMillis = dis.readLong();
		delaySecondsVarName = ObjectTransfer.readObjectString(dis);
		randomization = dis.readInt();
		collapsed = dis.readBoolean();
		selected = dis.readBoolean();
		// Cleared first, so reading a break without a screenshot drops an earlier one.
		screenshotImage = null;
		if (dis.readBoolean())
		{
			screenshotImage = new ScreenshotImage();
			screenshotImage.readObject(dis);
		}
		// A fresh handler is read, so no actions from the earlier state remain.
		pageBreakActionHandler = new PageBreakActionHandler();
		pageBreakActionHandler.readObject(dis);
	}
}
