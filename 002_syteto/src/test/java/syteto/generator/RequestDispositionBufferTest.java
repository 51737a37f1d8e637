/*
 * Generates Java source for a recorded two-part multipart body and checks its text: with multipart
 * assigners the field value and file name become variable references, without them the recorded
 * value stays and the file name loses its directory.
 */
package syteto.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarAssignerDataInstance;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestMultipartItem;

public class RequestDispositionBufferTest {

	/**
	 * The boundary is BND; the second part is a file upload whose filename carries a Windows
	 * directory, which the generated code drops when no assigner covers that part.
	 */
	private static final String BODY =
		"--BND\r\n" +
		"Content-Disposition: form-data; name=\"user\"\r\n" +
		"\r\n" +
		"alice\r\n" +
		"--BND\r\n" +
		"Content-Disposition: form-data; name=\"upload\"; filename=\"C:\\dir\\a.txt\"\r\n" +
		"Content-Type: text/plain\r\n" +
		"\r\n" +
		"hello\r\n" +
		"--BND--\r\n";

	private static String generate(ProxySnifferVar[] vars, ProxySnifferVarAssignerDataInstance[] assigners) {
		StringWriter code = new StringWriter();
		PrintWriter out = new PrintWriter(code);
		// The suffix _5 is appended to the generated array name, giving requestContent_5, and BND
		// is the boundary the body is split at.
		new RequestDispositionBuffer(BODY.getBytes()).generate(out, "_5", "BND", vars, assigners);
		out.flush();
		return code.toString();
	}

	@Test
	public void multipartAssignersPutVarsIntoValueAndFileName() {
		ProxySnifferVar userVar = new ProxySnifferVar(ProxySnifferVar.SCOPE_USER, "userName");
		ProxySnifferVar fileVar = new ProxySnifferVar(ProxySnifferVar.SCOPE_LOOP, "uploadFile");
		String code = generate(new ProxySnifferVar[] { userVar, fileVar },
			new ProxySnifferVarAssignerDataInstance[] {
				new ProxySnifferVarAssignerRequestMultipartItem("userName", 5, "alice", 0, 0, "user"),
				new ProxySnifferVarAssignerRequestMultipartItem("uploadFile", 5, "C:\\dir\\a.txt", 1, 1, "upload") });

		assertTrue(code, code.contains("= (userName + \"\\r\\n\").getBytes();"));
		assertTrue(code, code.contains("filename=\\\"\" + uploadFile + \"\\\"\\r\\n\").getBytes();"));
		assertTrue(code, code.contains("contentFromDiskFile(uploadFile)"));
		// Neither the recorded field value nor the file content is written into the code; the file
		// content comes from contentFromDiskFile instead.
		assertTrue(code, !code.contains("alice") && !code.contains("hello"));
		assertTrue(code, code.contains("\"--BND--\\r\\n\".getBytes();"));
		assertTrue(code, code.startsWith("\t\tbyte[][] requestContent_5 = new byte[10][];"));
	}

	@Test
	public void withoutAssignersTheRecordedValueAndPlainFileNameStay() {
		String code = generate(new ProxySnifferVar[0], new ProxySnifferVarAssignerDataInstance[0]);
		assertTrue(code, code.contains("\"alice\\r\\n\".getBytes();"));
		assertTrue(code, code.contains("contentFromDiskFile(\"a.txt\")"));
		// Ten occurrences of requestContent_5[, as many as the ten slots the array is declared
		// with in the other test.
		assertEquals(10, code.split("requestContent_5\\[").length - 1);
	}
}
