/*
 * Compiles two small classes with the system Java compiler into a temporary directory and writes a
 * third file with a .class name that holds plain text. It then reads each through
 * PopupDirectoryNavigatorMimeLoadTestClass and compares description and version. The directory and
 * its files are deleted at the end of the test.
 */
package syteto.webadmininterface;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * The description and version the project navigator shows for a compiled load test class: the
 * generated constants testDescription and prxVersion, or "" for a class without them and for a file
 * that is no class.
 */
public class PopupDirectoryNavigatorMimeLoadTestClassTest {

	@Test
	public void readsTheGeneratedConstantsOrGivesEmptyText() throws Exception {
		File dir = Files.createTempDirectory("mime").toFile();
		File with = compile(dir, "WithConstants", "public class WithConstants {\n"
				+ "  public static final String prxVersion = \"V4.1-C\";\n"
				+ "  public static final String testDescription = \"Shop\\r\\nsecond line\";\n}\n");
		// Here testDescription is not public and prxVersion is absent, so both getters must give
		// empty text.
		File without = compile(dir, "WithoutConstants", "public class WithoutConstants { static final String testDescription = \"hidden\"; }\n");
		File noClass = new File(dir, "NoClass.class");
		// Plain text under a .class name must not make the reader fail; it gives empty text too.
		Files.write(noClass.toPath(), "not a class".getBytes("ISO-8859-1"));

		PopupDirectoryNavigatorMimeLoadTestClass mime = new PopupDirectoryNavigatorMimeLoadTestClass(with.getPath());
		// The escaped CR LF in the source becomes real line breaks in the constant, which the
		// getter returns unchanged.
		assertEquals("Shop\r\nsecond line", mime.getTestDescription());
		assertEquals("V4.1-C", mime.getPrxVersion());

		mime = new PopupDirectoryNavigatorMimeLoadTestClass(without.getPath());
		assertEquals("", mime.getTestDescription());
		assertEquals("", mime.getPrxVersion());

		mime = new PopupDirectoryNavigatorMimeLoadTestClass(noClass.getPath());
		assertEquals("", mime.getTestDescription());
		assertEquals("", mime.getPrxVersion());
		// Files go first because File.delete does not remove a non-empty directory.
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
	}

	private static File compile(File dir, String name, String source) throws Exception {
		File java = new File(dir, name + ".java");
		Files.write(java.toPath(), source.getBytes("ISO-8859-1"));
		// Null streams mean System.in, out and err; 0 means compilation succeeded.
		// getSystemJavaCompiler gives null on a runtime without a compiler.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), java.getPath()));
		return new File(dir, name + ".class");
	}
}
