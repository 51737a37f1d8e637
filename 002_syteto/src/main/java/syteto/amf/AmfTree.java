package syteto.amf;

import java.util.Vector;

/**
 * Walks the element tree of AMF bodies (or headers) depth-first and hands every element to the
 * simple or the complex element processor.
 */
public class AmfTree
{
	private AmfTreeSimpleElementInterface simpleProcessor;
	private AmfTreeComplexElementInterface complexProcessor;

	public AmfTree(AmfTreeSimpleElementInterface simpleProcessor, AmfTreeComplexElementInterface complexProcessor)
	{
		this.simpleProcessor = simpleProcessor;
		this.complexProcessor = complexProcessor;
	}

	/**
	 * @param bodies the bodies or headers of a message
	 * @param key put in front of each body's number to form its key
	 */
	public void displayTree(AmfBodies bodies, String key)
	{
		for (int i = 0; i < bodies.size(); i++) {
			AmfBodyElement body = bodies.getBody(i);
			Vector treeKey = new Vector();
			String bodyKey = key + i;
			treeKey.addElement(bodyKey);
			// The body itself is reported first, as a complex element at depth 0; with key "" and
			// body 2 its key and whole tree key are "2".
			complexProcessor.processComplexElement(0, bodyKey, body, treeKey);
			AmfDataInstance value = body.getValue();
			// A body without a value reports only itself; a value is reported with key "", giving
			// the tree key [bodyKey, ""].
			if (value != null)
				displayElement(1, "", value, treeKey);
		}
	}

	private void displayElement(int depth, String key, AmfDataInstance element, Vector parentKey)
	{
		// Each element gets its own copy of the parent's key path, so sibling elements never see
		// each other's keys and a processor may keep the Vector it is handed.
		Vector treeKey = (Vector) parentKey.clone();
		treeKey.addElement(key);
		if (element.isSimpleDataType()) {
			simpleProcessor.processSimpleElement(depth, key, element.getSimpleValueAsString(), element, treeKey);
			return;
		}
		complexProcessor.processComplexElement(depth, key, element, treeKey);
		for (int i = 0; i < element.getChildCount(); i++)
			displayElement(depth + 1, element.getChildKey(i), element.getChild(i), treeKey);
	}
}
