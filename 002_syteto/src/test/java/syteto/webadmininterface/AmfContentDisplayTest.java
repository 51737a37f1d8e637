/*
 * Builds a one-body AMF message by hand and renders it through AmfTree into HTML, using the
 * request and response content displays. It checks the row numbers, labels, escaping and the CGI
 * links for assigning or extracting a value.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import syteto.amf.AmfData;
import syteto.amf.AmfTree;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.WebAdminTestExchange;
import syteto.utils.Base64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * A recorded AMF request and response shown as element trees, as the request and response
 * content frames show them.
 */
public class AmfContentDisplayTest
{
	/**
	 * AMF0 layout: version 0, no headers, and one body with target "shop.order", response "/7" and
	 * length -1. The body value is an object holding the string property item = "a<b", closed by
	 * an empty name and end marker 9.
	 */
	private static byte[] message() throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(1);
		out.writeUTF("shop.order"); out.writeUTF("/7"); out.writeInt(-1);
		out.writeByte(3);
		out.writeUTF("item"); out.writeByte(2); out.writeUTF("a<b");
		out.writeUTF(""); out.writeByte(9);
		out.close();
		return bos.toByteArray();
	}

	@Test
	public void requestTreeRowsWithAssignLinks() throws Exception
	{
		HttpResponse res = new HttpResponse();
		// The last argument is appended at the end of each link, as the assign-link assertion
		// shows.
		DataRecordRequestContentAmfDisplay display = new DataRecordRequestContentAmfDisplay(null, res, true, "&displayIndex=3");
		new AmfTree(display, display).displayTree(new AmfData(message()).getBodies(), "");
		String html = WebAdminTestExchange.content(res);
		assertTrue(html, html.indexOf("<TD NOWRAP ALIGN=RIGHT>1</TD>") > 0);
		assertTrue(html, html.indexOf("&nbsp;Body&nbsp;0&nbsp;") > 0);
		assertTrue(html, html.indexOf("target&nbsp;=&nbsp;shop.order") > 0);
		assertTrue(html, html.indexOf("&nbsp;Object&nbsp;") > 0);
		// The key and the recorded value are passed as CGI-safe Base64, so a character like "<"
		// stays inside the parameter.
		assertTrue(html, html.indexOf("action=assignVarMenu&varAssignerType=30&assignToBodies=true&uniqueAmfId=3&amfKeyB64="
				+ Base64Encoder.encodeForCGI("item") + "&recordedValueB64=" + Base64Encoder.encodeForCGI("a<b") + "&displayIndex=3") > 0);
		// The shown value is HTML-escaped: "<" becomes &#060;.
		assertTrue(html, html.indexOf("a&#060;b") > 0);
	}

	@Test
	public void responseTreeCarriesTreeKeyForExtraction() throws Exception
	{
		HttpResponse res = new HttpResponse();
		DataRecordResponseContentAmfDisplay display = new DataRecordResponseContentAmfDisplay(null, res, true, "&displayIndex=4");
		new AmfTree(display, display).displayTree(new AmfData(message()).getBodies(), "");
		String html = WebAdminTestExchange.content(res);
		// The response display links to value extraction instead and names the value by its tree
		// key "0..item", body 0 followed by the key.
		assertTrue(html, html.indexOf("varExtractorType=60&extractFromBodies=true&amfTreeKeyB64=" + Base64Encoder.encodeForCGI("0..item") + "&uniqueAmfId=3") > 0);
	}
}
