/*
 * Sends a real-time comment to the exec agents of a running cluster job in the background, then
 * records the result in the shared performance table. run asks the job controller for the agents'
 * start status, the cluster job status and the agent connect list. It sends the comment to each
 * running agent and stores either the comment or a failure note under the job's performance-set
 * key.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.execagent.ExecAgentNetCmd;
import syteto.jobcontroller.ClusterJobStatus;
import syteto.jobcontroller.ExecAgentJobStartStatus;
import syteto.jobcontroller.JobControllerNetCmd;
import syteto.proxysniffer.ProxySnifferSettings;

public class PopupClusterStartFinalWebletThread extends Thread {

	private int clusterJobId = -1;
	private String realTimeComment = null;
	
	
	public PopupClusterStartFinalWebletThread(int clusterJobId, String realTimeComment) {
		this.clusterJobId = clusterJobId;
		// Keeps its own copy of the comment text for use after the request is done.
		this.realTimeComment = new String(realTimeComment);
	}

	
	public void run() {
		try {
			// create net command interface
			JobControllerNetCmd jobControllerNetCmd = new JobControllerNetCmd();
			
			// fetch start-status
			ExecAgentJobStartStatus[] execAgentJobStartStatus = jobControllerNetCmd.getExecAgentJobsStartStatus(clusterJobId);
			ClusterJobStatus clusterJobStatus = jobControllerNetCmd.getClusterJobStatus(clusterJobId);
			ExecAgentConnectDataList execAgentConnectDataList = jobControllerNetCmd.getExecAgentList(clusterJobId);				
			
			// send real-time comment to ExecAgent, set timestamp of comment
			boolean realTimeCommentAdded = false;
			
			// Comments are sent only while the cluster job is started. The uptime is the
			// milliseconds since the status timestamp; a job started 90 s ago gets an uptime of
			// 90000.
			if (clusterJobStatus.getStatus()==ClusterJobStatus.STATUS_STARTED) {
				long uptime = System.currentTimeMillis() - clusterJobStatus.getTimestamp();
				
				for (int i=0; i<execAgentJobStartStatus.length; i++) {
					// Only agents whose final status is running receive the comment; the agent's
					// connect data is looked up by its exec agent ID.
					if (execAgentJobStartStatus[i].getFinalStatus()==ExecAgentJobStartStatus.FINAL_STATUS_RUNNING) {
						ExecAgentConnectDataItem item = execAgentConnectDataList.getDataItem(execAgentJobStartStatus[i].getExecAgentId());
						// send real-time comment
						int eaJobId = execAgentJobStartStatus[i].getExecAgentJobId();
						ExecAgentNetCmd execAgentNetCmd = new ExecAgentNetCmd(item);
						// A single successful agent is enough for the comment to count as added.
						if (execAgentNetCmd.addRealTimeComment(eaJobId, uptime, realTimeComment)) {
							realTimeCommentAdded = true;
						}
					}
				}
			}
			
			// store the comment, or a failure note, in the performance set
			String performSetKey = WebAdmin.clusterJobPerformanceTable.getPerformanceSetKey(clusterJobId, ProxySnifferSettings.jobControllerHost);
			// The failure note is stored when the job is not started, no agent is running, or
			// every send fails.
			if (realTimeCommentAdded) {
				WebAdmin.clusterJobPerformanceTable.putRealTimeComment(performSetKey, realTimeComment);
			} else {
				WebAdmin.clusterJobPerformanceTable.putRealTimeComment(performSetKey, "[!! comment not added]");
			}
		} catch(Exception e) {
			// Any exception ends the thread after printing its trace, and then nothing is stored
			// in the performance table.
			e.printStackTrace();
		}
	}

}
