/*
 * Starts one Httpd for the whole class on a loopback port and fetches htdocs from the classpath
 * over raw HTTP/1.0 sockets. Each request checks the status line, the Content-Type and the body.
 * startServer must run before any test, because get() connects to the shared static port; body()
 * then cuts the header off the whole response that get() returns. The tests cover the style sheet,
 * GIFs that are 1 pixel wide, and help pages whose SSSI markers must not reach the served HTML.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import syteto.femtowebserver.httpd.Httpd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The htdocs of the web admin GUI as Httpd serves them from the classpath, on a free port of
 * 127.0.0.1.
 */
public class WebAdminHtdocsTest
{
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port. The socket is closed at once so Httpd can bind
		// that port itself.
		ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		port = s.getLocalPort();
		s.close();
		Httpd httpd = new Httpd();
		Httpd.setLogStream(null);
		httpd.setServerName("127.0.0.1");
		httpd.setServerPort(port);
		httpd.setBindAddress("127.0.0.1");
		httpd.setRestrictedMimeMapping();
		httpd.setDaemon(true);
		httpd.start();
		// Httpd runs as a thread, so start() can return before it listens. The loop connects up to
		// 100 times, 50 ms apart (about 5 s). If no connect succeeds, the loop just ends and the
		// tests fail on their own connects.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
	}

	/** @return the whole response: header, blank line, body */
	private static byte[] get(String path) throws Exception
	{
		Socket socket = new Socket("127.0.0.1", port);
		try {
			OutputStream out = socket.getOutputStream();
			// The read loop below ends only on -1, when the server closes the connection, and a
			// HTTP/1.0 request without keep-alive asks for that close.
			out.write(("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\nCookie: prxSettings=E0E0F0_1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer))
				bout.write(buffer, 0, n);
			return bout.toByteArray();
		} finally {
			socket.close();
		}
	}

	private static byte[] body(byte[] response)
	{
		String s = new String(response, StandardCharsets.ISO_8859_1);
		// ISO-8859-1 maps each byte to one char, so the char index of the first CRLFCRLF is also
		// its byte index, and the body starts 4 bytes later. With no blank line, indexOf gives -1
		// and the copy starts at index 3.
		return Arrays.copyOfRange(response, s.indexOf("\r\n\r\n") + 4, response.length);
	}

	@Test
	public void styleSheetAndPlaceholderGifsAreServed() throws Exception
	{
		String css = new String(get("/syteto/webadmininterface/htdocs/format.css"), StandardCharsets.ISO_8859_1);
		// The status line is expected to say HTTP/1.1 even though the request was HTTP/1.0.
		assertTrue(css, css.startsWith("HTTP/1.1 200"));
		// indexOf is case-sensitive, so the MIME type must come back in upper case.
		assertTrue(css, css.indexOf("Content-Type: TEXT/CSS") > 0);
		assertTrue(css, css.indexOf(".smallFormText") > 0);

		for (String gif : new String[] { "XXXXXX.gif", "viewModeCompiler.gif", "varHandler12x12.gif" }) {
			byte[] response = get("/syteto/webadmininterface/htdocs/" + gif);
			assertTrue(gif, new String(response, StandardCharsets.ISO_8859_1).indexOf("Content-Type: IMAGE/GIF") > 0);
			// ImageIO.read returns null for data it cannot decode, so a body that is not an image
			// fails with a NullPointerException here, not with an assertion.
			assertEquals(gif, 1, ImageIO.read(new ByteArrayInputStream(body(response))).getWidth());
		}
	}

	@Test
	public void helpPagesIncludeTheirSssi() throws Exception
	{
		// The statusCode query value 404 is expected in red bold inside the help page.
		String page = new String(get("/syteto/webadmininterface/htdocs/helpAnalyseLoadtestHttpStatusCodes.html?statusCode=404"), StandardCharsets.ISO_8859_1);
		assertEquals(page, -1, page.indexOf("SSSI"));
		assertTrue(page, page.indexOf("<B><FONT COLOR=\"RED\">404") > 0);
		page = new String(get("/syteto/webadmininterface/htdocs/helpAnalyseLoadtestError.html"), StandardCharsets.ISO_8859_1);
		assertEquals(page, -1, page.indexOf("SSSI"));
		assertTrue(page, page.indexOf("Status Type Text") > 0);
		page = new String(get("/syteto/webadmininterface/htdocs/dataRecordDetails.html?displayIndex=1"), StandardCharsets.ISO_8859_1);
		// The expected BGCOLOR is the same hex value that get() sends in the prxSettings cookie.
		assertTrue(page, page.indexOf("<BODY BGCOLOR=\"#E0E0F0\" LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"4\" MARGINHEIGHT=\"4\">") > 0);
		assertTrue(page, page.indexOf("function PopupWindowXmlResponseContent(params)") > 0);
	}
}
