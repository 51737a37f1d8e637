/*
 * Keeps the exec agent clusters in memory and moves them between two forms. One is the text file
 * beside the product jar, read by readFromDisk and written by writeToTextFile. The other is a data
 * stream holding a count and then each cluster's record. Both readers build a new list and replace
 * the held one only after every cluster is read, so an exception leaves the old list in place.
 */
package syteto.execagent;

import syteto.webadmininterface.WebAdmin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 ** The exec agent clusters known to the web admin. They are kept in the file
 ** execAgentCluster.dat beside javaSetup.dat and execAgent.dat (the directory
 ** of the product jar, else the working directory), one &lt;ExecAgentCluster&gt;
 ** block each.
 **/
public class ExecAgentClusterList {
	public final static String EXEC_AGENT_CLUSTER_FILE = "execAgentCluster.dat";

	/**
	 * Holds ExecAgentClusterData elements in insertion order; nothing stops two clusters from
	 * sharing an id or a name.
	 */
	private Vector clusters = new Vector();

	public ExecAgentClusterList() { }

	public void addCluster(ExecAgentClusterData cluster) {
		clusters.addElement(cluster);
	}

	/**
	 * An unknown id changes nothing; with duplicate ids only the first match is removed.
	 */
	public void removeCluster(long clusterId) {
		ExecAgentClusterData cluster = getCluster(clusterId);
		if (cluster != null) clusters.removeElement(cluster);
	}

	/**
	 ** @return the cluster of this id, or null
	 */
	public ExecAgentClusterData getCluster(long clusterId) {
		// Linear walk, so the first cluster with this id wins.
		for (int i = 0; i < clusters.size(); i++) {
			ExecAgentClusterData cluster = (ExecAgentClusterData) clusters.elementAt(i);
			if (cluster.getClusterId() == clusterId) return cluster;
		}
		return null;
	}

	/**
	 ** @return the cluster of this name, or null
	 */
	public ExecAgentClusterData getCluster(String clusterName) {
		for (int i = 0; i < clusters.size(); i++) {
			ExecAgentClusterData cluster = (ExecAgentClusterData) clusters.elementAt(i);
			if (cluster.getClusterName().equals(clusterName)) return cluster;
		}
		return null;
	}

	public ExecAgentClusterData[] getClusters() {
		// The array is new, so resizing or reordering it leaves the list unchanged, but its
		// elements are the list's own cluster objects.
		ExecAgentClusterData[] list = new ExecAgentClusterData[clusters.size()];
		clusters.copyInto(list);
		return list;
	}

	static File getClusterFile() {
		File prxsniffProductJarFile = WebAdmin.getPrxsniffProductJar();
		if (prxsniffProductJarFile != null) {
			// With the jar at /opt/x/p.jar this gives /opt/x/execAgentCluster.dat; without a jar
			// the name resolves against the working directory.
			return new File(prxsniffProductJarFile.getParentFile().getPath() + WebAdmin.fileSeparator + EXEC_AGENT_CLUSTER_FILE);
		}
		return new File(EXEC_AGENT_CLUSTER_FILE);
	}

	/**
	 ** Fills the list from execAgentCluster.dat; without that file the list is empty.
	 */
	public static void readFromDisk(ExecAgentClusterList list) throws IOException {
		list.readFromTextFile(getClusterFile());
	}

	/**
	 ** Writes the list to execAgentCluster.dat.
	 */
	public void writeToTextFile() throws IOException {
		writeToTextFile(getClusterFile());
	}

	/**
	 * A missing file is not an error: the list becomes empty.
	 */
	void readFromTextFile(File file) throws IOException {
		Vector list = new Vector();
		if (file.exists()) {
			BufferedReader br = new BufferedReader(new FileReader(file));
			try {
				ExecAgentClusterData cluster = ExecAgentClusterData.readFromTextFile(br);
				// ExecAgentClusterData.readFromTextFile returns null when no further cluster block
				// follows, which ends the loop.
				while (cluster != null) {
					list.addElement(cluster);
					cluster = ExecAgentClusterData.readFromTextFile(br);
				}
			} finally {
				br.close();
			}
		}
		clusters = list;
	}

	void writeToTextFile(File file) throws IOException {
		// FileWriter truncates the file first, so an empty list leaves an empty file.
		BufferedWriter bw = new BufferedWriter(new FileWriter(file));
		try {
			for (int i = 0; i < clusters.size(); i++) {
				((ExecAgentClusterData) clusters.elementAt(i)).writeToTextFile(bw);
			}
		} finally {
			bw.close();
		}
	}

	public void writeObject(DataOutputStream output) throws IOException {
		// The count goes first so readObject knows how many records follow.
		output.writeInt(clusters.size());
		for (int i = 0; i < clusters.size(); i++) {
			((ExecAgentClusterData) clusters.elementAt(i)).writeObject(output);
		}
	}

	public void readObject(DataInputStream input) throws IOException {
		int count = input.readInt();
		// Rejecting a negative count here stops it from silently yielding an empty list.
		if (count < 0) throw new IOException("invalid number of clusters: " + count);
		Vector list = new Vector();
		for (int i = 0; i < count; i++) {
			ExecAgentClusterData cluster = new ExecAgentClusterData();
			cluster.readObject(input);
			list.addElement(cluster);
		}
		clusters = list;
	}
}
