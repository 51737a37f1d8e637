/*
 * Starts the measuring agent once, then walks its commands over HTTP: info, state, catalog,
 * measured values, catalog and interval changes, and saving and loading the configuration, which
 * must bring back the saved state. Further tests check that bad commands get a 500 error, and
 * parse configuration and catalog XML directly, without the agent.
 */
package syteto.measuringagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import syteto.collector.CollectorConnectDataItem;
import syteto.collector.CollectorHttpCall;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The measuring agent in this JVM on a free port of 127.0.0.1, its configuration files in a
 * folder of its own. The commands go the way a collector item reached directly sends them:
 * AgentClient's XML posted by CollectorHttpCall to /agent/command.
 */
public class AgentServerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Port of the agent, found free before it starts and shared by every test.
	 */
	private static int port;

	@BeforeClass
	public static void startAgent() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		port = s.getLocalPort();
		s.close();
		// Set before the server starts, so the saved configuration file lands in the temporary
		// folder.
		AgentServer.workingDir = folder.getRoot().getPath();
		AgentServer.startServer(port, "127.0.0.1");
		// Polls up to 200 connects 50 ms apart, about ten seconds, before giving up.
		for (int i = 0; i < 200; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		fail("agent port " + port + " not open");
	}

	private static String call(String xml) throws IOException {
		// An error answer from the agent surfaces as an IOException from execute, which the 500
		// test catches.
		CollectorHttpCall httpCall = new CollectorHttpCall(new CollectorConnectDataItem(-1, "127.0.0.1", port, 2, "", ""), xml);
		httpCall.execute();
		return httpCall.getContent();
	}

	private static Vector ids(int id) {
		Vector v = new Vector();
		v.addElement(Integer.valueOf(id));
		return v;
	}

	/**
	 * Sorted so Arrays.binarySearch can show that an id is absent.
	 */
	private static int[] activeValueIds() throws Exception {
		CatalogItem[] values = AgentClient.readAgentValueResponse(call(AgentClient.getAgentActiveValuesRequest()));
		int[] ids = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			ids[i] = values[i].getId();
		}
		Arrays.sort(ids);
		return ids;
	}

	@Test
	public void agentAnswersItsCommandsAndRestoresItsConfiguration() throws Exception {
		AgentClientInfoResponse info = AgentClient.readAgentInfoResponse(call(AgentClient.getAgentInfoRequest()));
		assertEquals(AgentServer.agentInfoText, info.getAgentInfo());

		AgentClientStateResponse state = AgentClient.readAgentStateResponse(call(AgentClient.getAgentStateRequest()));
		// A fresh agent reports state 1, interval 2 and five catalog items, all of them active.
		assertEquals(1, state.getAgentState());
		assertEquals(2, state.getMeasurementInterval());
		assertEquals(5, state.getTotalItemCount());
		assertEquals(5, state.getActiveItemCount());
		assertTrue(Math.abs(state.getAgentSystime() - System.currentTimeMillis()) < 60000);

		AgentClientCatalogResponse catalog = AgentClient.readAgentCatalogResponse(call(AgentClient.getAgentCatalogRequest()));
		// All five items are in the default namespace; the first is CPU Busy, measured in percent.
		CatalogItem[] items = catalog.getNamespaceItems("default");
		assertEquals(5, items.length);
		assertEquals("CPU Busy", items[0].getName());
		assertEquals("%", items[0].getUnit());
		assertTrue(items[0].isActive());
		int cpuId = items[0].getId();

		// the host values are measured on the agent's timer
		long deadline = System.currentTimeMillis() + 10000;
		CatalogItem[] values;
		do {
			Thread.sleep(100);
			values = AgentClient.readAgentValueResponse(call(AgentClient.getAgentValueRequest(ids(cpuId))));
		} while (values[0].getTimeStamp() == -1 && System.currentTimeMillis() < deadline);
		assertEquals(cpuId, values[0].getId());
		assertTrue(values[0].getTimeStamp() != -1);
		assertTrue(values[0].getValue() >= 0 && values[0].getValue() <= 100);

		// Switching CPU Busy off leaves four active ids, and the interval becomes 5; this is the
		// state saved next.
		call(AgentClient.setAgentCatalogRequest(ids(cpuId), false));
		assertEquals(4, activeValueIds().length);
		assertTrue(Arrays.binarySearch(activeValueIds(), cpuId) < 0);
		call(AgentClient.setAgentIntervalRequest(5));
		assertEquals(5, AgentClient.readAgentStateResponse(call(AgentClient.getAgentStateRequest())).getMeasurementInterval());

		String fileName = AgentClient.readConfigurationCallResponse(call(AgentClient.saveConfigurationRequest()));
		// The file name holds the agent id text and the port, and the answer is its absolute path.
		File file = new File(folder.getRoot(), "MeasuringAgent_" + AgentServer.getAgentIdText() + "_" + port + "_Config.xml");
		assertEquals(file.getAbsolutePath(), fileName);
		assertTrue(file.exists());

		// Every setting, the agent state included, is changed after the save, and five active
		// items show the changes took effect.
		call(AgentClient.setAgentCatalogRequest(ids(cpuId), true));
		call(AgentClient.setAgentIntervalRequest(10));
		call(AgentClient.setAgentStateRequest(0));
		state = AgentClient.readAgentStateResponse(call(AgentClient.getAgentStateRequest()));
		assertEquals(0, state.getAgentState());
		assertEquals(5, state.getActiveItemCount());

		// Loading answers with the same file name and restores state 1, interval 5 and four active
		// items, CPU Busy not among them.
		assertEquals(fileName, AgentClient.readConfigurationCallResponse(call(AgentClient.loadConfigurationRequest())));
		state = AgentClient.readAgentStateResponse(call(AgentClient.getAgentStateRequest()));
		assertEquals(1, state.getAgentState());
		assertEquals(5, state.getMeasurementInterval());
		assertEquals(4, state.getActiveItemCount());
		assertTrue(Arrays.binarySearch(activeValueIds(), cpuId) < 0);

		// the saved file is read back as written
		ExecAgentConfigurationData data = new ExecAgentConfigurationData(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
		// The file keeps all five names with their active flags, not just the active ones.
		assertEquals(1, data.getAgentState());
		assertEquals(5, data.getMeasurementInterval());
		assertEquals(5, data.getCatalogItemNames().length);
		assertFalse(data.isActiveItem("CPU Busy"));
		assertTrue(data.isActiveItem("Free Memory"));
	}

	@Test
	public void unknownCommandTypeIsAnsweredWithError500() throws Exception {
		// Both an unknown command type and XML without a command element must be refused with HTTP
		// status 500.
		try {
			call("<?xml version=\"1.0\" ?>\n<command type=\"reboot\">\n</command>\n");
			fail("unknown command answered");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("500"));
		}
		try {
			call("<?xml version=\"1.0\" ?>\n<request>\n</request>\n");
			fail("XML without a command answered");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("500"));
		}
	}

	@Test
	public void configurationWithADuplicateNameIsRefused() throws Exception {
		// Two measurements share the name a; the XML comment and the agent state element are
		// parsed as well.
		String xml = "<?xml version=\"1.0\" ?>\n<configuration>\n<!-- comment -->\n"
			+ "<agentstate><state value=\"collecting\" /><interval value=\"7\" /></agentstate>\n"
			+ "<catalog>\n"
			+ "<measurement><name text=\"a\" /><state value=\"active\" /></measurement>\n"
			+ "<measurement><name text=\"a\" /><state value=\"passive\" /></measurement>\n"
			+ "</catalog>\n</configuration>\n";
		try {
			new ExecAgentConfigurationData(xml);
			fail("duplicate name accepted");
		} catch (RuntimeException e) {
			assertEquals("Duplicate Name: a", e.getMessage());
		}
		// With the second name changed to b the XML is accepted: state collecting reads as 2,
		// interval 7, a active and b passive.
		ExecAgentConfigurationData data = new ExecAgentConfigurationData(xml.replace("<name text=\"a\" /><state value=\"passive\"", "<name text=\"b\" /><state value=\"passive\""));
		assertEquals(2, data.getAgentState());
		assertEquals(7, data.getMeasurementInterval());
		assertTrue(data.isActiveItem("a"));
		assertFalse(data.isActiveItem("b"));
	}

	@Test
	public void catalogNamesAreSplitIntoSortedNamespaces() throws Exception {
		// Names are split at their last "/": os/cpu/user goes to namespace os/cpu, a name with no
		// delimiter to default, and namespaces come back sorted.
		String xml = "<?xml version=\"1.0\" ?>\n<catalog namespacedelimiter=\"/\">\n"
			+ measurement(1, "os/cpu/user", "passive")
			+ measurement(2, "os/cpu/system", "active")
			+ measurement(3, "db/connections", "passive")
			+ measurement(4, "uptime", "active")
			+ "</catalog>\n";
		AgentClientCatalogResponse catalog = AgentClient.readAgentCatalogResponse(xml);
		assertEquals(Arrays.asList("db", "default", "os/cpu"), Arrays.asList(catalog.getSortedNamespaces()));
		CatalogItem[] cpu = catalog.getNamespaceItems("os/cpu");
		assertEquals(2, cpu.length);
		// Items in a namespace are sorted by name, so system, id 2, comes before user, id 1.
		assertEquals("os/cpu/system", cpu[0].getName());
		assertEquals("os/cpu/user", cpu[1].getName());
		// os/cpu holds one active item and counts as active, db holds none and does not; an
		// unknown namespace gives an empty array.
		assertTrue(catalog.hasActiveNamespaceItem("os/cpu"));
		assertFalse(catalog.hasActiveNamespaceItem("db"));
		assertEquals(4, catalog.getNamespaceItems("default")[0].getId());
		assertEquals(0, catalog.getNamespaceItems("none").length);

		// without a delimiter every name is in the default namespace
		catalog = AgentClient.readAgentCatalogResponse(xml.replace(" namespacedelimiter=\"/\"", ""));
		assertEquals(Arrays.asList("default"), Arrays.asList(catalog.getSortedNamespaces()));
		assertNotNull(catalog.getNamespaceItems("default"));
		assertEquals(4, catalog.getNamespaceItems("default").length);
	}

	/**
	 * Builds one measurement element with its id, name text and state value.
	 */
	private static String measurement(int id, String name, String state) {
		return "<measurement id=\"" + id + "\"><name text=\"" + name + "\" /><state value=\"" + state + "\" /></measurement>\n";
	}
}
