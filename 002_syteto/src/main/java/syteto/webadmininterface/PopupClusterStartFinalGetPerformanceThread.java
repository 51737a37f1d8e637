/*
 * Fetches one exec agent's performance snapshot for a job on its own thread, so several agents can
 * be queried in parallel. The result field starts as an empty performance object and is replaced
 * only by a non-null snapshot, so the getter never returns null.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.execagent.ExecAgentPerformanceData;

public class PopupClusterStartFinalGetPerformanceThread extends Thread {

	private ExecAgentConnectDataItem execAgentConnectDataItem = null;
	private int execAgentJobId = -1;
	/**
	 * Volatile so that a thread reading the result after run sees the snapshot that run assigned.
	 */
	private volatile ExecAgentPerformanceData result = new ExecAgentPerformanceData();

	
	public PopupClusterStartFinalGetPerformanceThread(ExecAgentConnectDataItem execAgentConnectDataItem, int execAgentJobId) {		
		this.execAgentConnectDataItem = execAgentConnectDataItem;
		this.execAgentJobId = execAgentJobId;
	}

	
	public int getExecAgentJobId() {
		return execAgentJobId;
	}


	public long getExecAgentId() {
		return execAgentConnectDataItem.getId();
	}


	public ExecAgentPerformanceData getExecAgentPerformanceData() {
		return result;
	}


	@Override
	public void run() {
		try {
			// get snapshot
			ExecAgentPerformanceData execAgentPerformanceData = new ExecAgentNetCmd(execAgentConnectDataItem).getJobPerformanceSnapshot(execAgentJobId);

			if (execAgentPerformanceData != null) {
				result = execAgentPerformanceData;
			}
		} catch (Exception e) {
			// On failure the default empty performance data stays as the result.
			e.printStackTrace();
		}
	}

}
