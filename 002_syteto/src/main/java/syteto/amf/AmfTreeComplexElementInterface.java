package syteto.amf;

import java.util.Vector;

/**
 * Called by AmfTree for every element with children (bodies, objects and arrays), before its
 * children are processed.
 */
public interface AmfTreeComplexElementInterface
{
	/**
	 * @param depth nesting depth, 0 for a body
	 * @param key property name or array index of the element; the body number for a body
	 * @param amfDataInstance the element
	 * @param treeKey the keys from the body down to this element (Strings)
	 */
	public void processComplexElement(int depth, String key, AmfDataInstance amfDataInstance, Vector treeKey);
}
