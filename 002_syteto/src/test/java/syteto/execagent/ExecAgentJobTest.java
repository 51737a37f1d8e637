/*
 * Runs the agent's main in a daemon thread for the whole class, compiles a tiny program X with the
 * system Java compiler and sends its class bytes as a job through ExecAgentNetCmd. The tests check
 * the agent's info calls, a job's run and output file, refused starts, a refused class name, a
 * dispatcher's host list, the relay of a collector call to a local HTTP stub, and a connect data
 * list round trip. Static port, jobDir and programClass are set once in startAgent and read by the
 * tests, so startAgent must have run first.
 */
package syteto.execagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the exec agent in this JVM on a free port of 127.0.0.1 with a job directory of its own,
 * as "ExecAgent -plain port -bind 127.0.0.1 -jobdir dir" starts it. Jobs start behind the licence
 * key: the test transmits a job with the client API and starts it with new ExecAgentJobThread(id,
 * null), which keeps the duration, user and ticket checks.
 */
public class ExecAgentJobTest
{

  /**
   * One folder for all tests, holding the job directory and the compiled program, removed after
   * the class.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static int port;
  private static File jobDir;
  /**
   * Relative to the working directory; whether it exists is recorded before the agent starts, so
   * removeJavaSetup deletes it only when it was absent beforehand.
   */
  private static File javaSetupFile = new File("javaSetup.dat");
  private static boolean javaSetupFileExisted;
  private static byte[] programClass;

  /**
   * Binds port 0 on loopback and releases it, handing the chosen number to a server that binds it
   * next.
   */
  private static int freePort() throws IOException
  {
    ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    int p = s.getLocalPort();
    s.close();
    return p;
  }

  /**
   * Connects up to 200 times, 50 ms apart (about 10 seconds), returning on the first accepted
   * connection and failing the test if none is accepted.
   */
  private static void waitForPort(int p) throws Exception
  {
    for (int i = 0; i < 200; i++)
    {
      try
      {
        new Socket("127.0.0.1", p).close();
        return;
      }
      catch (IOException e)
      {
        Thread.sleep(50);
      }
    }
    fail("port " + p + " not open");
  }

  @BeforeClass
  public static void startAgent() throws Exception
  {
    javaSetupFileExisted = javaSetupFile.exists();
    jobDir = new File(folder.getRoot(), "jobs");
    port = freePort();
    final String[] args = {"-plain", "" + port, "-bind", "127.0.0.1", "-jobdir", jobDir.getPath(), "-nowelcome"};
    // main runs in its own daemon thread so startAgent can go on and the thread does not keep the
    // JVM alive; waitForPort then holds setup until the agent accepts connections.
    Thread agent = new Thread()
    {
      public void run()
      {
        ExecAgent.main(args);
      }
    };
    agent.setDaemon(true);
    agent.start();
    waitForPort(port);

    // the load test program: prints its arguments
    File src = folder.newFolder("src");
    File source = new File(src, "X.java");
    FileWriter w = new FileWriter(source);
    w.write("public class X { public static void main(String[] a) { System.out.println(\"X ran with \" + String.join(\" \", a)); } }\n");
    w.close();
    // The compiler returns 0 on success and null streams mean the standard ones; -d puts X.class
    // into src, whose bytes become the job program.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getPath(), source.getPath()));
    programClass = Files.readAllBytes(new File(src, "X.class").toPath());
  }

  @AfterClass
  public static void removeJavaSetup()
  {
    if (!javaSetupFileExisted)
      javaSetupFile.delete();
  }

  private static ExecAgentNetCmd netCmd(int p)
  {
    // Builds a new plain-protocol client for the given port, so tests can aim at the main agent or
    // at their own dispatchers.
    return new ExecAgentNetCmd(new ExecAgentConnectDataItem("local", "127.0.0.1", p, ExecAgentConnectDataItem.PROTOCOL_PLAIN, null, null));
  }

  private static int transmit(String args) throws IOException
  {
    // Sends a job with main class X, the given argument string and the compiled bytes; the
    // returned number is the job id used by the status, start and file calls.
    return netCmd(port).transmitJobRequest(new ExecAgentJob(folder.getRoot().getPath(), "X", args, programClass));
  }

