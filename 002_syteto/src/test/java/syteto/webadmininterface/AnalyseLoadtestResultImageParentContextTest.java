/*
 * Checks that the parent context of an image request keeps the page parameters in their order and
 * encoding, drops the image-only parameters, and can swap the selected series of one diagram.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import org.junit.Test;

import syteto.femtowebserver.httpd.WebAdminTestExchange;

public class AnalyseLoadtestResultImageParentContextTest
{
	@Test
	public void imageParamsLeftOutAndDiagramSelectionReplaced() throws Exception
	{
		AnalyseLoadtestResultImageParentContext pc = new AnalyseLoadtestResultImageParentContext(WebAdminTestExchange.request(
				"GET /syteto/webadmininterface/AnalyseLoadtestResultUrlImageWeblet?action=display&key_0=a%26b&selDiaNr0=avSessTime&selDiaNr2=url3&selDiaNr2=url5"
				+ "&paIndex=1&perfIndex=3&imageMapName=ImageMapFinalUrls2&curDiaNr=2 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n"));
		// paIndex, perfIndex, imageMapName and curDiaNr are dropped, and "a%26b" stays encoded.
		assertEquals("?action=display&key_0=a%26b&selDiaNr0=avSessTime&selDiaNr2=url3&selDiaNr2=url5", pc.getCgiParentContext());

		pc.stripDiaParams(2);
		pc.addDiaParam(2, "url7");
		pc.addDiaParam(2, "url8");
		// After the selDiaNr2 entries are stripped, the two added ones are appended at the end.
		assertEquals("?action=display&key_0=a%26b&selDiaNr0=avSessTime&selDiaNr2=url7&selDiaNr2=url8", pc.getCgiParentContext());

		AnalyseLoadtestResultImageParentContext empty = new AnalyseLoadtestResultImageParentContext(WebAdminTestExchange.request(
				"GET /syteto/webadmininterface/AnalyseLoadtestResultPageImageWeblet?curDiaNr=3 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n"));
		// With nothing left to keep, the context is empty, without a "?".
		assertEquals("", empty.getCgiParentContext());
	}
}
