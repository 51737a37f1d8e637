/*
 * Runs on its own thread to ask one exec agent to abort the job whose id the start status records,
 * then logs whether the agent reported it aborted.
 */
package syteto.jobcontroller;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.proxysniffer.Stdout;

/**
 * Aborts the job of one exec agent of a cluster job.
 */
public class JobControllerAbortExecAgentJobThread extends Thread {
	private ExecAgentJobStartStatus execAgentJobStartStatus = null;
	private ExecAgentConnectDataItem execAgentConnectDataItem = null;

	public JobControllerAbortExecAgentJobThread(ExecAgentJobStartStatus execAgentJobStartStatus, ExecAgentConnectDataItem execAgentConnectDataItem) {
		this.execAgentJobStartStatus = execAgentJobStartStatus;
		this.execAgentConnectDataItem = execAgentConnectDataItem;
	}

	public void run() {
		try {
			// The agent is reached through the given connect data, and the job is named by the
			// exec agent's own job id, not the cluster job id.
			boolean aborted = new ExecAgentNetCmd(execAgentConnectDataItem).abortRunningJob(execAgentJobStartStatus.getExecAgentJobId());
			Stdout.log("exec agent job " + execAgentJobStartStatus.getExecAgentJobId() + " on '" + execAgentConnectDataItem.getDescription() + "' aborted: " + aborted);
		} catch (Exception e) {
			// Failures are printed rather than rethrown, so the thread simply ends.
			e.printStackTrace();
		}
	}
}
