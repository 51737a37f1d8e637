package syteto.execagent;

import syteto.proxysniffer.Stdout;
import syteto.prxutils.ExecOsCommandNowait;
import syteto.webadmininterface.WebAdminJavaSetup;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Vector;

/**
 * A java thread actually running the 'exec' command.
 * 
 * When a new job is started the thread is created and run() was invoked.
 */
public class ExecAgentJobThread extends Thread {
	
	/**
	 * Evaluated once at class load; it only selects how the classpath element is quoted.
	 */
	public static boolean isWindows = (System.getProperty("os.name").toLowerCase().startsWith("windows") ? true : false);

	
	//--- instance variables -------------------------------------------
	
	private int jobId = -1;
	private int remotePort = -1;
	private ExecAgentJob execAgentJob = null;
	private Vector osCommandVector = null;
	private int concurrentUsers = -1;
	
	
	//--- public constructors ------------------------------------------
	
	/**
	 * Create an object of this class, get job data from disk.
	 * Raises an exception in case of error.
	 */
	public ExecAgentJobThread(int jobId, ExecAgentTicket licenseTicket) throws IOException, ExecAgentInsufficientLicenseException {

		this.jobId = jobId;

		execAgentJob = ExecAgentJob.readJobDataFromDisk(jobId);

		String loadTestArgs = execAgentJob.getLoadTestArgs();
		concurrentUsers = execAgentJob.getConcurrentUsers();
		remotePort = execAgentJob.getRemotePort();

		// check if 'load test' was started from remote - if this exec agent does not allow remote jobs then
		// raise an exception

		if (ExecAgent.ticketManager.getLocalTicket() != null
				&& ExecAgent.ticketManager.getLocalTicket().hasTicketFlag(1)) {
			String loadedFromIP = execAgentJob.getLoadedFromIP().trim();
			if (!loadedFromIP.equalsIgnoreCase("127.0.0.1")) {
				boolean jobStartedFromLocal = false;
				InetAddress[] interfaces = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
				for (int i = 0; i < interfaces.length; i++) {
					if (interfaces[i].getHostAddress().equalsIgnoreCase(loadedFromIP)) {
						jobStartedFromLocal = true;
						break;
					}
				}
				if (!jobStartedFromLocal) {
					throw new ExecAgentInsufficientLicenseException("Exec Agent license ticket does not allow to start jobs from remote hosts");
				}
			}
		}

		int loadTestDuration = execAgentJob.getLoadTestDuration();
		if (loadTestDuration < 0) {
			// A negative duration gets its own message; zero and values above 720 are rejected
			// just below.
			throw new ExecAgentInsufficientLicenseException("unable determine 'load test duration' from os command");
		}

		// the load test duration must be between 1 and 720

		if (loadTestDuration == 0 || loadTestDuration > 720) {
			throw new ExecAgentInsufficientLicenseException("'load test duration' out of valid range on this exec agent");
		}

		// count number of running users on this exec agent

		if (concurrentUsers <= 0) {
			throw new ExecAgentInsufficientLicenseException("unable determine number of 'concurrent users' from os command");
		}
		
		// The message shows the smaller of the local limit and the ticket limit, where -1 on one
		// side means only the other side applies. For example, local 50 and ticket 20 give 20;
		// local -1 and ticket 20 give 20.
		if (!ExecAgent.ticketManager.hasFreeVirtualUsers(concurrentUsers, licenseTicket)) {
			int runningUsers = -1;
			String runningUsersText = "???";
			// The running count is only known while the watchdog thread is alive. Otherwise the
			// message shows "???" and leaves out the available count.
			if (ExecAgent.ticketWatchdog.isAlive()) {
				runningUsers = ExecAgentTicketWatchdog.getTotalRunningUsers();
				runningUsersText = "" + runningUsers;
			}
			
			int maxConcurrentVirtualExecAgentUsers = 0;
			if (licenseTicket == null) {
				maxConcurrentVirtualExecAgentUsers = ExecAgent.ticketManager.getMaxConcurrentVirtualExecAgentUsers();
			}
			else {
				int localMaxUsers = ExecAgent.ticketManager.getMaxConcurrentVirtualExecAgentUsers();
				int ticketMaxUsers = licenseTicket.getMaxUsers();
				if (localMaxUsers == -1) {
					maxConcurrentVirtualExecAgentUsers = ticketMaxUsers;
				}
				else if (ticketMaxUsers == -1) {
					maxConcurrentVirtualExecAgentUsers = localMaxUsers;
				}
				else {
					maxConcurrentVirtualExecAgentUsers = localMaxUsers;
					if (ticketMaxUsers < localMaxUsers) {
						maxConcurrentVirtualExecAgentUsers = ticketMaxUsers;
					}
				}
			}

			String avail = "";
			if (runningUsers != -1) {
				int available = maxConcurrentVirtualExecAgentUsers - runningUsers;
				avail = ", available = " + available;
			}

			throw new ExecAgentInsufficientLicenseException("insufficient number of licensed virtual users on this exec agent - currently running = "
					+ runningUsersText + ", max licensed = " + maxConcurrentVirtualExecAgentUsers
					+ avail);
		}

		// load java properties and create the OS command to start the load test

		WebAdminJavaSetup  webAdminJavaSetup = ExecAgent.getWebAdminJavaSetup();

		// create the java command vector, which is passed to the Exec class which finally starts the process

		osCommandVector = new Vector();
		// Element order is the command-line order: java path, -Xmx, classpath, options, then the
		// load test file with its arguments.
		osCommandVector.addElement(webAdminJavaSetup.javaPath);

		// set VM max memory
		if (webAdminJavaSetup.javaXmx > 0) {
			osCommandVector.addElement("-Xmx" + webAdminJavaSetup.javaXmx + "m");
		}

		String classpath = webAdminJavaSetup.javaClasspath + execAgentJob.getExtraClasspath();
		if (!isWindows) {
			// The flag and its value share one element because run() joins the elements with
			// spaces. On Windows the value is quoted.
			osCommandVector.addElement("-classpath " + classpath);
		}
		else {
			osCommandVector.addElement("-classpath \"" + classpath + "\"");
		}

		if (webAdminJavaSetup.javaOptions.length() > 0) {
			osCommandVector.addElement(webAdminJavaSetup.javaOptions);
		}

		// if '-multihomed' parameter is set then write a file localIp.dat into the job directory
		// (to be passed as substitute for the '-multihomed' parameter)

		int idx = loadTestArgs.indexOf("-multihomed");
		// Only the first "-multihomed" is rewritten. "a -multihomed b" becomes "a -multihomed
		// localIp.dat b" when virtual addresses are configured, otherwise "a b".
		if (idx >= 0) {
			String argsBefore = loadTestArgs.substring(0, idx);
			String argsAfter = loadTestArgs.substring(idx + "-multihomed".length());

			if (webAdminJavaSetup.javaVirtualIpAddresses.length() > 0) {
				loadTestArgs = argsBefore + "-multihomed localIp.dat" + argsAfter;
				// write file with localIp address list into the job directory
				File jobDirectory = ExecAgentJob.getJobDirectory(jobId);
				File fp = new File(jobDirectory.getPath() + ExecAgent.FILE_SEPARATOR + "localIp.dat");
				PrintWriter wr = new PrintWriter(new FileWriter(fp));
				wr.println(webAdminJavaSetup.javaVirtualIpAddresses);
				wr.close();
			}
			else {
				// start the job without any virtual IP address list
				loadTestArgs = argsBefore.trim() + " " + argsAfter.trim();
			}

		}

		// The file name and the arguments form one final element.
		osCommandVector.addElement(execAgentJob.getLoadTestFilename() + " " + loadTestArgs);


		// write the CLASSPATH into the job input file

		try {
			// A failure here is only logged; the constructor still succeeds.
			ExecAgentJob.writeJobClasspath(jobId, classpath);
		}
		catch (IOException ioex) {
			Stdout.log("*** error: unable to write CLASSPATH to job input file");
			Stdout.log(ioex);
		}
	}

