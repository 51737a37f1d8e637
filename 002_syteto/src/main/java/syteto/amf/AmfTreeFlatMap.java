/*
 * Flattens the bodies of one section into a list of every element, with bodies, objects and arrays
 * alongside simple values, in depth-first tree order. Each entry holds the element and its key.
 * The list can then be reordered by element id.
 */
package syteto.amf;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * All elements of AMF bodies in one flat list, for searching by key or value.
 */
public class AmfTreeFlatMap implements AmfTreeSimpleElementInterface, AmfTreeComplexElementInterface
{
	private Vector elements = new Vector();

	public AmfTreeFlatMap(AmfBodies bodies)
	{
		// Walking the tree in the constructor fills the list at once, and each body is listed with
		// its number as key.
		new AmfTree(this, this).displayTree(bodies, "");
	}

	public void processSimpleElement(int depth, String key, String recordedValue, AmfDataInstance amfDataInstance, Vector treeKey)
	{
		elements.addElement(new AmfFlatMapElement(key, amfDataInstance));
	}

	public void processComplexElement(int depth, String key, AmfDataInstance amfDataInstance, Vector treeKey)
	{
		elements.addElement(new AmfFlatMapElement(key, amfDataInstance));
	}

	public AmfFlatMapElement[] getElements()
	{
		AmfFlatMapElement[] result = new AmfFlatMapElement[elements.size()];
		elements.copyInto(result);
		return result;
	}

	/**
	 * Sorts the elements by their id, ascending.
	 */
	public static void sortById(AmfFlatMapElement[] elements)
	{
		// The sort on an object array is stable, so elements with equal ids, such as a header and
		// a body, keep their tree order.
		Arrays.sort(elements, new Comparator() {
			public int compare(Object o1, Object o2) {
				int id1 = ((AmfFlatMapElement) o1).getElement().getId();
				int id2 = ((AmfFlatMapElement) o2).getElement().getId();
				return id1 < id2 ? -1 : (id1 == id2 ? 0 : 1);
			}
		});
	}
}
