package syteto.amf;

import java.util.Vector;

/**
 * Called by AmfTree for every element without children.
 */
public interface AmfTreeSimpleElementInterface
{
	/**
	 * @param depth nesting depth, 0 for a body
	 * @param key property name or array index of the element ("" if it has none)
	 * @param recordedValue the value as text
	 * @param amfDataInstance the element
	 * @param treeKey the keys from the body down to this element (Strings)
	 */
	public void processSimpleElement(int depth, String key, String recordedValue, AmfDataInstance amfDataInstance, Vector treeKey);
}
