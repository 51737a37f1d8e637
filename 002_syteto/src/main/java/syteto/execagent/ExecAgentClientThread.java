/*
 * Serves one binary request per call for an exec agent: run wraps a client socket in data streams
 * and hands them to execute, which the weblet subclass also calls with in-memory streams. execute
 * first checks an optional service ticket against the local ticket, then reads an int function
 * code and writes the reply for that code. A job is first stored on disk with a new id and port,
 * and a later start call checks the license key (and, in ticket mode, the ticket signature) before
 * launching a job thread. Other codes query job status, files or performance data, delete or abort
 * jobs, or forward a collector HTTP call. The port counter and the last start time are static, so
 * they are shared by all client threads.
 */
package syteto.execagent;

import syteto.collector.CollectorConnectDataItem;
import syteto.collector.CollectorHttpCall;
import syteto.keymanager.common.Key;
import syteto.proxysniffer.ObjectTransfer;
import syteto.proxysniffer.Stdout;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.ZoneTime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * Each socket-based instance handles exactly one connection in its own thread and closes it when
 * done.
 */
public class ExecAgentClientThread extends Thread {

	/**
	 * Ten-character template whose prefix zero-pads job thread names in processJobRequest's
	 * companion processJobStart.
	 */
	private static final String tXzeroJob = "JOB0000000";
	/**
	 * Last port handed out; processJobRequest increments before use, so the first job gets 40002,
	 * and after 43999 the counter wraps back to 40001.
	 */
	private static int loadTestRemotePort = 40001;
	private Socket clientSocket = null;
	
	/**
	 * Monitor that serializes the start throttling in function 2 across all client threads.
	 */
	private static Integer lastJobStartLock = new Integer(1);
	/**
	 * Set at class load, so a job start within 3 seconds of loading can already be delayed when
	 * user limits apply.
	 */
	private static long lastJobStartTime = System.currentTimeMillis();
	
	/**
	 * Leaves clientSocket null, so only execute with caller-supplied streams may be used; run
	 * would fail at the first socket call and only print the stack trace.
	 */
	public ExecAgentClientThread() {
		// for weblet usage
	}
	
	public ExecAgentClientThread(Socket clientSocket) {
		
		this.clientSocket = clientSocket;
	}

