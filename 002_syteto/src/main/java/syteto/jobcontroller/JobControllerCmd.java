/*
 * Every request starts with an int command code, usually followed by the cluster job id, and is
 * flushed before the reply is read so that the server has the whole request while this side waits.
 * Replies take three shapes: a boolean presence flag then an object (null when the flag is false),
 * a non-negative count then that many objects, or a lone int that most void calls read and drop.
 * Each method reads its reply in full, since a reply left partly unread would misalign any later
 * read on the same stream.
 */
package syteto.jobcontroller;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.proxysniffer.ObjectTransfer;
import syteto.webadmininterface.PopupClusterStartSplitDefinition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The client side of the job controller's protocol (JobControllerClientThread): each method
 * writes one command and its arguments, flushes, and reads the reply from the given streams.
 * JobControllerNetCmd opens a connection for each call.
 */
public class JobControllerCmd {

	/**
	 * Command 1 writes the job, the cluster data and the agent list in this order, which the
	 * server must read in the same order; the int reply is returned unchanged.
	 */
	protected int transmitJobRequest(DataOutputStream dout, DataInputStream din, ClusterJob clusterJob, ExecAgentClusterData execAgentClusterData, ExecAgentConnectDataList execAgentConnectDataList) throws IOException {
		dout.writeInt(1);
		clusterJob.writeObject(dout);
		execAgentClusterData.writeObject(dout);
		execAgentConnectDataList.writeObject(dout);
		dout.flush();
		return din.readInt();
	}

