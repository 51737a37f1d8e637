/*
 * Attaches one real-time comment to a job in the background. It asks the exec agent for a
 * performance snapshot, sends the comment together with the snapshot's offset from test start, and
 * records either the comment or a failure marker in WebAdmin.jobPerformanceTable under the given
 * key.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.execagent.ExecAgentPerformanceData;

/**
 * class PopupDirectoryNavigatorDisplayLoadTestWebletThread
 * - adds realTime comment to ExecAgent and jobPerformanceTable
 */
public class PopupDirectoryNavigatorDisplayLoadTestWebletThread extends Thread {
	long execAgentId = -1L;
	int jobId = -1;
	String jobPerformanceKey = null;
	String realTimeComment = null;

public PopupDirectoryNavigatorDisplayLoadTestWebletThread(
		long execAgentId,
		int jobId,
		String jobPerformanceKey,
		String realTimeComment
		) {
	this.execAgentId = execAgentId;
	this.jobId = jobId;
	// new String throws on null, so the key and comment must both be non-null; otherwise
	// construction fails on the calling thread.
	this.jobPerformanceKey = new String(jobPerformanceKey);
	this.realTimeComment = new String(realTimeComment);
}


public void run() {
	// put realTimeComment into ExecAgent
	ExecAgentConnectDataItem execAgentConnectDataItem = WebAdmin.getExecAgentConnectDataList().getDataItem(execAgentId);
	ExecAgentNetCmd execAgentNetCmd = new ExecAgentNetCmd(execAgentConnectDataItem);
	boolean commentAdded = false;
	try {
		ExecAgentPerformanceData execAgentPerformanceData = execAgentNetCmd.getJobPerformanceSnapshot(jobId);
		if (execAgentPerformanceData != null) {
			// The offset is in the snapshot's own time units, e.g. a time stamp of 5000 with a
			// test start of 2000 gives 3000. Zero or a negative offset skips the comment.
			long timeStamp = execAgentPerformanceData.getTimeStamp() - execAgentPerformanceData.getTestStartDate();
			// only add the comment when the snapshot lies after the test start
			if (timeStamp > 0) {
				commentAdded = execAgentNetCmd.addRealTimeComment(jobId, timeStamp, realTimeComment);
				if (commentAdded) {
					WebAdmin.jobPerformanceTable.putRealTimeComment(jobPerformanceKey, realTimeComment);
				}
			}
		}
	} catch (Exception e) {commentAdded = false;}
	
	// The marker is written on every failing path: no snapshot, an offset that is not positive,
	// the agent refusing the comment, or any exception.
	if (!commentAdded) { // comment NOT added
		try {
			WebAdmin.jobPerformanceTable.putRealTimeComment(jobPerformanceKey, "[!! comment not added]");
		} catch (Exception e2) {}
	}
}

}
