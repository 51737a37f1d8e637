package syteto.prxutils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Runs an operating system command without waiting for it: exec() starts the process and returns
 * a running thread that copies the process's stdout and stderr into the given files and ends when
 * the process has ended. The exit value is known once that thread has ended.
 */
public class ExecOsCommandNowait {

	private String command = null;
	private String[] environment = null;
	private File workingDirectory = null;
	private File outFile = null;
	private File errFile = null;
	/**
	 * Written by the waiting thread and read by other threads. It is -1 until the process ends,
	 * and stays -1 after a start failure or an interrupt.
	 */
	private volatile int exitValue = -1;

	/**
	 * @param command the command line, split into its words at white space
	 * @param environment the environment (name=value) or null to inherit this process's
	 * @param workingDirectory the working directory or null for this process's
	 * @param outFile receives the command's standard output
	 * @param errFile receives the command's error output
	 */
	public ExecOsCommandNowait(String command, String[] environment, File workingDirectory, File outFile, File errFile) {
		this.command = command;
		this.environment = environment;
		this.workingDirectory = workingDirectory;
		this.outFile = outFile;
		this.errFile = errFile;
	}

	/**
	 * Starts the command. If it can't be started, the reason is written to the error file, the exit
	 * value stays -1 and the returned thread ends at once.
	 */
	public Thread exec() {
		Process process = null;
		IOException startFailure = null;
		try {
			process = Runtime.getRuntime().exec(command, environment, workingDirectory);
		} catch (IOException e) {
			startFailure = e;
		}
		final Process p = process;
		final IOException failure = startFailure;
		Thread thread = new Thread("ExecOsCommandNowait") {
			public void run() {
				// After a start failure only the error file is written, holding the stack trace.
				// The output file is not created.
				if (p == null) {
					try {
						PrintStream err = new PrintStream(new FileOutputStream(errFile));
						failure.printStackTrace(err);
						err.close();
					} catch (IOException e) {
					}
					return;
				}
				// Both streams are drained while waiting, so the process cannot block on a full
				// pipe.
				Thread errPump = pump(p.getErrorStream(), errFile);
				Thread outPump = pump(p.getInputStream(), outFile);
				try {
					exitValue = p.waitFor();
					// Joined after waitFor(), so both files are complete once this thread ends.
					outPump.join();
					errPump.join();
				} catch (InterruptedException e) {
					// An interrupt kills the process and leaves the exit value at -1.
					p.destroy();
				}
			}
		};
		thread.start();
		return thread;
	}

	public int getExitValue() {
		return exitValue;
	}

	private static Thread pump(final InputStream in, final File file) {
		Thread t = new Thread("ExecOsCommandNowait pump") {
			public void run() {
				try {
					OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						// Flushed after every read, so the files can be followed while the process
						// runs.
						out.flush();
					}
					out.close();
					in.close();
				} catch (IOException e) {
				}
			}
		};
		t.start();
		return t;
	}
}
