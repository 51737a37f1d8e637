package syteto.amf;

import java.util.Vector;

/**
 * The bodies (or the headers) of an AMF message, in the order of the message.
 */
public class AmfBodies
{
	/**
	 * Only classes of this package add elements, in the order of the message.
	 */
	private Vector bodies = new Vector();

	void add(AmfBodyElement body)
	{
		bodies.addElement(body);
	}

	public int size()
	{
		return bodies.size();
	}

	public AmfBodyElement getBody(int i)
	{
		return (AmfBodyElement) bodies.elementAt(i);
	}
}
