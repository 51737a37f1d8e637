/*
 * Starts one ProxyAdminThread on a free loopback port before any test and drives it only through
 * ProxyAdminNetCmd clients, as the web admin does. The session helper builds five records with two
 * page breaks, and assertSameRecords compares records field by field after they have crossed the
 * protocol or a file. One test sends records and reads them back whole, as page heads and as one
 * page. One sends a session filter and recorder settings. One writes a ProxyDataDump to a temp
 * file, reloads it and pushes its records and filter into the proxy. The admin thread and
 * WebAdminHashtable are static and shared by the tests of the class, so values one test sets stay
 * visible to the next.
 */
package syteto.proxysniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import syteto.utils.NextProxyConfig;
import syteto.webadmininterface.WebAdminHashtable;

/**
 * The proxy admin protocol as the web admin uses it: ProxyAdminThread started directly, as
 * ProxySniffer.main starts it after its key check (here on a free port of 127.0.0.1), and ProxyAdminNetCmd calls on it.
 */
public class ProxyAdminProtocolTest {

	/**
	 * Shared by the whole class; set once in startAdmin and only interrupted in stopAdmin.
	 */
	static ProxyAdminThread adminThread;

	@BeforeClass
	public static void startAdmin() throws Exception {
		// The bind address and port are static settings, set before the thread is created and
		// started so it listens where the clients below connect.
		ProxySnifferSettings.bindAddress = java.net.InetAddress.getByName("127.0.0.1");
		ProxySnifferSettings.adminServerPort = ProxyRecordingTest.freePort();
		adminThread = new ProxyAdminThread();
		// Daemon, so a thread that ignores the interrupt in stopAdmin cannot keep the test VM
		// alive.
		adminThread.setDaemon(true);
		adminThread.start();
		// Polls up to 100 times with 100 ms sleeps, about 10 seconds, until the listener answers;
		// the assert after it fails the whole class if it never does.
		for (int i = 0; i < 100 && !new ProxyAdminNetCmd("127.0.0.1", ProxySnifferSettings.adminServerPort).isAlive(); i++)
			Thread.sleep(100);
		assertTrue(new ProxyAdminNetCmd("127.0.0.1", ProxySnifferSettings.adminServerPort).isAlive());
	}

	@AfterClass
	public static void stopAdmin() {
		adminThread.interrupt();
	}

	/**
	 * Gives five records in order: page break "Home", an HTML page, page break "Order" with a 4000
	 * ms delay and randomization 10, a GIF, and the HTML page again; the two breaks split it into
	 * pages of two and three records.
	 */
	static Vector session() throws Exception {
		Vector records = new Vector();
		records.addElement(new ProxyDataRecord(new HttpPageBreak("Home", 0, null, 0)));
		records.addElement(ProxyDataRecordTest.recordedHttpRecord("text/html", ProxyDataRecordTest.PAGE.getBytes("ISO-8859-1")));
		records.addElement(new ProxyDataRecord(new HttpPageBreak("Order", 4000, null, 10)));
		records.addElement(ProxyDataRecordTest.recordedHttpRecord("image/gif", new byte[] { 'G', 'I', 'F', '8', '9', 'a', 0 }));
		records.addElement(ProxyDataRecordTest.recordedHttpRecord("text/html", ProxyDataRecordTest.PAGE.getBytes("ISO-8859-1")));
		return records;
	}

