/*
 * Checks that SessionCutterSession counts one page per page-break record and gives each row an ID
 * of session and page number for the cutter script to select by.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.ProxyDataRecord;

import java.util.Vector;

import org.junit.Test;

public class SessionCutterSessionTest {

	@Test
	public void rowsCarryTheIdsTheCutterScriptSelectsBy() {
		Vector pages = new Vector();
		pages.addElement(new ProxyDataRecord(new HttpPageBreak("Login", 0L, null, 0)));
		pages.addElement(new ProxyDataRecord(new HttpPageBreak("Order <1>", 0L, null, 0)));
		// The second argument is the session number; it prefixes each row ID and is passed to the
		// script calls.
		SessionCutterSession session = new SessionCutterSession(pages, 2);
		assertEquals(2, session.getNrOfPages());
		String html = session.getHtmlDisplay();
		assertTrue(html, html.indexOf("ID=\"2-page-1\"") > 0);
		assertTrue(html, html.indexOf("ID=\"2-page-2\"") > html.indexOf("ID=\"2-page-1\""));
		assertEquals(html, -1, html.indexOf("2-page-3"));
		// The page name with angle brackets must not appear raw in the HTML.
		assertEquals(html, -1, html.indexOf("Order <1>"));
		assertTrue(html, html.indexOf("SessionCutterCopyPagesBefore(2,2)") > 0);
		assertTrue(html, html.indexOf("SessionCutterMovePagesAtEnd(2)") > 0);
		// An empty vector gives a session with no pages.
		assertEquals(0, new SessionCutterSession(new Vector(), 0).getNrOfPages());
	}
}
