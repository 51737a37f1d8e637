package syteto.amf;

import java.util.Vector;

/**
 * Finds the simple elements of AMF bodies that hold a given value: their unique ids and their keys
 * (property names or array indexes), in tree order.
 */
public class AmfTreeFindIdByValue implements AmfTreeSimpleElementInterface, AmfTreeComplexElementInterface
{
	private String value;
	private Vector ids = new Vector();
	private Vector keys = new Vector();

	public AmfTreeFindIdByValue(AmfBodies bodies, String value)
	{
		this.value = value;
		// The whole search runs here, so the results are complete once the constructor returns.
		new AmfTree(this, this).displayTree(bodies, "");
	}

	public void processSimpleElement(int depth, String key, String recordedValue, AmfDataInstance amfDataInstance, Vector treeKey)
	{
		// A null recorded value never matches, and searching for null finds nothing.
		if (recordedValue != null && recordedValue.equals(value)) {
			ids.addElement(new Integer(amfDataInstance.getId()));
			keys.addElement(key);
		}
	}

	public void processComplexElement(int depth, String key, AmfDataInstance amfDataInstance, Vector treeKey)
	{
	}

	/**
	 * ids and keys are always added together, so index i of both result arrays names the same
	 * element.
	 */
	public int[] getResultIds()
	{
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ((Integer) ids.elementAt(i)).intValue();
		return result;
	}

	public String[] getResultKeys()
	{
		String[] result = new String[keys.size()];
		keys.copyInto(result);
		return result;
	}
}
