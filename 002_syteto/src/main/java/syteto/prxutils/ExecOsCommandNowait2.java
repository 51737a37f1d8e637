package syteto.prxutils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Starts an operating system command and returns at once. Its output is read and dropped, or, after
 * setDebug(), copied to this process's console (System.out and System.err).
 */
public class ExecOsCommandNowait2 {

	private String command = null;
	private String[] environment = null;
	private File workingDirectory = null;
	private boolean debug = false;

	/**
	 * @param command the command line, split into its words at white space
	 * @param environment the environment (name=value) or null to inherit this process's
	 * @param workingDirectory the working directory or null for this process's
	 */
	public ExecOsCommandNowait2(String command, String[] environment, File workingDirectory) {
		this.command = command;
		this.environment = environment;
		this.workingDirectory = workingDirectory;
	}

	/** copies the command's output to the console */
	public void setDebug() {
		// Takes effect only for an exec() called after it.
		debug = true;
	}

	/** starts the command; a command that can't be started is reported on the console */
	public void exec() {
		Process p;
		try {
			p = Runtime.getRuntime().exec(command, environment, workingDirectory);
		} catch (IOException e) {
			// Reported on System.out whether or not debug is set.
			System.out.println("*** Error: unable to start \"" + command + "\": " + e + " ***");
			return;
		}
		// The output is read even when it is not shown, so the process cannot block on a full
		// pipe.
		pump(p.getInputStream(), debug ? System.out : null);
		pump(p.getErrorStream(), debug ? System.err : null);
	}

	private static void pump(final InputStream in, final PrintStream out) {
		Thread t = new Thread("ExecOsCommandNowait2 pump") {
			public void run() {
				byte[] buffer = new byte[8192];
				try {
					int n;
					while ((n = in.read(buffer)) != -1) {
						if (out != null) {
							out.write(buffer, 0, n);
							out.flush();
						}
					}
					in.close();
				} catch (IOException e) {
				}
			}
		};
		// Daemon pumps do not keep the JVM alive, and the process is never waited for.
		t.setDaemon(true);
		t.start();
	}
}