	/**
	 * Checks the sizes first so the index loop cannot run past either vector; page breaks are
	 * compared by comment and delay, HTTP records by URL, response text and content test method.
	 */
	static void assertSameRecords(Vector expected, Vector actual) {
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			ProxyDataRecord e = (ProxyDataRecord) expected.elementAt(i);
			ProxyDataRecord a = (ProxyDataRecord) actual.elementAt(i);
			assertEquals(e.getId(), a.getId());
			assertEquals(e.getDataType(), a.getDataType());
			if (e.isDataTypePageBreak()) {
				assertEquals(e.getHttpPageBreak().getComment(), a.getHttpPageBreak().getComment());
				assertEquals(e.getHttpPageBreak().getDelayMillis(), a.getHttpPageBreak().getDelayMillis());
			} else {
				assertEquals(e.getHttpRequest().getUrl(), a.getHttpRequest().getUrl());
				assertEquals(e.getHttpResponse().getContentString(), a.getHttpResponse().getContentString());
				assertEquals(e.getHttpContentTest().getTestMethod(), a.getHttpContentTest().getTestMethod());
			}
		}
	}

	@Test
	public void recordsTravelAndSplitAtPageBreaks() throws Exception {
		Vector records = session();
		ProxyAdminNetCmd nc = new ProxyAdminNetCmd("127.0.0.1", ProxySnifferSettings.adminServerPort);
		nc.setRecordVector(records);
		assertSameRecords(records, nc.getRecordVector());

		// One entry per page break: the "Home" break, with the same id as records[0], and the
		// "Order" break.
		Vector pages = nc.getRecordVectorPages();
		assertEquals(2, pages.size());
		assertEquals(((ProxyDataRecord) records.elementAt(0)).getId(), ((ProxyDataRecord) pages.elementAt(0)).getId());
		assertEquals("Order", ((ProxyDataRecord) pages.elementAt(1)).getHttpPageBreak().getComment());

		// Pages count from 1: page 2 is the "Order" break, the GIF and the second HTML page,
		// ending with records[4].
		Vector page2 = nc.getPage(2);
		assertEquals(3, page2.size());
		assertTrue(((ProxyDataRecord) page2.elementAt(0)).isDataTypePageBreak());
		assertEquals(((ProxyDataRecord) records.elementAt(4)).getId(), ((ProxyDataRecord) page2.elementAt(2)).getId());
	}

	@Test
	public void sessionFilterAndRecorderSettingsRoundTrip() throws Exception {
		ProxyAdminNetCmd nc = new ProxyAdminNetCmd("127.0.0.1", ProxySnifferSettings.adminServerPort);
		// The asserts below show the mapping: the first true reaches filterBinary, the following
		// false reaches filterCache, and the host string reaches filterHost.
		nc.setSessionFilter(new ProxyDataDumpSessionFilter(true, false, true, true, "127.0.0.1"));
		nc.getSessionFilter().writeToWebAdminHashtable();
		assertEquals(Boolean.TRUE, WebAdminHashtable.getAttribute("filterBinary"));
		assertEquals(Boolean.FALSE, WebAdminHashtable.getAttribute("filterCache"));
		assertEquals("127.0.0.1", WebAdminHashtable.getAttribute("filterHost"));

		// The recorder settings land in prxsniff.recorder in the working directory; the finally
		// block deletes that file only if it was absent before the test.
		File saved = new File("prxsniff.recorder");
		boolean existed = saved.exists();
		ProxyRecoderSettings settings = nc.getProxyRecoderSettings();
		settings.setSslProtocolVersion("v3");
		settings.setSslCacheTimeout(900);
		NextProxyConfig next = new NextProxyConfig();
		next.setActive(true);
		next.setHttpHost("127.0.0.1");
		next.setHttpPort(3128);
		settings.setNextProxyConfig(next);
		try {
			nc.setProxyRecoderSettings(settings);
			ProxyRecoderSettings read = nc.getProxyRecoderSettings();
			assertEquals("v3", read.getSslProtocolVersion());
			assertEquals(900, read.getSslCacheTimeout());
			assertEquals(3128, read.getNextProxyConfig().getHttpPort());
		} finally {
			if (!existed)
				saved.delete();
		}
	}

	@Test
	public void dumpSavedAndReloaded() throws Exception {
		Vector records = session();
		ProxyDataDump dump = new ProxyDataDump(records, new ProxySnifferVarSourceHandler(), new ProxySnifferVarHandler(),
				new ProxyDataDumpSessionFilter(false, true, false, true, ""), "Shop", "tester", "two pages");
		File file = File.createTempFile("session", ".prxdat");
		file.deleteOnExit();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		dump.writeObject(out);
		out.close();
		// getPrxVersion reads the version from the file path alone, before the dump is parsed in
		// full.
		assertEquals(ProxySnifferSettings.PROXY_SNIFFER_VERSION, ProxyDataDump.getPrxVersion(file.getPath()));

		// Built with only the file name; readObject fills in the rest, and that name comes back as
		// the info filename below.
		ProxyDataDump read = new ProxyDataDump(file.getName());
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		read.readObject(in);
		in.close();
		assertEquals("Shop", read.getProjectName());
		assertEquals("tester", read.getAuthor());
		assertEquals("two pages", read.getComment());
		assertEquals(dump.getDumpDate(), read.getDumpDate());
		assertEquals(dump.getTimeZone(), read.getTimeZone());
		assertSameRecords(records, read.getProxyData());

		// An explicit filename overrides the dump's name; the one-argument forms keep the dump's
		// name or copy the info's data.
		ProxyDataDumpInfo info = new ProxyDataDumpInfo(read, "copy.prxdat");
		assertEquals("copy.prxdat", info.getFilename());
		assertEquals(file.getName(), new ProxyDataDumpInfo(read).getFilename());
		assertEquals("Shop", new ProxyDataDumpInfo(info).getProjectName());

		// loaded into the proxy as the web admin does it
		ProxyAdminNetCmd nc = new ProxyAdminNetCmd("127.0.0.1", ProxySnifferSettings.adminServerPort);
		// Pushes the reloaded records and filter through the admin protocol, so both the file
		// format and the wire format must carry them unchanged.
		nc.setRecordVector(read.getProxyData());
		nc.setSessionFilter(read.getSessionFilter());
		assertSameRecords(records, nc.getRecordVector());
		nc.getSessionFilter().writeToWebAdminHashtable();
		assertEquals(Boolean.TRUE, WebAdminHashtable.getAttribute("filterNoHtmlText"));
	}
}
