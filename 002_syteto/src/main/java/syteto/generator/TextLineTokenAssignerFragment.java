package syteto.generator;

/**
 * A part of a text line: plain text (type 1) or a var that takes the place of a token (type 2).
 */
public class TextLineTokenAssignerFragment
{
	public static final int FRAGMENT_TYPE_TEXT = 1;
	public static final int FRAGMENT_TYPE_VAR = 2;

	private int fragmentType = FRAGMENT_TYPE_TEXT;
	private String fragmentValue = null;

	/**
	 * The type is stored as given and never checked; only FRAGMENT_TYPE_TEXT and FRAGMENT_TYPE_VAR
	 * are meant.
	 */
	TextLineTokenAssignerFragment(int fragmentType, String fragmentValue)
	{
		this.fragmentType = fragmentType;
		this.fragmentValue = fragmentValue;
	}

	/**
	 * @return 1 = plain text, 2 = var
	 */
	public int getFragmentType()
	{
		return fragmentType;
	}

	/**
	 * @return the text, or the var name of a var fragment
	 */
	public String getFragmentValue()
	{
		return fragmentValue;
	}
}
