/*
 * Tests SecurityKit. The first test compiles a one-class source at run time with the system Java
 * compiler, so it needs a JDK, not just a JRE. It packs the class file into a jar and loads the
 * class through newURLClassLoader. The second test checks that a ProxyException thrown inside
 * doPrivileged reaches the caller with its IOException target, and that doUntrusted returns what
 * the code returns.
 */
package ice.util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecurityKitTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void urlClassLoaderLoadsAClassFromAJar() throws Exception {
		File src = tmp.newFolder("src");
		File source = new File(src, "Pilot42.java");
		Files.write(source.toPath(), "public class Pilot42 { public String toString() { return \"from jar\"; } }".getBytes("UTF-8"));
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// With null streams javac uses System.in, out and err; 0 means compiling succeeded.
		assertEquals(0, javac.run(null, null, null, "-d", src.getPath(), source.getPath()));
		File jar = new File(tmp.getRoot(), "pilot.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// The entry sits at the jar root because the class has no package, so it loads as
		// "Pilot42".
		out.putNextEntry(new JarEntry("Pilot42.class"));
		out.write(Files.readAllBytes(new File(src, "Pilot42.class").toPath()));
		out.close();

		ClassLoader loader = SecurityKit.newURLClassLoader(new URL[] { jar.toURI().toURL() });
		// The jdk12 kit is the first that constructs on this VM.
		assertEquals("ice.util.security.jdk12.URLClassLoader_jdk12", loader.getClass().getName());
		Class<?> cls = loader.loadClass("Pilot42");
		// The class must be defined by this loader; a parent loader cannot see the jar.
		assertSame(loader, cls.getClassLoader());
		assertEquals("from jar", cls.newInstance().toString());
		// System classes still come from the parent.
		assertNotSame(loader, loader.loadClass("java.lang.String").getClassLoader());
	}

	@Test
	public void proxyExceptionCarriesAnIOExceptionOutOfPrivilegedCode() {
		final IOException io = new IOException("unreachable");
		try {
			// The exact ProxyException instance is expected to reach the caller, carrying the same
			// IOException as its target.
			SecurityKit.doPrivileged(new BoxedCode() {
				public Object run() {
					throw new ProxyException(io);
				}
			});
			fail("exception lost");
		} catch (ProxyException ex) {
			assertSame(io, ex.getTarget());
		}
		// The value returned by run comes back unchanged.
		assertEquals("ran", SecurityKit.doUntrusted(new BoxedCode() {
			public Object run() {
				return "ran";
			}
		}));
	}
}
