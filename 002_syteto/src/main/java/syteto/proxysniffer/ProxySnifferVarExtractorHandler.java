package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stores/Handles the ProxySnifferVarExtractorDataInstance objects of one variable, keyed by their
 * unique key.
 */
public class ProxySnifferVarExtractorHandler extends Hashtable
{
	/**
	 * readObject overwrites this with the stored name.
	 */
	String varName = null;

	public ProxySnifferVarExtractorHandler(String varName) {
		// varName must not be null.
		this.varName = new String(varName);
	}

	/**
	 * Adds the extractor only when its key is new. When the key already exists, the stored
	 * instance is kept and returned, and the argument is dropped.
	 */
	public ProxySnifferVarExtractorDataInstance addVarExtractor(ProxySnifferVarExtractorDataInstance varExtractor) {
		// The key is computed from the current fields. Changing those fields after adding does not
		// move the entry to a new key.
		Object extObj = get(varExtractor.getUniqueKey());
		if(extObj == null) {
			put(varExtractor.getUniqueKey(), varExtractor);
			return varExtractor;
		} else {
			return (ProxySnifferVarExtractorDataInstance)extObj;
		}
	}

	public ProxySnifferVarExtractorDataInstance getVarExtractor(String uniqueKey) {
		return (ProxySnifferVarExtractorDataInstance)get(uniqueKey);
	}

	public void deleteVarExtractor(String uniqueKey) {
		remove(uniqueKey);
	}

	/**
	 * The order follows the Hashtable's iteration. Use sortByVarSourceKey when a stable order is
	 * needed.
	 */
	public ProxySnifferVarExtractorDataInstance[] getVarExtractors() {
		// toArray copies, so later adds or deletes do not change the returned array.
		Object[] varExtractors = values().toArray();
		ProxySnifferVarExtractorDataInstance[] varExtractorList = new ProxySnifferVarExtractorDataInstance[varExtractors.length];
		for(int i=0;i<varExtractors.length;i++) {
			varExtractorList[i] = (ProxySnifferVarExtractorDataInstance)varExtractors[i];
		}
		return varExtractorList;
	}

	/**
	 * The extractors of one extractor type, e.g. 30 for input file columns.
	 */
	public ProxySnifferVarExtractorDataInstance[] getVarExtractors(int extractorType) {
		ProxySnifferVarExtractorDataInstance[] varExtractors = getVarExtractors();
		Vector vector = new Vector();
		for(int i=0;i<varExtractors.length;i++) {
			if (varExtractors[i].getExtractorType() == extractorType)
				vector.addElement(varExtractors[i]);
		}
		ProxySnifferVarExtractorDataInstance[] varExtractorList = new ProxySnifferVarExtractorDataInstance[vector.size()];
		vector.copyInto(varExtractorList);
		return varExtractorList;
	}

	/**
	 * Sorts in place by var source key, in String order.
	 */
	public static void sortByVarSourceKey(ProxySnifferVarExtractorDataInstance[] varExtractors) {
		// Arrays.sort is stable for objects, so extractors with the same source key keep their
		// order from the input array.
		Arrays.sort(varExtractors, new Comparator()
		{
			public int compare(Object p_obj1, Object p_obj2)
			{
				ProxySnifferVarExtractorDataInstance varExtractor1 = (ProxySnifferVarExtractorDataInstance)p_obj1;
				ProxySnifferVarExtractorDataInstance varExtractor2 = (ProxySnifferVarExtractorDataInstance)p_obj2;
				return varExtractor1.getVarSourceKey().compareTo(varExtractor2.getVarSourceKey());
			}
		});
	}

	/**
	 * Format: the var name, then a count, then for each extractor its type id followed by its own
	 * fields. readObject depends on the type id coming first.
	 */
	public void writeObject(DataOutputStream stream) throws IOException
	{
		ObjectTransfer.writeObjectString(stream, varName);

		ProxySnifferVarExtractorDataInstance[] varExtractors = getVarExtractors();

		// An empty handler writes only the name and a count of 0.
		stream.writeInt(varExtractors.length);
		for(int i=0;i<varExtractors.length;i++)
		{
			// The type id must precede the fields because readObject needs it to choose the class.
			stream.writeInt(varExtractors[i].getExtractorType());
			varExtractors[i].writeObject(stream);
		}
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		varName = ObjectTransfer.readObjectString(stream);

		// The table is not cleared first, so entries already present stay alongside the ones read.
		int count = stream.readInt();

		// Keys are not stored. They are rebuilt from each extractor's fields, so the write order
		// does not matter.
		for(int i=0;i<count;i++)
		{
			// This type id picks the class to build. It must match the value that class returns
			// from getExtractorType().
			int extractorType = stream.readInt();
			ProxySnifferVarExtractorDataInstance varExtractor = null;
			switch(extractorType) {
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_URL_REDIRECTION:
				varExtractor = new ProxySnifferVarExtractorUrlRedirection(); break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_ACTION:
				varExtractor = new ProxySnifferVarExtractorFormAction(); break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_TARGET:
				varExtractor = new ProxySnifferVarExtractorFormTarget(); break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_ITEM:
				varExtractor = new ProxySnifferVarExtractorFormItem(); break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_UNIQUE_HYPERLINK:
				varExtractor = new ProxySnifferVarExtractorUniqueHyperlink(); break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_TEXT_LINE_PATTERN:
				varExtractor = new ProxySnifferVarExtractorTextLinePattern(); break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_REDIRECTION_PATTERN:
				varExtractor = new ProxySnifferVarExtractorRedirectionPattern(); break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_XML:
				varExtractor = new ProxySnifferVarExtractorXml(); break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_RESPONSE_HEADER:
				varExtractor = new ProxySnifferVarExtractorResponseHeader(); break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_INPUT_FILE:
				varExtractor = new ProxySnifferVarExtractorInputFile(); break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_USER_INPUT_FIELD:
				varExtractor = new ProxySnifferVarExtractorUserInputField(); break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_JSESSIONID:
				varExtractor = new ProxySnifferVarExtractorJsessionId(); break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_AMF_DATA_BY_TREE_KEY:
				varExtractor = new ProxySnifferVarExtractorAmfDataByTreeKey(); break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_LOADTEST_PLUGIN:
				varExtractor = new ProxySnifferVarExtractorLoadtestPlugin(); break;
			default:
				// An unknown type id stops reading. Extractors read before it have already been
				// added to this handler.
				throw new IOException("unknown var extractor type " + extractorType);
			}
			varExtractor.readObject(stream);
			// An extractor whose key is already present is dropped, so a stream holding duplicates
			// yields fewer entries than count.
			addVarExtractor(varExtractor);
		}
	}
}
