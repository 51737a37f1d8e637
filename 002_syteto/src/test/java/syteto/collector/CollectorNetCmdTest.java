/*
 * Starts a measuring agent and an exec agent inside this JVM on free loopback ports, then drives
 * CollectorNetCmd against them. The first test reads agent info, state and catalog, switches a
 * catalog item and the interval, and saves and reloads the agent configuration. The second test
 * registers the exec agent in WebAdmin's exec agent list and sends the same commands through it,
 * naming it by id in the collector connect data. Both agents are started once for the class and
 * shared by both tests. Files the run creates are removed afterwards.
 */
package syteto.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import syteto.execagent.ExecAgent;
import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.measuringagent.AgentClientCatalogResponse;
import syteto.measuringagent.AgentClientStateResponse;
import syteto.measuringagent.AgentServer;
import syteto.measuringagent.CatalogItem;
import syteto.webadmininterface.WebAdmin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web admin's client of the measuring agent: a measuring agent started as
 * "AgentServer -port p -bind 127.0.0.1" in this JVM, reached directly and relayed by an exec agent
 * ("ExecAgent -plain q -bind 127.0.0.1") that stands in the web admin's list of exec agents.
 */
public class CollectorNetCmdTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static int agentPort;
	private static int execAgentPort;
	/**
	 * Resolved against the working directory. Whether it existed before the run is recorded, so
	 * that only a file created during the run is deleted.
	 */
	private static File javaSetupFile = new File("javaSetup.dat");
	private static boolean javaSetupFileExisted;
	/**
	 * Set by the first test from the path the agent reports on save, and deleted after the class.
	 */
	private static String configurationFile;

	/**
	 * Binding port 0 on loopback yields an unused port. It is closed at once so the agent can bind
	 * it.
	 */
	private static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	/**
	 * The main method runs on a daemon thread, so it cannot keep the JVM alive after the tests.
	 * Readiness is polled by connecting up to 200 times, 50 ms apart (about 10 s), before failing.
	 */
	private static void start(final Runnable main, int port) throws Exception {
		Thread t = new Thread(main);
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 200; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		fail("port " + port + " not open");
	}

	@BeforeClass
	public static void startAgents() throws Exception {
		// Recorded before any agent starts, so removeFiles can tell a file left from an earlier
		// run from one made during this run.
		javaSetupFileExisted = javaSetupFile.exists();
		agentPort = freePort();
		start(new Runnable() {
			public void run() {
				AgentServer.main(new String[] { "-port", "" + agentPort, "-bind", "127.0.0.1" });
			}
		}, agentPort);
		execAgentPort = freePort();
		// The job directory lies under the class's temporary folder, which the ClassRule removes
		// afterwards.
		final String jobDir = new File(folder.getRoot(), "jobs").getPath();
		start(new Runnable() {
			public void run() {
				ExecAgent.main(new String[] { "-plain", "" + execAgentPort, "-bind", "127.0.0.1", "-jobdir", jobDir, "-nowelcome" });
			}
		}, execAgentPort);
	}

	@AfterClass
	public static void removeFiles() {
		if (!javaSetupFileExisted)
			javaSetupFile.delete();
		if (configurationFile != null)
			new File(configurationFile).delete();
	}

	private static CollectorNetCmd direct() {
		// Exec agent id -1 is used for the direct connection; the second test passes a registered
		// exec agent's id instead.
		return new CollectorNetCmd(new CollectorConnectDataItem(-1, "127.0.0.1", agentPort, 2, "", ""));
	}

	private static boolean hasValue(CatalogItem[] values, int id) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].getId() == id) return true;
		}
		return false;
	}

	@Test
	public void collectorIsConfiguredThroughItsCommands() throws Exception {
		CollectorNetCmd cmd = direct();
		assertEquals(AgentServer.agentInfoText, cmd.getAgentInfo().getAgentInfo());
		AgentClientStateResponse state = cmd.getAgentState();
		assertEquals(1, state.getAgentState());
		assertEquals(2, state.getMeasurementInterval());

		AgentClientCatalogResponse catalog = cmd.getAgentCatalog();
		CatalogItem[] items = catalog.getNamespaceItems("default");
		assertEquals(5, items.length);
		// Disabling the first of the five default items leaves four active values, none of them
		// with that id.
		int id = items[0].getId();
		cmd.setAgentCatalog(id, false);
		CatalogItem[] values = cmd.getAgentActiveValues();
		assertEquals(4, values.length);
		assertFalse(hasValue(values, id));
		cmd.setAgentInterval(5);
		assertEquals(5, cmd.getAgentState().getMeasurementInterval());

		// The path is kept in the static field before the asserts, so removeFiles deletes the file
		// even if an assert fails.
		configurationFile = cmd.saveAgentConfiguration();
		assertTrue(configurationFile, configurationFile.endsWith("MeasuringAgent_" + AgentServer.getAgentIdText() + "_" + agentPort + "_Config.xml"));
		assertTrue(new File(configurationFile).exists());
		// Catalog, interval and state are all changed after the save, so the reload has to restore
		// each of them.
		cmd.setAgentCatalog(id, true);
		cmd.setAgentInterval(10);
		cmd.setAgentState(0);
		assertEquals(0, cmd.getAgentState().getAgentState());

		// Loading returns the same path and brings back the saved settings: state 1, interval 5,
		// and four active items without the disabled id.
		assertEquals(configurationFile, cmd.loadAgentConfiguration());
		state = cmd.getAgentState();
		assertEquals(1, state.getAgentState());
		assertEquals(5, state.getMeasurementInterval());
		assertEquals(4, state.getActiveItemCount());
		assertFalse(hasValue(cmd.getAgentActiveValues(), id));
	}

	@Test
	public void collectorIsReachedThroughAnExecAgent() throws Exception {
		// Named "local", plain protocol, no user or password.
		ExecAgentConnectDataItem execAgent = new ExecAgentConnectDataItem("local", "127.0.0.1", execAgentPort, ExecAgentConnectDataItem.PROTOCOL_PLAIN, null, null);
		// the list as the web admin hands it on (readFromTextFile needs the licence key)
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		// The list is written as a count followed by each item, then read back into a fresh list.
		out.writeInt(1);
		execAgent.writeObject(out);
		out.close();
		ExecAgentConnectDataList agents = new ExecAgentConnectDataList();
		agents.readObject(new DataInputStream(new ByteArrayInputStream(bout.toByteArray())));
		// Registered statically, which is where CollectorNetCmd looks up the exec agent by id.
		WebAdmin.setExecAgentConnectDataList(agents);

		CollectorNetCmd relayed = new CollectorNetCmd(new CollectorConnectDataItem(execAgent.getId(), "127.0.0.1", agentPort, 2, "", ""));
		assertEquals(AgentServer.agentInfoText, relayed.getAgentInfo().getAgentInfo());
		// Through the relay, the total item count matches the five default items seen directly.
		assertEquals(5, relayed.getAgentState().getTotalItemCount());

		// An id one past the registered one is not in the list. The failure surfaces as an
		// IOException whose message contains "not found".
		CollectorNetCmd unknownAgent = new CollectorNetCmd(new CollectorConnectDataItem(execAgent.getId() + 1, "127.0.0.1", agentPort, 2, "", ""));
		try {
			unknownAgent.getAgentInfo();
			fail("collector reached through an unknown exec agent");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not found"));
		}
	}
}
