/*
 * Client-side access to the JobController over TCP. Each public method opens a fresh socket with
 * connect and passes the buffered data streams to the same-named stream-taking overload inherited
 * from JobControllerCmd, which carries out the request and reply. It then closes the streams and
 * socket with disconnect before returning the result. The socket and both streams sit in instance
 * fields only for the span of one such call, so connect must run before the exchange and
 * disconnect after it. Calls on one instance must not overlap, because each connect overwrites the
 * fields another call is using.
 */
package syteto.jobcontroller;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.webadmininterface.PopupClusterStartSplitDefinition;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * All the methods defined in JobControllerCmd with the exception of functions for starting the JobController itself, 
 * can be accessed remotely using the JobControllerNetCmd class.
 * <p>
 * Each call opens a new connection to the JobController, transmits the request and closes the connection.
 *
 */
public class JobControllerNetCmd extends JobControllerCmd {
    /**
     * Connection state for the call in progress. connect sets these and disconnect sets them back
     * to null, so no socket is held between calls.
     */
    private Socket clientSocket = null;
    private DataInputStream din = null;
    private DataOutputStream dout = null;
    

    /**
     * No setup is done here. Host and port are read from ProxySnifferSettings at every connect, so
     * a change to those settings applies to the next call.
     */
    public JobControllerNetCmd() {

    }
    
    /**
     * Pattern shared by every public method below: connect with a read timeout in seconds (30
     * unless a longer wait is given), run the exchange on dout/din, disconnect, then return what
     * the exchange produced.
     */
    public int transmitJobRequest(ClusterJob clusterJob, ExecAgentClusterData execAgentClusterData, ExecAgentConnectDataList execAgentConnectDataList) throws IOException {
    	connect(30);
    	int result = transmitJobRequest(dout, din, clusterJob, execAgentClusterData, execAgentConnectDataList);
    	disconnect();
    	return result;
    }
    
    public ClusterJobInputFile getJobInputFile(int clusterJobId) throws IOException {
    	connect(30);
    	ClusterJobInputFile result = getJobInputFile(dout, din, clusterJobId);
    	disconnect();
    	return result;
    }
    
    public String[] getJobFileZiplist(int clusterJobId) throws IOException {
    	connect(30);
    	String[] result = getJobFileZiplist(dout, din, clusterJobId);
    	disconnect();
    	return result;
    }

    public SplitInputFile splitInputFileVirtual(int clusterJobId, String loadedFromLocalPath, String inString) throws IOException {
    	connect(30);
    	SplitInputFile result = splitInputFileVirtual(dout, din, clusterJobId, loadedFromLocalPath, inString);
    	disconnect();
    	return result;
    }
    
    public ExecAgentClusterData getClusterData(int clusterJobId) throws IOException {
    	connect(30);
    	ExecAgentClusterData result = getClusterData(dout, din, clusterJobId);
    	disconnect();
    	return result;
    }

    public void setClusterData(int clusterJobId, ExecAgentClusterData execAgentClusterData) throws IOException {
    	connect(30);
    	setClusterData(dout, din, clusterJobId, execAgentClusterData);
    	disconnect();
    }
    
    public ExecAgentConnectDataList getExecAgentList(int clusterJobId) throws IOException {
    	connect(30);
    	ExecAgentConnectDataList result = getExecAgentList(dout, din, clusterJobId);
    	disconnect();
    	return result;
    }

    public void createExecAgentSubdirectories(int clusterJobId) throws IOException {
    	connect(30);
    	createExecAgentSubdirectories(dout, din, clusterJobId);
    	disconnect();
    }

    public void createExecAgentJobInput(int clusterJobId) throws IOException {
    	connect(30);
    	createExecAgentJobInput(dout, din, clusterJobId);
    	disconnect();
    }

    public void createExecAgentJobFile(int clusterJobId, PopupClusterStartSplitDefinition splitDefinition) throws IOException {
    	// Uses a 45-second read timeout, longer than the 30 seconds most calls use.
    	connect(45);
    	createExecAgentJobFile(dout, din, clusterJobId, splitDefinition);
    	disconnect();
    }

    public void startExecAgentJobs(int clusterJobId) throws IOException {
    	connect(30);
    	startExecAgentJobs(dout, din, clusterJobId);
    	disconnect();
    }
    
    public ExecAgentJobStartStatus[] getExecAgentJobsStartStatus(int clusterJobId) throws IOException {
    	connect(30);
    	ExecAgentJobStartStatus[] result = getExecAgentJobsStartStatus(dout, din, clusterJobId);
    	disconnect();
    	return result;
    }
    
    public int getExecAgentJobId(int clusterJobId, long execAgentId) throws IOException {
    	connect(30);
    	int result = getExecAgentJobId(dout, din, clusterJobId, execAgentId);
    	disconnect();
    	return result;
    }
    
    public ClusterJobStatus getClusterJobStatus(int clusterJobId) throws IOException {
    	connect(30);
    	ClusterJobStatus result = getClusterJobStatus(dout, din, clusterJobId);
    	disconnect();
    	return result;
    }

