package syteto.utils;

import java.io.IOException;
import java.util.Vector;

import syteto.amf.AmfBodies;
import syteto.amf.AmfData;
import syteto.amf.AmfDataInstance;
import syteto.amf.AmfTree;
import syteto.amf.AmfTreeComplexElementInterface;
import syteto.amf.AmfTreeSimpleElementInterface;

/**
 * The content of an AMF response (application/x-amf), from which a generated load test extracts
 * values into its variables. A value is addressed by its tree key, as the web admin's AMF view
 * forms it (AmfDataInstance.treeKeyVectorToString: the body number, "" for the body's value, then
 * the property names and array indexes).
 */
public class AmfResponseData
{
	private AmfData amfData;

	/**
	 * @throws IOException if the content is no AMF message
	 */
	public AmfResponseData(byte[] content) throws IOException
	{
		amfData = new AmfData(content);
	}

	/**
	 * @return the value as text, or null if the bodies have no simple value of this tree key
	 */
	public String extractValueFromAmfBodies(String amfTreeKey)
	{
		return extractValue(amfData.getBodies(), amfTreeKey);
	}

	/**
	 * @return the value as text, or null if the headers have no simple value of this tree key
	 */
	public String extractValueFromAmfHeaders(String amfTreeKey)
	{
		return extractValue(amfData.getHeaders(), amfTreeKey);
	}

	private static String extractValue(AmfBodies bodies, final String amfTreeKey)
	{
		// A one-element array is used because the anonymous class can only change the contents of
		// a final local.
		final String[] found = new String[1];
		AmfTreeSimpleElementInterface simple = new AmfTreeSimpleElementInterface() {
			public void processSimpleElement(int depth, String key, String recordedValue, AmfDataInstance amfDataInstance, Vector treeKey) {
				// The first match wins, but the tree is still walked to its end.
				if (found[0] == null && AmfDataInstance.treeKeyVectorToString(treeKey).equals(amfTreeKey))
					found[0] = recordedValue;
			}
		};
		AmfTreeComplexElementInterface complex = new AmfTreeComplexElementInterface() {
			// Complex values have no text, so nothing is taken from them.
			public void processComplexElement(int depth, String key, AmfDataInstance amfDataInstance, Vector treeKey) {
			}
		};
		new AmfTree(simple, complex).displayTree(bodies, "");
		return found[0];
	}
}