  @Test
  public void jobRunsAndItsOutputIsAcquired() throws Exception
  {
    ExecAgentNetCmd cmd = netCmd(port);
    // The agent reports version V4.1-C, and its OS type string ends with the same text.
    assertEquals("V4.1-C", cmd.getProxySnifferVersion());
    assertTrue(cmd.getOsType().endsWith("V4.1-C"));
    // The agent's clock must lie within 60 seconds of this JVM's.
    assertTrue(Math.abs(cmd.getSystemTime() - System.currentTimeMillis()) < 60000);
    assertTrue(cmd.getExecAgentPublicKey().length() > 100);
    ExecAgentCmdVirtualUserInfoResult users = cmd.getVirtualUserInfo();
    // No virtual users run before a job starts, and the maximum of 20 is the limit that the -u 21
    // refusal below meets.
    assertEquals(0, users.getRunningVirtualUsers());
    assertEquals(20, users.getMaxConcurrentVirtualUsers());
    assertTrue(cmd.getSystemSpeedFactor() > 0.0f);

    int jobId = transmit("-u 1 -d 10");
    assertTrue(jobId > 0);
    // A transmitted job stays defined until a job thread starts it.
    assertEquals(ExecAgentJob.JOB_STATUS_DEFINED, cmd.getJobStatus(jobId));

    // The constructor does the licence checks and throws if the job is refused; start runs the job
    // and join waits at most 60 seconds.
    ExecAgentJobThread jobThread = new ExecAgentJobThread(jobId, null);
    jobThread.start();
    jobThread.join(60000);

    File jobDirectory = new File(jobDir, "job_" + jobId);
    // The job directory is job_<id> under jobDir, and its .status file must hold 0 once the job
    // has finished.
    assertEquals("0", new String(Files.readAllBytes(new File(jobDirectory, "job_" + jobId + ".status").toPath())).trim());
    assertEquals(ExecAgentJob.JOB_STATUS_COMPLETED, cmd.getJobStatus(jobId));
    String out = new String(cmd.acquireJobFile(jobId, "job_" + jobId + ".out"));
    // The agent adds -remotePort and a value after the given arguments, so only the start of the
    // output is fixed.
    assertTrue(out, out.startsWith("X ran with -u 1 -d 10 -remotePort "));
  }

