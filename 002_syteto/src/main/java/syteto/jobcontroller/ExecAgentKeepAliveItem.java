/*
 * Pairs an exec agent id with whether that agent answered a keep-alive check, and carries the pair
 * over a data stream. Its static helpers search an array of such results.
 */
package syteto.jobcontroller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The result of a keep-alive check of one exec agent of a cluster.
 */
public class ExecAgentKeepAliveItem {
	private long execAgentId = -1;
	private boolean alive = false;

	public ExecAgentKeepAliveItem() {
	}

	public ExecAgentKeepAliveItem(long execAgentId, boolean alive) {
		this.execAgentId = execAgentId;
		this.alive = alive;
	}

	public long getExecAgentId() {
		return execAgentId;
	}

	public boolean isAlive() {
		return alive;
	}

	/**
	 * A member without users needs no live exec agent; any other needs a live item.
	 */
	public static boolean isAlive(ExecAgentKeepAliveItem[] items, long execAgentId, int concurrentUsers) {
		// Example: with 0 concurrent users the result is true even when the agent is absent from
		// items. With 5 users the result is the alive flag of the first item whose id matches.
		if (concurrentUsers <= 0) return true;
		for (int i = 0; i < items.length; i++) {
			if (items[i].getExecAgentId() == execAgentId) return items[i].isAlive();
		}
		// An agent with no item counts as not alive.
		return false;
	}

	/**
	 * Returns a new array of the items that are not alive, in their original order; it is empty
	 * when all are alive.
	 */
	public static ExecAgentKeepAliveItem[] getInactiveItems(ExecAgentKeepAliveItem[] items) {
		Vector v = new Vector();
		for (int i = 0; i < items.length; i++) {
			if (!items[i].isAlive()) v.addElement(items[i]);
		}
		ExecAgentKeepAliveItem[] inactive = new ExecAgentKeepAliveItem[v.size()];
		v.copyInto(inactive);
		return inactive;
	}

	public void writeObject(DataOutputStream out) throws IOException {
		out.writeLong(execAgentId);
		out.writeBoolean(alive);
	}

	public void readObject(DataInputStream in) throws IOException {
		execAgentId = in.readLong();
		alive = in.readBoolean();
	}
}
