/*
 * Starts one exec agent's share of a cluster job on its own thread. run reads the agent's input
 * file of name=value settings and loads the load test program from the agent's subdirectory,
 * either as a .class file or as a .zip archive. It then reads the agent's connect data from
 * execAgent.dat, transmits the job to the exec agent and asks it to start. Results and any failure
 * are kept in volatile fields. JobControllerStartExecAgentJobStatusThread joins this thread, reads
 * these fields through the getters to write the start status file, and treats a null
 * startupException as success.
 */
package syteto.jobcontroller;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentInsufficientLicenseException;
import syteto.execagent.ExecAgentJob;
import syteto.execagent.ExecAgentNetCmd;
import syteto.execagent.ExecAgentStartJobResult;
import syteto.proxysniffer.Stdout;
import syteto.webadmininterface.PopupDirectoryNavigatorMimeZippedLoadTestProgram;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;

public class JobControllerStartExecAgentJobThread extends Thread {
	/**
	 * These four values are set only by the constructor and are read, never changed, afterwards.
	 */
	private int clusterJobId = -1;
	private long execAgentId = -1;
	private long execAgentDeltaTime = -1;
	private int concurrentUsers = -1;
	/**
	 * The volatile fields below are written by run and read through the getters from other
	 * threads. execAgentJobId stays -1 and execAgentDescription stays empty if run fails before
	 * reaching those steps.
	 */
	private volatile String execAgentDescription = ""; // save this from the connect data
	private volatile int execAgentJobId = -1;
	private volatile ExecAgentConnectDataItem execAgentConnectDataItem = null;
	private volatile Exception startupException = null;
	private volatile ExecAgentStartJobResult execAgentStartJobResult = null;
	
	public JobControllerStartExecAgentJobThread(int clusterJobId, long execAgentId, long execAgentDeltaTime, int concurrentUsers) {
		this.clusterJobId = clusterJobId;
		this.execAgentId = execAgentId;
		this.execAgentDeltaTime = execAgentDeltaTime;
		this.concurrentUsers = concurrentUsers;
	}
	
	public int getClusterJobId() {
		return clusterJobId;
	}
	
	public long getExecAgentId() {
		return execAgentId;
	}
	
	public long getExecAgentDeltaTime() {
		return execAgentDeltaTime;
	}
	
	public String getExecAgentDescription() {
		return execAgentDescription;
	}
	
	public int getConcurrentUsers() {
		return concurrentUsers;
	}
	
	public int getExecAgentJobId() {
		return execAgentJobId;
	}
	
	public ExecAgentConnectDataItem getExecAgentConnectDataItem() {
		return execAgentConnectDataItem;
	}
	
	public Exception getStartupException() {
		return startupException;
	}
	
