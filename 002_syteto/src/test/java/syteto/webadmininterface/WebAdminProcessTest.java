/*
 * Runs WebAdmin as a separate JVM once for the whole class and checks its HTTP answers end to end.
 * The process gets the test class path, an empty temporary folder as both working directory and
 * user.home, a free loopback port and -nolog. Its combined output goes to webadmin.out in that
 * folder. startWebAdmin polls until the server answers, and get returns status and body as a pair.
 * All tests share the one process and folder, so files a test writes stay for later tests.
 */
package syteto.webadmininterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syteto.proxysniffer.ProxyDataDump;
import syteto.utils.Base64Encoder;
import syteto.utils.PerformanceData;

/**
 * WebAdmin started as a process in an empty directory, with no licence key anywhere TestKey looks
 * (user.home and user.dir are that directory), bound to 127.0.0.1 on a free port.
 */
public class WebAdminProcessTest {

	/**
	 * As a class rule the folder lives for the whole class and is removed only after stopWebAdmin
	 * has run.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Process process;
	private static int port;

	@BeforeClass
	public static void startWebAdmin() throws Exception {
		// Binding port 0 and closing the socket at once yields a port number that was free, which
		// is then passed to WebAdmin.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		port = s.getLocalPort();
		s.close();
		File dir = folder.getRoot();
		// The child runs on the same Java runtime as the test.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "-Duser.home=" + dir.getPath(), "-cp", System.getProperty("java.class.path"),
				"syteto.webadmininterface.WebAdmin", "-port", "" + port, "-bind", "127.0.0.1", "-nolog")
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "webadmin.out")).start();
		// Polls for up to 30 seconds. A ConnectException means nothing is listening yet; it is
		// rethrown once the deadline passes or the process has exited, so a start that crashes
		// fails at once. Other exceptions end the wait immediately.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				get("/WebAdminServiceWeblet");
				break;
			} catch (java.net.ConnectException ex) {
				if (System.currentTimeMillis() > end || !process.isAlive()) throw ex;
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stopWebAdmin() throws Exception {
		// Waiting for the exit makes sure the process is gone before the class rule deletes its
		// folder.
		process.destroy();
		process.waitFor();
	}

	static Object[] get(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		int status = con.getResponseCode();
		// For status 400 and above the body comes from the error stream, which can be null; the
		// body is then the empty string.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		con.disconnect();
		// The status is boxed as an Integer, so assertEquals(200, r[0]) compares two Integer
		// objects with equals.
		return new Object[] { status, body };
	}

	@Test
	public void welcomePageIsTheKeyPage() throws Exception {
		// With no key file present, the root page names prxsniff.key and reports it as not found.
		Object[] r = get("/");
		assertEquals(200, r[0]);
		assertTrue((String) r[1], ((String) r[1]).contains("prxsniff.key"));
		assertTrue((String) r[1], ((String) r[1]).contains("not found"));
	}

	@Test
	public void serviceWebletAnswersKeepAlive() throws Exception {
		// cmd=0 is expected to answer just "1".
		Object[] r = get("/syteto/webadmininterface/WebAdminServiceWeblet?cmd=0");
		assertEquals(200, r[0]);
		assertEquals("1", ((String) r[1]).trim());
	}

	@Test
	public void unknownWebletIsNotFound() throws Exception {
		assertEquals(404, get("/NoSuchWeblet")[0]);
	}

	@Test
	public void execAgentUpdateWithAnInputErrorKeepsUpdatingTheSameAgent() throws Exception {
		String page = "/syteto/webadmininterface/PopupDirectoryNavigatorExecAgentConfigWeblet?host=127.0.0.1&port=7993&description=";
		// The first request adds an agent described as "agent", and its id is read from the hidden
		// itemId field. The second request leaves the description empty, since page ends in
		// "description=", and must report the error while keeping the same itemId.
		Matcher m = Pattern.compile("NAME=\"itemId\" VALUE=\"(\\d+)\"").matcher((String) get(page + "agent&action=add")[1]);
		assertTrue(m.find());
		String form = (String) get(page + "&action=update&itemId=" + m.group(1))[1];
		assertTrue(form, form.contains("Error: description"));
		assertTrue(form, form.contains("NAME=\"itemId\" VALUE=\"" + m.group(1) + "\""));
	}

	@Test
	public void recordedSessionDetailShowsTheCommentAsStored() throws Exception {
		File dumpFile = new File(folder.getRoot(), "MyTests" + File.separator + "session.prxdat");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(dumpFile));
		// The third constructor argument, R&D, is expected in the comment field, escaped as
		// R&amp;D.
		new ProxyDataDump("Q&A", "me", "R&D").writeObject(out);
		out.close();
		Object[] r = get("/syteto/webadmininterface/PopupDirectoryNavigatorActionWeblet?action=fileDetail&filePath=" + Base64Encoder.encodeForCGI(dumpFile.getPath()));
		assertEquals(200, r[0]);
		assertTrue((String) r[1], ((String) r[1]).contains("NAME=\"comment\" SIZE=60 MAXLENGTH=78 VALUE=\"R&amp;D\""));
	}

	@Test
	public void folderTreeRunsOnlyAFrameReloadAfterASelect() throws Exception {
		// A select script that reloads the files frame must be echoed into the tree page, while
		// window.close() must not be.
		String page = "/syteto/webadmininterface/DirectoryNavigatorSmallTreeIframeWeblet?selectDir="
				+ Base64Encoder.encodeForCGI(new File(folder.getRoot(), "MyTests").getPath()) + "&javascriptSelectActionB64=";
		String reload = "parent.PopupLoadDataSmallFilesIframe.location.reload();";
		assertTrue(((String) get(page + Base64Encoder.encodeForCGI(reload))[1]).contains(reload));
		assertFalse(((String) get(page + Base64Encoder.encodeForCGI("window.close();"))[1]).contains("window.close();"));
	}

	@Test
	public void analyseLoadtestLoadsResultFilesInMyTestsOnly() throws Exception {
		File inside = new File(folder.getRoot(), "MyTests" + File.separator + "inside.prxres");
		File outside = new File(folder.getRoot(), "outside.prxres");
		// The same data is written twice with different info text, so each response shows which
		// file was loaded.
		PerformanceData pd = new PerformanceData(1, 1, 1, 0, 0, "1.0", 0, 10, 10, 0, 0, 0);
		pd.setInfoText("ResultInside");
		pd.writeObjectToFile(inside.getPath());
		pd.setInfoText("ResultOutside");
		pd.writeObjectToFile(outside.getPath());
		String page = "/syteto/webadmininterface/AnalyseLoadtestResultWeblet?action=loadFileFromNavigator&loadFileB64=";
		// Loading from the navigator outside MyTests must be refused with an error and must not
		// show the file's content.
		String refused = (String) get(page + Base64Encoder.encodeForCGI(outside.getPath()))[1];
		assertTrue(refused, refused.contains("[Error: invalid directory]"));
		assertFalse(refused, refused.contains("ResultOutside"));
		assertTrue(((String) get(page + Base64Encoder.encodeForCGI(inside.getPath()))[1]).contains("ResultInside"));
		String command = "/syteto/webadmininterface/AnalyseLoadtestResultWeblet?action=loadFileFromCommand&loadFileB64=";
		// A command load answers -1 for the file outside MyTests and a 32-character string for the
		// file inside.
		assertEquals("-1", ((String) get(command + Base64Encoder.encodeForCGI(outside.getPath()))[1]).trim());
		assertEquals(32, ((String) get(command + Base64Encoder.encodeForCGI(inside.getPath()))[1]).trim().length());
	}
}