  /**
   * Expects the job thread's constructor, not its run, to throw
   * ExecAgentInsufficientLicenseException with a message naming the reason.
   */
  private static void assertStartRefused(String args, String reason) throws Exception
  {
    int jobId = transmit(args);
    try
    {
      new ExecAgentJobThread(jobId, null);
      fail("job started with " + args);
    }
    catch (ExecAgentInsufficientLicenseException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains(reason));
    }
  }

  @Test
  public void durationAndUsersOutOfRangeAreRefused() throws Exception
  {
    // Durations 0 and 721 are refused while 10 is accepted, a missing -u is refused as a
    // concurrent users error, and 21 users exceed the 20 the agent reports.
    assertStartRefused("-u 1 -d 0", "'load test duration' out of valid range");
    assertStartRefused("-u 1 -d 721", "'load test duration' out of valid range");
    assertStartRefused("-d 10", "'concurrent users'");
    assertStartRefused("-u 21 -d 10", "insufficient number of licensed virtual users");
  }

  @Test
  public void fileNameLeavingTheJobDirectoryIsRefused() throws Exception
  {
    // A class name with ../ segments must make transmitJobRequest throw IOException, and no
    // Escaped.class may appear in the folder root or in the job directory afterwards.
    try
    {
      netCmd(port).transmitJobRequest(new ExecAgentJob(folder.getRoot().getPath(), "../../Escaped", "-u 1 -d 10", programClass));
      fail("job request accepted");
    }
    catch (IOException e)
    {
    }
    assertFalse(new File(folder.getRoot(), "Escaped.class").exists());
    assertFalse(new File(jobDir, "Escaped.class").exists());
  }

  @Test
  public void restrictListClosesOtherClients() throws Exception
  {
    Vector otherHost = new Vector();
    otherHost.addElement("192.0.2.1");
    int refusingPort = freePort();
    // A second dispatcher in this JVM on its own port, bound to loopback and given the host list
    // that decides which clients it serves.
    ExecAgentDispatcherThread refusing = new ExecAgentDispatcherThread(refusingPort, "127.0.0.1", otherHost);
    refusing.setDaemon(true);
    refusing.start();
    try
    {
      // The refusing dispatcher's closed connection reaches the client as IOException.
      netCmd(refusingPort).getProxySnifferVersion();
      fail("client not on the list was served");
    }
    catch (IOException e)
    {
    }

    Vector localHost = new Vector();
    localHost.addElement("127.0.0.1");
    int allowingPort = freePort();
    ExecAgentDispatcherThread allowing = new ExecAgentDispatcherThread(allowingPort, "127.0.0.1", localHost);
    allowing.setDaemon(true);
    allowing.start();
    assertEquals("V4.1-C", netCmd(allowingPort).getProxySnifferVersion());
  }

  @Test
  public void collectorCallIsRelayedToTheMeasuringAgent() throws Exception
  {
    // Stub collector on a free loopback port with backlog 5; it records each request and answers
    // every one with the same XML reply.
    final ServerSocket collector = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    final Vector requests = new Vector();
    Thread server = new Thread()
    {
      public void run()
      {
        try
        {
          while (true)
          {
            Socket socket = collector.accept();
            java.io.InputStream in = socket.getInputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            String text = "";
            int b;
            while ((b = in.read()) != -1)
            {
              request.write(b);
              text = request.toString("ISO-8859-1");
              int end = text.indexOf("\r\n\r\n");
              // A request is complete once the blank line is found and the text holds the header
              // plus Content-Length characters; the regex pulls that length from the header.
              // Example: blank line at index 100 and Content-Length 30 need 134 characters.
              if (end > 0 && text.length() >= end + 4 + Integer.parseInt(text.replaceAll("(?s).*Content-Length: (\\d+).*", "$1")))
                break;
            }
            requests.addElement(text);
            String xml = "<reply type=\"getagentinfo\"/>";
            socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + xml.length() + "\r\n\r\n" + xml).getBytes("ISO-8859-1"));
            socket.close();
          }
        }
        catch (IOException e)
        {
        }
      }
    };
    server.setDaemon(true);
    server.start();
    try
    {
      syteto.collector.CollectorConnectDataItem item = new syteto.collector.CollectorConnectDataItem(-1L, "127.0.0.1", collector.getLocalPort(), 2, null, null);
      // The agent on port forwards the command to the stub, which must see a POST to
      // /agent/command with the command as body, and the stub's XML comes back as the result.
      String reply = netCmd(port).execDataCollectorCall(item, "<command type=\"getagentinfo\"/>", 20);
      assertEquals("<reply type=\"getagentinfo\"/>", reply);
      String request = (String) requests.elementAt(0);
      assertTrue(request, request.startsWith("POST /agent/command HTTP/1.0\r\n"));
      assertTrue(request, request.endsWith("\r\n\r\n<command type=\"getagentinfo\"/>"));
    }
    finally
    {
      // Closing the server socket makes accept throw IOException, which ends the stub thread's
      // loop.
      collector.close();
    }
  }

  @Test
  public void connectDataListTravelsWithItsItems() throws Exception
  {
    ExecAgentConnectDataList list = new ExecAgentConnectDataList();
    ExecAgentConnectDataItem local = list.getDefaultDataItem();
    assertEquals("127.0.0.1", local.getAgentHost());
    assertEquals(7993, local.getAgentPort());

    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(bout);
    // writeObject and readObject must mirror each other: the read list has the same single item,
    // found by id and by the name Local Exec Agent, while an unknown id gives null.
    list.writeObject(dout);
    dout.close();
    ExecAgentConnectDataList read = new ExecAgentConnectDataList();
    read.readObject(new DataInputStream(new ByteArrayInputStream(bout.toByteArray())));

    assertEquals(1, read.getDataItemList().length);
    assertEquals(7993, read.getDataItem(local.getId()).getAgentPort());
    assertEquals(local.getId(), read.getDataItem("Local Exec Agent").getId());
    assertEquals(null, read.getDataItem(local.getId() + 1));
  }
}
