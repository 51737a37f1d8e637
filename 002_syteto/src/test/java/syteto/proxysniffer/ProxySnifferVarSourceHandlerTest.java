/*
 * Exercises ProxySnifferVarSourceHandler, mostly on data read back through writeObject/readObject.
 * Five sources of four kinds must survive the round trip and be found again by data record id,
 * number, inner loop key, unique key, source type and plugin scope. Further tests show that adding
 * an equal source returns the stored one, that cleanup keeps just the sources a variable extracts
 * from plus plugins, and which input file names are accepted.
 */
package syteto.proxysniffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.junit.Test;

public class ProxySnifferVarSourceHandlerTest {

	/**
	 * Writes into memory and reads into a new handler, so the lookups in the callers run on
	 * read-back data.
	 */
	private static ProxySnifferVarSourceHandler roundTrip(ProxySnifferVarSourceHandler handler) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		handler.writeObject(new DataOutputStream(bytes));
		ProxySnifferVarSourceHandler read = new ProxySnifferVarSourceHandler();
		read.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return read;
	}

	@Test
	public void fourSourceKindsRoundTripAndTextfilesAreFound() throws IOException {
		ProxySnifferVarSourceHandler handler = new ProxySnifferVarSourceHandler();
		// Recorded URL source for data record id 42, the same id the plugin's URL lookup uses
		// below.
		handler.addVarSource(new ProxySnifferVarSourceRecordedUrl(42));
		handler.addVarSource(new ProxySnifferVarSourceTextfile("users.txt", 2, 1, "#", ";", true, 1));
		// Uses 0 where users.txt uses 2 and adds the key "pba:9", so it is found by that key and
		// not by the number 2.
		handler.addVarSource(new ProxySnifferVarSourceTextfile("items.csv", 0, 2, "//", ",", false, 2, "pba:9"));
		handler.addVarSource(new ProxySnifferVarSourceUserInputField("host", "Server host", "localhost"));
		byte[] code = { (byte)0xCA, (byte)0xFE, 0, 1 };
		handler.addVarSource(new ProxySnifferVarSourceLoadtestPlugin(3, "MyPlugin", code, 1234L, 2, 5, false, 42));

		ProxySnifferVarSourceHandler read = roundTrip(handler);

		assertEquals(5, read.size());
		assertEquals(42, read.getRecordedUrlVarSource(42).getDataRecordId());
		assertNull(read.getRecordedUrlVarSource(43));

		// Only users.txt is found for 2, and 3 finds none.
		ProxySnifferVarSourceTextfile[] perUser = read.getVarSourceTextfiles(2);
		assertEquals(1, perUser.length);
		ProxySnifferVarSourceTextfile users = perUser[0];
		assertEquals("users.txt", users.getFilename());
		// The dot in "users.txt" becomes "_" in the Java name.
		assertEquals("users_txt", users.getFilenameAsJavaVar());
		assertEquals(1, users.getLineOrder());
		assertEquals("#", users.getCommentTag());
		assertEquals(";", users.getVarDelimiter());
		assertEquals(true, users.trimExtractedVars());
		assertEquals(1, users.getEofAction());
		// The unique key is the number, a colon and the file name, "2:users.txt", and the lookup
		// returns the very instance the handler holds.
		assertSame(users, read.getVarSource("2:users.txt"));

		ProxySnifferVarSourceTextfile[] innerLoop = read.getVarSourceTextfiles("pba:9");
		assertEquals(1, innerLoop.length);
		assertEquals("items.csv", innerLoop[0].getFilename());
		assertEquals(0, read.getVarSourceTextfiles("pba:8").length);
		assertEquals(0, read.getVarSourceTextfiles(3).length);

		// As the casts show, getVarSources gives the input field for 3 and the plugin for 5.
		ProxySnifferVarSourceUserInputField field = (ProxySnifferVarSourceUserInputField)read.getVarSources(3)[0];
		assertEquals("host", field.getVarName());
		assertEquals("Server host", field.getVarLabelText());
		assertEquals("localhost", field.getDefaultValue());

		ProxySnifferVarSourceLoadtestPlugin plugin = (ProxySnifferVarSourceLoadtestPlugin)read.getVarSources(5)[0];
		assertEquals(3, plugin.getPluginNr());
		assertEquals("MyPlugin", plugin.getPluginClassName());
		assertArrayEquals(code, plugin.getPluginCode());
		assertEquals(1234L, plugin.getFileLastModified());
		assertEquals(2, plugin.getConstructScope());
		assertEquals(1, read.getPluginsByConstructScope(2).length);
		// The plugin is found for record 42 with false and not with true.
		assertEquals(1, read.getPluginsByUrlExecutionScope(42, false).length);
		assertEquals(0, read.getPluginsByUrlExecutionScope(42, true).length);
	}

	@Test
	public void addingAKnownSourceGivesBackTheStoredOne() {
		ProxySnifferVarSourceHandler handler = new ProxySnifferVarSourceHandler();
		ProxySnifferVarSourceRecordedUrl first = new ProxySnifferVarSourceRecordedUrl(7);
		assertSame(first, handler.addVarSource(first));
		// An equal source (same record id 7) gives back the first instance and adds no second one.
		assertSame(first, handler.addVarSource(new ProxySnifferVarSourceRecordedUrl(7)));
		assertEquals(1, handler.size());
		// Removal works with a different but equal instance.
		handler.removeVarSource(new ProxySnifferVarSourceRecordedUrl(7));
		assertEquals(0, handler.getVarSources().length);
	}

	@Test
	public void cleanupDropsSourcesNoVarExtractsFromButKeepsPlugins() {
		ProxySnifferVarSourceHandler handler = new ProxySnifferVarSourceHandler();
		ProxySnifferVarSourceTextfile used = new ProxySnifferVarSourceTextfile("users.txt", 2, 1, "#", ";", true, 1);
		handler.addVarSource(used);
		handler.addVarSource(new ProxySnifferVarSourceTextfile("pkcs12auth.txt", 2, 1, "#", ";", true, 2));
		handler.addVarSource(new ProxySnifferVarSourceRecordedUrl(3));
		handler.addVarSource(new ProxySnifferVarSourceUserInputField("host", "Host", "localhost"));
		handler.addVarSource(new ProxySnifferVarSourceLoadtestPlugin(1, "P", new byte[0], 0L, 1, 1, true, -1));
		ProxySnifferVar var = new ProxySnifferVar(ProxySnifferVar.SCOPE_USER, "userName");
		// The extractor names the unique key of users.txt, which is what keeps that source through
		// cleanup.
		var.addVarExtractor(new ProxySnifferVarExtractorInputFile("userName", used.getUniqueKey(), 1));
		Hashtable varHandler = new Hashtable();
		varHandler.put(var.getName(), var);

		handler.cleanup(varHandler);

		// Two of five sources remain, in their order: users.txt and the plugin (type 5);
		// pkcs12auth.txt, recorded URL 3 and the input field are dropped since no variable refers
		// to them.
		ProxySnifferVarSourceDataInstance[] left = handler.getVarSources();
		assertEquals(2, left.length);
		assertEquals("2:users.txt", left[0].getUniqueKey());
		assertEquals(5, left[1].getSourceType());
	}

	@Test
	public void inputFileNamesMustMapToAJavaField() {
		// "users_2.txt" passes; a leading digit, a space, a second dot or a missing extension each
		// make a name fail.
		assertEquals(true, ProxySnifferVarSourceTextfile.isValidFileName("users_2.txt"));
		assertEquals(false, ProxySnifferVarSourceTextfile.isValidFileName("2users.txt"));
		assertEquals(false, ProxySnifferVarSourceTextfile.isValidFileName("my users.txt"));
		assertEquals(false, ProxySnifferVarSourceTextfile.isValidFileName("a.b.txt"));
		assertEquals(false, ProxySnifferVarSourceTextfile.isValidFileName("users"));
	}
}
