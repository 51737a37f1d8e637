package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stores/Handles the ProxySnifferVarSourceDataInstance objects of a session, keyed by their unique
 * key. Extractors refer to their source by this key.
 */
public class ProxySnifferVarSourceHandler extends Hashtable
{
	public ProxySnifferVarSourceHandler() {
	}

	/**
	 * Adds the source only when its key is new. When the key already exists, the stored instance
	 * is kept and returned, and the argument is dropped.
	 */
	public ProxySnifferVarSourceDataInstance addVarSource(ProxySnifferVarSourceDataInstance varSource) {
		// Hashtable rejects null keys, so getUniqueKey must never return null here.
		Object extObj = get(varSource.getUniqueKey());
		if(extObj == null) {
			put(varSource.getUniqueKey(), varSource);
			return varSource;
		} else {
			return (ProxySnifferVarSourceDataInstance)extObj;
		}
	}

	public void removeVarSource(ProxySnifferVarSourceDataInstance varSource) {
		// This removes by key, so any stored source with an equal key goes, not only this
		// instance.
		remove(varSource.getUniqueKey());
	}

	public ProxySnifferVarSourceDataInstance getVarSource(String uniqueKey) {
		return (ProxySnifferVarSourceDataInstance)get(uniqueKey);
	}

	/**
	 * All sources, sorted by unique key so that generated code comes out in the same order each
	 * time.
	 */
	public ProxySnifferVarSourceDataInstance[] getVarSources() {
		// Hashtable order is arbitrary; the sort below fixes it.
		Object[] varSources = values().toArray();
		ProxySnifferVarSourceDataInstance[] varSourceList = new ProxySnifferVarSourceDataInstance[varSources.length];
		for(int i=0;i<varSources.length;i++) {
			varSourceList[i] = (ProxySnifferVarSourceDataInstance)varSources[i];
		}
		Arrays.sort(varSourceList, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				// String.compareTo compares chars, so "1:10" sorts before "1:9".
				return ((ProxySnifferVarSourceDataInstance)o1).getUniqueKey().compareTo(((ProxySnifferVarSourceDataInstance)o2).getUniqueKey());
			}
		});
		return varSourceList;
	}

	/**
	 * The sources of one source type (1 recorded URL, 2 input file, 3 user input field, 5 plug-in).
	 */
	public ProxySnifferVarSourceDataInstance[] getVarSources(int sourceType) {
		// Filtering keeps the key order given by getVarSources().
		ProxySnifferVarSourceDataInstance[] varSources = getVarSources();
		Vector vector = new Vector();
		for(int i=0;i<varSources.length;i++) {
			if (varSources[i].getSourceType() == sourceType)
				vector.addElement(varSources[i]);
		}
		ProxySnifferVarSourceDataInstance[] varSourceList = new ProxySnifferVarSourceDataInstance[vector.size()];
		vector.copyInto(varSourceList);
		return varSourceList;
	}

	/**
	 * The input files read in one file scope (1 loop, 2 user, 3 global).
	 */
	public ProxySnifferVarSourceTextfile[] getVarSourceTextfiles(int fileScope) {
		// The cast below relies on type 2 belonging to ProxySnifferVarSourceTextfile alone.
		ProxySnifferVarSourceDataInstance[] varSources = getVarSources(ProxySnifferVarSourceDataInstance.VAR_SOURCE_TEXTFILE);
		Vector vector = new Vector();
		for(int i=0;i<varSources.length;i++) {
			if (((ProxySnifferVarSourceTextfile)varSources[i]).getFileScope() == fileScope)
				vector.addElement(varSources[i]);
		}
		ProxySnifferVarSourceTextfile[] textfiles = new ProxySnifferVarSourceTextfile[vector.size()];
		vector.copyInto(textfiles);
		return textfiles;
	}

	/**
	 * The input files read in the inner loop with this page break action key.
	 */
	public ProxySnifferVarSourceTextfile[] getVarSourceTextfiles(String pageBreakActionUniqueKey) {
		ProxySnifferVarSourceTextfile[] innerLoopFiles = getVarSourceTextfiles(ProxySnifferVarSourceTextfile.FILE_SCOPE_INNER_LOOP);
		Vector vector = new Vector();
		for(int i=0;i<innerLoopFiles.length;i++) {
			// The call is made on the argument, so a null pageBreakActionUniqueKey throws
			// NullPointerException.
			if (pageBreakActionUniqueKey.equals(innerLoopFiles[i].getPageBreakActionUniqueKey()))
				vector.addElement(innerLoopFiles[i]);
		}
		ProxySnifferVarSourceTextfile[] textfiles = new ProxySnifferVarSourceTextfile[vector.size()];
		vector.copyInto(textfiles);
		return textfiles;
	}

	/**
	 * The recorded URL source of a data record, or null when no var is extracted from it.
	 */
	public ProxySnifferVarSourceRecordedUrl getRecordedUrlVarSource(long dataRecordId) {
		// A throwaway source is built only to compute the key, so the key format lives in one
		// place.
		return (ProxySnifferVarSourceRecordedUrl)getVarSource(new ProxySnifferVarSourceRecordedUrl(dataRecordId).getUniqueKey());
	}

	/**
	 * All plug-ins, sorted by plug-in number.
	 */
	private ProxySnifferVarSourceLoadtestPlugin[] getPlugins() {
		ProxySnifferVarSourceDataInstance[] varSources = getVarSources(ProxySnifferVarSourceDataInstance.VAR_SOURCE_LOADTEST_PLUGIN);
		ProxySnifferVarSourceLoadtestPlugin[] plugins = new ProxySnifferVarSourceLoadtestPlugin[varSources.length];
		// Every element must really be a plug-in, or arraycopy throws ArrayStoreException.
		System.arraycopy(varSources, 0, plugins, 0, varSources.length);
		Arrays.sort(plugins, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				// Ascending order: for plug-ins 2 and 5 this gives 2 - 5 = -3, so 2 runs first.
				return ((ProxySnifferVarSourceLoadtestPlugin)o1).getPluginNr() - ((ProxySnifferVarSourceLoadtestPlugin)o2).getPluginNr();
			}
		});
		return plugins;
	}

	private static ProxySnifferVarSourceLoadtestPlugin[] toPluginArray(Vector vector) {
		ProxySnifferVarSourceLoadtestPlugin[] plugins = new ProxySnifferVarSourceLoadtestPlugin[vector.size()];
		vector.copyInto(plugins);
		return plugins;
	}

	public ProxySnifferVarSourceLoadtestPlugin[] getPluginsByConstructScope(int constructScope) {
		ProxySnifferVarSourceLoadtestPlugin[] plugins = getPlugins();
		Vector vector = new Vector();
		for(int i=0;i<plugins.length;i++) {
			// Plug-in number order is kept.
			if (plugins[i].getConstructScope() == constructScope)
				vector.addElement(plugins[i]);
		}
		return toPluginArray(vector);
	}

	/**
	 * The plug-ins executed at the start (executedBefore true) or end of the test, user or loop.
	 */
	public ProxySnifferVarSourceLoadtestPlugin[] getPluginsByExecutionScope(int execScope, boolean executedBefore) {
		ProxySnifferVarSourceLoadtestPlugin[] plugins = getPlugins();
		Vector vector = new Vector();
		for(int i=0;i<plugins.length;i++) {
			// With EXEC_SCOPE_URL this returns the plug-ins of every recorded URL.
			// getPluginsByUrlExecutionScope also matches the data record.
			if (plugins[i].getExecScope() == execScope && plugins[i].isExecutedBefore() == executedBefore)
				vector.addElement(plugins[i]);
		}
		return toPluginArray(vector);
	}

	/**
	 * The plug-ins executed before (executedBefore true) or after the recorded URL of this data
	 * record.
	 */
	public ProxySnifferVarSourceLoadtestPlugin[] getPluginsByUrlExecutionScope(long dataRecordId, boolean executedBefore) {
		ProxySnifferVarSourceLoadtestPlugin[] plugins = getPlugins();
		Vector vector = new Vector();
		for(int i=0;i<plugins.length;i++) {
			if (plugins[i].getExecScope() == ProxySnifferVarSourceLoadtestPlugin.EXEC_SCOPE_URL
					&& plugins[i].getDataRecordId() == dataRecordId && plugins[i].isExecutedBefore() == executedBefore)
				vector.addElement(plugins[i]);
		}
		return toPluginArray(vector);
	}

	/**
	 * Removes the recorded URL, input file and user input field sources that no extractor of any
	 * var refers to any more. Plug-ins stay: they run without vars too. varHandler is the
	 * ProxySnifferVarHandler, a Hashtable of ProxySnifferVar by name.
	 */
	public void cleanup(Hashtable varHandler) {
		// Only the keys matter here. A null getVarSourceKey would throw, because Hashtable rejects
		// null keys.
		Hashtable usedKeys = new Hashtable();
		Object[] vars = varHandler.values().toArray();
		for(int i=0;i<vars.length;i++) {
			ProxySnifferVarExtractorDataInstance[] varExtractors = ((ProxySnifferVar)vars[i]).getVarExtractors();
			for(int j=0;j<varExtractors.length;j++)
				usedKeys.put(varExtractors[j].getVarSourceKey(), varExtractors[j]);
		}
		// Removing inside the loop works because the loop runs over an array, not over the
		// Hashtable itself.
		ProxySnifferVarSourceDataInstance[] varSources = getVarSources();
		for(int i=0;i<varSources.length;i++) {
			if (varSources[i].getSourceType() != ProxySnifferVarSourceDataInstance.VAR_SOURCE_LOADTEST_PLUGIN
					&& usedKeys.get(varSources[i].getUniqueKey()) == null)
				removeVarSource(varSources[i]);
		}
	}

	/**
	 * Format: a count, then for each source its type followed by its own fields. readObject
	 * depends on the type coming first.
	 */
	public void writeObject(DataOutputStream stream) throws IOException
	{
		ProxySnifferVarSourceDataInstance[] varSources = getVarSources();
		// The sources are written in key order, so the same sources always come out in the same
		// order.
		stream.writeInt(varSources.length);
		for(int i=0;i<varSources.length;i++)
		{
			stream.writeInt(varSources[i].getSourceType());
			varSources[i].writeObject(stream);
		}
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		int count = stream.readInt();
		for(int i=0;i<count;i++)
		{
			// An unknown type ends reading with IOException. A new source type needs a case here
			// as well as a number of its own.
			int sourceType = stream.readInt();
			ProxySnifferVarSourceDataInstance varSource = null;
			switch(sourceType) {
			case ProxySnifferVarSourceDataInstance.VAR_SOURCE_RECORDED_URL:
				varSource = new ProxySnifferVarSourceRecordedUrl(); break;
			case ProxySnifferVarSourceDataInstance.VAR_SOURCE_TEXTFILE:
				varSource = new ProxySnifferVarSourceTextfile(); break;
			case ProxySnifferVarSourceDataInstance.VAR_SOURCE_USER_INPUT_FIELD:
				varSource = new ProxySnifferVarSourceUserInputField(); break;
			case ProxySnifferVarSourceDataInstance.VAR_SOURCE_LOADTEST_PLUGIN:
				varSource = new ProxySnifferVarSourceLoadtestPlugin(); break;
			default:
				throw new IOException("unknown var source type " + sourceType);
			}
			// Each source is made with its no-arg constructor and then filled from the stream.
			varSource.readObject(stream);
			// If a key occurs twice in the stream, the first source read is kept and the later one
			// is dropped.
			addVarSource(varSource);
		}
	}
}
