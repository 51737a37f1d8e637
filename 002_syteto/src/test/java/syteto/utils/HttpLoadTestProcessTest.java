/*
 * Runs MinimalLoadTest in a child JVM whose home directory is a temporary directory, with its
 * combined output in out.txt there. The test drives the child over its remote port with one int
 * per connection, while a local TestServer answers its GETs. The remote test waits until the
 * server has seen three GETs before asking for a snapshot, so that at least two loops have passed,
 * then aborts and expects exit code 0. Without -remote the child finds no ticket in that home
 * directory and exits with 1. The last test calls the timing methods directly, with no process.
 */
package syteto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import syteto.execagent.ExecAgentPerformanceData;

/**
 * A minimal load test program, started as a process as the exec agent starts it: with
 * -remote -remotePort it answers the exec agent's requests 3 (running), 1 (snapshot) and 2 (abort),
 * sent as ExecAgentJob sends them; without them and without a ticket it exits with 1.
 */
public class HttpLoadTestProcessTest {

	/**
	 * One user that loops over one page with one GET of 127.0.0.1:port until the test is aborted.
	 */
	public static class MinimalLoadTest extends HttpLoadTest implements Runnable, ThreadStepInterface {
		private int serverPort;
		/**
		 * Volatile because the step can be read through getExecutionStep by a thread other than
		 * the one running run().
		 */
		private volatile int threadStep = ThreadStepInterface.THREAD_NO_STEP;

		MinimalLoadTest(int serverPort) {
			this.serverPort = serverPort;
		}

		public int getExecutionStep() {
			return threadStep;
		}

		public void run() {
			try {
				// Loops until the exec agent sends request 2.
				while (!abortedByRemote()) {
					// The step for page 0 stays set while the URL runs and is reset to no step
					// between loops.
					threadStep = setPageBreak(performanceData, 0, "Page #1", 0, 0);
					HttpTestURL testURL = new HttpTestURL("http", "127.0.0.1", serverPort, "GET /page HTTP/1.0\r\n\r\n", null, 10, null, null, this);
					testURL.execute();
					// Only status 200 counts as a passed loop and a passed URL call; anything else
					// counts as a failed loop.
					if (testURL.getStatus() == 200) {
						setPassed(performanceData, threadStep, testURL);
						performanceData.addPassedLoop();
					} else
						performanceData.addFailedLoop();
					threadStep = ThreadStepInterface.THREAD_NO_STEP;
					Thread.sleep(20);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(-2);
			}
		}

		public static void main(String[] args) throws Exception {
			// One planned parallel user, the same value the snapshot is expected to report.
			performanceData = new PerformanceData(1, 1, 1, 0, 0, "1.0", 0, 10, 10, 0, 0, 0);
			MinimalLoadTest[] users = { new MinimalLoadTest(ParseArgs.getInteger(args, "-port").intValue()) };
			// With -remote and -remotePort this opens the port the tests connect to; without them
			// and without a ticket the process exits with 1.
			initRemote(args, users, performanceData);
			performanceData.setStartDate();
			Thread user = new Thread(users[0]);
			user.start();
			// Blocks until the user loop sees the abort, then finishes the remote side before
			// exiting with 0.
			user.join();
			nearRemoteEnd();
			System.exit(0);
		}
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system choose a free port on the loopback address; the socket is closed
		// again so that the child can bind that port.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Starts the same JVM with the test class path and user.home set to the temporary directory,
	 * so the child looks for its ticket file there. Standard error is merged into out.txt.
	 */
	private static Process start(File dir, String... args) throws IOException {
		// surefire runs the tests from a manifest-only jar, its real class path is in this property
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// Five fixed parts (java, user.home, -cp, class path, main class) followed by the caller's
		// arguments.
		String[] command = new String[5 + args.length];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-Duser.home=" + dir.getPath();
		command[2] = "-cp";
		command[3] = classPath;
		command[4] = MinimalLoadTest.class.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
	}

	/**
	 * Connects, sends the request int and flushes, as ExecAgentJob does.
	 */
	private static Socket request(int port, int request) throws Exception {
		// The child may not listen yet, so the connection is tried up to 201 times, 50 ms apart
		// (about 10 s), and the last failure is rethrown.
		for (int i = 0; ; i++) {
			try {
				Socket socket = new Socket("127.0.0.1", port);
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				dos.writeInt(request);
				dos.flush();
				return socket;
			} catch (IOException e) {
				if (i == 200)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	@Test
	public void remoteTestAnswersTheExecAgent() throws Exception {
		HttpTestURLTest.TestServer server = new HttpTestURLTest.TestServer(HttpTestURLTest.HELLO);
		File dir = Files.createTempDirectory("loadtest").toFile();
		int remotePort = freePort();
		Process process = start(dir, "-remote", "-remotePort", "" + remotePort, "-port", "" + server.port());
		try {
			// 3: running
			Socket socket = request(remotePort, 3);
			// Request 3 is answered with one boolean, true while the test runs.
			assertTrue(new DataInputStream(new BufferedInputStream(socket.getInputStream())).readBoolean());
			socket.close();

			// Waits up to 200 × 50 ms for three GETs; by the third GET the first two loops have
			// finished, which the snapshot asserts below rely on.
			for (int i = 0; i < 200 && server.requests.size() < 3; i++)
				Thread.sleep(50);
			assertTrue(server.requests.size() >= 3);

			// 1: snapshot
			socket = request(remotePort, 1);
			ExecAgentPerformanceData snapshot = new ExecAgentPerformanceData();
			// Request 1 is answered with a serialized ExecAgentPerformanceData.
			snapshot.readObject(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
			socket.close();
			assertEquals(1, snapshot.getPlannedParallelUsers());
			assertTrue(snapshot.getPassedLoops() >= 2);
			assertTrue(snapshot.getPassedUrlCalls() >= 2);
			assertEquals(0, snapshot.getFailedLoops());

			// 2: abort, the test ends
			request(remotePort, 2).close();
			assertTrue(process.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, process.exitValue());
		} finally {
			// Kills the child if an assertion failed before it exited; the server is closed either
			// way.
			process.destroy();
			server.close();
		}
		String out = new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), StandardCharsets.ISO_8859_1);
		// The child prints this line with its remote port when remote control starts.
		assertTrue(out, out.contains("REMOTE CONTROLLED TEST - STARTED ON PORT " + remotePort));
	}

	@Test
	public void localTestWithoutTicketExits() throws Exception {
		File dir = Files.createTempDirectory("loadtest").toFile();
		// Without -remote the child looks for ExecAgentTicket.dat in its home directory, does not
		// find it, names that path in its output and exits with 1.
		Process process = start(dir, "-port", "" + freePort());
		assertTrue(process.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, process.exitValue());
		String out = new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(out, out.contains(new File(dir, "ExecAgentTicket.dat").getPath()));
	}

	@Test
	public void addedTotalTimeIsRecordedForTheStep() throws Exception {
		PerformanceData performanceData = new PerformanceData(1, 1, 1, 0, 0, "1.0", 0, 10, 10, 0, 0, 0);
		MinimalLoadTest test = new MinimalLoadTest(0);
		// A time of 250 and a size of 100 are added to step 0, and one passed call is then
		// counted, so the average is 250 / 1 = 250 and the total size is 100.
		test.addTotalTimeAndSize(performanceData, 0, 250, 100);
		test.modPassed(performanceData, 0, 1);
		assertEquals(250, performanceData.getPerformanceDataRecord(0).getAverageTime());
		assertEquals(100, performanceData.getPerformanceDataRecord(0).getTotalSize());
	}
}