    public ClusterJobListItem[] getClusterJobsList(long execAdminUserId) throws IOException {
    	// Listing the jobs of an admin user gets up to 60 seconds per blocking read.
    	connect(60);
    	ClusterJobListItem[] result = getClusterJobsList(dout, din, execAdminUserId);
    	disconnect();
    	return result;

	}
    
    public boolean checkExecAgentKeepAlive(int clusterJobId, long execAgentId) throws IOException {
    	connect(30);
    	boolean result = checkExecAgentKeepAlive(dout, din, clusterJobId, execAgentId);
    	disconnect();
    	return result;
    }
    
    public ExecAgentKeepAliveItem[] checkClusterExecAgentsKeepAlive(int clusterJobId) throws IOException {
    	connect(30);
    	ExecAgentKeepAliveItem[] result = checkClusterExecAgentsKeepAlive(dout, din, clusterJobId);;
    	disconnect();
    	return result;
    }

    public void abortClusterJob(int clusterJobId) throws IOException {
    	connect(30);
    	abortClusterJob(dout, din, clusterJobId);
    	disconnect();
    }
    
    public void abortClusterJobImmediately(int clusterJobId) throws IOException {
    	connect(30);
    	abortClusterJobImmediately(dout, din, clusterJobId);
    	disconnect();
    }

    public void deleteClusterJob(int clusterJobId) throws IOException {
    	connect(30);
    	deleteClusterJob(dout, din, clusterJobId);
    	disconnect();
    }


    public void cleanupOldCompletedJobs() throws IOException {
    	connect(30);
    	cleanupOldCompletedJobs(dout, din);
    	disconnect();
    }
    
    public void doJobPerformanceDataAggregate(int clusterJobId) throws IOException {
    	// Aggregation allows 180 seconds per blocking read, the longest timeout in this class. If
    	// a read waits longer, the socket throws a SocketTimeoutException.
    	connect(180);
    	doJobPerformanceDataAggregate(dout, din, clusterJobId);
    	disconnect();
    }

    public ClusterJobFileItem[] getJobDirectoryLookup(int clusterJobId) throws IOException {
    	connect(30);
    	ClusterJobFileItem[] result = getJobDirectoryLookup(dout, din, clusterJobId);
    	disconnect();
    	return result;
    }
    
    public ClusterJobFileItem[] getJobClusterSubdirectoryLookup(int clusterJobId) throws IOException {
    	connect(30);
    	ClusterJobFileItem[] result = getJobClusterSubdirectoryLookup(dout, din, clusterJobId);
    	disconnect();
    	return result;
    }
    
    public ClusterJobFileItem[] getJobExecAgentSubdirectoryLookup(int clusterJobId, long execAgentId) throws IOException {
    	connect(30);
    	ClusterJobFileItem[] result = getJobExecAgentSubdirectoryLookup(dout, din, clusterJobId, execAgentId);
    	disconnect();
    	return result;
    }
    
    public String getJobDirectoryName(int clusterJobId, int execAgentJobId, long execAgentId) throws IOException {
    	connect(30);
    	String result = getJobDirectoryName(dout, din, clusterJobId, execAgentJobId, execAgentId);
    	disconnect();
    	return result;
    }

    public byte[] acquireJobFile(int clusterJobId, int execAgentJobId, long execAgentId, String filename) throws IOException {
    	// The file comes back as a byte array. The 45-second limit applies to each blocking read,
    	// not to the whole transfer.
    	connect(45);
    	byte[] result = acquireJobFile(dout, din, clusterJobId, execAgentJobId, execAgentId, filename);
    	disconnect();
    	return result;
    }



    /**
     * Opens a new TCP connection to ProxySnifferSettings.jobControllerHost and jobControllerPort
     * and wraps its streams. The earlier field values are overwritten without being closed, so
     * disconnect must have run after the last call.
     */
    @SuppressWarnings("unused")
	private void connect(int timeout) throws IOException {
		clientSocket = new Socket(ProxySnifferSettings.jobControllerHost, ProxySnifferSettings.jobControllerPort);
		// timeout is given in seconds and setSoTimeout takes milliseconds, so 30 becomes 30000. A
		// zero or negative value keeps the socket default of no read timeout, so reads can block
		// without limit.
		if (timeout > 0) {
			clientSocket.setSoTimeout(timeout*1000);
		}
		
		// Both directions are buffered, so a request written to dout is only sent once the stream
		// is flushed or closed.
		dout = new DataOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
		din = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));
	}

	
	/**
	 * Releases output, then input, then socket, ignoring any close error so the later resources
	 * are still closed. Closing dout first also flushes any bytes left in its buffer.
	 */
	@SuppressWarnings("unused")
	private void disconnect() {
		if (dout != null) {
			try {
				dout.close();
			} catch (Exception e) {
				
			}
		}
		// Each field is reset even when its close failed. A repeated disconnect then does nothing,
		// and the next connect starts from null.
		dout = null;
		
		if (din != null) {
			try {
				din.close();
			} catch (Exception e) {
				
			}
		}
		din = null;
		
		if (clientSocket != null) {
			try {
				clientSocket.close();
			} catch (Exception e) {
				
			}
		}					
		clientSocket = null;
	}
}
