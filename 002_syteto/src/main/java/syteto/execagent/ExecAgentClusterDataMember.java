/*
 * Holds one exec agent's place in a cluster: the cluster and agent ids, the agent's load factor
 * and its user count. writeObject and readObject move these as a fixed 24-byte record of two
 * longs, a float and an int.
 */
package syteto.execagent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 ** One exec agent of a cluster: the agent's id, its load factor and the
 ** number of concurrent users it runs in a cluster job.
 **/
public class ExecAgentClusterDataMember {
	/**
	 * -1 marks an id not yet set; the no-argument constructor keeps it until setClusterId or
	 * readObject fills it.
	 */
	private long clusterId = -1L;
	private long execAgentId = -1L;
	private float loadFactor = 1.0f;
	/**
	 * Neither constructor sets this, so it stays 0 until setConcurrentUsers or readObject.
	 */
	private int concurrentUsers = 0;

	public ExecAgentClusterDataMember() { }

	public ExecAgentClusterDataMember(long clusterId, long execAgentId, float loadFactor) {
		this.clusterId = clusterId;
		this.execAgentId = execAgentId;
		this.loadFactor = loadFactor;
	}

	public long getClusterId() {
		return clusterId;
	}

	public void setClusterId(long clusterId) {
		this.clusterId = clusterId;
	}

	public long getExecAgentId() {
		return execAgentId;
	}

	public float getLoadFactor() {
		return loadFactor;
	}

	public void setLoadFactor(float loadFactor) {
		this.loadFactor = loadFactor;
	}

	public int getConcurrentUsers() {
		return concurrentUsers;
	}

	public void setConcurrentUsers(int concurrentUsers) {
		this.concurrentUsers = concurrentUsers;
	}

	public void writeObject(DataOutputStream output) throws IOException {
		output.writeLong(clusterId);
		output.writeLong(execAgentId);
		output.writeFloat(loadFactor);
		output.writeInt(concurrentUsers);
	}

	/**
	 * Must read in the order writeObject writes. A stream that ends early throws EOFException and
	 * leaves the fields read before it already changed.
	 */
	public void readObject(DataInputStream input) throws IOException {
		clusterId = input.readLong();
		execAgentId = input.readLong();
		loadFactor = input.readFloat();
		concurrentUsers = input.readInt();
	}
}
