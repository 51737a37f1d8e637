package syteto.prxutils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The rename of a load test source in the project navigator: every occurrence of the old class name
 * is replaced, the count returned, and the text written out.
 */
public class TextFileGlobalReplaceTest {

	@Test
	public void replacesAndCountsEveryOccurrence() throws Exception {
		File source = File.createTempFile("Old", ".java");
		File output = File.createTempFile("New", ".java");
		try {
			// ISO-8859-1 maps each byte to one char both ways, so the CRLF line ends are compared
			// exactly as written.
			Files.write(source.toPath(), "public class Old extends HttpLoadTest {\r\n  Old o = new Old(); // OldOld\r\n}\r\n".getBytes("ISO-8859-1"));
			TextFileGlobalReplace replace = new TextFileGlobalReplace(source);
			// "Old" occurs five times: the class name, the field type, the constructor call and
			// twice inside "OldOld". Occurrences are counted, not whole words.
			assertEquals(5, replace.getSearchCount("Old"));
			assertEquals(5, replace.replace("Old", "Renamed"));
			// After the replace, searches run on the replaced text, not on the file.
			assertEquals(0, replace.getSearchCount("Old"));
			assertEquals(1, replace.getSearchCount("HttpLoadTest"));
			replace.writeOutput(output);
			assertEquals("public class Renamed extends HttpLoadTest {\r\n  Renamed o = new Renamed(); // RenamedRenamed\r\n}\r\n",
					new String(Files.readAllBytes(output.toPath()), "ISO-8859-1"));
		} finally {
			source.delete();
			output.delete();
		}
	}
}
