/*
 * Records how one exec agent's part of a cluster job started. It persists the same eight fields
 * two ways: as name=value lines in a text file and as a binary record on a data stream. The full
 * constructor derives the final status from the started flag, and setFinalStatus moves it on
 * later. Each read method overwrites the fields in place.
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

/**
 * How the job of one exec agent of a cluster job was started, kept in its execAgentStart.out:
 * the exec agent, its clock offset (delta, milliseconds the agent is ahead), its users, the
 * exec agent's job id and the start exception, if any. The final status is 2 when the start
 * failed, 3 while the job runs and 4 once it has finished.
 */
public class ExecAgentJobStartStatus {
	public static final int FINAL_STATUS_UNKNOWN = -1;
	public static final int FINAL_STATUS_START_FAILED = 2;
	public static final int FINAL_STATUS_RUNNING = 3;
	public static final int FINAL_STATUS_FINISHED = 4;

	private long execAgentId = -1;
	private String execAgentDescription = "";
	/**
	 * The value is in milliseconds and is stored and transferred as given; this class does no
	 * arithmetic with it.
	 */
	private long delta = 0;
	private int concurrentUsers = 0;
	private int execAgentJobId = -1;
	private boolean started = false;
	private String startExceptionMessage = null;
	private int finalStatus = FINAL_STATUS_UNKNOWN;

	public ExecAgentJobStartStatus() {
	}

	public ExecAgentJobStartStatus(long execAgentId, String execAgentDescription, long delta, int concurrentUsers, int execAgentJobId, boolean started, Exception startException) {
		this.execAgentId = execAgentId;
		// A null description becomes an empty string, so the text file never holds 'null' for it.
		this.execAgentDescription = (execAgentDescription == null) ? "" : execAgentDescription;
		this.delta = delta;
		this.concurrentUsers = concurrentUsers;
		this.execAgentJobId = execAgentJobId;
		this.started = started;
		// Only the exception's toString text is kept, so its type and message survive but its
		// stack trace does not.
		if (startException != null) startExceptionMessage = startException.toString();
		// A started flag of true gives FINAL_STATUS_RUNNING and false gives
		// FINAL_STATUS_START_FAILED. FINAL_STATUS_UNKNOWN stays only on an object made without
		// arguments, until something sets the status.
		finalStatus = started ? FINAL_STATUS_RUNNING : FINAL_STATUS_START_FAILED;
	}

	public long getExecAgentId() {
		return execAgentId;
	}

	public String getExecAgentDescription() {
		return execAgentDescription;
	}

	public long getDelta() {
		return delta;
	}

	public int getExecAgentJobId() {
		return execAgentJobId;
	}

	public String getStartExceptionMessage() {
		return startExceptionMessage;
	}

	public int getFinalStatus() {
		return finalStatus;
	}

	public void setFinalStatus(int finalStatus) {
		this.finalStatus = finalStatus;
	}

	public static String finalStatusToString(int finalStatus) {
		switch (finalStatus) {
			case FINAL_STATUS_START_FAILED:
				return "start failed";
			case FINAL_STATUS_RUNNING:
				return "running";
			case FINAL_STATUS_FINISHED:
				return "finished";
		}
		return "unknown";
	}

	public void writeToTextFile(String fileName) throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
		try {
			out.write("execAgentId=" + execAgentId + "\r\n");
			out.write("execAgentDescription=" + execAgentDescription + "\r\n");
			out.write("delta=" + delta + "\r\n");
			out.write("concurrentUsers=" + concurrentUsers + "\r\n");
			out.write("execAgentJobId=" + execAgentJobId + "\r\n");
			out.write("started=" + started + "\r\n");
			// Line breaks in the message become spaces so it stays on one line, which
			// readFromTextFile needs because it reads one value per line. The whole line is left
			// out when there is no message.
			if (startExceptionMessage != null) out.write("startException=" + startExceptionMessage.replace('\r', ' ').replace('\n', ' ') + "\r\n");
			out.write("finalStatus=" + finalStatus + "\r\n");
		} finally {
			out.close();
		}
	}

	/**
	 * Fields whose key is missing from the file keep their current values. A malformed number
	 * throws NumberFormatException, and the finally block closes the reader.
	 */
	public void readFromTextFile(String fileName) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		try {
			String line = in.readLine();
			while (line != null) {
				int i = line.indexOf("=");
				if (i > 0) {
					// Names are compared untrimmed, so a line must start with the exact name.
					// Numeric and boolean values are trimmed before parsing.
					String name = line.substring(0, i);
					String value = line.substring(i + 1);
					if (name.equals("execAgentId")) execAgentId = Long.parseLong(value.trim());
					// The description and the exception text are kept as read, spaces included.
					if (name.equals("execAgentDescription")) execAgentDescription = value;
					if (name.equals("delta")) delta = Long.parseLong(value.trim());
					if (name.equals("concurrentUsers")) concurrentUsers = Integer.parseInt(value.trim());
					if (name.equals("execAgentJobId")) execAgentJobId = Integer.parseInt(value.trim());
					// Any value other than 'true', in any case, reads as false.
					if (name.equals("started")) started = value.trim().equalsIgnoreCase("true");
					if (name.equals("startException")) startExceptionMessage = value;
					if (name.equals("finalStatus")) finalStatus = Integer.parseInt(value.trim());
				}
				line = in.readLine();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The field order here must stay the same as in readObject.
	 */
	public void writeObject(DataOutputStream out) throws IOException {
		out.writeLong(execAgentId);
		ObjectTransfer.writeObjectString(out, execAgentDescription);
		out.writeLong(delta);
		out.writeInt(concurrentUsers);
		out.writeInt(execAgentJobId);
		out.writeBoolean(started);
		ObjectTransfer.writeObjectString(out, startExceptionMessage);
		out.writeInt(finalStatus);
	}

	public void readObject(DataInputStream in) throws IOException {
		execAgentId = in.readLong();
		execAgentDescription = ObjectTransfer.readObjectString(in);
		delta = in.readLong();
		concurrentUsers = in.readInt();
		execAgentJobId = in.readInt();
		started = in.readBoolean();
		startExceptionMessage = ObjectTransfer.readObjectString(in);
		finalStatus = in.readInt();
	}
}