	/**
	 * Command 2; a false flag means the server sends no input file, and null is returned.
	 */
	protected ClusterJobInputFile getJobInputFile(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 2, clusterJobId);
		if (!din.readBoolean()) return null;
		ClusterJobInputFile result = new ClusterJobInputFile();
		result.readObject(din);
		return result;
	}

	/**
	 * Command 3; the string array follows only when the flag is true, otherwise the result is
	 * null.
	 */
	protected String[] getJobFileZiplist(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 3, clusterJobId);
		if (!din.readBoolean()) return null;
		return ObjectTransfer.readObjectStringArray(din);
	}

	/**
	 * The server takes the two strings as the input file's name (relative to the job directory)
	 * and the comment tag of its lines.
	 */
	protected SplitInputFile splitInputFileVirtual(DataOutputStream dout, DataInputStream din, int clusterJobId, String inputFileName, String splitCommentTag) throws IOException {
		// Command 4 can't go through sendCommand, because the two strings must follow the job id
		// before the flush.
		dout.writeInt(4);
		dout.writeInt(clusterJobId);
		ObjectTransfer.writeObjectString(dout, inputFileName);
		ObjectTransfer.writeObjectString(dout, splitCommentTag);
		dout.flush();
		if (!din.readBoolean()) return null;
		SplitInputFile result = new SplitInputFile();
		result.readObject(din);
		return result;
	}

	/**
	 * Command 10 is the reading counterpart of setClusterData (11) and yields null when the server
	 * sends false.
	 */
	protected ExecAgentClusterData getClusterData(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 10, clusterJobId);
		if (!din.readBoolean()) return null;
		ExecAgentClusterData result = new ExecAgentClusterData();
		result.readObject(din);
		return result;
	}

	protected void setClusterData(DataOutputStream dout, DataInputStream din, int clusterJobId, ExecAgentClusterData execAgentClusterData) throws IOException {
		dout.writeInt(11);
		dout.writeInt(clusterJobId);
		execAgentClusterData.writeObject(dout);
		dout.flush();
		// The int reply is read only to wait until the server has answered; its value is dropped.
		din.readInt();
	}

	/**
	 * Command 12; null when the flag is false.
	 */
	protected ExecAgentConnectDataList getExecAgentList(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 12, clusterJobId);
		if (!din.readBoolean()) return null;
		ExecAgentConnectDataList result = new ExecAgentConnectDataList();
		result.readObject(din);
		return result;
	}

	/**
	 * Commands 13 to 16 each get back a single int acknowledgement, which is read and discarded so
	 * that the call returns only after the server has answered.
	 */
	protected void createExecAgentSubdirectories(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 13, clusterJobId);
		din.readInt();
	}

	protected void createExecAgentJobInput(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 14, clusterJobId);
		din.readInt();
	}

	/**
	 * Command 15 differs from 13, 14 and 16 in sending a payload: the split definition follows the
	 * job id.
	 */
	protected void createExecAgentJobFile(DataOutputStream dout, DataInputStream din, int clusterJobId, PopupClusterStartSplitDefinition splitDefinition) throws IOException {
		dout.writeInt(15);
		dout.writeInt(clusterJobId);
		splitDefinition.writeObject(dout);
		dout.flush();
		din.readInt();
	}

	protected void startExecAgentJobs(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 16, clusterJobId);
		din.readInt();
	}

	/**
	 * Command 17 replies with a count and then one status per entry; since readCount rejects
	 * negative counts, a count of 0 gives an empty array, never null.
	 */
	protected ExecAgentJobStartStatus[] getExecAgentJobsStartStatus(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 17, clusterJobId);
		ExecAgentJobStartStatus[] result = new ExecAgentJobStartStatus[readCount(din)];
		for (int i = 0; i < result.length; i++) {
			result[i] = new ExecAgentJobStartStatus();
			result[i].readObject(din);
		}
		return result;
	}

	/**
	 * Command 18 writes the 64-bit exec agent id after the int job id and returns the int reply as
	 * is.
	 */
	protected int getExecAgentJobId(DataOutputStream dout, DataInputStream din, int clusterJobId, long execAgentId) throws IOException {
		dout.writeInt(18);
		dout.writeInt(clusterJobId);
		dout.writeLong(execAgentId);
		dout.flush();
		return din.readInt();
	}

	/**
	 * Command 19 has no presence flag: a status object always follows, so the result is never
	 * null.
	 */
	protected ClusterJobStatus getClusterJobStatus(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 19, clusterJobId);
		ClusterJobStatus result = new ClusterJobStatus();
		result.readObject(din);
		return result;
	}

	/**
	 * @param filterClusterId the cluster whose jobs are listed, -1 for all jobs
	 */
	protected ClusterJobListItem[] getClusterJobsList(DataOutputStream dout, DataInputStream din, long filterClusterId) throws IOException {
		// Command 20 sends no job id, only the long filter, which is why sendCommand isn't used.
		dout.writeInt(20);
		dout.writeLong(filterClusterId);
		dout.flush();
		ClusterJobListItem[] result = new ClusterJobListItem[readCount(din)];
		for (int i = 0; i < result.length; i++) {
			result[i] = new ClusterJobListItem();
			result[i].readObject(din);
		}
		return result;
	}

	/**
	 * Command 21 is answered with a bare boolean, returned unchanged.
	 */
	protected boolean checkExecAgentKeepAlive(DataOutputStream dout, DataInputStream din, int clusterJobId, long execAgentId) throws IOException {
		dout.writeInt(21);
		dout.writeInt(clusterJobId);
		dout.writeLong(execAgentId);
		dout.flush();
		return din.readBoolean();
	}

	/**
	 * Command 22 replies in the same shape as 17: a count, then that many items.
	 */
	protected ExecAgentKeepAliveItem[] checkClusterExecAgentsKeepAlive(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 22, clusterJobId);
		ExecAgentKeepAliveItem[] result = new ExecAgentKeepAliveItem[readCount(din)];
		for (int i = 0; i < result.length; i++) {
			result[i] = new ExecAgentKeepAliveItem();
			result[i].readObject(din);
		}
		return result;
	}

	/**
	 * Commands 25 and 26 differ only in the code sent; both wait for an int acknowledgement.
	 */
	protected void abortClusterJob(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 25, clusterJobId);
		din.readInt();
	}

	protected void abortClusterJobImmediately(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 26, clusterJobId);
		din.readInt();
	}

	protected void deleteClusterJob(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 27, clusterJobId);
		din.readInt();
	}

	/**
	 * Command 28 has no arguments, so only the code is written before the flush.
	 */
	protected void cleanupOldCompletedJobs(DataOutputStream dout, DataInputStream din) throws IOException {
		dout.writeInt(28);
		dout.flush();
		din.readInt();
	}

	/**
	 * Command 30; the int reply is only awaited.
	 */
	protected void doJobPerformanceDataAggregate(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 30, clusterJobId);
		din.readInt();
	}

	/**
	 * Commands 40, 41 and 42 share one reply shape, read by readFileItems; 42 also sends the exec
	 * agent id.
	 */
	protected ClusterJobFileItem[] getJobDirectoryLookup(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 40, clusterJobId);
		return readFileItems(din);
	}

	protected ClusterJobFileItem[] getJobClusterSubdirectoryLookup(DataOutputStream dout, DataInputStream din, int clusterJobId) throws IOException {
		sendCommand(dout, 41, clusterJobId);
		return readFileItems(din);
	}

	protected ClusterJobFileItem[] getJobExecAgentSubdirectoryLookup(DataOutputStream dout, DataInputStream din, int clusterJobId, long execAgentId) throws IOException {
		dout.writeInt(42);
		dout.writeInt(clusterJobId);
		dout.writeLong(execAgentId);
		dout.flush();
		return readFileItems(din);
	}

	/**
	 * @param directoryType 1 the job directory, 2 its cluster subdirectory, 3 the exec agent's subdirectory
	 */
	protected String getJobDirectoryName(DataOutputStream dout, DataInputStream din, int clusterJobId, int directoryType, long execAgentId) throws IOException {
		// The exec agent id is written for every directory type, so the request always has the
		// same layout: int code, int job id, int type, long agent id.
		dout.writeInt(43);
		dout.writeInt(clusterJobId);
		dout.writeInt(directoryType);
		dout.writeLong(execAgentId);
		dout.flush();
		return ObjectTransfer.readObjectString(din);
	}

	/**
	 * @return the file's content, or null if it can't be read or lies outside the directory
	 */
	protected byte[] acquireJobFile(DataOutputStream dout, DataInputStream din, int clusterJobId, int directoryType, long execAgentId, String filename) throws IOException {
		// The request has the same layout as command 43 with the file name appended; the reply is
		// read as one byte array.
		dout.writeInt(44);
		dout.writeInt(clusterJobId);
		dout.writeInt(directoryType);
		dout.writeLong(execAgentId);
		ObjectTransfer.writeObjectString(dout, filename);
		dout.flush();
		return ObjectTransfer.readObjectByteArray(din);
	}

	/**
	 * Writes the common request of two ints, code then job id, and flushes; for example
	 * sendCommand(dout, 19, 7) sends the ints 19 and 7.
	 */
	private static void sendCommand(DataOutputStream dout, int cmd, int clusterJobId) throws IOException {
		dout.writeInt(cmd);
		dout.writeInt(clusterJobId);
		dout.flush();
	}

	/**
	 * Guards every array allocation: a negative count would otherwise end in
	 * NegativeArraySizeException rather than the IOException the callers declare. A count of 0
	 * passes and gives an empty array.
	 */
	private static int readCount(DataInputStream din) throws IOException {
		int count = din.readInt();
		if (count < 0) throw new IOException("invalid count: " + count);
		return count;
	}

	/**
	 * Each item reads itself from the stream in turn, so the items must be read in full and in
	 * order.
	 */
	private static ClusterJobFileItem[] readFileItems(DataInputStream din) throws IOException {
		ClusterJobFileItem[] result = new ClusterJobFileItem[readCount(din)];
		for (int i = 0; i < result.length; i++) {
			result[i] = new ClusterJobFileItem();
			result[i].readObject(din);
		}
		return result;
	}
}
