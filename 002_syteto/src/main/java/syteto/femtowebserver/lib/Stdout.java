package syteto.femtowebserver.lib;

import syteto.utils.ZoneTime;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * The web server's log: each line is written with a time stamp to the log stream.
 * A null log stream keeps the server quiet.
 */
public class Stdout {

	/**
	 * The log starts on System.out; after setLogStream(null) all log methods write nothing.
	 */
	private static PrintStream logStream = System.out;

	protected Stdout() {
	}

	public static PrintStream getLogStream() {
		return (logStream);
	}

	/**
	 * @param stream the log stream, or null for no log
	 */
	public static void setLogStream(PrintStream stream) {
		// A print that is already running keeps the stream it was handed.
		logStream = stream;
	}

	public static void log(String line) {
		// ZoneTime is named in full because the imported ZoneTime is the one of syteto.utils, and
		// the log uses the web server's own zone.
		print(logStream, syteto.femtowebserver.lib.ZoneTime.getDefaultTimeZone(), line);
	}

	public static void log(Vector lines) {
		print(logStream, syteto.femtowebserver.lib.ZoneTime.getDefaultTimeZone(), lines);
	}

	public static void log(Exception e) {
		print(logStream, syteto.femtowebserver.lib.ZoneTime.getDefaultTimeZone(), e);
	}

	/**
	 * Write a line with a time stamp of the given zone.
	 */
	protected static void print(PrintStream stream, String timeZone, String line) {
		if (stream == null) {
			return;
		}
		// Locking the stream keeps the lines of concurrent threads from interleaving.
		synchronized (stream) {
			stream.println(ZoneTime.dateToShortString(ZoneTime.currentDate(), timeZone, true, false) + " " + line);
			stream.flush();
		}
	}

	/**
	 * Write each element of the vector as a line.
	 */
	protected static void print(PrintStream stream, String timeZone, Vector lines) {
		if ((stream == null) || (lines == null)) {
			return;
		}
		// Holding the lock across the loop keeps the lines of one call together; the nested lock
		// in print is re-entrant.
		synchronized (stream) {
			for (int i = 0; i < lines.size(); i++) {
				print(stream, timeZone, "" + lines.elementAt(i));
			}
		}
	}

	/**
	 * Write the stack trace of the exception.
	 */
	protected static void print(PrintStream stream, String timeZone, Exception e) {
		if (stream == null) {
			return;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.close();
		Vector lines = new Vector();
		// Splitting on LF or CRLF gives each stack trace line its own time stamp.
		String[] split = sw.toString().split("\r?\n");
		for (int i = 0; i < split.length; i++) {
			lines.addElement(split[i]);
		}
		print(stream, timeZone, lines);
	}
}