	/**
	 * Returns the command elements without "-remotePort", which only run() appends.
	 */
	public String[] getRemoteExecCommandText() {

		String[] a = new String[osCommandVector.size()];
		for (int i = 0; i < osCommandVector.size(); i++) {
			a[i] = (String) osCommandVector.elementAt(i);
		}
		return a;
	}

	//--- public methods -----------------------------------------------

	/**
	 * Start the load test process and wait for it to finish.
	 */
	@Override
	public void run() {

		StringBuffer cmd = new StringBuffer(512);
		// Joins the elements with single spaces into one command string.
		for (int i = 0; i < osCommandVector.size(); i++) {
			if (i > 0) {
				cmd.append(' ');
			}
			cmd.append((String) osCommandVector.elementAt(i));
		}

		// add remote port

		cmd.append(" -remotePort " + remotePort);

		// write into the job input file the date/time when the process is started

		try {
			// If the start time cannot be recorded the process is never started and no status file
			// is written, so checkIfJobCompleted keeps returning false for this job.
			ExecAgentJob.writeJobExecStartTime(jobId, System.currentTimeMillis());
		}
		catch (IOException ioex) {
			Stdout.log("*** error: unable to mark exec start time in job input file");
			Stdout.log(ioex);
			return;
		}

		// create 'exec' object, set working directory, start process

		File jobDirectory = ExecAgentJob.getJobDirectory(jobId);
		File outFile = new File(jobDirectory.getPath() + ExecAgent.FILE_SEPARATOR + "job_" + jobId + ".out");
		File errFile = new File(jobDirectory.getPath() + ExecAgent.FILE_SEPARATOR + "job_" + jobId + ".err");

		ExecOsCommandNowait eo = new ExecOsCommandNowait(cmd.toString(), null, jobDirectory, outFile, errFile);

		// add job to ticket-watchdog list

		ExecAgentTicketWatchdog.addJob(jobId, concurrentUsers);

		if (execAgentJob.getTicketId() != -1) {
			ExecAgentTicketWatchdog.addJob(execAgentJob.getTicketId(), jobId, concurrentUsers);
		}


		// run the process

		Thread trd = eo.exec();
		Stdout.log("job started: " + execAgentJob.getLoadTestFilename() + " " + execAgentJob.getLoadTestArgs());

		// wait for the job to finish

		try {
			// An interrupt only ends the wait early; watchdog removal and the status file below
			// still happen.
			trd.join();
		}
		catch (InterruptedException iex) {
		}


		// remove job from ticket-watchdog list

		ExecAgentTicketWatchdog.removeJob(jobId);

		if (execAgentJob.getTicketId() != -1) {
			ExecAgentTicketWatchdog.removeJob(execAgentJob.getTicketId(), jobId);
		}


		// write job result file

		int exitValue = eo.getExitValue();

		// The status file is written after watchdog removal because its existence is the
		// completion signal for checkIfJobCompleted. It holds the exit value followed by CRLF.
		File statusFile = new File(jobDirectory.getPath() + ExecAgent.FILE_SEPARATOR + "job_" + jobId + ".status");
		try {
			BufferedWriter w = new BufferedWriter(new FileWriter(statusFile));
			w.write("" + exitValue + "\r\n");
			w.close();
		}
		catch (IOException ioex) {
			Stdout.log("*** error: unable to write file " + statusFile.getPath());
			Stdout.log(ioex);
		}

		Stdout.log("job done: exit status = " + exitValue);
	}

