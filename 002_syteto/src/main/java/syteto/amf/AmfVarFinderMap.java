package syteto.amf;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Collects the simple values that recorded AMF requests send (one element per key and value, from
 * the first request sending it) and, for each, the first recorded AMF response that carries the
 * same key and value. Requests are added first, then responses, both in display order.
 */
public class AmfVarFinderMap
{
	private Hashtable elements = new Hashtable();
	private Vector order = new Vector();

	private static String mapKey(String amfKey, String value)
	{
		return amfKey + "\u0000" + value;
	}

	public void addAmfRequest(final int displayIndex, final long dataRecordId, final boolean bodiesSection, AmfBodies bodies)
	{
		new AmfTree(new AmfTreeSimpleElementInterface() {
			public void processSimpleElement(int depth, String key, String recordedValue, AmfDataInstance instance, Vector treeKey) {
				if (key == null || key.trim().length() == 0 || recordedValue == null)
					return;
				String k = mapKey(key, recordedValue);
				if (elements.get(k) == null) {
					elements.put(k, new AmfVarFinderMapElement(key, displayIndex, dataRecordId, bodiesSection, instance));
					order.addElement(k);
				}
			}
		}, new AmfTreeComplexElementInterface() {
			public void processComplexElement(int depth, String key, AmfDataInstance instance, Vector treeKey) {
			}
		}).displayTree(bodies, "");
	}

	public void addAmfResponse(final int displayIndex, final long dataRecordId, final boolean bodiesSection, AmfBodies bodies)
	{
		new AmfTree(new AmfTreeSimpleElementInterface() {
			public void processSimpleElement(int depth, String key, String recordedValue, AmfDataInstance instance, Vector treeKey) {
				if (key == null || recordedValue == null)
					return;
				AmfVarFinderMapElement element = (AmfVarFinderMapElement) elements.get(mapKey(key, recordedValue));
				if (element != null && element.getAmfResponseDataInstance() == null)
					element.setResponse(displayIndex, dataRecordId, bodiesSection, instance, AmfDataInstance.treeKeyVectorToString(treeKey));
			}
		}, new AmfTreeComplexElementInterface() {
			public void processComplexElement(int depth, String key, AmfDataInstance instance, Vector treeKey) {
			}
		}).displayTree(bodies, "");
	}

	public AmfVarFinderMapElement[] getMapElements()
	{
		AmfVarFinderMapElement[] result = new AmfVarFinderMapElement[order.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = (AmfVarFinderMapElement) elements.get(order.elementAt(i));
		return result;
	}

	public static void sortMapElementsByFirstRequestDisplayIndex(AmfVarFinderMapElement[] mapElements)
	{
		Arrays.sort(mapElements, new Comparator() {
			public int compare(Object o1, Object o2) {
				int i1 = ((AmfVarFinderMapElement) o1).getFirstRequestDisplayIndex();
				int i2 = ((AmfVarFinderMapElement) o2).getFirstRequestDisplayIndex();
				return i1 < i2 ? -1 : (i1 == i2 ? 0 : 1);
			}
		});
	}
}
