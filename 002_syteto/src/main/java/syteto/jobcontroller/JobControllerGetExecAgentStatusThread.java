package syteto.jobcontroller;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentJob;
import syteto.execagent.ExecAgentNetCmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Gets the start status of one exec agent's job of a cluster job (execAgentStart.out). While the
 * job runs (final status 3), the exec agent is asked whether it has completed; then the final
 * status becomes 4 and is written back. Without execAgentStart.out (the start is still under way)
 * the final status is unknown (-1).
 */
public class JobControllerGetExecAgentStatusThread extends Thread {
	private int clusterJobId = -1;
	private long execAgentId = -1;
	/**
	 * volatile so the thread that joins this one sees the last value written.
	 */
	private volatile ExecAgentJobStartStatus jobStatus = null;

	public JobControllerGetExecAgentStatusThread(int clusterJobId, long execAgentId) {
		this.clusterJobId = clusterJobId;
		this.execAgentId = execAgentId;
	}

	public void run() {
		String statusFileName = JobControllerClientThread.getExecAgentJobStartStatusFileName(clusterJobId, execAgentId);
		// The status file doesn't exist yet, so an unknown status is reported without contacting
		// the exec agent.
		if (!new File(statusFileName).exists()) {
			ExecAgentJobStartStatus pending = new ExecAgentJobStartStatus(execAgentId, "", 0, 0, -1, false, null);
			pending.setFinalStatus(ExecAgentJobStartStatus.FINAL_STATUS_UNKNOWN);
			jobStatus = pending;
			return;
		}

		BufferedReader in = null;
		try {
			ExecAgentJobStartStatus status = JobControllerClientThread.getExecAgentJobStartStatus(clusterJobId, execAgentId);
			// The status from the file is published before the exec agent is queried. If that
			// query fails, callers still get this status and not the failure placeholder.
			jobStatus = status;
			// Only a running job is checked with the exec agent; any other final status is already
			// settled.
			if (status.getFinalStatus() != ExecAgentJobStartStatus.FINAL_STATUS_RUNNING) return;

			in = new BufferedReader(new FileReader(JobControllerClientThread.getExecAgentSubdir(clusterJobId, execAgentId) + JobController.FILE_SEPARATOR + "execAgent.dat"));
			ExecAgentConnectDataItem cdi = ExecAgentConnectDataItem.readFromTextFile(in);
			in.close();
			in = null;

			int execAgentJobStatus = new ExecAgentNetCmd(cdi).getJobStatus(status.getExecAgentJobId());
			// The file is rewritten only when the job has completed, so later calls no longer
			// query the exec agent.
			if (execAgentJobStatus == ExecAgentJob.JOB_STATUS_COMPLETED) {
				status.setFinalStatus(ExecAgentJobStartStatus.FINAL_STATUS_FINISHED);
				status.writeToTextFile(statusFileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (in != null) try { in.close(); } catch (Exception ee) {}
			// Replaces the status only if the file itself could not be read. The exception is kept
			// in the placeholder.
			if (jobStatus == null) {
				ExecAgentJobStartStatus failed = new ExecAgentJobStartStatus(execAgentId, "", 0, 0, -1, false, e);
				failed.setFinalStatus(ExecAgentJobStartStatus.FINAL_STATUS_UNKNOWN);
				jobStatus = failed;
			}
		}
	}

	/**
	 * Read after the thread has been joined.
	 */
	public ExecAgentJobStartStatus getJobStatus() {
		return jobStatus;
	}
}