	/**
	 * The explicit flush pushes the buffered reply out before closing; output, input and socket
	 * are each closed in their own try so one failing close does not skip the others. Errors are
	 * only printed, and the client just sees the connection close.
	 */
	public void run() {
		DataInputStream input = null;
		DataOutputStream output = null;
		try {
			input = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));
			output = new DataOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
			execute(input, output, clientSocket.getInetAddress().getHostAddress());
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (output != null)
				try { output.close(); } catch (Exception e2) {}
			if (input != null)
				try { input.close(); } catch (Exception e2) {}
			if (clientSocket != null)
				try { clientSocket.close(); } catch (Exception e2) {}
		}
	}

	/**
	 * Wire order is a boolean ticket flag, the ticket if the flag is set, an int function code,
	 * then that function's arguments. Any ticket rejection returns before anything is written, so
	 * the caller receives an empty reply.
	 */
	public void execute(DataInputStream input, DataOutputStream output, String remoteAddress) throws IOException {
		ExecAgentTicket userTicket = null;
		boolean hasServiceTicket = input.readBoolean();
		if (hasServiceTicket) {
			userTicket = new ExecAgentTicket();
			userTicket.readObject(input, false);
			// Ticket mode and agent mode exclude each other: a ticket is accepted only when the
			// local ticket type is 4, and below a request without a ticket is refused when it is
			// 4.
			if (ExecAgent.ticketManager.getLocalTicketType() != 4) { // service provider ticket type
				Stdout.log("*** client request with service ticket not accepted (remote ip = " + remoteAddress + ") ***");
				return;
			}
			// Checks run in this order: provider, product version, start date, end date, port,
			// host, cluster; the first failure logs and returns.
			if (userTicket.getTicketServiceProvider().compareTo(ExecAgent.ticketManager.getLocalTicket().getTicketServiceProvider()) != 0) {
				Stdout.log("*** client request with foreign service ticket not accepted (" + userTicket.getTicketServiceProvider() + ", ticket id = " + userTicket.getTicketNumber() + ") ***");
				return;
			}
			if (ExecAgentTicketLoader.ticketProductVersionValid(userTicket) == false) {
				Stdout.log("*** client request with service ticket not accepted - old product version " + userTicket.getMaxMajorPrxVersion() + "." + userTicket.getMaxMinorPrxVersion() + " in ticket data (ticket id = " + userTicket.getTicketNumber() + ") ***");
				return;
			}
			if (ExecAgentTicketLoader.ticketStartDateValid(userTicket) == false) {
				Stdout.log("*** client request with service ticket not accepted - ticket not valid before " + userTicket.getTicketStartDay() + " " + ZoneTime.MONTH_SHORT_STRING[userTicket.getTicketStartMonth()] + " " + userTicket.getTicketStartYear() + " (ticket id = " + userTicket.getTicketNumber() + ") ***");
				return;
			}
			if (ExecAgentTicketLoader.ticketEndDateValid(userTicket) == false) {
				Stdout.log("*** client request with service ticket not accepted - ticket not valid after " + userTicket.getTicketEndDay() + " " + ZoneTime.MONTH_SHORT_STRING[userTicket.getTicketEndMonth()] + " " + userTicket.getTicketEndYear() + " (ticket id = " + userTicket.getTicketNumber() + ") ***");
				return;
			}
			// A ticket port of -1 matches any agent port.
			if (userTicket.getExecAgentPort() != -1)
				if (userTicket.getExecAgentPort() != ExecAgent.getDispatcherPort()) {
					Stdout.log("*** client request with service ticket not accepted - ticket not valid for exec agent port " + ExecAgent.getDispatcherPort() + " (ticket id = " + userTicket.getTicketNumber() + ", ticket port = " + userTicket.getExecAgentPort() + ") ***");
					return;
				}
			// An empty ticket host matches any host; otherwise the ticket must equal the local IP
			// ignoring case or the local host name exactly, since compareTo is case-sensitive.
			if (userTicket.getExecAgentIpOrHost().length() > 0) {
				InetAddress localInetAddress = InetAddress.getLocalHost();
				String localHostAddress = localInetAddress.getHostAddress();
				String localHostName = localInetAddress.getHostName();
				if (userTicket.getExecAgentIpOrHost().equalsIgnoreCase(localHostAddress) == false) // check address
					if (userTicket.getExecAgentIpOrHost().compareTo(localHostName) != 0) { // check host name
						Stdout.log("*** client request with service ticket not accepted - ticket not valid for exec agent host '" + localHostName + "' or " + localHostAddress + "  + (ticket id = " + userTicket.getTicketNumber() + ", ticket host = " + userTicket.getExecAgentIpOrHost() + ") ***");
						return;
					}
			}
			if (userTicket.getExecAgentClusterName().compareTo(ExecAgent.ticketManager.getLocalTicket().getExecAgentClusterName()) != 0) {
				Stdout.log("*** client request with service ticket not accepted - ticket not valid for exec agent cluster '" + ExecAgent.ticketManager.getLocalTicket().getExecAgentClusterName() + "', (ticket id = " + userTicket.getTicketNumber() + ", ticket cluster name = '" + userTicket.getExecAgentClusterName() + "') ***");
				return;
			}
		} else {
			if (ExecAgent.ticketManager.getLocalTicketType() == 4) { // service provider ticket type
				Stdout.log("*** client request without service ticket not accepted (remote ip = " + remoteAddress + ") ***");
				return;
			}
		}
		// An unknown code reaches default and writes nothing.
		int functionNumber = input.readInt();
		switch (functionNumber) {
		case 0: // agent version string
			ObjectTransfer.writeObjectString(output, System.getProperty("os.name") + " " + System.getProperty("os.version") + " / Java " + System.getProperty("java.version") + " / " + "Proxy Sniffer " + "V4.1-C");
			break;
		case -5: // agent version
			ObjectTransfer.writeObjectString(output, "V4.1-C");
			break;
		case -6: { // virtual user info
			int maxUsers;
			int activeUsers = -1;
			// activeUsers stays -1 when the watchdog thread is not alive; in ticket mode only
			// users of that ticket are counted.
			if (ExecAgent.ticketWatchdog.isAlive()) { 
				if (userTicket == null) {
					activeUsers = ExecAgentTicketWatchdog.getTotalRunningUsers();
				} else {
					activeUsers = ExecAgentTicketWatchdog.getTotalRunningUsers(userTicket.getTicketNumber());
				}
			}
			// In agent mode the limit is the agent-wide maximum, in ticket mode the ticket's own
			// maximum.
			if (userTicket == null) {
				maxUsers = ExecAgent.ticketManager.getMaxConcurrentVirtualExecAgentUsers();
			} else {
				maxUsers = userTicket.getMaxUsers();
			}
			ExecAgentCmdVirtualUserInfoResult res = new ExecAgentCmdVirtualUserInfoResult(activeUsers, maxUsers);
			res.writeObject(output);
		}
		break;
		case -4: // agent encryption public key
			ObjectTransfer.writeObjectString(output, ExecAgentKeyPair.getPublicKey());
			break;
		case -3: // returns System.currentTimeMillis()
			output.writeLong(System.currentTimeMillis());
			break;
		case -2: { // measure system power
			ExecAgentMeasureSystemPower measurement = new ExecAgentMeasureSystemPower();
			measurement.execute();
			float speedFactor = measurement.getSpeedFactor();
			output.writeFloat(speedFactor);
		}
		break;
		case 1: { // receive job request
			int userTicketId = -1;
			if (userTicket != null)
				userTicketId = userTicket.getTicketNumber();
			// processJobRequest writes the reply, either the new job id or -1, and the log line is
			// printed in both cases.
			int jobNumber = processJobRequest(input, output, userTicketId, remoteAddress);
			Stdout.log("job " + jobNumber + " ready to run");
		}
			break;
		case 2: { // start job
			String agentLicenseKeyString = null;
			// Arguments follow as a boolean, the license key (cleartext string or encrypted byte
			// array), the job id and, in ticket mode only, a chunk count plus that many encrypted
			// signature chunks.
			boolean useDirectTransfer = input.readBoolean();
			// license key either encrypted or in cleartext
			if (useDirectTransfer == false) {
				byte encryptedX[] = ObjectTransfer.readObjectByteArray(input);
				agentLicenseKeyString = ExecAgentKeyPair.decryptString(encryptedX);
			} else {
				agentLicenseKeyString = ObjectTransfer.readObjectString(input);
			}
			int jobId = input.readInt();
			if (userTicket != null) {
				/*
				 * start function support only with intact ticket signature
				 * ------------
				 */
				String signatureString = "";
				// Chunks are decrypted and concatenated in the order received, and the result is
				// set on the ticket before it is verified; a failed check or an exception writes
				// result code 2 and ends the request.
				int sigLen = input.readInt();
				for (int i = 0; i < sigLen; i++) {
					String sig1 = ExecAgentKeyPair.decryptString(ObjectTransfer.readObjectByteArray(input));
					signatureString += sig1;
				}
				userTicket.setTicketSignature(signatureString);
				try {
					if (userTicket.signatureValid("rO0ABXNyACxjcnlwdGl4LmpjZS5wcm92aWRlci5yc2EuUlNBUHVibGljS2V5Q3J5cHRpeDwc8p6PLRwaAgACTAABZXQAFkxqYXZhL21hdGgvQmlnSW50ZWdlcjtMAAFucQB$AAF4cHNyABRqYXZhLm1hdGguQmlnSW50ZWdlcoz8nx$pO.sdAwAGSQAIYml0Q291bnRJAAliaXRMZW5ndGhJABNmaXJzdE5vbnplcm9CeXRlTnVtSQAMbG93ZXN0U2V0Qml0SQAGc2lnbnVtWwAJbWFnbml0dWRldAACW0J4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHD...............7....$AAAAAXVyAAJbQqzzF.gGCFTgAgAAeHAAAAADAQABeHNxAH4AA................v....4AAAABdXEAfgAHAAAAgJmPKZWT$METesK7tuCghTiJIu2FQoaTpWdJHKZjp1FjKmA6pkRzJSGfXCjHM.Y7I$5QSPn1GmTJTMw$on59xZbS.pmhQwl.Adk1IDrcnJQpGYMt7gJk8NPmbRb0f7keXgEH7j$0nRIusuTcLwO6$8giS2nSvsKRMmtbyoalvDZNeA@@") == false) { 
						ExecAgentStartJobResult startJobResult = new ExecAgentStartJobResult(new String[0], 2, "invalid signature in service provider license ticket");
						startJobResult.writeObject(output);
						return;
					}
				} catch (Exception e) {
					ExecAgentStartJobResult startJobResult = new ExecAgentStartJobResult(new String[0], 2, "unable to verify signature in service provider license ticket");
					startJobResult.writeObject(output);
					return;
				}
			}
			Key agentLicenseKey = new Key(agentLicenseKeyString);
			// Demo keys and keys without SSL are refused unless the local ticket type is -1; the
			// break ends the request after the code 2 result, just like the returns above.
			if ((agentLicenseKey.isOnlyDemo() || agentLicenseKey.isSslEnabled() == false) && ExecAgent.ticketManager.getLocalTicketType() != -1) { // trial version is not allowed
				ExecAgentStartJobResult startJobResult = new ExecAgentStartJobResult(new String[0], 2, "trial version not supported - professional GUI license key required");
				startJobResult.writeObject(output);
				break;
			}
			
			// When the agent or the ticket caps users, a start within 3000 ms of the previous one
			// sleeps a full 3000 ms, not just the remainder, while holding the lock, so concurrent
			// starts queue up and are spaced out. The start time is updated even when no cap
			// applies.
			synchronized (lastJobStartLock) {
				boolean maxUserInAgent = ExecAgent.ticketManager.getMaxConcurrentVirtualExecAgentUsers() != -1;
				if (!maxUserInAgent && userTicket != null)
					maxUserInAgent = userTicket.getMaxUsers() != -1;
				if (maxUserInAgent) {
					// delay between concurrent job starts when user limits apply
					if (System.currentTimeMillis() - lastJobStartTime < 3000) {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {}
					}
				}
				lastJobStartTime = System.currentTimeMillis();

			}
			ExecAgentClientThreadStartJobResult clientThreadResult = processJobStart(jobId, userTicket);
			// this special result also contains thread reference if job is fine
			// and error messages and code
			ExecAgentStartJobResult result = clientThreadResult.getExecAgentStartJobResult();
			result.writeObject(output);
		}
		break;
		case 3: // job directory
			ObjectTransfer.writeObjectString(output, ExecAgentJob.getJobDirectory(input.readInt()).getPath());
			break;
		case 4: { // job status
			// Replies with the code from getJobStatus: 1, -2, 0 or -1.
			output.writeInt(getJobStatus(input.readInt()));
		}
		break;
		case 5: { // job directory lookup
			int reqJobNumber = input.readInt();
			ExecAgentJobFileItem[] ret = ExecAgentJobThread.getJobDirectoryLookup(reqJobNumber);
			// The item count is sent first so the client knows how many items to read.
			output.writeInt(ret.length);
			for (int i = 0; i < ret.length; i++)
				ret[i].writeObject(output);
		}
		break;
		case 6: { // acquire job file
			int readJobNumber = input.readInt();
			String readFilePath = ObjectTransfer.readObjectString(input);
			// A job not owned by the ticket gets a null byte array instead of file contents.
			byte[] rdData = jobOwnedByTicket(readJobNumber, userTicket) ? ExecAgentJobThread.acquireJobFile(readJobNumber, readFilePath) : null;
			ObjectTransfer.writeObjectByteArray(output, rdData);
		}
			break;
		case 7: { // returns performance snapshot
			int readJobNumber = input.readInt();
			try {
				// A leading false means no snapshot exists or reading it failed; true is followed
				// by the snapshot.
				ExecAgentPerformanceData result = ExecAgentJob.getJobPerformanceSnapshot(readJobNumber);
				if (result == null) {
					output.writeBoolean(false);
				} else {
					output.writeBoolean(true);
					result.writeObject(output);
				}
			} catch (Exception e) {
				e.printStackTrace();
				output.writeBoolean(false);
			}
		}
		break;
		case 8: { // abort running job
			int readJobNumber = input.readInt();
			Stdout.log("abort job " + readJobNumber);
			try {
				boolean result = ExecAgentJob.abortRunningJob(readJobNumber);
				output.writeBoolean(result);
			} catch (Exception e) {
				e.printStackTrace();
				output.writeBoolean(false);
			}
		}
		break;
		case 10: { // working directory lookup
			ExecAgentJobFileItem[] ret = getWorkingDirectoryLookup(userTicket);
			output.writeInt(ret.length);
			for (int i = 0; i < ret.length; i++)
				ret[i].writeObject(output);
		}
		break;
		case 11: { // read job properties
			int readJobNumber = input.readInt();
			try {
				ExecAgentJob resultJob = ExecAgentJob.readJobDataFromDisk(readJobNumber);
				output.writeBoolean(true);
				resultJob.writeObject(output);
			} catch (Exception e) {
				e.printStackTrace();
				output.writeBoolean(false);
			}
		}
		break;
		case 12: { // delete job
			int readJobNumber = input.readInt();
			// The && short-circuits, so deleteJob is not called for a job owned by another ticket,
			// and false is replied.
			boolean stage1 = jobOwnedByTicket(readJobNumber, userTicket) && ExecAgentJob.deleteJob(readJobNumber);
			output.writeBoolean(stage1);
		}
			break;
		case 13: { // delete jobs
			// The reply holds exactly bulkDeleteCounter booleans, all true, one per id read,
			// whatever the ownership or delete result.
			int bulkDeleteCounter = input.readInt();
			for (int i = 0; i < bulkDeleteCounter; i++) {
				int readJobNumber = input.readInt();
				if (jobOwnedByTicket(readJobNumber, userTicket))
					ExecAgentJob.deleteJob(readJobNumber);
				// ignore if not permitted to delete job 
				output.writeBoolean(true);
			}
		}
		break;
		case 14: { // performance data records
			int readJobNumber = input.readInt();
			try {
				// A true flag is followed by the record count and then each record, written with
				// flag false.
				PerformanceDataRecord[] result = ExecAgentJob.getJobPerformanceDataRecords(readJobNumber);
				if (result == null) {
					output.writeBoolean(false);
				} else {
					output.writeBoolean(true);
					output.writeInt(result.length);
					for (int i = 0; i < result.length; i++) {
						result[i].writeObject(output, false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				output.writeBoolean(false);
			}
		}
			break;
		case 15: { // user thread step snapshot
			int readJobNumber = input.readInt();
			try {
				// A true flag is followed by the array length and then one int per user thread.
				int[] result = ExecAgentJob.getUserThreadStepSnapshot(readJobNumber);
				if (result == null) {
					output.writeBoolean(false);
				} else {
					output.writeBoolean(true);
					output.writeInt(result.length);
					for (int i = 0; i < result.length; i++) {
						output.writeInt(result[i]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				output.writeBoolean(false);
			}
		}
			break;
		case 16: { // performance data records range
			int readJobNumber = input.readInt();
			int startRecord = input.readInt();
			int endRecord = input.readInt();
			try {
				PerformanceDataRecord[] result = ExecAgentJob.getSelectedDataRecords(readJobNumber, startRecord, endRecord);
				if (result == null) {
					output.writeBoolean(false);
				} else {
					output.writeBoolean(true);
					// The range is inclusive and no count is sent, so the client derives it: start
					// 10 and end 14 write five records, result[0] to result[4].
					for (int i = startRecord; i <= endRecord; i++) {
						result[i - startRecord].writeObject(output, true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				output.writeBoolean(false);
			}
		}
			break;
		case 20: { // data collector call
			// The reply is the collector's response content, encoded with the platform default
			// charset.
			CollectorConnectDataItem dci = new CollectorConnectDataItem();
			dci.readObject(input);
			String cmd = ObjectTransfer.readObjectString(input);
			// ignore response if not interest in
			execDataCollectorCall(dci, cmd);
			// send response so we know that client has received data
			String content = execDataCollectorCall(dci, cmd);
			ObjectTransfer.writeObjectByteArray(output, content.getBytes());
		}
			break;
		case -7: { // agent logo
			ObjectTransfer.writeObjectByteArray(output, ExecAgent.serviceProviderLogo);
		}
			break;
		case 21: { // real time comment
			int readJobNumber = input.readInt();
			// The comment's timestamp is read as a long before the comment text.
			long time = input.readLong();
			String comment = ObjectTransfer.readObjectString(input);
			try {
				boolean published = ExecAgentJob.addRealTimeComment(readJobNumber, time, comment);
				output.writeBoolean(published);
			} catch (Exception e) {
				e.printStackTrace();
				output.writeBoolean(false);
			}
		}
			break;
		default:
			break;
		}

	}

	/**
	 * Reads the whole job request before allocating an id, so the stream is fully consumed even
	 * when no id is free and -1 is replied. The port counter advances only when an id was
	 * allocated.
	 */
	private int processJobRequest(DataInputStream input, DataOutputStream output, int ticketJobId, String remoteAddress) throws IOException {
		ExecAgentJob currentJob = new ExecAgentJob();
		currentJob.receiveJobRequest(input);
		int currentJobId = ExecAgent.getNextJobId();
		if (currentJobId == -1) { // no job id available
			output.writeInt(-1);
			return -1;
		}
		currentJob.setJobId(currentJobId, ticketJobId);
		// assign the job its own remote port
		loadTestRemotePort++;
		if (loadTestRemotePort > 43999)
			loadTestRemotePort = 40001;
		currentJob.setRemotePort(loadTestRemotePort);
		// ticketJobId is -1 in agent mode, so the stored job then belongs to no ticket.
		currentJob.writeJobRequestToDisk(remoteAddress, ticketJobId);
		output.writeInt(currentJobId);
		return currentJobId;
	}
	
	/**
	 * Completion is checked first, then the configured-but-not-started state, then running; -1
	 * means none of these matched or the running check threw.
	 */
	static int getJobStatus(int jobId) {
		int ret = -1;
		if (ExecAgentJobThread.checkIfJobCompleted(jobId)) {
			ret = 1; // completed
		} else {
			if (ExecAgentJob.isConfiguredJob(jobId)) {
				ret = -2; // not started yet
			} else {
				try {
					if (ExecAgentJob.isRunningJob(jobId)) {
						ret = 0; // running
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	/**
	 * An insufficient-license exception from the job thread constructor becomes result code 2 with
	 * its message and a null thread. Otherwise the thread is named, made non-daemon so the JVM
	 * keeps running until the job ends, started, and reported with code 1.
	 */
	private ExecAgentClientThreadStartJobResult processJobStart(int jobNumber, ExecAgentTicket userTicket) throws IOException {
		ExecAgentJobThread jobThread = null;
		try {
			jobThread = new ExecAgentJobThread(jobNumber, userTicket);
		} catch (ExecAgentInsufficientLicenseException ex) {
			ExecAgentStartJobResult startJobResult = new ExecAgentStartJobResult(new String[0], 2, ex.getMessage());
			return new ExecAgentClientThreadStartJobResult(startJobResult, jobThread);
		}
		String jobNumberText = "" + jobNumber;
		// For job 42 the text "42" has length 2, so substring(0, 8) gives "JOB00000" and the name
		// becomes "JOB0000042".
		jobThread.setName(tXzeroJob.substring(0, 10 - jobNumberText.length()) + jobNumberText); // thread name padded with zeros
		jobThread.setDaemon(false);
		jobThread.start();
		ExecAgentStartJobResult startJobResult = new ExecAgentStartJobResult(jobThread.getRemoteExecCommandText(), 1);
		return new ExecAgentClientThreadStartJobResult(startJobResult, jobThread);
	}
	
	/**
	 * A null listing (missing or unreadable directory) yields an empty array. Agent mode returns
	 * every entry, files included; ticket mode keeps only "job_" directories whose stored job has
	 * this ticket's id, and logs and skips any it cannot read.
	 */
	static ExecAgentJobFileItem[] getWorkingDirectoryLookup(ExecAgentTicket userTicket) {
		File workingDir = new File(ExecAgent.getWorkingDirectory());
		File[] workingDirLookup = workingDir.listFiles();
		if (workingDirLookup == null)
			return new ExecAgentJobFileItem[0];
		if (userTicket == null) { // execagent mode
			ExecAgentJobFileItem[] ret = new ExecAgentJobFileItem[workingDirLookup.length];
			for (int i = 0; i < workingDirLookup.length; i++)
				ret[i] = new ExecAgentJobFileItem(workingDirLookup[i]);
			return ret;
		} else { // ticket mode: return only jobs of this ticket
			Vector jobFileMatches = new Vector();
			// read all job objects for return only allowed jobs
			for (int i = 0; i < workingDirLookup.length; i++) {
				if (workingDirLookup[i].isDirectory() && workingDirLookup[i].getName().startsWith("job_")) {
					int jobId = getJobId(workingDirLookup[i]);
					try {
						ExecAgentJob jobObject = ExecAgentJob.readJobDataFromDisk(jobId);
						if (jobObject.getTicketId() != userTicket.getTicketNumber())
							continue;
					} catch (Exception e) {
						Stdout.log("*** error reading job data for service provider ticket id " + userTicket.getTicketNumber() + " , directory = " + workingDirLookup[i].getName() + " ***");
						Stdout.log(e);
						continue;
					}
					jobFileMatches.addElement(new ExecAgentJobFileItem(workingDirLookup[i]));
				}
			}
			ExecAgentJobFileItem[] ret = new ExecAgentJobFileItem[jobFileMatches.size()];
			for (int i = 0; i < jobFileMatches.size(); i++) {
				ret[i] = (ExecAgentJobFileItem) jobFileMatches.elementAt(i);
			}
			return ret;
		}
	}

	/**
	 * Agent mode owns every job; in ticket mode any error reading the job data counts as not
	 * owned.
	 */
	private static boolean jobOwnedByTicket(int jobId, ExecAgentTicket userTicket) {
		if (userTicket == null) // execagent mode
			return true;
		try {
			return ExecAgentJob.readJobDataFromDisk(jobId).getTicketId() == userTicket.getTicketNumber();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Parses the text after the last underscore: "job_17" gives 17, "job_x" gives -1, and a name
	 * with no underscore or one only at index 0 gives -1.
	 */
	private static int getJobId(File jobDirectoryPath) {
		String dirName = jobDirectoryPath.getName();
		int lastIndex = dirName.lastIndexOf("_");
		if (lastIndex > 0) {
			String idNumberText = dirName.substring(lastIndex + 1);
			int ret = -1;
			try {
				ret = Integer.valueOf(idNumberText);
			} catch (NumberFormatException e) {
				return -1;
			}
			return ret;
		} else {
			return -1;
		}
	}

	/**
	 * Runs the collector call synchronously and returns its response content.
	 */
	private String execDataCollectorCall(CollectorConnectDataItem dci, String cmd) throws IOException {
		CollectorHttpCall httpCall = new CollectorHttpCall(dci, cmd);
		httpCall.execute();
		return httpCall.getContent();
	}

}
