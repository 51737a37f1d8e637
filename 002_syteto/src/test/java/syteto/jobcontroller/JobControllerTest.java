/*
 * Starts two exec agents and a job controller once for the class, compiles a small load test
 * program X, and then checks cluster jobs: creation with users split by load factor, listing and
 * file fetches, per-agent inputs, refusal of paths outside the job directory, cleanup of ended
 * jobs, and the keep-alive, abort and delete threads talking to an agent. All tests share the same
 * job directory and servers, so each creates its own job and looks it up by its id.
 */
package syteto.jobcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import syteto.execagent.ExecAgent;
import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentClusterDataMember;
import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.execagent.ExecAgentDispatcherThread;
import syteto.execagent.ExecAgentJob;
import syteto.execagent.ExecAgentJobThread;
import syteto.execagent.ExecAgentNetCmd;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.webadmininterface.PopupClusterStartSplitDefinition;

/**
 * Runs the job controller ("JobController -port p -jobdir dir") and two local exec agents in this
 * JVM on free ports of 127.0.0.1. No licence key is installed, so the tests use the commands that
 * need none over the wire, and the agent-facing threads with connect items built in code; agent
 * jobs start as in ExecAgentJobTest, through new ExecAgentJobThread(id, null).
 */
public class JobControllerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Job directory given to the controller; each job lives in job_<id> under it.
	 */
	private static File jobDir;
	private static File agentJobDir;
	private static int agentPort1;
	private static int agentPort2;
	private static byte[] programClass;
	/**
	 * javaSetup.dat in the working directory; removeJavaSetup deletes it after the tests unless it
	 * already existed before them.
	 */
	private static File javaSetupFile = new File("javaSetup.dat");
	private static boolean javaSetupFileExisted;

	private static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	/**
	 * Polls by connecting up to 200 times with 50 ms pauses, about ten seconds, and fails the test
	 * if the port never opens.
	 */
	private static void waitForPort(int p) throws Exception {
		for (int i = 0; i < 200; i++) {
			try {
				new Socket("127.0.0.1", p).close();
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		fail("port " + p + " not open");
	}

	/**
	 * Daemon threads do not keep the JVM alive, so the servers started here do not hold the test
	 * run open.
	 */
	private static void startDaemon(final Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	@BeforeClass
	public static void startServers() throws Exception {
		// Taken before anything starts, so a file already present is left alone afterwards.
		javaSetupFileExisted = javaSetupFile.exists();
		agentJobDir = new File(folder.getRoot(), "agentJobs");
		agentPort1 = freePort();
		// The first agent runs through ExecAgent.main with a plain-protocol port and its own job
		// directory, agentJobDir.
		final String[] agentArgs = {"-plain", "" + agentPort1, "-bind", "127.0.0.1", "-jobdir", agentJobDir.getPath(), "-nowelcome"};
		startDaemon(new Runnable() { public void run() { ExecAgent.main(agentArgs); } });
		waitForPort(agentPort1);
		agentPort2 = freePort();
		// The second agent runs only an ExecAgentDispatcherThread on agentPort2, bound to
		// 127.0.0.1.
		ExecAgentDispatcherThread second = new ExecAgentDispatcherThread(agentPort2, "127.0.0.1", new Vector());
		second.setDaemon(true);
		second.start();

		jobDir = new File(folder.getRoot(), "jobs");
		final int port = freePort();
		final String[] args = {"-port", "" + port, "-bind", "127.0.0.1", "-jobdir", jobDir.getPath(), "-nowelcome"};
		startDaemon(new Runnable() { public void run() { JobController.main(args); } });
		waitForPort(port);
		// JobController.main leaves its port and bind address in ProxySnifferSettings, and the
		// JobControllerNetCmd instances below are built without any address.
		assertEquals(port, ProxySnifferSettings.jobControllerPort);
		assertEquals("127.0.0.1", ProxySnifferSettings.jobControllerHost);

		// the load test program: binds its remote port, says so, answers "running?" (3) and ends
		// when asked to abort (2)
		File src = folder.newFolder("src");
		File source = new File(src, "X.java");
		FileWriter w = new FileWriter(source);
		// X reads its port from -remotePort, stops waiting after 60 s without a connection, and
		// prints "listening" once bound and "aborted" before ending; the keep-alive test reads
		// both from the job output.
		w.write("import java.io.*; import java.net.*;\n"
			+ "public class X { public static void main(String[] a) throws Exception {\n"
			+ "  int port = -1; for (int i = 0; i < a.length - 1; i++) if (a[i].equals(\"-remotePort\")) port = Integer.parseInt(a[i + 1]);\n"
			+ "  ServerSocket ss = new ServerSocket(port, 5, InetAddress.getByName(\"127.0.0.1\")); ss.setSoTimeout(60000);\n"
			+ "  System.out.println(\"listening\"); System.out.flush();\n"
			+ "  while (true) { Socket s = ss.accept(); int cmd = new DataInputStream(s.getInputStream()).readInt();\n"
			+ "    if (cmd == 3) { DataOutputStream o = new DataOutputStream(s.getOutputStream()); o.writeBoolean(true); o.flush(); } s.close();\n"
			+ "    if (cmd == 2) { System.out.println(\"aborted\"); return; } } } }\n");
		w.close();
		// Only the class bytes are kept; they are sent as the program of each job.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getPath(), source.getPath()));
		programClass = Files.readAllBytes(new File(src, "X.class").toPath());
	}

	@AfterClass
	public static void removeJavaSetup() {
		if (!javaSetupFileExisted) javaSetupFile.delete();
	}

	private static ExecAgentConnectDataItem agent(long id, int port) {
		ExecAgentConnectDataItem item = new ExecAgentConnectDataItem("agent " + id, "127.0.0.1", port, ExecAgentConnectDataItem.PROTOCOL_PLAIN, null, null);
		item.setId(id);
		return item;
	}

	/**
	 * The list is filled through its own readObject, from bytes written as an int count of 2
	 * followed by each item's writeObject output: agent 1001 is the first agent, 1002 the second.
	 */
	private static ExecAgentConnectDataList agentList() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(2);
		agent(1001L, agentPort1).writeObject(out);
		agent(1002L, agentPort2).writeObject(out);
		out.close();
		ExecAgentConnectDataList list = new ExecAgentConnectDataList();
		list.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return list;
	}

	/** A cluster job of X over the two agents with load factors 1 and 3. */
	private static int createJob(String args) throws IOException {
		// Cluster 77 has agent 1001 with load factor 1 and agent 1002 with load factor 3;
		// transmitJobRequest answers with the new job's id.
		ExecAgentClusterData cluster = new ExecAgentClusterData(77L, "two agents");
		cluster.addMember(new ExecAgentClusterDataMember(77L, 1001L, 1f));
		cluster.addMember(new ExecAgentClusterDataMember(77L, 1002L, 3f));
		return new JobControllerNetCmd().transmitJobRequest(new ClusterJob(folder.getRoot().getPath(), "X", args, programClass), cluster, agentList());
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void clusterJobIsCreatedSplitListedAndItsFilesFetched() throws Exception {
		JobControllerNetCmd cmd = new JobControllerNetCmd();
		int jobId = createJob("-u 4 -d 10");
		assertTrue(jobId > 0);
		File job = new File(jobDir, "job_" + jobId);
		assertTrue(job.isDirectory());

		String clusterDat = read(new File(job, "cluster" + File.separator + "cluster.dat"));
		// Worked split: -u 4 over factors 1 and 3 gives 4 * 1 / 4 = 1 user for agent 1001 and 4 *
		// 3 / 4 = 3 for agent 1002, written as CRLF-separated key=value lines.
		assertTrue(clusterDat, clusterDat.contains("execAgentId=1001\r\nloadFactor=1.0\r\nconcurrentUsers=1\r\n"));
		assertTrue(clusterDat, clusterDat.contains("execAgentId=1002\r\nloadFactor=3.0\r\nconcurrentUsers=3\r\n"));
		ExecAgentClusterData cluster = cmd.getClusterData(jobId);
		assertEquals(3, cluster.getMember(1002L).getConcurrentUsers());

		// A job just created has status 1, whose text is "created"; -d 10 comes back as the
		// planned test duration 10.
		ClusterJobStatus status = cmd.getClusterJobStatus(jobId);
		assertEquals(1, status.getStatus());
		assertEquals("created", ClusterJobStatus.statusToString(status.getStatus()));
		assertEquals("X", cmd.getJobInputFile(jobId).getLoadTestFilename());
		assertEquals(10, cmd.getJobInputFile(jobId).getPlannedTestDuration());

		boolean listed = false;
		// -1L gives a list holding this job among those of the other tests, while 12345L gives an
		// empty array.
		ClusterJobListItem[] items = cmd.getClusterJobsList(-1L);
		for (int i = 0; i < items.length; i++) {
			if (items[i].getClusterJobId() != jobId) continue;
			listed = true;
			assertEquals("two agents", items[i].getClusterName());
			assertEquals(1, items[i].getClusterJobStatus().getStatus());
			assertEquals("-u 4 -d 10", items[i].getClusterJobInputFile().getLoadTestArgs());
		}
		assertTrue(listed);
		assertEquals(0, cmd.getClusterJobsList(12345L).length);

		Vector names = new Vector();
		ClusterJobFileItem[] files = cmd.getJobDirectoryLookup(jobId);
		for (int i = 0; i < files.length; i++) names.addElement(files[i].getFileName());
		assertTrue(names.toString(), names.contains("job_" + jobId + ".in") && names.contains("X.class") && names.contains("cluster"));
		// The second number selects the directory: 1 is the job directory itself, 2 its cluster
		// subdirectory, where cluster.dat is fetched from.
		assertEquals(2, cmd.getJobClusterSubdirectoryLookup(jobId).length);
		assertEquals(job.getPath(), cmd.getJobDirectoryName(jobId, 1, -1L));
		assertArrayEquals(programClass, cmd.acquireJobFile(jobId, 1, -1L, "X.class"));
		assertTrue(new String(cmd.acquireJobFile(jobId, 2, -1L, "cluster.dat")).contains("name=two agents"));
	}

	@Test
	public void eachAgentGetsItsUsersAndTheProgram() throws Exception {
		JobControllerNetCmd cmd = new JobControllerNetCmd();
		// Worked split: -u 8 over factors 1 and 3 gives 2 and 6 users, while -d 30 and -t 60 are
		// passed on unchanged.
		int jobId = createJob("-u 8 -d 30 -t 60");
		// the subdirectories are made by command 13, which reads the exec agent list with the key
		File agent1 = new File(jobDir, "job_" + jobId + File.separator + "ExecAgent_1001");
		File agent2 = new File(jobDir, "job_" + jobId + File.separator + "ExecAgent_1002");
		assertTrue(agent1.mkdir() && agent2.mkdir());

		cmd.createExecAgentJobInput(jobId);
		assertTrue(read(new File(agent1, "execAgent.in")).contains("loadTestArgs=-u 2 -d 30 -t 60\r\n"));
		assertTrue(read(new File(agent2, "execAgent.in")).contains("loadTestArgs=-u 6 -d 30 -t 60\r\n"));

		// After the program is written into the agent subdirectories the job is at status 2.
		cmd.createExecAgentJobFile(jobId, new PopupClusterStartSplitDefinition());
		assertArrayEquals(programClass, Files.readAllBytes(new File(agent2, "X.class").toPath()));
		assertEquals(2, cmd.getClusterJobStatus(jobId).getStatus());
		assertEquals(2, cmd.getJobExecAgentSubdirectoryLookup(jobId, 1001L).length);
	}

	@Test
	public void fileNamesLeavingTheJobDirectoryAreRefused() throws Exception {
		JobControllerNetCmd cmd = new JobControllerNetCmd();
		int jobId = createJob("-u 4 -d 10");
		// Each name that climbs out with .. is answered with null, even the second, which leads
		// back into this job's own directory.
		assertNull(cmd.acquireJobFile(jobId, 1, -1L, "../jobIdCounter.dat"));
		assertNull(cmd.acquireJobFile(jobId, 2, -1L, "../../job_" + jobId + "/X.class"));
		assertNull(cmd.splitInputFileVirtual(jobId, "../jobIdCounter.dat", "#"));
	}

	@Test
	public void cleanupKeepsTheNewestCompletedJob() throws Exception {
		JobControllerNetCmd cmd = new JobControllerNetCmd();
		// Three jobs; the first two are aborted at once and reach status 5, the third stays
		// created.
		int older = createJob("-u 4 -d 10");
		int newer = createJob("-u 4 -d 10");
		int running = createJob("-u 4 -d 10");
		cmd.abortClusterJobImmediately(older);
		cmd.abortClusterJobImmediately(newer);
		assertEquals(5, cmd.getClusterJobStatus(older).getStatus());

		// Only the older of the two aborted jobs is removed; the newer one and the job that never
		// ended stay.
		cmd.cleanupOldCompletedJobs();
		assertFalse(new File(jobDir, "job_" + older).exists());
		assertTrue(new File(jobDir, "job_" + newer).exists());
		assertTrue(new File(jobDir, "job_" + running).exists());
	}

	@Test
	public void keepAliveAbortAndDeleteThreadsReachTheAgent() throws Exception {
		// One thread asks the first agent, the other a free port where nothing listens, so only
		// agent 1001 counts as alive and 1003 is the first inactive item.
		ExecAgentCheckKeepAliveThread alive = new ExecAgentCheckKeepAliveThread(agent(1001L, agentPort1));
		ExecAgentCheckKeepAliveThread dead = new ExecAgentCheckKeepAliveThread(agent(1003L, freePort()));
		alive.start();
		dead.start();
		alive.join();
		dead.join();
		ExecAgentKeepAliveItem[] items = {alive.getExecAgentKeepAliveItem(), dead.getExecAgentKeepAliveItem()};
		assertTrue(ExecAgentKeepAliveItem.isAlive(items, 1001L, 1));
		assertFalse(ExecAgentKeepAliveItem.isAlive(items, 1003L, 1));
		assertEquals(1003L, ExecAgentKeepAliveItem.getInactiveItems(items)[0].getExecAgentId());

		ExecAgentConnectDataItem cdi = agent(1002L, agentPort2);
		ExecAgentNetCmd agentCmd = new ExecAgentNetCmd(cdi);
		// The job goes straight to agent 1002; the loop below waits up to 600 times 50 ms, 30 s,
		// for X to print "listening" into the .out file under agentJobDir, so X is bound before
		// its status is asked.
		int agentJobId = agentCmd.transmitJobRequest(new ExecAgentJob(folder.getRoot().getPath(), "X", "-u 1 -d 10", programClass));
		new ExecAgentJobThread(agentJobId, null).start();
		File out = new File(agentJobDir, "job_" + agentJobId + File.separator + "job_" + agentJobId + ".out");
		for (int i = 0; i < 600 && !(out.exists() && read(out).contains("listening")); i++) Thread.sleep(50);
		assertEquals(ExecAgentJob.JOB_STATUS_RUNNING, agentCmd.getJobStatus(agentJobId));

		// X prints "aborted" only on command 2, so the check below shows the abort reached the
		// program itself; the loop waits up to 30 s for the completed status.
		JobControllerAbortExecAgentJobThread abort = new JobControllerAbortExecAgentJobThread(
			new ExecAgentJobStartStatus(1002L, "agent 1002", 0L, 1, agentJobId, true, null), cdi);
		abort.start();
		abort.join();
		for (int i = 0; i < 600 && agentCmd.getJobStatus(agentJobId) != ExecAgentJob.JOB_STATUS_COMPLETED; i++) Thread.sleep(50);
		assertEquals(ExecAgentJob.JOB_STATUS_COMPLETED, agentCmd.getJobStatus(agentJobId));
		assertTrue(read(out).contains("aborted"));

		// Deleting removes the agent's job_<id> directory, output file included.
		JobControllerDeleteExecAgentJobThread delete = new JobControllerDeleteExecAgentJobThread(
			new ExecAgentJobStartStatus(1002L, "agent 1002", 0L, 1, agentJobId, true, null), cdi);
		delete.start();
		delete.join();
		assertFalse(new File(agentJobDir, "job_" + agentJobId).exists());
	}
}
