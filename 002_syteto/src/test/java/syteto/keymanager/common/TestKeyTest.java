/*
 * Runs TestKey with user.home and user.dir both pointing at an empty temporary folder, so the key
 * search sees only a key file the test writes there, and checks the error code and the log for a
 * missing file and for malformed key lines.
 */
package syteto.keymanager.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestKeyTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String userHome;
	private String userDir;

	/**
	 * The old values are kept so restore puts them back after each test.
	 */
	@Before
	public void pointHomeAndDirAtAnEmptyFolder() {
		userHome = System.getProperty("user.home");
		userDir = System.getProperty("user.dir");
		System.setProperty("user.home", folder.getRoot().getPath());
		System.setProperty("user.dir", folder.getRoot().getPath());
	}

	@After
	public void restore() {
		System.setProperty("user.home", userHome);
		System.setProperty("user.dir", userDir);
	}

	private void writeKeyFile(String line) throws IOException {
		FileWriter w = new FileWriter(new File(folder.getRoot(), TestKey.KEY_FILE));
		w.write(line + "\n");
		w.close();
	}

	@Test
	public void noKeyFileAnywhere() {
		TestKey tk = new TestKey();
		assertFalse(tk.validate(false, true));
		assertEquals(TestKey.KEY_ERR_FILE_NOT_FOUND, tk.getKeyErr());
		Vector log = tk.getLog();
		String home = folder.getRoot().getPath() + File.separator + TestKey.KEY_FILE;
		// Log entry 1 is the attempt in user.home, and the last entry reports the key file as not
		// found.
		assertEquals("try " + home + " ...", log.elementAt(1));
		assertTrue(log.contains("try top directories of CLASSPATH --> prxsniff.key ..."));
		assertEquals("... key file \"prxsniff.key\" not found", log.lastElement());
	}

	@Test
	public void malformedKeyLines() throws IOException {
		// Each line fails on its format, and the second-to-last log entry shows the line as read
		// from the file.
		String[] lines = { "no key at all!", "AB", "AAAA-AAAA-AAAA-AAAA-AAA" };
		for (int i = 0; i < lines.length; i++) {
			writeKeyFile(lines[i]);
			TestKey tk = new TestKey();
			assertFalse(lines[i], tk.validate(false, true));
			assertEquals(lines[i], TestKey.KEY_ERR_INVALID_KEY_FORMAT, tk.getKeyErr());
			assertEquals(lines[i], "license key = " + lines[i], tk.getLog().elementAt(tk.getLog().size() - 2));
		}
	}
}