	/**
	 * Query if a job on this exec agent has been finished.
	 */
	public static boolean checkIfJobCompleted(int jobId) {

		// create file object for *.status file

		File jobDirectory = ExecAgentJob.getJobDirectory(jobId);
		File statusFile = new File(jobDirectory.getPath() + ExecAgent.FILE_SEPARATOR + "job_" + jobId + ".status");

		// Completion means only that the status file exists; its contents are not read here.
		return statusFile.exists();
	}

	public static ExecAgentJobFileItem[] getJobDirectoryLookup(int jobId) {

		// create directory lookup for the job directory

		File jobDirectory = ExecAgentJob.getJobDirectory(jobId);
		// listFiles returns null if the directory is missing or unreadable, which yields an empty
		// array.
		File[] lookup = jobDirectory.listFiles();

		ExecAgentJobFileItem[] entries = null;
		if (lookup == null) {
			entries = new ExecAgentJobFileItem[0];
		}
		else {
			entries = new ExecAgentJobFileItem[lookup.length];

			for (int i = 0; i < lookup.length; i++) {
				entries[i] = new ExecAgentJobFileItem(lookup[i]);
			}
		}

		return entries;
	}

	public static byte[] acquireJobFile(int jobId, String filename) throws IOException {

		// create file objects for file

		File jobDirectory = ExecAgentJob.getJobDirectory(jobId);
		File file = new File(jobDirectory.getPath() + ExecAgent.FILE_SEPARATOR + filename);

		if (!file.exists()) {
			// A missing file gives null, whereas an existing empty file gives a zero-length array.
			return null;
		}

		// read all file bytes into a byte array

		int length = (int) file.length();
		byte[] bytes = new byte[length];

		// read all data into byte array (same as 'cat file')

		FileInputStream fin = new FileInputStream(file);
		BufferedInputStream bin = new BufferedInputStream(fin);

		int pos = 0;
		int len = 0;
		while (true) {
			len = bin.read(bytes, pos, bytes.length - pos);
			if (len == -1) {
				break;
			}
			pos += len;
			if (pos == bytes.length) {
				break;
			}
		}

		bin.close();

		// return byte array with file contents

		return bytes;
	}

}
