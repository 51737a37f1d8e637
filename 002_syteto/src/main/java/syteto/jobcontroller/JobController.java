/*
 * Starts the job controller. It prints a banner, and help when asked, applies the time zone and
 * port options, loads the licence key and prepares the job directory. It then accepts connections
 * without end, handing each socket to a new JobControllerClientThread. setWorkingDirectory must
 * succeed before getNextJobId is used, since the counter path is built from workingDir.
 * getNextJobId serializes its read-increment-write of the counter file on one lock shared by all
 * threads of this process.
 */
package syteto.jobcontroller;

import syteto.keymanager.common.TestKey;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.proxysniffer.Stdout;
import syteto.utils.ParseArgs;
import syteto.utils.ZoneTime;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The job controller: runs one load test as a cluster job over several exec agents. Each client
 * connection carries one command (see JobControllerClientThread) and is served in its own thread.
 * The jobs are kept in the job directory, job_&lt;id&gt; each, numbered by jobIdCounter.dat.
 * <p>
 * java syteto.jobcontroller.JobController [-port p] [-jobdir dir] [-tz tz] [-nowelcome]
 */
public class JobController {

	public static final String SYSTEM_TMPDIR = System.getProperty("java.io.tmpdir");
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");

	public static final String DEFAULT_WORKDIR = "PrxJobControllerJobs";
	public static final String JOB_ID_CONTER_FILE = "jobIdCounter.dat";

	/**
	 * Set only by setWorkingDirectory, once the directory and the counter file are in place; it is
	 * null until then.
	 */
	private static String workingDir = null;

	public static void main(String[] args) {
		String headerLine = ProxySnifferSettings.PROXY_SNIFFER_VERSION;

		if (!ParseArgs.hasIgnoreCaseOption(args, "-nowelcome")) {
			System.out.println("");
			System.out.println("+----------------------------------------------------------------+");
			System.out.print("| " + headerLine);
			// Pads the header to 63 characters after '| ' so the closing bar lines up with the box
			// border. A header of 63 or more characters gets no padding.
			for (int i = 0; i < 63 - headerLine.length(); i++) System.out.print(" ");
			System.out.println("|");
			System.out.println("| Welcome to the Job Controller                                  |");
			System.out.println("+----------------------------------------------------------------+");
			System.out.println("");
		}

		if (ParseArgs.hasOption(args, "-h") || ParseArgs.hasOption(args, "-help")) {
			System.out.println("Help:");
			System.out.println("");
			System.out.println("-port <port>                      ->> set the job controller port (default = " + ProxySnifferSettings.jobControllerPort + ")");
			System.out.println("-bind <ip>                        ->> bind the job controller to one address of this host (default: all)");
			System.out.println("-jobdir <path>                    ->> set the jobs working directory path (default = " + SYSTEM_TMPDIR + DEFAULT_WORKDIR + ")");
			System.out.println("-tz <timezone>                    ->> set time zone");
			System.out.println("");
			System.out.println("-h                                ->> display this help text");
			System.out.println("-help                             ->> display this help text");
			System.out.println("");
			return;
		}

		String timeZoneString = ParseArgs.getString(args, "-tz");
		if (timeZoneString != null) {
			ZoneTime.setDefaultTimeZone(timeZoneString);
			ProxySnifferSettings.setTimeZone(timeZoneString);
		}

		Integer port = ParseArgs.getInteger(args, "-port");
		// Without -port, the port already held in ProxySnifferSettings is used.
		if (port != null) ProxySnifferSettings.jobControllerPort = port.intValue();

		// the licence key: needed to read exec agent lists and to start exec agent jobs
		TestKey key = new TestKey();
		// An invalid key leaves ProxySnifferSettings.key as it was, and the controller still
		// starts.
		if (key.validate(false, true) == true) {
			ProxySnifferSettings.key = key.getKey();
		}

		String workingDirParam = ParseArgs.getString(args, "-jobdir");
		String dir;
		if (workingDirParam != null) {
			dir = workingDirParam.trim();
		} else {
			dir = SYSTEM_TMPDIR;
			// Example: a temp dir of '/tmp' becomes '/tmp/PrxJobControllerJobs'. A path that
			// already ends in the separator does not get a second one.
			if (dir.endsWith(FILE_SEPARATOR) == false) dir += FILE_SEPARATOR;
			dir += DEFAULT_WORKDIR;
		}

		ServerSocket serverSocket = null;
		try {
			setWorkingDirectory(dir);
			String bind = ParseArgs.getString(args, "-bind");
			// The backlog is 50. With no -bind, the null address makes the socket listen on all
			// local addresses.
			serverSocket = new ServerSocket(ProxySnifferSettings.jobControllerPort, 50, bind == null ? null : InetAddress.getByName(bind));
		} catch (IOException e) {
			Stdout.log("*** error: job controller not started: " + e.getMessage());
			return;
		}
		Stdout.log("job controller started on port " + ProxySnifferSettings.jobControllerPort + ", job directory " + workingDir);

		while (true) {
			try {
				Socket clientSocket = serverSocket.accept();
				new JobControllerClientThread(clientSocket).start();
			} catch (IOException e) {
				Stdout.log(e);
				// An accept failure on an open socket is only logged and the loop goes on; the
				// method returns once the socket is closed.
				if (serverSocket.isClosed()) return;
			}
		}
	}

	/**
	 * Sets the job directory, creating it and its job id counter (seeded with 0, so the first
	 * job is 1) where they are missing.
	 */
	static void setWorkingDirectory(String dir) throws IOException {
		File workingDirFile = new File(dir);
		// An existing path is used as it is. If mkdirs fails on a new path, the IOException aborts
		// startup in main.
		if (workingDirFile.exists() == false && workingDirFile.mkdirs() == false) {
			throw new IOException("unable to create working directory: '" + dir + "'");
		}
		File jobIdCounterFile = new File(dir + FILE_SEPARATOR + JOB_ID_CONTER_FILE);
		// The counter file is created only when it is missing, so job numbering carries on across
		// restarts.
		if (jobIdCounterFile.exists() == false) {
			BufferedWriter out = new BufferedWriter(new FileWriter(jobIdCounterFile));
			out.write("0" + "\r\n");
			out.close();
		}
		workingDir = dir;
	}

	public static String getWorkingDirectory() {
		return workingDir;
	}

	/**
	 * @return the next job id from jobIdCounter.dat, or -1 if the counter can't be updated
	 */
	public static int getNextJobId() {
		int jobId = -1;

		// The lock is the interned string constant, shared by every thread in this JVM, so two
		// clients cannot read the same count and receive the same id.
		synchronized (JOB_ID_CONTER_FILE) {
			try {
				File jobIdCounterFile = new File(workingDir + FILE_SEPARATOR + JOB_ID_CONTER_FILE);
				BufferedReader in = new BufferedReader(new FileReader(jobIdCounterFile));
				String str = in.readLine().trim();
				in.close();
				// Example: a file holding '41' is rewritten as '42', and 42 is returned.
				int nextJobId = Integer.valueOf(str).intValue() + 1;
				BufferedWriter out = new BufferedWriter(new FileWriter(jobIdCounterFile));
				out.write("" + nextJobId + "\r\n");
				out.close();
				jobId = nextJobId;
			} catch (Exception ex) {
				Stdout.log("*** error: unable to update file " + workingDir + FILE_SEPARATOR + JOB_ID_CONTER_FILE);
				Stdout.log(ex);
			}
		}

		return jobId;
	}
}
