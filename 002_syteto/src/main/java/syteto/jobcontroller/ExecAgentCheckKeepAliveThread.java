package syteto.jobcontroller;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentNetCmd;

/**
 * Checks whether one exec agent answers (asks it for its system time).
 */
public class ExecAgentCheckKeepAliveThread extends Thread {
	private ExecAgentConnectDataItem execAgentConnectDataItem = null;
	/**
	 * volatile because run() sets it on this thread while another thread reads it.
	 */
	private volatile boolean alive = false;

	public ExecAgentCheckKeepAliveThread(ExecAgentConnectDataItem execAgentConnectDataItem) {
		this.execAgentConnectDataItem = execAgentConnectDataItem;
	}

	public void run() {
		// Without connect data the agent stays not alive, and its id reads as -1.
		if (execAgentConnectDataItem == null) return;
		try {
			// Any exception from this call counts as not alive.
			new ExecAgentNetCmd(execAgentConnectDataItem).getSystemTime();
			alive = true;
		} catch (Exception e) {
			alive = false;
		}
	}

	/**
	 * Read after the thread has been joined.
	 */
	public ExecAgentKeepAliveItem getExecAgentKeepAliveItem() {
		long execAgentId = (execAgentConnectDataItem == null) ? -1L : execAgentConnectDataItem.getId();
		return new ExecAgentKeepAliveItem(execAgentId, alive);
	}
}
