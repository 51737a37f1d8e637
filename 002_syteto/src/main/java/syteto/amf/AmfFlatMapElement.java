package syteto.amf;

/**
 * One entry of an AmfTreeFlatMap: an element and its key (property name or array index).
 */
public class AmfFlatMapElement
{
	/**
	 * Both fields are set once, in the constructor.
	 */
	private String key;
	private AmfDataInstance element;

	public AmfFlatMapElement(String key, AmfDataInstance element)
	{
		this.key = key;
		this.element = element;
	}

	public String getKey()
	{
		return key;
	}

	public AmfDataInstance getElement()
	{
		return element;
	}
}
