/*
 * Client-side proxy that runs one command on a remote Execution Agent per public method call, over
 * either a plain socket or an HTTP call object, chosen by the protocol in the stored connect data.
 * Each public method follows the same sequence: connect opens the transport and sends the service
 * provider ticket header, the matching overload receives either the data streams or the HTTP call,
 * and disconnect releases the transport. The socket, the streams and the HTTP call are instance
 * fields shared by connect, the request and disconnect, so calls on one instance must not overlap.
 * getRemoteTimeOffset combines several system time calls into a clock offset estimate.
 */
package syteto.execagent;

import syteto.collector.CollectorConnectDataItem;
import syteto.utils.LogVector;
import syteto.utils.PerformanceDataRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * This class is the client site command to be executed by the ExecAgent on the remote test systems.
 * Via the transmitJobRequest the jobs are sent to the remote Execution Agent(s).
 */
public class ExecAgentNetCmd extends ExecAgentHttpCmd {
  /**
   * Own copy built from the constructor argument; every call reads the protocol, host, port and
   * ticket from it.
   */
  private ExecAgentConnectDataItem connectDataItem = null;
  /**
   * The socket and its two streams exist only between connect and disconnect on the socket path,
   * and are null otherwise.
   */
  private Socket agentSocket = null;
  private DataOutputStream dout = null;
  private DataInputStream din = null;
  /**
   * Created anew by each connect on the HTTP path. disconnect cleans it up but keeps the
   * reference, so the log, content and failure getters report the most recent HTTP call.
   */
  private ExecAgentHttpCall httpCall = null;
  
  
  /**
   * No connection is opened here; each command method opens and closes its own.
   */
  public ExecAgentNetCmd(ExecAgentConnectDataItem connectDataItem) {
    super();
    this.connectDataItem = new ExecAgentConnectDataItem(connectDataItem);
  }
  
  /**
   * The socket read timeout and the HTTP request timeout are both 15 seconds, so an agent that
   * does not answer fails quickly instead of blocking.
   */
  public byte[] getServiceProviderLogo() throws IOException {
    connect(new Integer(15)); // NOTE: use a timeout of 15 seconds
    byte[] retVal = null;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = getServiceProviderLogo(dout, din);
    } else {
      // Sets the request timeout on the call object that connect just created.
      httpCall.setRequestTimeout(15);
      retVal = getServiceProviderLogo(httpCall);
    }
    disconnect();    
    
