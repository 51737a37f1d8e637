/*
 * Builds requests from raw HTTP text through WebAdminTestExchange, runs the weblets directly and
 * searches the HTML they return. The upload test writes a generated result to a temporary file
 * only to get its bytes, and posts them as multipart form data. The key of the single cache entry
 * is then used for the details, error selection and error display requests. The second test checks
 * that a file name given to the popup reaches the result frame's URL unchanged through Base64 and
 * URL encoding.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.femtowebserver.httpd.WebAdminTestExchange;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;

/**
 * The "Analyse Load Test" job without a key: a .prxres file is uploaded through
 * AnalyseLoadtestResultWeblet into the cache and listed; the details page lists its pages, and
 * the error display shows its failure.
 */
public class AnalyseLoadtestUploadTest
{
	@After
	public void clearCache()
	{
		// The result cache is static, so entries left by one test would break the cache length
		// checks of the next.
		AnalyseLoadtestResultCache.clear();
	}

	static HttpRequest upload(byte[] prxres) throws Exception
	{
		// Multipart body with boundary XyZ holding the field action=load and the file part.
		// ISO-8859-1 maps each byte to one char, so part.length() is also the byte count sent as
		// Content-Length.
		String part = "--XyZ\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nload\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"uploadFile\"; filename=\"analyse.prxres\"\r\nContent-Type: application/octet-stream\r\n\r\n"
				+ new String(prxres, "ISO-8859-1") + "\r\n--XyZ--\r\n";
		return WebAdminTestExchange.request("POST /syteto/webadmininterface/AnalyseLoadtestResultWeblet HTTP/1.1\r\nHost: 127.0.0.1\r\n"
				+ "Content-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: " + part.length() + "\r\n\r\n" + part);
	}

	private static String get(HttpdWebletInterface weblet, String query) throws Exception
	{
		HttpResponse response = new HttpResponse();
		// The request path is built from the weblet's simple class name, and the weblets are run
		// with null properties.
		weblet.execute(WebAdminTestExchange.request("GET /syteto/webadmininterface/" + weblet.getClass().getSimpleName() + "?" + query + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n"), response, null);
		return WebAdminTestExchange.content(response);
	}

	@Test
	public void uploadedResultListedDetailedAndFailureShown() throws Exception
	{
		File file = File.createTempFile("analyse", ".prxres");
		byte[] prxres;
		try {
			// The temporary file only serializes the result; its bytes are kept and the file is
			// deleted in the finally block even if writing fails.
			AnalyseLoadtestTestResult.create().writeObjectToFile(file.getPath());
			prxres = Files.readAllBytes(file.toPath());
		}
		finally {
			file.delete();
		}

		HttpResponse response = new HttpResponse();
		new AnalyseLoadtestResultWeblet().execute(upload(prxres), response, null);
		AnalyseLoadtestResultCacheItem[] items = AnalyseLoadtestResultCache.getCache();
		assertEquals(1, items.length);
		String key = items[0].getKey();
		assertEquals("analyse.prxres", items[0].getShortUploadFilename());
		String list = WebAdminTestExchange.content(response);
		assertTrue(list.contains("AnalyseTest"));
		// The list carries the cache key in the hidden field key_0.
		assertTrue(list.contains("NAME=\"key_0\" VALUE=\"" + key + "\""));

		String details = get(new PopupAnalyseLoadtestDetailsWeblet(), "key=" + key);
		assertTrue(details.contains("Page 1"));
		assertTrue(details.contains("Page 2"));

		String errors = get(new AnalyseLoadtestSelectErrorWeblet(), "key=" + key + "&selectAll=1");
		assertTrue(errors.contains("<A NAME=\"d4f0\">"));
		// Data record 4 and failure 0 select the failure whose error display, with its download
		// link for the same key, is checked next.
		String display = get(new AnalyseLoadtestDisplayErrorWeblet(), "key=" + key + "&dataRecordIndex=4&failureInfoIndex=0");
		assertTrue(display.contains("URL [4], Error 1"));
		assertTrue(display.contains("AnalyseLoadtestDownloadContentWeblet?key=" + key));

		// the same file loaded again keeps one entry
		new AnalyseLoadtestResultWeblet().execute(upload(prxres), new HttpResponse(), null);
		assertEquals(1, AnalyseLoadtestResultCache.getCache().length);
	}

	@Test
	public void resultFrameGetsTheFileNameAsPassed() throws Exception
	{
		// A non-ASCII letter and a tilde check that the name survives both encodings.
		String fileName = "/tests/\u00dcbersicht~1.prxres";
		// The name is Base64 encoded and then URL-encoded, because Base64 output can contain "+",
		// "/" and "=".
		String frames = get(new PopupAnalyseLoadtestWeblet(), "loadFileB64=" + URLEncoder.encode(Base64Encoder.encode(fileName), "UTF-8"));
		Matcher src = Pattern.compile("SRC=\"(/syteto/webadmininterface/AnalyseLoadtestResultWeblet[^\"]*)\"").matcher(frames);
		assertTrue(frames, src.find());
		// The frame source is an HTML attribute, so "&amp;" is turned back into "&" before the URL
		// is parsed as a request.
		HttpRequest frame = WebAdminTestExchange.request("GET " + src.group(1).replace("&amp;", "&") + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
		assertEquals("loadFileFromNavigator", frame.getParameter("action"));
		assertEquals(fileName, new Base64Decoder(frame.getParameter("loadFileB64"), true).processString());
	}
}
