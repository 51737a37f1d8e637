package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Simple implementation of a text log.<br>
 * It is possible to add single lines to the log and to
 * exchange the log with other objects.
 */
public class LogVector implements LogVectorInterface {

	private Vector logVector = new Vector();
	/**
	 * Created only on the first setAttribute call.
	 */
	private HashMap attributeMap = null;

	/**
	 * Clear the currently held log vector
	 */
	public void clearLog() {
		// need to create a new Vector object to prevent getLog() client errors,
		// as getLog() only returns a reference to the vector
		logVector = new Vector();
	}
	
	/**
	 * Add a single line to log.
	 */
	public void log(String line) {
		// Null lines are accepted, and dumpLog prints them as "null".
		logVector.addElement(line);
	}
	
	/**
	 * Add a Throwable to the log as multiline stacktrace output.
	 */
	public void log(Throwable t) {
		try {
			StringWriter stringWriter = new StringWriter(1024);
			PrintWriter printWriter = new PrintWriter(stringWriter);
			t.printStackTrace(printWriter);
			printWriter.close();
			stringWriter.close();
			// Empty lines of the trace vanish, because StringTokenizer merges adjacent CR and LF.
			StringTokenizer stTok = new StringTokenizer(stringWriter.toString(), "\r\n");
			while (stTok.hasMoreTokens()) {
				logVector.addElement(stTok.nextToken());
			}
		} catch (Exception t2) {
			throw (new RuntimeException("Internal Error in log(Throwable t):" + t2));
		}
	}

	/**
	 * Get the log as Vector with single lines.
	 */
	public Vector getLog() {
		// Returns the live Vector. clearLog installs a new one, so a reference taken earlier keeps
		// the old lines.
		return (logVector);
	}
	
	/**
	 * Dump the log to the given PrintStream, like System.err or System.out.
	 */
	public void dumpLog(PrintStream printStream) {
		for (int i = 0; i < logVector.size(); i++) {
			printStream.println((String) logVector.elementAt(i));
		}
		printStream.flush();
	}

	/**
	 * Dump just the first and last line of the log to the given PrintStream, like System.err or System.out.
	 */
	public void dumpFirstAndLastLine(PrintStream printStream) {
		// Needs at least two lines; otherwise an error text is printed instead.
		if (logVector.size() == 0) {
			printStream.println("*** INTERNAL ERROR OF LogVector.dumpFirstAndLastLine() - LOG EMPTY! ***");
		} else if (logVector.size() == 1) {
			printStream.println("*** INTERNAL ERROR OF LogVector.dumpFirstAndLastLine() - LOG HAS ONLY ONE LINE! ***");
		} else {
			printStream.println((String) logVector.elementAt(0));
			printStream.println((String) logVector.elementAt(logVector.size() - 1));
		}
	}
	
	/**
	 * Store the given attribute persistent in the object.<br>
	 * Does override the attribute if a same key was already set. 
	 */
	public void setAttribute(String key, Object attribute) {
		if (attributeMap == null) {
			attributeMap = new HashMap();
		}
		// A null key throws here.
		attributeMap.put(new String(key), attribute);
	}
	
	/**
	 * Get an attribute stored in the object.<br>
	 * If the requested key does not exist, <code>null</code> will be returned. 
	 */
	public Object getAttribute(String key) {
		if (attributeMap == null) {
			return (null);
		}
		return (attributeMap.get(key));
	}
	
	//
	// ---- write/read object ----
	//
	
	public void writeObject(DataOutputStream dataOutputStream) throws IOException {
		// write string Vector, marking truncated data with the given token
		ObjectTransfer.writeObjectStringVector(dataOutputStream,
							logVector, 2000,
							"  [... truncated]");
	}
	
	public void readObject(DataInputStream dataInputStream) throws IOException {
		// Replaces only the lines. Attributes are not part of the written or read data.
		logVector = ObjectTransfer.readObjectStringVector(dataInputStream);
	}
}
