package syteto.prxutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Runs an operating system command and waits for its end: exec() returns the exit value, or -99999
 * when the command can't be started. The command's standard and error output are then available as
 * lines.
 */
public class ExecOsCommand {

	/** exit value returned when the command could not be started */
	public static final int EXEC_FAILED = -99999;

	private String command = null;
	private String[] environment = null;
	private File workingDirectory = null;
	private String[] outputContent = null;
	private String[] errorContent = null;

	/**
	 * @param command the command line, split into its words at white space
	 * @param environment the environment (name=value) or null to inherit this process's
	 * @param workingDirectory the working directory or null for this process's
	 */
	public ExecOsCommand(String command, String[] environment, File workingDirectory) {
		this.command = command;
		this.environment = environment;
		this.workingDirectory = workingDirectory;
	}

	public int exec() {
		Process p = null;
		try {
			// Runtime.exec(String) splits at white space without quoting, so no single argument
			// can contain a space.
			p = Runtime.getRuntime().exec(command, environment, workingDirectory);
		} catch (IOException e) {
			// After a failed start the exception text is the only error line and the output is
			// empty, so neither getter returns null.
			errorContent = new String[] { e.toString() };
			outputContent = new String[0];
			return EXEC_FAILED;
		}
		try {
			// Standard input is closed at once, so a command that reads it sees end of input
			// instead of waiting.
			p.getOutputStream().close();
		} catch (IOException e) {
		}
		// Each stream is drained by its own thread while waiting. A command that fills one pipe
		// would otherwise block, and waitFor() would never return.
		Pump out = new Pump(p.getInputStream());
		Pump err = new Pump(p.getErrorStream());
		out.start();
		err.start();
		int exitValue;
		try {
			exitValue = p.waitFor();
			// The pumps are joined after waitFor() because they may still be reading output after
			// the process has ended.
			out.join();
			err.join();
		} catch (InterruptedException e) {
			// On interrupt the pumps are not joined; the lines hold whatever had been read by
			// then.
			p.destroy();
			exitValue = EXEC_FAILED;
		}
		outputContent = toLines(out.data.toString());
		errorContent = toLines(err.data.toString());
		return exitValue;
	}

	/** the lines of the command's standard output, null before exec() */
	public String[] getOutputContent() {
		return outputContent;
	}

	/** the lines of the command's error output, null before exec() */
	public String[] getErrorContent() {
		return errorContent;
	}

	private static String[] toLines(String text) {
		Vector v = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				// A CR before the LF is dropped: "a\r\nb\n" gives "a" and "b".
				int end = (i > start && text.charAt(i - 1) == '\r') ? i - 1 : i;
				v.addElement(text.substring(start, end));
				start = i + 1;
			}
		}
		// A last line without a newline is kept. A trailing newline adds no empty line, and empty
		// text gives no lines.
		if (start < text.length())
			v.addElement(text.substring(start));
		String[] lines = new String[v.size()];
		v.copyInto(lines);
		return lines;
	}

	private static class Pump extends Thread {
		private InputStream in;
		private ByteArrayOutputStream data = new ByteArrayOutputStream();

		Pump(InputStream in) {
			super("ExecOsCommand pump");
			this.in = in;
		}

		public void run() {
			byte[] buffer = new byte[8192];
			try {
				int n;
				while ((n = in.read(buffer)) != -1)
					data.write(buffer, 0, n);
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
