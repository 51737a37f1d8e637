/*
 * Checks that ServerCookie falls back to defaults without a cookie, and reads back the colour and
 * diagram flag it writes into Set-Cookie. SssiGetHtmlBody builds the BODY tag from that colour.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.WebAdminTestExchange;

import org.junit.Test;

public class ServerCookieTest
{
	private static HttpRequest requestWithCookie(String cookie) throws Exception
	{
		// A null cookie leaves the Cookie header out entirely.
		return WebAdminTestExchange.request("GET /syteto/webadmininterface/htdocs/index.html HTTP/1.1\r\nHost: 127.0.0.1:7990\r\n"
				+ (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n");
	}

	@Test
	public void defaultsWithoutCookie() throws Exception
	{
		HttpRequest req = requestWithCookie(null);
		assertEquals("FFFFFF", ServerCookie.getBgColor(req));
		assertTrue(ServerCookie.throughputDiagramEnabled(req));
		// Extra attributes follow BGCOLOR after one space; with none, as below, no space is added.
		assertEquals("<BODY BGCOLOR=\"#FFFFFF\" LINK=\"#0000FF\">", SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\"", req));
	}

	@Test
	public void settingsRoundTrip() throws Exception
	{
		HttpResponse res = new HttpResponse();
		ServerCookie.setCookie(res, "c0d0e0", false);
		String setCookie = WebAdminTestExchange.headerField(res, "Set-Cookie");
		assertNotNull(setCookie);
		// Only the name=value part before the first ';' is sent back, placed after another cookie
		// to show it is picked out of several.
		HttpRequest req = requestWithCookie("webUserContext=y; " + setCookie.substring(0, setCookie.indexOf(';')));
		// The colour comes back in upper case.
		assertEquals("C0D0E0", ServerCookie.getBgColor(req));
		assertFalse(ServerCookie.throughputDiagramEnabled(req));
		assertEquals("<BODY BGCOLOR=\"#C0D0E0\">", SssiGetHtmlBody.htmlBody("", req));
		// execute joins its argument array with spaces after the colour.
		assertEquals("<BODY BGCOLOR=\"#C0D0E0\" TOPMARGIN=0 LEFTMARGIN=0>", new SssiGetHtmlBody().execute(new String[] { "TOPMARGIN=0", "LEFTMARGIN=0" }, req, null));

		ServerCookie.setCookie(res = new HttpResponse(), "not a colour", true);
		setCookie = WebAdminTestExchange.headerField(res, "Set-Cookie");
		req = requestWithCookie(setCookie.substring(0, setCookie.indexOf(';')));
		// A value that is not a hex colour falls back to FFFFFF, and true re-enables the diagram.
		assertEquals("FFFFFF", ServerCookie.getBgColor(req));
		assertTrue(ServerCookie.throughputDiagramEnabled(req));
	}
}
