/*
 * Starts an HttpLoadTestRemoteAgent on a free local port, giving it a sleeping thread, an array of
 * thread steps, shared PerformanceData and a one-element abort flag, then talks to it the way the
 * existing class comment describes. Each request uses its own connection: the test writes an int
 * command code with DataOutputStream, sends any arguments, and reads the reply with
 * DataInputStream. The codes are exercised in the order 3, 1, 5, 7, 2, and the comment and abort
 * requests are checked through the shared PerformanceData and abort array. The test then stops the
 * sleeping thread and shuts the agent down with HttpLoadTestRemoteAgentShutdownThread.
 */
package syteto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import syteto.execagent.ExecAgentPerformanceData;
import syteto.proxysniffer.ObjectTransfer;

/**
 * The remote agent of a load test answers the requests of the Exec Agent, in the form
 * ExecAgentJob sends them.
 */
public class HttpLoadTestRemoteAgentTest {

	/**
	 * Thread step entry whose execution step is fixed when it is built.
	 */
	static class Step implements ThreadStepInterface {
		int step;

		Step(int step) {
			this.step = step;
		}

		public int getExecutionStep() {
			return step;
		}
	}

	/**
	 * Binding to port 0 lets the system pick a free port; the socket is closed again so the agent
	 * can bind that number itself.
	 */
	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * The agent runs on its own thread, so it may not be listening yet; this retries up to 50
	 * times with 100 ms pauses, about 5 seconds in all.
	 */
	static Socket connect(int port) throws Exception {
		for (int i = 0; i < 50; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException("agent not listening");
	}

	@Test
	public void agentAnswersTheExecAgentRequests() throws Exception {
		PerformanceData performanceData = new PerformanceData(1, 2, 3, 60, 0, "1.1", 0, 10, 10, 0, 0, 0);
		// Two entries at step 1 and one null slot: the code 5 reply below expects 2 users at index
		// 1 and the null slot as the single inactive one, and the snapshot expects 2 active
		// threads.
		Object[] threadSteps = { new Step(1), new Step(1), null };
		// A one-element array, so the agent can replace the flag and the test can read the new
		// value afterwards.
		Boolean[] abort = { Boolean.FALSE };
		// A thread that only sleeps, so it is alive while the agent answers; it is interrupted at
		// the end.
		Thread test = new Thread() {
			public void run() {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
				}
			}
		};
		test.start();
		int port = freePort();
		HttpLoadTestRemoteAgent agent = new HttpLoadTestRemoteAgent(port, test, threadSteps, performanceData, abort);
		agent.start();

		// 3: running
		Socket socket = connect(port);
		new DataOutputStream(socket.getOutputStream()).writeInt(3);
		// While the sleeping thread is alive, the agent is expected to answer true.
		assertTrue(new DataInputStream(socket.getInputStream()).readBoolean());
		socket.close();

		// 1: snapshot
		socket = connect(port);
		new DataOutputStream(socket.getOutputStream()).writeInt(1);
		// The snapshot fills itself from the stream with readObject.
		ExecAgentPerformanceData snapshot = new ExecAgentPerformanceData();
		snapshot.readObject(new DataInputStream(socket.getInputStream()));
		socket.close();
		assertEquals(3, snapshot.getPlannedParallelUsers());
		assertEquals(2, snapshot.getActiveThreads());
		assertFalse(snapshot.isNearEndOfTest());

		// 5: users per step, then the inactive ones
		socket = connect(port);
		new DataOutputStream(socket.getOutputStream()).writeInt(5);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		assertEquals(3, in.readInt());
		assertEquals(0, in.readInt());
		assertEquals(2, in.readInt());
		assertEquals(0, in.readInt());
		assertEquals(1, in.readInt());
		socket.close();

		// 7: comment
		socket = connect(port);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeInt(7);
		// A comment request carries a long and then a string written by ObjectTransfer; the agent
		// acknowledges with a boolean.
		out.writeLong(1500);
		ObjectTransfer.writeObjectString(out, "ramp up done");
		assertTrue(new DataInputStream(socket.getInputStream()).readBoolean());
		socket.close();
		// The comment must have reached the shared PerformanceData as its first real-time comment.
		assertEquals("ramp up done", performanceData.getRealTimeComments()[0].getRealTimeComment());

		// 2: abort
		socket = connect(port);
		new DataOutputStream(socket.getOutputStream()).writeInt(2);
		// The agent sends no reply to an abort and closes the connection, so read returns -1 at
		// end of stream; the flag is checked only after that.
		socket.getOutputStream().flush();
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
		assertTrue(abort[0].booleanValue());

		// Interrupting ends the sleep and join waits for the thread to finish before the agent is
		// shut down.
		test.interrupt();
		test.join();
		HttpLoadTestRemoteAgentShutdownThread shutdown = new HttpLoadTestRemoteAgentShutdownThread(agent);
		shutdown.start();
		// Waits at most 10 seconds, so a hanging shutdown makes the isAlive check fail instead of
		// blocking the test.
		shutdown.join(10000);
		assertFalse(agent.isAlive());
	}
}
