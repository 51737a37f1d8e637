package syteto.utils;

import syteto.execagent.ExecAgentPerformanceData;
import syteto.proxysniffer.ObjectTransfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Lets the Exec Agent control a load test started with -remote: it listens on the remote port
 * (127.0.0.1) and answers one request per connection. The request is an int, as ExecAgentJob
 * sends it:
 * 1 = performance snapshot (ExecAgentPerformanceData), 2 = abort the test (no answer),
 * 3 = is the test running (boolean), 4 = all data records without failure details,
 * 5 = thread step snapshot (number of records, the users at each record, the inactive users),
 * 6 = data records from..to with failure details, 7 = add a real time comment (long elapsed
 * millis, string; answers true).
 */
public class HttpLoadTestRemoteAgent extends Thread
{
 private int port;
 private Thread testThread;
 private Object[] threadSteps;
 private PerformanceData performanceData;
 private Boolean[] abortFlag;
 /**
  * volatile because other threads set these flags while the listening thread reads them.
  */
 private volatile boolean nearShutdown = false;
 private volatile boolean shutdown = false;
 private ServerSocket serverSocket = null;

 /**
  * @param testThread  the main thread of the load test; the test runs while it is alive
  * @param threadSteps the user threads (ThreadStepInterface), entries may be null
  * @param abortFlag   set to true when the Exec Agent aborts the test
  */
 public HttpLoadTestRemoteAgent(int port, Thread testThread, Object[] threadSteps, PerformanceData performanceData, Boolean[] abortFlag)
 {
  super("HttpLoadTestRemoteAgent");
  this.port = port;
  this.testThread = testThread;
  this.threadSteps = threadSteps;
  this.performanceData = performanceData;
  this.abortFlag = abortFlag;
  // A daemon thread does not keep the JVM alive after the test.
  setDaemon(true);
 }

 /**
  * The test will end soon; the next snapshots say so.
  */
 public void markNearShutdown()
 {
  nearShutdown = true;
 }

 public void run()
 {
  try
  {
   // Bound to the loopback address only, with a backlog of 50 connections.
   serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
  }
  catch (IOException e)
  {
   System.out.println("*** error: remote agent unable to listen on port " + port + ": " + e);
   return;
  }
  // accept blocks. shutdown() closes the server socket so that accept throws and the flag is seen.
  while (!shutdown)
  {
   Socket socket = null;
   try
   {
    // One request per connection. The finally block closes the socket whether or not serving
    // failed.
    socket = serverSocket.accept();
    serve(socket);
   }
   catch (IOException e)
   {
    // connection failed or server socket closed by shutdown()
   }
   finally
   {
    if (socket != null)
    {
     try
     {
      socket.close();
     }
     catch (IOException e) { }
    }
   }
  }
 }

 private void serve(Socket socket) throws IOException
 {
  DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
  DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
  int request = in.readInt();
  // The records are fetched once per request, for requests 4, 5 and 6.
  PerformanceDataRecord[] records = performanceData.getPerformanceDataRecord();
  switch (request)
  {
   case 1:
    new ExecAgentPerformanceData(performanceData, threadSteps, nearShutdown).writeObject(out);
    break;
   case 2:
    // The flag is shared with the test through the array. No answer is written.
    abortFlag[0] = Boolean.TRUE;
    break;
   case 3:
    out.writeBoolean(testThread.isAlive());
    break;
   case 4:
    out.writeInt(records.length);
    for (int i = 0; i < records.length; i++)
     records[i].writeObject(out, false);
    break;
   case 5:
    int[] usersAtStep = new int[records.length];
    int inactive = 0;
    // Without thread steps every count is 0.
    for (int i = 0; threadSteps != null && i < threadSteps.length; i++)
    {
     // A null entry counts as THREAD_NO_STEP. Any step that is not a record index counts as
     // inactive.
     int step = (threadSteps[i] == null) ? ThreadStepInterface.THREAD_NO_STEP : ((ThreadStepInterface) threadSteps[i]).getExecutionStep();
     if (step >= 0 && step < records.length)
      usersAtStep[step]++;
     else
      inactive++;
    }
    // Answer: n, then n user counts, then the inactive count.
    out.writeInt(records.length);
    for (int i = 0; i < records.length; i++)
     out.writeInt(usersAtStep[i]);
    out.writeInt(inactive);
    break;
   case 6:
    int startRecord = in.readInt();
    int endRecord = in.readInt();
    // Both bounds are inclusive and come from the client.
    for (int i = startRecord; i <= endRecord; i++)
     records[i].writeObject(out, true);
    break;
   case 7:
    long elapsedMillis = in.readLong();
    String comment = ObjectTransfer.readObjectString(in);
    performanceData.addRealTimeComment(new PerformanceDataRealTimeComment(elapsedMillis, comment));
    out.writeBoolean(true);
    break;
   // An unknown request gets no answer, and the connection is closed.
   default:
    System.out.println("*** error: remote agent received invalid request " + request);
  }
  // Needed because the output is buffered; without it the answer would not be sent before the
  // socket closes.
  out.flush();
 }

 /**
  * Stops listening; called by HttpLoadTestRemoteAgentShutdownThread at the end of the test.
  */
 void shutdown()
 {
  // The flag is set before closing, so that the loop ends when accept throws.
  shutdown = true;
  try
  {
   if (serverSocket != null)
    serverSocket.close();
  }
  catch (IOException e) { }
 }
}
