package syteto.amf;

/**
 * A body (or header) of an AMF message: its target and response URIs (for a header: its name)
 * and the body's value as the only child element.
 */
public class AmfBodyElement extends AmfDataInstance
{
	private String target = null;
	private String response = null;

	/**
	 * @param value the value of the body, or null
	 * @param id the unique element id
	 */
	public AmfBodyElement(AmfDataInstance value, int id)
	{
		super(AMF_BODY, id);
		// A body is complex even without a value, so isSimpleDataType is false for it.
		makeComplex();
		if (value != null)
			addChild("", value);
	}

	void setTarget(String target)
	{
		this.target = target;
	}

	void setResponse(String response)
	{
		this.response = response;
	}

	/**
	 * @return the target URI of the body (the name of a header)
	 */
	public String getTarget()
	{
		return target;
	}

	/**
	 * @return the response URI of the body (null for a header)
	 */
	public String getResponse()
	{
		return response;
	}

	/**
	 * @return the value carried by the body
	 */
	public AmfDataInstance getValue()
	{
		// AmfData builds the body without a value and then adds the value as child 0.
		if (getChildCount() == 0)
			return null;
		return getChild(0);
	}
}
