/*
 * Loads the name=value lines of a job's input file into two parallel arrays, where index i of the
 * names pairs with index i of the values, and answers lookups on them. Every typed getter goes
 * through getItemValue, and getPlannedTestDuration also scans the load test arguments. writeObject
 * and readObject carry the two arrays in the same order.
 */
package syteto.jobcontroller;

import syteto.proxysniffer.ObjectTransfer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The name=value lines of a cluster job's job_&lt;id&gt;.in, as ClusterJob wrote them.
 */
public class ClusterJobInputFile {
	private String[] paramNames = new String[0];
	private String[] paramValues = new String[0];

	public ClusterJobInputFile() {
	}

	/**
	 * Reads job_&lt;id&gt;.in of the job; a missing file throws.
	 */
	public ClusterJobInputFile(int jobId) throws IOException {
		Vector names = new Vector();
		Vector values = new Vector();
		BufferedReader in = new BufferedReader(new FileReader(JobControllerClientThread.getJobInputFileName(jobId)));
		try {
			String line = in.readLine();
			while (line != null) {
				// Only the whole line is trimmed, so 'a = b' keeps the name 'a ' and the value '
				// b'.
				line = line.trim();
				int i = line.indexOf("=");
				// The check i > 0 skips lines with no '=' and lines that start with one. The split
				// is at the first '=', so 'k=x=y' gives the name 'k' and the value 'x=y'.
				if (i > 0) {
					names.addElement(line.substring(0, i));
					values.addElement(line.substring(i + 1));
				}
				line = in.readLine();
			}
		} finally {
			in.close();
		}
		paramNames = new String[names.size()];
		names.copyInto(paramNames);
		paramValues = new String[values.size()];
		values.copyInto(paramValues);
	}

	public String[] getParamNames() {
		return paramNames;
	}

	public String[] getParamValues() {
		return paramValues;
	}

	/**
	 * @return the value of the line of this name (case ignored), or null
	 */
	public String getItemValue(String name) {
		for (int i = 0; i < paramNames.length; i++) {
			// When names are duplicated, the first matching line wins.
			if (paramNames[i].equalsIgnoreCase(name)) return paramValues[i];
		}
		return null;
	}

	public String getLoadTestFilename() {
		return getItemValue("loadTestFilename");
	}

	public String getLoadTestArgs() {
		return getItemValue("loadTestArgs");
	}

	public boolean isZipped() {
		return "true".equalsIgnoreCase(getItemValue("isZipped"));
	}

	/**
	 * @return the test duration in seconds (the number after "-d" in the arguments), or -1
	 */
	public int getPlannedTestDuration() {
		String args = getLoadTestArgs();
		if (args == null) return -1;
		StringTokenizer st = new StringTokenizer(args, " \t");
		while (st.hasMoreTokens()) {
			// Example: '-u 10 -d 300' returns 300. A '-d' that is the last token lets the loop end
			// with -1, and '-d x' returns -1 from the catch.
			if (st.nextToken().equals("-d") && st.hasMoreTokens()) {
				try {
					return Integer.parseInt(st.nextToken());
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	public void writeObject(DataOutputStream out) throws IOException {
		ObjectTransfer.writeObjectStringArray(out, paramNames);
		ObjectTransfer.writeObjectStringArray(out, paramValues);
	}

	public void readObject(DataInputStream in) throws IOException {
		paramNames = ObjectTransfer.readObjectStringArray(in);
		paramValues = ObjectTransfer.readObjectStringArray(in);
	}
}
