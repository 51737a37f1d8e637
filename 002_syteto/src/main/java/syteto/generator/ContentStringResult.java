package syteto.generator;

/**
 * One text of a response that may serve as its content test string, with the count of its
 * occurrences and the quality the ContentStringSelector gives it (0 = unusable, 1 = best).
 */
public class ContentStringResult
{
	private String token;
	private boolean inTitle;
	/**
	 * The count starts at 1 for the occurrence that made this result.
	 */
	private int occurrences = 1;
	/**
	 * The quality is 0 until ContentStringSelector rates the result.
	 */
	private float quality = 0;

	public ContentStringResult(String token, boolean inTitle)
	{
		this.token = token;
		this.inTitle = inTitle;
	}

	/**
	 * The text, exactly as it stands in the response content.
	 */
	public String getToken()
	{
		return token;
	}

	/**
	 * True if the text is the title of an HTML page.
	 */
	public boolean isInTitle()
	{
		return inTitle;
	}

	public int getOccurrences()
	{
		return occurrences;
	}

	void addOccurrence()
	{
		occurrences++;
	}

	public float getQuality()
	{
		return quality;
	}

	void setQuality(float quality)
	{
		this.quality = quality;
	}
}
