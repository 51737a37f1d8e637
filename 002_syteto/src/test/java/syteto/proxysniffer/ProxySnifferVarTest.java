/*
 * Checks that a variable carrying one extractor and one assigner of each kind shown survives a
 * write and read through its data streams, and that a hand-built older assigner stream is read
 * into the current URI and content item forms. The two builder methods fill in the selectors and
 * options of each instance so that those fields are part of what is written. The bytesOf helpers
 * turn any instance into its written bytes. Two objects count as equal when they write identical
 * bytes, so no equals method is needed and every serialized field is compared.
 */
package syteto.proxysniffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ProxySnifferVarTest {

	private static final String SRC = "1:42";

	/**
	 * Builds fresh instances on each call, so the write and read test owns them. The form action,
	 * form target and form item extractors are built first so their form, URL and item selectors
	 * can be set before they join the array. All but the input file, user input field and load
	 * test plugin extractors share the source key SRC.
	 */
	private static ProxySnifferVarExtractorDataInstance[] oneExtractorOfEachKind() {
		ProxySnifferVarExtractorFormAction action = new ProxySnifferVarExtractorFormAction("sid", SRC, "a1");
		action.setFormSelector(1, -1, "login");
		action.setUrlSelector("/login.do?sid=a1", "sid");
		ProxySnifferVarExtractorFormTarget target = new ProxySnifferVarExtractorFormTarget("sid", SRC, "t1");
		target.setFormSelector(0, 2, null);
		target.setUrlSelector("/frame?sid=t1", "sid");
		ProxySnifferVarExtractorFormItem item = new ProxySnifferVarExtractorFormItem("sid", SRC, "i1");
		item.setFormSelector(0, 0, null);
		item.setItemSelector(2, 3, "country");
		return new ProxySnifferVarExtractorDataInstance[] {
			new ProxySnifferVarExtractorUrlRedirection("sid", SRC, "r1", "sid"),
			action, target, item,
			new ProxySnifferVarExtractorUniqueHyperlink("sid", SRC, "h1", "/shop/item.jsp?id=7&sid=h1", "sid"),
			new ProxySnifferVarExtractorTextLinePattern("sid", SRC, "x1", 1, "token:", 0, " ;", 2),
			new ProxySnifferVarExtractorRedirectionPattern("sid", SRC, "p1", 3, "/"),
			new ProxySnifferVarExtractorXml("sid", SRC, "xml1", "/a/b", 1, "id", 2, 1, ",", true),
			new ProxySnifferVarExtractorResponseHeader("sid", SRC, "hdr1", "X-Session", 2, 1, ";", 1),
			new ProxySnifferVarExtractorInputFile("sid", "2:users.txt", 2),
			new ProxySnifferVarExtractorUserInputField("sid", "3:sid"),
			new ProxySnifferVarExtractorJsessionId("sid", SRC, "j1", 2, "jsessionid"),
			new ProxySnifferVarExtractorAmfDataByTreeKey("sid", SRC, "amf1", true, "0.body.sid", 5, "sid"),
			new ProxySnifferVarExtractorLoadtestPlugin("sid", "5:1", 2),
		};
	}

	/**
	 * Covers each assigner kind with variable name sid and data record id 7. The XML assigner
	 * takes two null arguments, so the round trip also covers nulls in its stream.
	 */
	private static ProxySnifferVarAssignerDataInstance[] oneAssignerOfEachKind() {
		return new ProxySnifferVarAssignerDataInstance[] {
			new ProxySnifferVarAssignerRequestContentTextLinePattern("sid", 7, "v", 1, "sid=", 0, "&=", 2),
			new ProxySnifferVarAssignerRequestMultipartItem("sid", 7, "v", 1, 0, "sid"),
			new ProxySnifferVarAssignerRequestContentTextPattern("sid", 7, "v", "sid=v", 0),
			new ProxySnifferVarAssignerRequestFileTextPattern("sid", 7, "v", "/v/", 1),
			new ProxySnifferVarAssignerRequestHost("sid", 7, "www.example.com"),
			new ProxySnifferVarAssignerRequestPort("sid", 7, "8080"),
			new ProxySnifferVarAssignerRequestProtocol("sid", 7, "https"),
			new ProxySnifferVarAssignerRequestHeader("sid", 7, "v", "X-Sid", 2, "v", 1, 0),
			new ProxySnifferVarAssignerRequestUriEncDec("sid", 7, "v", "/a?sid=v", "sid", 1),
			new ProxySnifferVarAssignerRequestContentItemEncDec("sid", 7, "v", "sid", 2),
			new ProxySnifferVarAssignerRequestHeaderTextPattern("sid", 7, "v", "v", 1, 0),
			new ProxySnifferVarAssignerRequestXml("sid", 7, "v", "/a/b", 1, null, 1, null, 0, 0),
			new ProxySnifferVarAssignerRequestAmfDataById("sid", 7, "v", false, 12, "sid"),
			new ProxySnifferVarAssignerLoadtestPlugin("sid", 7, "5:1", 1),
		};
	}

	/**
	 * Writes through a fresh stream each time, so two calls on objects holding equal fields give
	 * equal arrays.
	 */
	private static byte[] bytesOf(ProxySnifferVarExtractorDataInstance e) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		e.writeObject(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	private static byte[] bytesOf(ProxySnifferVarAssignerDataInstance a) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		a.writeObject(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	@Test
	public void varWithEveryExtractorAndAssignerSurvivesWriteAndRead() throws IOException {
		// The page break action key and the initial value text are set here so the read copy can
		// be checked for both.
		ProxySnifferVar var = new ProxySnifferVar(ProxySnifferVar.SCOPE_INNER_LOOP, "sid", "pba:3");
		var.setInitialValueText("none");
		ProxySnifferVarExtractorDataInstance[] extractors = oneExtractorOfEachKind();
		ProxySnifferVarAssignerDataInstance[] assigners = oneAssignerOfEachKind();
		for (int i = 0; i < extractors.length; i++) var.addVarExtractor(extractors[i]);
		for (int i = 0; i < assigners.length; i++) var.addVarAssigner(assigners[i]);
		// The counts equal the array lengths, so no extractor or assigner was merged or dropped on
		// adding, even though every one names the variable sid.
		assertEquals(extractors.length, var.getVarExtractorCount());
		assertEquals(assigners.length, var.getVarAssignerCount());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		var.writeObject(new DataOutputStream(bytes));
		// A bare instance is filled only by readObject, so every value asserted below came through
		// the stream.
		ProxySnifferVar read = new ProxySnifferVar();
		read.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals(ProxySnifferVar.SCOPE_INNER_LOOP, read.getScope());
		assertEquals("sid", read.getName());
		assertEquals("pba:3", read.getPageBreakActionUniqueKey());
		assertEquals("none", read.getInitialValueText());
		assertEquals(extractors.length, read.getVarExtractorCount());
		assertEquals(assigners.length, read.getVarAssignerCount());
		// every field comes back: the read copy writes the same bytes as the original
		for (int i = 0; i < extractors.length; i++) {
			// Each item is looked up by its own unique key. A null result would mean the key was
			// not restored, and the type string in the message names which kind failed.
			ProxySnifferVarExtractorDataInstance back = read.getVarExtractor(extractors[i].getUniqueKey());
			assertNotNull(extractors[i].extractorTypeToString(), back);
			assertEquals(extractors[i].getClass(), back.getClass());
			assertArrayEquals(bytesOf(extractors[i]), bytesOf(back));
		}
		for (int i = 0; i < assigners.length; i++) {
			ProxySnifferVarAssignerDataInstance back = read.getVarAssigner(assigners[i].getUniqueKey());
			assertNotNull(assigners[i].assignerTypeToString(), back);
			assertEquals(assigners[i].getClass(), back.getClass());
			assertArrayEquals(bytesOf(assigners[i]), bytesOf(back));
		}
		// Only one of the fourteen extractors is built from an input file, so the filter by that
		// kind must return exactly one.
		assertEquals(1, read.getVarExtractors(ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_INPUT_FILE).length);
		// the load test finds the hyperlink again by its file and parameter names
		ProxySnifferVarExtractorUniqueHyperlink link = (ProxySnifferVarExtractorUniqueHyperlink)read.getVarExtractors(20)[0];
		assertEquals("/shop/item.jsp?id&sid", link.getFileAndParameterNameKey());
	}

	/**
	 * Writes the head that each hand-built assigner entry starts with: a fixed marker string, the
	 * variable name, the data record id as a long, and the recorded value in the binary string
	 * form.
	 */
	private static void writeAssignerBase(DataOutputStream out, String varName, long dataRecordId, String value) throws IOException {
		ObjectTransfer.writeObjectString(out, "V4.0-A");
		ObjectTransfer.writeObjectString(out, varName);
		out.writeLong(dataRecordId);
		ObjectTransfer.writeObjectStringBinary(out, value);
	}

	@Test
	public void oldUriAndContentItemAssignersAreReadAsEncDecForms() throws IOException {
		// The stream holds the handler's variable name and a count of 2. Each of the two entries
		// that follow is opened by an int. The entry opened by 1 carries a URI and a parameter
		// name after the common head, and the entry opened by 10 carries only a parameter name.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		ObjectTransfer.writeObjectString(out, "sid");
		out.writeInt(2);
		out.writeInt(1);
		writeAssignerBase(out, "sid", 4, "abc");
		ObjectTransfer.writeObjectString(out, "/shop?sid=abc");
		ObjectTransfer.writeObjectString(out, "sid");
		out.writeInt(10);
		writeAssignerBase(out, "sid", 5, "abc");
		ObjectTransfer.writeObjectString(out, "session");

		ProxySnifferVarAssignerHandler handler = new ProxySnifferVarAssignerHandler("sid");
		handler.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		ProxySnifferVarAssignerDataInstance[] assigners = handler.getVarAssigners();
		// The order the handler returns is not relied on. Sorting by record id, 4 before 5, puts
		// the URI assigner at index 0.
		ProxySnifferVarAssignerHandler.sortByDataRecordId(assigners);
		assertEquals(2, assigners.length);

		ProxySnifferVarAssignerRequestUriEncDec uri = (ProxySnifferVarAssignerRequestUriEncDec)assigners[0];
		assertEquals(20, uri.getAssignerType());
		assertEquals(4, uri.getDataRecordId());
		assertEquals("abc", uri.getRecordedValue());
		assertEquals("/shop?sid=abc", uri.getRequestUri());
		assertEquals("sid", uri.getCgiParamName());
		// The older entries hold no value action, so both read copies must come back with the
		// unchanged action.
		assertEquals(ProxySnifferVarAssignerRequestUriEncDec.VALUE_ACTION_UNCHANGED, uri.getValueAction());

		ProxySnifferVarAssignerRequestContentItemEncDec item = (ProxySnifferVarAssignerRequestContentItemEncDec)assigners[1];
		assertEquals(21, item.getAssignerType());
		assertEquals(5, item.getDataRecordId());
		assertEquals("session", item.getParamName());
		assertEquals(ProxySnifferVarAssignerRequestContentItemEncDec.VALUE_ACTION_UNCHANGED, item.getValueAction());
	}
}
