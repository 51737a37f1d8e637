/*
 * Builds a two-record session in a DisplayListCache from raw request and response text, then runs
 * AutoVarHandler over it for the variable sid. run calls the handler's four steps in a fixed order
 * (find extractors, find assigners, match requests, then create) and returns the count from the
 * last step. In the first test the second request sends back the value the first response handed
 * out, so one var is created with a form-item extractor sourced from record 1 and a CGI-parameter
 * assigner. In the second test the value differs and nothing is created.
 */
package syteto.proxysniffer;

import static org.junit.Assert.*;


import syteto.webadmininterface.AutoVarHandler;
import syteto.webadmininterface.DisplayListCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;

/**
 * The var finder's automated handling: response 1 hands out sid=abc in a hidden form field and in
 * a link, request 2 sends sid back. (In this package for the recorder's record constructors.)
 */
public class AutoVarHandlerTest {

	private static ProxyDataRecord record(String request, String html) throws Exception {
		// The request is parsed from ISO-8859-1 bytes, and the null and empty Vector arguments are
		// passed as they stand.
		HttpRequest req = new HttpRequest(new ByteArrayInputStream(request.getBytes(StandardCharsets.ISO_8859_1)), null, new Vector());
		ProxyDataRecord record = new ProxyDataRecord(req);
		// html.length() serves as Content-Length because the page is ASCII, so its character count
		// equals its byte count.
		String response = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + html.length() + "\r\n\r\n" + html;
		record.setHttpResponse(new HttpResponse(new BufferedInputStream(new ByteArrayInputStream(response.getBytes(StandardCharsets.ISO_8859_1))), req, new Vector()));
		return record;
	}

	private static DisplayListCache session(String secondSid) throws Exception {
		DisplayListCache cache = new DisplayListCache();
		cache.add(record("GET http://127.0.0.1/shop/login HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n",
				"<HTML><BODY><FORM NAME=\"f\" ACTION=\"/shop/next\"><INPUT TYPE=\"hidden\" NAME=\"sid\" VALUE=\"abc\"></FORM>"
				+ "<A HREF=\"/shop/next?sid=abc\">next</A></BODY></HTML>"), 1, 1);
		// "abc" makes the second request send back the value from the first response, while any
		// other value matches nothing.
		cache.add(record("GET http://127.0.0.1/shop/next?sid=" + secondSid + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "<HTML></HTML>"), 2, 2);
		return cache;
	}

	private static int run(AutoVarHandler handler) throws Exception {
		handler.findAllExtractors();
		handler.findAllAssigners();
		handler.matchRequests();
		return handler.createVarsAndExtractorsAndAssigners();
	}

	@Test
	public void valueHandedOutEarlierGetsVarExtractorAndAssigner() throws Exception {
		DisplayListCache cache = session("abc");
		ProxySnifferVarHandler varHandler = new ProxySnifferVarHandler();
		ProxySnifferVarSourceHandler sourceHandler = new ProxySnifferVarSourceHandler();
		AutoVarHandler handler = new AutoVarHandler(cache, "sid", varHandler, sourceHandler);
		assertEquals(1, run(handler));
		// getMaxAssigners is 1 here and also in the second test, where nothing is created.
		assertEquals(1, handler.getMaxAssigners());

		ProxySnifferVar var = varHandler.getVar("sid");
		ProxySnifferVarExtractorDataInstance[] extractors = var.getVarExtractors();
		assertEquals(1, extractors.length);
		// The value appears twice in the first response, in the hidden field and in the link, yet
		// one extractor of the form-item type is made.
		assertEquals(ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_ITEM, extractors[0].getExtractorType());
		ProxySnifferVarSourceRecordedUrl source = (ProxySnifferVarSourceRecordedUrl) sourceHandler.getVarSource(extractors[0].getVarSourceKey());
		assertEquals(cache.get(1).getProxyDataRecord().getId(), source.getDataRecordId());

		ProxySnifferVarAssignerDataInstance[] assigners = var.getVarAssigners();
		assertEquals(1, assigners.length);
		assertEquals("sid", ((ProxySnifferVarAssignerRequestUriEncDec) assigners[0]).getCgiParamName());
		// Selecting by the second record's id yields its one assigner.
		varHandler.selectVarsAndAssigners(cache.get(2).getProxyDataRecord().getId());
		assertEquals(1, varHandler.getSelectedVarAssigners().length);
	}

	@Test
	public void valueNeverHandedOutLeavesRequestWithoutAssigner() throws Exception {
		ProxySnifferVarHandler varHandler = new ProxySnifferVarHandler();
		AutoVarHandler handler = new AutoVarHandler(session("xyz"), "sid", varHandler, new ProxySnifferVarSourceHandler());
		assertEquals(0, run(handler));
		assertEquals(1, handler.getMaxAssigners());
	}
}
