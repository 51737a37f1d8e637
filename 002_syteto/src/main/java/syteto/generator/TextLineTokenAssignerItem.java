package syteto.generator;

/**
 * Says which token of a text line is replaced by a var: the line is found as with
 * syteto.utils.TextLineTokenExtractorItem (search pattern, pattern position, line offset,
 * delimiter chars and token number counted from 1).
 */
public class TextLineTokenAssignerItem
{
	private int searchPatternPosition = 0;
	private String searchPattern = null;
	private int lineOffset = 0;
	private String delimiters = null;
	/**
	 * Tokens are counted from 1, so the default 1 is the first token.
	 */
	private int tokenNumber = 1;
	private String varName = null;
	private String recordedValue = null;

	/**
	 * @param searchPatternPosition  1 = line starts with, 2 = line contains, 3 = line ends with the pattern
	 * @param searchPattern  the search pattern
	 * @param lineOffset  0 = the tokens after the pattern, n = the whole line n lines below (negative: above)
	 * @param delimiters  the delimiter chars of the tokens
	 * @param tokenNumber  number of the token, counted from 1
	 * @param varName  the var which takes the place of the token
	 * @param recordedValue  the value shown in place of the var for a recorded content, may be null
	 */
	public TextLineTokenAssignerItem(int searchPatternPosition, String searchPattern, int lineOffset, String delimiters, int tokenNumber, String varName, String recordedValue)
	{
		// Values are kept as given without any check; recordedValue may stay null.
		this.searchPatternPosition = searchPatternPosition;
		this.searchPattern = searchPattern;
		this.lineOffset = lineOffset;
		this.delimiters = delimiters;
		this.tokenNumber = tokenNumber;
		this.varName = varName;
		this.recordedValue = recordedValue;
	}

	/**
	 * The getters are package-private, so only syteto.generator reads an item.
	 */
	int getSearchPatternPosition()
	{
		return searchPatternPosition;
	}

	String getSearchPattern()
	{
		return searchPattern;
	}

	int getLineOffset()
	{
		return lineOffset;
	}

	String getDelimiters()
	{
		return delimiters;
	}

	int getTokenNumber()
	{
		return tokenNumber;
	}

	String getVarName()
	{
		return varName;
	}

	String getRecordedValue()
	{
		return recordedValue;
	}
}
