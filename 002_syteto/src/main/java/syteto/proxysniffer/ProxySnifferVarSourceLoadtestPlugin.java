package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 5 var source: a load test plug-in, carried with its class code so that the session holds
 * everything the generated load test needs. Its output parameters are extracted into vars, its
 * input parameters are assigned from vars.
 */
public class ProxySnifferVarSourceLoadtestPlugin extends ProxySnifferVarSourceDataInstance
{
	/**
	 * Construction scopes: the plug-in object is created once per test, per user or per loop.
	 */
	public static final int CONSTRUCT_SCOPE_GLOBAL = 1;
	public static final int CONSTRUCT_SCOPE_USER = 2;
	public static final int CONSTRUCT_SCOPE_LOOP = 3;

	/**
	 * Execution scopes: the plug-in runs at the start or end of the test, of each user, of each
	 * loop, or before or after one recorded URL.
	 */
	public static final int EXEC_SCOPE_GLOBAL = 1;
	public static final int EXEC_SCOPE_USER = 2;
	public static final int EXEC_SCOPE_LOOP = 3;
	/**
	 * These values are written to the stream as they are, so they must not be renumbered.
	 */
	public static final int EXEC_SCOPE_URL = 5;

	private int pluginNr = -1;
	private String pluginClassName = null;
	private byte[] pluginCode = null;
	private long fileLastModified = -1;
	private int constructScope = CONSTRUCT_SCOPE_USER;
	private int execScope = EXEC_SCOPE_USER;
	private boolean executedBefore = true;
	private long dataRecordId = -1;

	public ProxySnifferVarSourceLoadtestPlugin() {
	}

	/**
	 * dataRecordId names the recorded URL for the URL execution scope and is -1 otherwise.
	 * executedBefore means at the start (or before the URL), else at the end (or after it).
	 */
	public ProxySnifferVarSourceLoadtestPlugin(int pluginNr, String pluginClassName, byte[] pluginCode, long fileLastModified,
			int constructScope, int execScope, boolean executedBefore, long dataRecordId) {
		this.pluginNr = pluginNr;
		// The array is stored as given, not copied, so later changes by the caller show up here.
		this.pluginClassName = pluginClassName;
		this.pluginCode = pluginCode;
		this.fileLastModified = fileLastModified;
		this.constructScope = constructScope;
		this.execScope = execScope;
		this.executedBefore = executedBefore;
		this.dataRecordId = dataRecordId;
	}

	public int getSourceType() {
		return VAR_SOURCE_LOADTEST_PLUGIN;
	}

	/**
	 * The plug-in number makes the key, so one plug-in class can be used several times.
	 */
	public String getUniqueKey() {
		return getSourceType() + ":" + pluginNr;
	}

	public int getPluginNr() {
		return pluginNr;
	}

	public String getPluginClassName() {
		return pluginClassName;
	}

	public byte[] getPluginCode() {
		return pluginCode;
	}

	public long getFileLastModified() {
		return fileLastModified;
	}

	/**
	 * Replaces the code with a newer build of the same plug-in class.
	 */
	public void setPluginCode(byte[] pluginCode, long fileLastModified) {
		// The code and its file time are always replaced together.
		this.pluginCode = pluginCode;
		this.fileLastModified = fileLastModified;
	}

	public int getConstructScope() {
		return constructScope;
	}

	public int getExecScope() {
		return execScope;
	}

	public boolean isExecutedBefore() {
		return executedBefore;
	}

	public long getDataRecordId() {
		return dataRecordId;
	}

	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
		// Field order must match readObject exactly; the whole class code travels inside the
		// session.
		stream.writeInt(pluginNr);
		ObjectTransfer.writeObjectString(stream, pluginClassName);
		ObjectTransfer.writeObjectByteArray(stream, pluginCode);
		stream.writeLong(fileLastModified);
		stream.writeInt(constructScope);
		stream.writeInt(execScope);
		stream.writeBoolean(executedBefore);
		stream.writeLong(dataRecordId);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		pluginNr = stream.readInt();
		pluginClassName = ObjectTransfer.readObjectString(stream);
		pluginCode = ObjectTransfer.readObjectByteArray(stream);
		fileLastModified = stream.readLong();
		constructScope = stream.readInt();
		execScope = stream.readInt();
		executedBefore = stream.readBoolean();
		dataRecordId = stream.readLong();
	}
}
