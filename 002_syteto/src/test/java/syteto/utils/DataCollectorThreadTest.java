/*
 * Starts a measuring agent in this JVM on a free loopback port and waits until it accepts
 * connections. It then runs DataCollectorThread against the agent until two samples are in, or 20
 * seconds pass, shuts the collector down and joins it. Finally it checks the five resulting
 * sequences and their titles.
 */
package syteto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import syteto.measuringagent.AgentServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * A load test's data collector (-collect) against a measuring agent started as
 * "AgentServer -port p -bind 127.0.0.1" in this JVM.
 */
public class DataCollectorThreadTest {

	@Test
	public void collectorGathersTheAgentsActiveValues() throws Exception {
		// Binds port 0 on loopback to learn a free port, then closes it so the agent can take it.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		final String[] args = { "-port", "" + port, "-bind", "127.0.0.1" };
		Thread agent = new Thread() {
			public void run() {
				AgentServer.main(args);
			}
		};
		agent.setDaemon(true);
		agent.start();
		// Tries to connect up to 200 times at 50 ms, about 10 seconds. The loop ends silently if
		// the agent never accepts.
		for (int i = 0; i < 200; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}

		DataCollectorThread collector = new DataCollectorThread("127.0.0.1", port, 1, false);
		// For these arguments the collector must report a sampling interval of 3.
		assertEquals(3, collector.getSamplingInterval());
		collector.start();
		// Polls every 100 ms until two samples are measured or 20 seconds have passed.
		long deadline = System.currentTimeMillis() + 20000;
		while (collector.getMeasuredSampleCount() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		// Stops the collector and waits up to 30 seconds for its thread to end before its data is
		// read.
		collector.shutdown(true);
		collector.join(30000);
		assertTrue("samples: " + collector.getMeasuredSampleCount(), collector.getMeasuredSampleCount() >= 2);

		DataCollectionSequence[] sequences = collector.getDataCollectionSet().getDataCollectionSequences();
		// The agent yields five sequences, each titled with its agent info text and holding at
		// least one float value. One of them must be "CPU Busy", measured in "%".
		assertEquals(5, sequences.length);
		boolean cpuFound = false;
		for (int i = 0; i < sequences.length; i++) {
			assertEquals(AgentServer.agentInfoText, sequences[i].getDiagramTitle());
			assertTrue(collector.getDataCollectionSet().getFloatItems(i).length >= 1);
			if (sequences[i].getDiagramSubTitle().equals("CPU Busy")) {
				cpuFound = true;
				assertEquals("%", sequences[i].getYAxisLabel());
			}
		}
		assertTrue(cpuFound);
	}
}
