/*
 * Holds one job of the job list: its cluster id and name, its job id, and optionally a status and
 * an input file attached through the setters. It moves the job across a data stream. writeObject
 * sends the fixed fields, then a status, then a presence flag, and the input file follows only
 * when that flag is true; readObject reads them back in the same order.
 */
package syteto.jobcontroller;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * One cluster job of the job list: its cluster, id, status and input file.
 */
public class ClusterJobListItem {
	private long clusterId = -1;
	private String clusterName = "";
	private int clusterJobId = -1;
	private ClusterJobStatus clusterJobStatus = null;
	private ClusterJobInputFile clusterJobInputFile = null;

	public ClusterJobListItem() {
	}

	public ClusterJobListItem(long clusterId, String clusterName, int clusterJobId) {
		this.clusterId = clusterId;
		this.clusterName = clusterName;
		this.clusterJobId = clusterJobId;
	}

	public long getClusterId() {
		return clusterId;
	}

	public String getClusterName() {
		return clusterName;
	}

	public int getClusterJobId() {
		return clusterJobId;
	}

	public ClusterJobStatus getClusterJobStatus() {
		return clusterJobStatus;
	}

	public void setClusterJobStatus(ClusterJobStatus clusterJobStatus) {
		this.clusterJobStatus = clusterJobStatus;
	}

	public ClusterJobInputFile getClusterJobInputFile() {
		return clusterJobInputFile;
	}

	public void setClusterJobInputFile(ClusterJobInputFile clusterJobInputFile) {
		this.clusterJobInputFile = clusterJobInputFile;
	}

	/**
	 * Sorts by cluster job id, highest first.
	 */
	public static void sortReverseByClusterJobId(ClusterJobListItem[] a) {
		Arrays.sort(a, new Comparator() {
			public int compare(Object o1, Object o2) {
				int i1 = ((ClusterJobListItem) o1).getClusterJobId();
				int i2 = ((ClusterJobListItem) o2).getClusterJobId();
				// Reversing the comparison gives a descending order, so ids 3, 9, 5 sort to 9, 5,
				// 3. Comparing with == and > instead of subtracting keeps the order right for ids
				// far apart, where i2 - i1 could overflow.
				return (i1 == i2) ? 0 : ((i1 > i2) ? -1 : 1);
			}
		});
	}

	/**
	 * A job without cluster data is listed with an empty status and no input file.
	 */
	public void writeObject(DataOutputStream out) throws IOException {
		out.writeLong(clusterId);
		ObjectTransfer.writeObjectString(out, clusterName);
		out.writeInt(clusterJobId);
		(clusterJobStatus == null ? new ClusterJobStatus() : clusterJobStatus).writeObject(out);
		// The flag tells readObject whether an input file follows. A null status was written just
		// above as a default ClusterJobStatus, so the stream always holds one.
		out.writeBoolean(clusterJobInputFile != null);
		if (clusterJobInputFile != null) clusterJobInputFile.writeObject(out);
	}

	public void readObject(DataInputStream in) throws IOException {
		clusterId = in.readLong();
		clusterName = ObjectTransfer.readObjectString(in);
		clusterJobId = in.readInt();
		// A status is always read, so after readObject getClusterJobStatus never returns null.
		clusterJobStatus = new ClusterJobStatus();
		clusterJobStatus.readObject(in);
		// Cleared first so that an item reused for another read does not keep an earlier input
		// file.
		clusterJobInputFile = null;
		if (in.readBoolean()) {
			clusterJobInputFile = new ClusterJobInputFile();
			clusterJobInputFile.readObject(in);
		}
	}
}
