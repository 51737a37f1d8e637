/*
 * Tests the line readers against small UTF-8 temp files. Comment and blank lines are skipped,
 * fields are split on a separator and read by a 1-based index, and the end of the file either
 * stops reading or restarts at the top. A random reader returns each line once per pass. A last
 * test round-trips a UserInputField through its object string.
 */
package syteto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class InputFileReaderTest {

	/**
	 * Writes the text as UTF-8 bytes to a new temp file and returns it so a reader can open it by
	 * path; the JVM deletes the file at exit.
	 */
	static File file(String text) throws Exception {
		File file = File.createTempFile("input", ".txt");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	@Test
	public void linesAreSplitAndCommentsSkipped() throws Exception {
		File file = file("# users\nalice ; secret\n\nbob;;x\n");
		VarInputFileReader reader = new VarInputFileReader(file.getPath(), "#", ";", AbstractInputFileReader.EOF_STOP_READ, 3);
		// Trimming turns "alice " and " secret" into "alice" and "secret"; without it the spaces
		// around ";" would stay in the values.
		reader.setTrimValues(true);
		assertTrue(reader.getNextLine());
		assertEquals("alice", reader.getLineVar(1));
		assertEquals("secret", reader.getLineVar(2));
		// The line has only two fields, so the third is null rather than empty.
		assertNull(reader.getLineVar(3));
		assertTrue(reader.getNextLine());
		// In "bob;;x" the empty field between the two separators reads as "", not null; the blank
		// line before it was skipped.
		assertEquals("", reader.getLineVar(2));
		assertEquals("x", reader.getLineVar(3));
		// With EOF_STOP_READ, reaching the end of the file ends reading.
		assertFalse(reader.getNextLine());
	}

	@Test
	public void endOfFileReopensTheFile() throws Exception {
		File file = file("a\nb\n");
		VarInputFileReader reader = new VarInputFileReader(file.getPath(), "#", ",", AbstractInputFileReader.EOF_REOPEN_FILE);
		String read = "";
		// Five reads of a two-line file wrap around twice: a, b, a, b, a.
		for (int i = 0; i < 5; i++) {
			assertTrue(reader.getNextLine());
			read += reader.getLineVar(1);
		}
		assertEquals("ababa", read);

		VarInputFileReader empty = new VarInputFileReader(file("# only a comment\n").getPath(), "#", ",", AbstractInputFileReader.EOF_REOPEN_FILE);
		// A file with no data lines yields false even in reopen mode, instead of reopening
		// forever.
		assertFalse(empty.getNextLine());
	}

	@Test
	public void randomReaderGivesEveryLineOncePerPass() throws Exception {
		File file = file("1\n2\n3\n4\n5\n");
		VarRandomInputFileReader reader = new VarRandomInputFileReader(file.getPath(), "#", ",", AbstractInputFileReader.EOF_REOPEN_FILE);
		for (int pass = 0; pass < 2; pass++) {
			Set<String> seen = new HashSet<String>();
			for (int i = 0; i < 5; i++) {
				assertTrue(reader.getNextLine());
				seen.add(reader.getLineVar(1));
			}
			// Each pass of five reads must yield all five distinct lines; the second pass checks
			// the same after the file is reopened.
			assertEquals(5, seen.size());
		}
	}

	@Test
	public void userInputFieldObjectStringRoundTrip() throws Exception {
		UserInputField field = new UserInputField("shopUrl", "Shop \"URL\"", "http://a.example/?x=1&y=2");
		String objectString = field.writeToObjectString();
		// The label contains double quotes, yet the object string contains neither a double quote
		// nor a backslash.
		assertTrue(objectString.indexOf('"') < 0 && objectString.indexOf('\\') < 0);
		UserInputField read = UserInputField.readFromObjectString(objectString);
		// The var name read back carries the USER_INPUT_FIELD_ prefix before "shopUrl".
		assertEquals("USER_INPUT_FIELD_shopUrl", read.getMarkedVarName());
		assertEquals("Shop \"URL\"", read.getVarLabelText());
		assertEquals("http://a.example/?x=1&y=2", read.getDefaultValue());
	}
}