    return retVal;
  }
  
  public ExecAgentCmdVirtualUserInfoResult getVirtualUserInfo() throws IOException {
    connect(new Integer(15)); // NOTE: use a timeout of 15 seconds
    ExecAgentCmdVirtualUserInfoResult retVal = null;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = getVirtualUserInfo(dout, din);
    } else {
      httpCall.setRequestTimeout(15);
      retVal = getVirtualUserInfo(httpCall);
    }
    disconnect();    
    
    return retVal;
  }
  
  public String getProxySnifferVersion() throws IOException {
    connect(new Integer(15)); // NOTE: use a timeout of 15 seconds
    String retVal = null;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = getProxySnifferVersion(dout, din);
    } else {
      httpCall.setRequestTimeout(15);
      retVal = getProxySnifferVersion(httpCall);
    }
    disconnect();
    
    return retVal;
  }
  
  public String getExecAgentPublicKey() throws IOException {
    connect(new Integer(15)); // NOTE: use a timeout of 15 seconds
    String retVal = null;
    if (connectDataItem.getProtocol() == 1) {
      retVal = getExecAgentPublicKey(dout, din);
    } else {
      httpCall.setRequestTimeout(15);
      retVal = getExecAgentPublicKey(httpCall);
    }
    disconnect();
    
    return retVal;
  }
  
  public long getSystemTime() throws IOException {
    connect(new Integer(15)); // NOTE: use a timeout of 15 seconds
    long retVal = 0;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = getSystemTime(dout, din);
    } else {
      httpCall.setRequestTimeout(15);
      retVal = getSystemTime(httpCall);
    }
    disconnect();
    
    return retVal;
  }
  
  /**
   * A null timeout leaves the socket without a read timeout and leaves the HTTP call's timeout as
   * it was created, so a slow measurement is not cut off.
   */
  public float getSystemSpeedFactor() throws IOException {
    connect(null); // NOTE: use default timeout
    float retVal = 0;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = getSystemSpeedFactor(dout, din);
    } else {
      retVal = getSystemSpeedFactor(httpCall);
    }
    disconnect();
    
    return retVal;
  }

  public String getOsType() throws IOException {
    connect(new Integer(15)); // NOTE: use a timeout of 15 seconds
    String retVal = null;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = getOsType(dout, din);
    } else {
      httpCall.setRequestTimeout(15);
      retVal = getOsType(httpCall);
    }
    disconnect();
    
    return retVal;
  }
  
  /**
   * A missing ticket is sent as ticket number -1; if a ticket is present, its number is passed
   * separately in addition to the ticket header that connect writes.
   */
  public int transmitJobRequest(ExecAgentJob job) throws IOException {
    int ticketNumber = -1;
    if (connectDataItem.getServiceProviderTicket() != null)
      ticketNumber = connectDataItem.getServiceProviderTicket().getTicketNumber();
      
    connect(null); // NOTE: use default timeout
    int retVal = 0;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = transmitJobRequest(dout, din, job, ticketNumber);
    } else {
      retVal = transmitJobRequest(httpCall, job, ticketNumber);
    }
    disconnect();    
    
    return retVal;
  }

  /**
   * Unlike transmitJobRequest, the whole ticket object goes to the overload, not just its number.
   */
  public ExecAgentStartJobResult startJob(String jobName, int sleepMillis) throws IOException {
    connect(null); // NOTE: use default timeout
    ExecAgentStartJobResult retVal = null;
    if (connectDataItem.getProtocol() == 1) {
      retVal = startJob(dout, din, jobName, sleepMillis, connectDataItem.getServiceProviderTicket());
    } else {
      retVal = startJob(httpCall, jobName, sleepMillis, connectDataItem.getServiceProviderTicket());
    }
    disconnect();
    
    return retVal;
  }
  
  public String getJobDirectory(int pid) throws IOException {
    connect(null); // NOTE: use default timeout
    String retVal = null;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = getJobDirectory(dout, din, pid);
    } else {
      retVal = getJobDirectory(httpCall, pid);
    }
    disconnect();
    
    return retVal;
  }
  
  public int getJobStatus(int pid) throws IOException {
    connect(null); // NOTE: use default timeout
    int retVal = 0;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = getJobStatus(dout, din, pid);
    } else {
      retVal = getJobStatus(httpCall, pid);
    }
    disconnect();
    
    return retVal;
  }
    
  public ExecAgentJobFileItem[] getJobDirectoryLookup(int pid) throws IOException {
    connect(null); // NOTE: use default timeout
    ExecAgentJobFileItem[] retVal = null;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = getJobDirectoryLookup(dout, din, pid);
    } else {
      retVal = getJobDirectoryLookup(httpCall, pid);
    }
    disconnect();
    
    return retVal;
  }
  
  public byte[] acquireJobFile(int pid, String fileName) throws IOException {
    connect(null); // NOTE: use default timeout
    byte[] retVal = null;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = acquireJobFile(dout, din, pid, fileName);
    } else {
      retVal = acquireJobFile(httpCall, pid, fileName);
    }
    disconnect();
    
    return retVal;
  }
  
  public ExecAgentPerformanceData getJobPerformanceSnapshot(int pid) throws IOException {
    connect(null); // NOTE: use default timeout
    ExecAgentPerformanceData retVal = null;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = getJobPerformanceSnapshot(dout, din, pid);
    } else {
      retVal = getJobPerformanceSnapshot(httpCall, pid);
    }
    disconnect();
    
    return retVal;
  }
  
  public PerformanceDataRecord[] getJobPerformanceDataRecords(int pid) throws IOException {
    connect(null); // NOTE: use default timeout
    PerformanceDataRecord[] retVal = null;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = getJobPerformanceDataRecords(dout, din, pid);
    } else {
      retVal = getJobPerformanceDataRecords(httpCall, pid);
    }
    disconnect();
    
    return retVal;
  }
  
  public int[] getUserThreadStepSnapshot(int pid) throws IOException {
    connect(null); // NOTE: use default timeout
    int[] retVal = null;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = getUserThreadStepSnapshot(dout, din, pid);
    } else {
      retVal = getUserThreadStepSnapshot(httpCall, pid);
    }
    disconnect();
    
    return retVal;
  }
  
  public PerformanceDataRecord[] getSelectedDataRecords(int pid, int startRec, int endRec) throws IOException {
    connect(null); // NOTE: use default timeout
    PerformanceDataRecord[] retVal = null;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = getSelectedDataRecords(dout, din, pid, startRec, endRec);
    } else {
      retVal = getSelectedDataRecords(httpCall, pid, startRec, endRec);
    }
    disconnect();
    
    return retVal;
  }
  
  public boolean abortRunningJob(int pid) throws IOException {
    connect(null); // NOTE: use default timeout
    boolean retVal = false;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = abortRunningJob(dout, din, pid);
    } else {
      retVal = abortRunningJob(httpCall, pid);
    }
    disconnect();
    
    return retVal;
  }
  
  public ExecAgentJobFileItem[] getWorkingDirectoryLookup() throws IOException {
    connect(null); // NOTE: use default timeout
    ExecAgentJobFileItem[] retVal = null;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = getWorkingDirectoryLookup(dout, din);
    } else {
      retVal = getWorkingDirectoryLookup(httpCall);
    }
    disconnect();
    
    return retVal;
  }
  
  public ExecAgentJob getJobInput(int pid) throws IOException {
    connect(null); // NOTE: use default timeout
    ExecAgentJob retVal = null;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = getJobInput(dout, din, pid);
    } else {
      retVal = getJobInput(httpCall, pid);
    }
    disconnect();
    
    return retVal;
  }
  
  public boolean deleteJob(int pid) throws IOException {
    connect(null); // NOTE: use default timeout
    boolean retVal = false;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = deleteJob(dout, din, pid);
    } else {
      retVal = deleteJob(httpCall, pid);
    }
    disconnect();
    
    return retVal;
  }
  
  public boolean deleteJobs(int[] pids) throws IOException {
    connect(null); // NOTE: use default timeout
    boolean retVal = false;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = deleteJobs(dout, din, pids);
    } else {
      retVal = deleteJobs(httpCall, pids);
    }
    disconnect();
    
    return retVal;
  }
  
  /**
   * The caller's timeout applies to the whole call: on the socket path it becomes the read
   * timeout, on the HTTP path the request timeout.
   */
  public String execDataCollectorCall(CollectorConnectDataItem collectorConnect, String statement, int timeoutSeconds) throws IOException {
    connect(new Integer(timeoutSeconds));
    String retVal = null;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = execDataCollectorCall(dout, din, collectorConnect, statement);
    } else {
      retVal = execDataCollectorCall(httpCall, collectorConnect, statement);
    }
    disconnect();
    
    return retVal;
  }
  
  public boolean addRealTimeComment(int pid, long timeStamp, String comment) throws IOException {
    connect(null); // NOTE: use default timeout
    boolean retVal = false;
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      retVal = addRealTimeComment(dout, din, pid, timeStamp, comment);
    } else {
      retVal = addRealTimeComment(httpCall, pid, timeStamp, comment);
    }
    disconnect();
    
    return retVal;
  }
  
  /**
   * Protocol value 1 selects the raw socket; any other value selects HTTP. In both cases a ticket
   * header is written before the command: a boolean presence flag followed, only when it is true,
   * by the serialized ticket.
   */
  private void connect(Integer timeoutSeconds) throws IOException {
    boolean protocolTcpIp = connectDataItem.getProtocol() == 1;
    if (protocolTcpIp) {
      agentSocket = new Socket(connectDataItem.getAgentHost(), connectDataItem.getAgentPort());
      // Seconds become the socket read timeout in milliseconds, for example 15 gives 15000.
      if (timeoutSeconds != null)
        agentSocket.setSoTimeout(timeoutSeconds.intValue() * 1000);
      
      // Both streams are buffered, so the ticket header written below stays in the buffer until
      // flushed, together with the request that follows.
      dout = new DataOutputStream(new BufferedOutputStream(agentSocket.getOutputStream()));
      din = new DataInputStream(new BufferedInputStream(agentSocket.getInputStream()));
    } else {
      httpCall = new ExecAgentHttpCall(connectDataItem);
      if (timeoutSeconds != null)
        httpCall.setRequestTimeout(timeoutSeconds.intValue());
    }
    
    if (protocolTcpIp) {
      dout.writeBoolean(connectDataItem.getServiceProviderTicket() != null);
      if (connectDataItem.getServiceProviderTicket() != null)
        connectDataItem.getServiceProviderTicket().writeObject(dout, false);
    } else {
      httpCall.getDout().writeBoolean(connectDataItem.getServiceProviderTicket() != null);
      if (connectDataItem.getServiceProviderTicket() != null)
        connectDataItem.getServiceProviderTicket().writeObject(httpCall.getDout(), false);
    }
  }

  /**
   * Close failures are ignored so that releasing the connection never throws. The fields are reset
   * to null so the next connect starts fresh.
   */
  private void disconnect() {
    if (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_PLAIN) {
      if (dout != null) {
        try {dout.close();} catch (IOException e) {}
      }    
      dout = null;
      if (din != null) {
        try {din.close();} catch (IOException e) {}
      }
      din = null;
      if (agentSocket != null) {
        try {agentSocket.close();} catch (IOException e) {}
      }
      agentSocket = null;
    } else {
      httpCall.cleanup();
    }
  }
  
  /**
   * These three getters read from the HTTP call left by the last command, so they are meaningful
   * only after at least one call over HTTP.
   */
  public LogVector getLogVector() {
    return httpCall.getLogVector();
  }
  
  public Vector getContent() {
    return httpCall.getContent();
  }

  public Exception getFailureException() {
    return httpCall.getFailureException();
  }
  
  /**
   * Estimates how far the agent's clock is ahead of the local clock, in milliseconds. Each
   * getSystemTime call opens and closes its own connection, so every measured round trip includes
   * the connection setup.
   */
  public long getRemoteTimeOffset() throws IOException {
    // The first two calls are not timed and serve as warm-up, so the timed round trips below are
    // less affected by first-connection costs.
    getSystemTime();
    getSystemTime();
    
    long startT = System.currentTimeMillis();
    getSystemTime();
    long time1 = System.currentTimeMillis() - startT;
    
    startT =System.currentTimeMillis();
    getSystemTime();
    long time2 = System.currentTimeMillis() - startT;
    
    startT = System.currentTimeMillis();
    long remoteTime = getSystemTime();
    // (time1 + time2) / 4 is half of the mean round trip, the assumed one-way delay before the
    // agent read its clock. Example: time1 = 40, time2 = 60, startT = 1000, remoteTime = 1525
    // gives 1525 - 25 - 1000 = 500.
    return remoteTime - (time1 + time2) / 4 - startT;
  }
}
