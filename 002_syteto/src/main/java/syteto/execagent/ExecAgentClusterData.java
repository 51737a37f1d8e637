package syteto.execagent;

import syteto.proxysniffer.ObjectTransfer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 ** A cluster of exec agents: its id, its name and its members. A cluster job
 ** shares its users among the members in proportion to their load factors.
 ** The text form is one &lt;ExecAgentCluster&gt; block with a &lt;Member&gt;
 ** block per member (cluster.dat of a cluster job, the web admin's cluster list).
 **/
public class ExecAgentClusterData {
	private long clusterId = -1L;
	private String clusterName = "";
	private Vector members = new Vector();

	public ExecAgentClusterData() { }

	public ExecAgentClusterData(long clusterId, String clusterName) {
		this.clusterId = clusterId;
		this.clusterName = clusterName;
	}

	public long getClusterId() {
		return clusterId;
	}

	public String getClusterName() {
		return clusterName;
	}

	public ExecAgentClusterDataMember[] getMembers() {
		ExecAgentClusterDataMember[] list = new ExecAgentClusterDataMember[members.size()];
		members.copyInto(list);
		return list;
	}

	/**
	 ** @return the member of this exec agent, or null
	 */
	public ExecAgentClusterDataMember getMember(long execAgentId) {
		for (int i = 0; i < members.size(); i++) {
			ExecAgentClusterDataMember member = (ExecAgentClusterDataMember) members.elementAt(i);
			if (member.getExecAgentId() == execAgentId) return member;
		}
		return null;
	}

	public boolean isMember(long execAgentId) {
		return getMember(execAgentId) != null;
	}

	/**
	 ** Adds the member; an exec agent that is already a member is not added twice.
	 */
	public void addMember(ExecAgentClusterDataMember member) {
		// The duplicate check comes first, so neither the existing member nor the one passed in is
		// changed.
		if (isMember(member.getExecAgentId())) return;
		// This binds the member to this cluster's id.
		member.setClusterId(clusterId);
		members.addElement(member);
	}

	public void removeMember(long execAgentId) {
		ExecAgentClusterDataMember member = getMember(execAgentId);
		if (member != null) members.removeElement(member);
	}

	public void updateConcurrentUsers(long execAgentId, int concurrentUsers) {
		ExecAgentClusterDataMember member = getMember(execAgentId);
		if (member != null) member.setConcurrentUsers(concurrentUsers);
	}

	public float getMembersLoadFactorSum() {
		float sum = 0f;
		for (int i = 0; i < members.size(); i++) {
			sum += ((ExecAgentClusterDataMember) members.elementAt(i)).getLoadFactor();
		}
		return sum;
	}

	/**
	 ** @return the member's share of the cluster's load factor in percent (0 for no member)
	 */
	public float getLoadFactorPercent(long execAgentId) {
		ExecAgentClusterDataMember member = getMember(execAgentId);
		float sum = getMembersLoadFactorSum();
		if (member == null || sum <= 0) return 0f;
		// Example: load factors 1 and 3 give the second member 3 * 100 / 4 = 75 percent.
		return member.getLoadFactor() * 100f / sum;
	}

	public int getTotalConcurrentUsers() {
		int sum = 0;
		for (int i = 0; i < members.size(); i++) {
			sum += ((ExecAgentClusterDataMember) members.elementAt(i)).getConcurrentUsers();
		}
		return sum;
	}

	/**
	 ** Shares the users among the members in proportion to their load factors.
	 ** Each member first gets the whole part of its share; the users left over go
	 ** one each to the members with the largest remainders (the first of equals).
	 ** Without load factors the users are shared equally.
	 ** @return the users of each member, in member order, summing to concurrentUsers
	 */
	public int[] splitUsers(int concurrentUsers) {
		int n = members.size();
		int[] parts = new int[n];
		// No members, or zero or negative users, gives all zeros.
		if (n == 0 || concurrentUsers <= 0) return parts;

		double sum = getMembersLoadFactorSum();
		double[] rest = new double[n];
		int given = 0;
		for (int i = 0; i < n; i++) {
			float loadFactor = ((ExecAgentClusterDataMember) members.elementAt(i)).getLoadFactor();
			// When the load factor sum is zero or less, every member gets an equal share.
			double share = (sum > 0) ? concurrentUsers * (loadFactor / sum) : ((double) concurrentUsers) / n;
			parts[i] = (int) Math.floor(share);
			rest[i] = share - parts[i];
			given += parts[i];
		}
		// Example: 10 users and load factors 1, 1, 1 give shares of 3.33 and parts 3, 3, 3. The
		// one user left over goes to member 0, the first of the equal remainders, for 4, 3, 3.
		// Load factors 2 and 1 with 7 users give 4.67 and 2.33, so 4, 2 and then 5, 2.
		while (given < concurrentUsers) {
			int max = 0;
			for (int i = 1; i < n; i++) {
				if (rest[i] > rest[max]) max = i;
			}
			parts[max]++;
			// Remainders lie in [0, 1), so -1 keeps this member from getting a second extra user.
			rest[max] = -1;
			given++;
		}
		return parts;
	}

	public void writeToTextFile(BufferedWriter bw) throws IOException {
		bw.write("<ExecAgentCluster>\r\n");
		// The id is written before the members because the reader gives each member the cluster id
		// read so far.
		bw.write("id=" + clusterId + "\r\n");
		bw.write("name=" + clusterName + "\r\n");
		for (int i = 0; i < members.size(); i++) {
			ExecAgentClusterDataMember member = (ExecAgentClusterDataMember) members.elementAt(i);
			bw.write("<Member>\r\n");
			bw.write("execAgentId=" + member.getExecAgentId() + "\r\n");
			bw.write("loadFactor=" + member.getLoadFactor() + "\r\n");
			bw.write("concurrentUsers=" + member.getConcurrentUsers() + "\r\n");
			bw.write("</Member>\r\n");
		}
		bw.write("</ExecAgentCluster>\r\n");
	}

	/**
	 ** Reads the next &lt;ExecAgentCluster&gt; block; lines before it are skipped.
	 ** @return the cluster, or null at the end of the file
	 */
	public static ExecAgentClusterData readFromTextFile(BufferedReader br) throws IOException {
		String line = br.readLine();
		while (line != null) {
			if (line.trim().equalsIgnoreCase("<ExecAgentCluster>")) break;
			line = br.readLine();
		}
		if (line == null) return null;

		ExecAgentClusterData cluster = new ExecAgentClusterData();
		long execAgentId = -1L;
		float loadFactor = 1.0f;
		int concurrentUsers = 0;
		line = br.readLine();
		while (line != null) {
			// Lines are trimmed, so surrounding spaces of a value are lost. Unknown names and
			// lines without a name before "=" are ignored. A malformed number throws
			// NumberFormatException.
			line = line.trim();
			if (line.equalsIgnoreCase("</ExecAgentCluster>")) return cluster;
			if (line.equalsIgnoreCase("<Member>")) {
				// The member values are reset at every <Member>, so missing keys take the
				// defaults: id -1, load factor 1.0, no users.
				execAgentId = -1L;
				loadFactor = 1.0f;
				concurrentUsers = 0;
			}
			else if (line.equalsIgnoreCase("</Member>")) {
				// Members are added directly without the duplicate check of addMember. They carry
				// the id only if "id=" came before them.
				ExecAgentClusterDataMember member = new ExecAgentClusterDataMember(cluster.clusterId, execAgentId, loadFactor);
				member.setConcurrentUsers(concurrentUsers);
				cluster.members.addElement(member);
			}
			else {
				int i = line.indexOf("=");
				if (i > 0) {
					String name = line.substring(0, i);
					String value = line.substring(i + 1);
					if (name.equals("id")) cluster.clusterId = Long.valueOf(value).longValue();
					if (name.equals("name")) cluster.clusterName = value;
					if (name.equals("execAgentId")) execAgentId = Long.valueOf(value).longValue();
					if (name.equals("loadFactor")) loadFactor = Float.valueOf(value).floatValue();
					if (name.equals("concurrentUsers")) concurrentUsers = Integer.valueOf(value).intValue();
				}
			}
			line = br.readLine();
		}
		// At the end of the file inside a block, the partly read cluster is dropped.
		throw new IOException("</ExecAgentCluster> missing");
	}

	/**
	 * readObject must read in this same order: id, name, member count, members.
	 */
	public void writeObject(DataOutputStream output) throws IOException {
		output.writeLong(clusterId);
		ObjectTransfer.writeObjectString(output, clusterName);
		output.writeInt(members.size());
		for (int i = 0; i < members.size(); i++) {
			((ExecAgentClusterDataMember) members.elementAt(i)).writeObject(output);
		}
	}

	public void readObject(DataInputStream input) throws IOException {
		clusterId = input.readLong();
		clusterName = ObjectTransfer.readObjectString(input);
		int count = input.readInt();
		if (count < 0) throw new IOException("invalid number of cluster members: " + count);
		// Members are replaced only after all of them are read. Id and name are already set at
		// that point.
		Vector list = new Vector();
		for (int i = 0; i < count; i++) {
			ExecAgentClusterDataMember member = new ExecAgentClusterDataMember();
			member.readObject(input);
			list.addElement(member);
		}
		members = list;
	}
}
