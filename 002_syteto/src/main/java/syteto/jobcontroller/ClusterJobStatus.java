/*
 * Holds a cluster job's status code with the time it was set, the aggregate flag, and the ids of
 * the exec agents whose results were aggregated. It stores them two ways: as name=value lines in a
 * text file and as a binary record on a data stream. Apart from the two read methods, setStatus is
 * the only place the timestamp changes, so every status change is stamped. Each read method
 * replaces the id list instead of adding to it.
 */
package syteto.jobcontroller;

import syteto.proxysniffer.ObjectTransfer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The state of a cluster job, kept in job_&lt;id&gt;.status: 1 created, 2 exec agent job files
 * created, 3 started on the exec agents, 5 done. The timestamp is the time the status was last
 * set. The aggregate flags tell whether the exec agents' results were merged (1) and which exec
 * agents delivered a result.
 */
public class ClusterJobStatus {
	public static final int STATUS_CREATED = 1;
	public static final int STATUS_PREPARED = 2;
	public static final int STATUS_STARTED = 3;
	public static final int STATUS_DONE = 5;

	/**
	 * The value -1, and any code other than 1, 2, 3 and 5, maps to 'unknown' in statusToString.
	 */
	private int status = -1;
	private long timestamp = -1;
	private int aggregatePerformanceDataStatus = 0;
	/**
	 * Holds Long values with no duplicates, in the order they were added.
	 */
	private Vector aggregatedExecAgentIds = new Vector();

	public ClusterJobStatus() {
	}

	public ClusterJobStatus(int status) {
		setStatus(status);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
		this.timestamp = System.currentTimeMillis();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getAggregatePerformanceDataStatus() {
		return aggregatePerformanceDataStatus;
	}

	public void setAggregatePerformanceDataStatus(int aggregatePerformanceDataStatus) {
		this.aggregatePerformanceDataStatus = aggregatePerformanceDataStatus;
	}

	/**
	 * @return true if the result of this exec agent went into the aggregate
	 */
	public boolean aggregatePerformanceDataSuccessful(long execAgentId) {
		return aggregatedExecAgentIds.contains(Long.valueOf(execAgentId));
	}

	public void setAggregatePerformanceDataSuccessful(long execAgentId) {
		// Checked first so that reporting the same exec agent twice stores its id only once.
		if (!aggregatePerformanceDataSuccessful(execAgentId)) aggregatedExecAgentIds.addElement(Long.valueOf(execAgentId));
	}

	public static String statusToString(int status) {
		switch (status) {
			case STATUS_CREATED:
				return "created";
			case STATUS_PREPARED:
				return "prepared";
			case STATUS_STARTED:
				return "running";
			case STATUS_DONE:
				return "completed";
		}
		return "unknown";
	}

	public void writeToTextFile(String fileName) throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
		try {
			out.write("status=" + status + "\r\n");
			out.write("timestamp=" + timestamp + "\r\n");
			out.write("aggregatePerformanceDataStatus=" + aggregatePerformanceDataStatus + "\r\n");
			// Ids are joined with commas, so 7 and 12 give 'aggregatedExecAgentIds=7,12'. An empty
			// list writes nothing after '=', and readFromTextFile turns that back into an empty
			// list.
			StringBuffer ids = new StringBuffer();
			for (int i = 0; i < aggregatedExecAgentIds.size(); i++) {
				if (i > 0) ids.append(",");
				ids.append(aggregatedExecAgentIds.elementAt(i));
			}
			out.write("aggregatedExecAgentIds=" + ids + "\r\n");
		} finally {
			out.close();
		}
	}

	public void readFromTextFile(String fileName) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		try {
			String line = in.readLine();
			while (line != null) {
				int i = line.indexOf("=");
				if (i > 0) {
					String name = line.substring(0, i).trim();
					// Names and values are trimmed, and unknown names are skipped. A non-numeric
					// value throws NumberFormatException out of the method, and the finally block
					// still closes the reader.
					String value = line.substring(i + 1).trim();
					if (name.equals("status")) status = Integer.parseInt(value);
					if (name.equals("timestamp")) timestamp = Long.parseLong(value);
					if (name.equals("aggregatePerformanceDataStatus")) aggregatePerformanceDataStatus = Integer.parseInt(value);
					if (name.equals("aggregatedExecAgentIds")) {
						// Replaced rather than appended to, so the list in the file overrides the
						// current one.
						aggregatedExecAgentIds = new Vector();
						StringTokenizer st = new StringTokenizer(value, ",");
						while (st.hasMoreTokens()) aggregatedExecAgentIds.addElement(Long.valueOf(st.nextToken().trim()));
					}
				}
				line = in.readLine();
			}
		} finally {
			in.close();
		}
	}

	public void writeObject(DataOutputStream out) throws IOException {
		out.writeInt(status);
		out.writeLong(timestamp);
		out.writeInt(aggregatePerformanceDataStatus);
		// The Vector of Long is unboxed into a long[] for ObjectTransfer.
		long[] ids = new long[aggregatedExecAgentIds.size()];
		for (int i = 0; i < ids.length; i++) ids[i] = ((Long) aggregatedExecAgentIds.elementAt(i)).longValue();
		ObjectTransfer.writeObjectLongArray(out, ids);
	}

	public void readObject(DataInputStream in) throws IOException {
		status = in.readInt();
		timestamp = in.readLong();
		aggregatePerformanceDataStatus = in.readInt();
		long[] ids = ObjectTransfer.readObjectLongArray(in);
		aggregatedExecAgentIds = new Vector();
		// The null check makes a null array read back as an empty list.
		for (int i = 0; ids != null && i < ids.length; i++) aggregatedExecAgentIds.addElement(Long.valueOf(ids[i]));
	}
}
