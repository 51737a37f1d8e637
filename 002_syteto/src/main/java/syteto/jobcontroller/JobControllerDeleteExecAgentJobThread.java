/*
 * Because it runs as a Thread, deletions on several exec agents can proceed side by side; a new
 * ExecAgentNetCmd is built from the stored connect data, and any failure is only printed, never
 * passed back.
 */
package syteto.jobcontroller;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentNetCmd;

/**
 * Deletes the job of one exec agent of a cluster job on that exec agent.
 */
public class JobControllerDeleteExecAgentJobThread extends Thread {
	private ExecAgentJobStartStatus execAgentJobStartStatus = null;
	private ExecAgentConnectDataItem execAgentConnectDataItem = null;

	public JobControllerDeleteExecAgentJobThread(ExecAgentJobStartStatus execAgentJobStartStatus, ExecAgentConnectDataItem execAgentConnectDataItem) {
		this.execAgentJobStartStatus = execAgentJobStartStatus;
		this.execAgentConnectDataItem = execAgentConnectDataItem;
	}

	public void run() {
		try {
			new ExecAgentNetCmd(execAgentConnectDataItem).deleteJob(execAgentJobStartStatus.getExecAgentJobId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
