package syteto.prxutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The operating system call of the project navigator's Java compiler page: exit value and output
 * lines of the JDK's javac, and a command that can't be started.
 */
public class ExecOsCommandTest {

	@Test
	public void javacVersionGivesExitValueAndOutput() {
		// javac is looked up under java.home, so this test needs a JDK rather than a bare runtime.
		String javac = System.getProperty("java.home") + File.separator + "bin" + File.separator + "javac";
		ExecOsCommand command = new ExecOsCommand(javac + " -version", null, new File(System.getProperty("java.io.tmpdir")));
		assertEquals(0, command.exec());
		// Depending on the JDK, javac prints its version to stdout or to stderr, so both are
		// joined. With specification version 17, the text starts with javac 17.
		String output = String.join("\n", command.getOutputContent()) + String.join("\n", command.getErrorContent());
		assertTrue(output, output.startsWith("javac " + System.getProperty("java.specification.version")));
	}

	@Test
	public void missingCommandIsReported() {
		// nanoTime makes the name one that no installed command has.
		ExecOsCommand command = new ExecOsCommand("no-such-command-" + System.nanoTime(), null, null);
		assertEquals(ExecOsCommand.EXEC_FAILED, command.exec());
		assertEquals(0, command.getOutputContent().length);
		assertTrue(command.getErrorContent()[0].indexOf("no-such-command") >= 0);
	}
}
