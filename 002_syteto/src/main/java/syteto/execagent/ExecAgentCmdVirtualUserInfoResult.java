/*
 * Holds a count of running virtual users and a maximum of concurrent ones, and moves them over
 * data streams as two ints, running first. writeObject and readObject must keep that same order.
 */
package syteto.execagent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ExecAgentCmdVirtualUserInfoResult {
	private int runningVirtualUsers = 0;
	private int maxConcurrentVirtualUsers = 0;
	
	public ExecAgentCmdVirtualUserInfoResult() {
	}
	
	public ExecAgentCmdVirtualUserInfoResult(int running, int max) {
		runningVirtualUsers = running;
		maxConcurrentVirtualUsers = max;
	}
	
	public int getRunningVirtualUsers() {
		return runningVirtualUsers;
	}

	public int getMaxConcurrentVirtualUsers() {
		return maxConcurrentVirtualUsers;
	}

	public void writeObject(DataOutputStream output) throws IOException {
		output.writeInt(runningVirtualUsers);
		output.writeInt(maxConcurrentVirtualUsers);
	}
	
	/**
	 * Overwrites both fields in place, which is how ExecAgentCmd.getVirtualUserInfo fills a fresh
	 * default instance.
	 */
	public void readObject(DataInputStream input) throws IOException {
		runningVirtualUsers = input.readInt();
		maxConcurrentVirtualUsers = input.readInt();
	}
}