	public void run() {
		BufferedReader execAgentInputFileReader = null;
		BufferedInputStream classInputStream = null;
		BufferedReader execAgentDatReader = null;
		
		try {
			String loadedFromLocalPath = null;
			String filename = null;
			String args = null;
			boolean isZipped = false;

			// read exec agent specific input file
			String execAgentInputFileName = JobControllerClientThread.getExecAgentInputFileName(clusterJobId, execAgentId);
			execAgentInputFileReader = new BufferedReader(new FileReader(execAgentInputFileName));
			// Each non-blank line is trimmed and split at its first '='. For example,
			// 'loadTestArgs=-u 10 -d 60' gives name loadTestArgs and value '-u 10 -d 60', and a
			// value may itself contain '='. A line with no '=', or one that starts with '=', gets
			// an empty name and is ignored. A later line for the same key replaces an earlier one.
			String definition = execAgentInputFileReader.readLine();
			while (definition != null) {
				definition = definition.trim();
				if (definition.length() == 0) {
					definition = execAgentInputFileReader.readLine();
					continue;
				}
				String name = "";
				String value = "";
				// Only the whole line is trimmed, so 'isZipped = true' yields the name 'isZipped '
				// and matches no key.
				int separatorPos = definition.indexOf("=");
				if (separatorPos > 0) {
					name = definition.substring(0, separatorPos);
					if (separatorPos < definition.length()-1) {
						value = definition.substring(separatorPos+1);
					}
				}
				
				if (name.equalsIgnoreCase("loadedFromLocalPath")) {
					loadedFromLocalPath = value;
				}
				if (name.equalsIgnoreCase("loadTestFilename")) {
					filename = value;
				}
				if (name.equalsIgnoreCase("loadTestArgs")) {
					args = value;
				}
				if (name.equalsIgnoreCase("isZipped")) {
					// Only the text 'true', in any letter case, selects the zip path. Any other
					// value or an empty value selects the .class path.
					isZipped = value.equalsIgnoreCase("true");
				}
				definition = execAgentInputFileReader.readLine();
			}
			// Readers are closed and nulled as soon as they are done, so the catch block only
			// closes those still open when a failure occurs.
			execAgentInputFileReader.close();			
			execAgentInputFileReader = null;
			
			ExecAgentJob execAgentJob = null;
					if (!isZipped) {

						// The program is <agent subdir>/<loadTestFilename>.class, read whole into
						// a buffer sized from the file length. If loadTestFilename never appeared,
						// string concatenation makes the name 'null.class'.
						File classFile = new File(JobControllerClientThread.getExecAgentSubdir(clusterJobId, execAgentId)+JobController.FILE_SEPARATOR+filename+".class");
						int fileLen = (int)classFile.length();
						byte[] buffer = new byte[fileLen];
						classInputStream = new BufferedInputStream(new FileInputStream(classFile));
						// read repeatedly until the whole file is in the buffer
						int transferred = 0;
						// read may return fewer bytes than asked for, so the loop keeps filling
						// the remaining space until the buffer is full or the stream ends. For an
						// empty file, fileLen is 0, read returns 0 and the first length check
						// breaks out.
						int read = classInputStream.read(buffer, transferred, fileLen-transferred);
						while (read != -1) {
							transferred += read;
							if (transferred == fileLen) {
								break;
							}
							read = classInputStream.read(buffer, transferred, fileLen-transferred);
						}
						classInputStream.close();
						classInputStream = null;
						execAgentJob = new ExecAgentJob(loadedFromLocalPath, filename, args, buffer);					
						
					} else {
						// A zipped program is not read here. The <loadTestFilename>.zip file is
						// handed to PopupDirectoryNavigatorMimeZippedLoadTestProgram instead.
						File zipFile = new File(JobControllerClientThread.getExecAgentSubdir(clusterJobId, execAgentId)+JobController.FILE_SEPARATOR+filename+".zip");
						
						PopupDirectoryNavigatorMimeZippedLoadTestProgram zipProgram = new PopupDirectoryNavigatorMimeZippedLoadTestProgram(zipFile); 
						execAgentJob = new ExecAgentJob(loadedFromLocalPath, zipProgram, args);
					}
					
					// get exec agent connect data
					String execAgentDatPath = JobControllerClientThread.getExecAgentSubdir(clusterJobId, execAgentId)+JobController.FILE_SEPARATOR+"execAgent.dat";
					execAgentDatReader = new BufferedReader(new FileReader(execAgentDatPath));
					execAgentConnectDataItem = ExecAgentConnectDataItem.readFromTextFile(execAgentDatReader);
					execAgentDatReader.close();
					execAgentDatReader = null;
					// The description is stored before the network steps, so the status file can
					// name the agent even when transmitting or starting fails.
					execAgentDescription = execAgentConnectDataItem.getDescription();
					ExecAgentNetCmd execAgentNetCmd = new ExecAgentNetCmd(execAgentConnectDataItem);
					// Two exchanges with the agent happen here. transmitJobRequest returns the job
					// id the agent assigned, and startJob then starts that id using the agent
					// public key taken from the same ExecAgentNetCmd.
					execAgentJobId = execAgentNetCmd.transmitJobRequest(execAgentJob);
					execAgentStartJobResult = execAgentNetCmd.startJob(execAgentNetCmd.getExecAgentPublicKey(), execAgentJobId);
					// A start status of 2 becomes an ExecAgentInsufficientLicenseException
					// carrying the agent's failure text, so it ends in startupException like any
					// other failure.
					if (execAgentStartJobResult.getStartStatus() == 2) {
						throw new ExecAgentInsufficientLicenseException(execAgentStartJobResult.getFailureExceptionString());
					}
					Stdout.log("cluster job "+clusterJobId+": exec agent job "+execAgentJobId+" started on '"+execAgentConnectDataItem.getDescription()+"'");
		} catch (Exception e) {
			// Recording the exception is what marks this agent's start as failed. The thread then
			// ends normally instead of propagating the error.
			startupException = e;
			e.printStackTrace();
			if (execAgentInputFileReader != null) {
				try {
					execAgentInputFileReader.close();
				} catch (Exception ee) {
					
				}
			}
			if (classInputStream != null) {
				try {
					classInputStream.close();
				} catch (Exception ee) {
					
				}
			}
			if (execAgentDatReader != null) {
				try {
					execAgentDatReader.close();
				} catch (Exception ee) {
					
				}
			}
		}
	}			
}
