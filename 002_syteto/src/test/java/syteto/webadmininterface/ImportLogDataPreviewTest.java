/*
 * Starts an Httpd on a free loopback port and fetches the two preview iframes over plain sockets.
 * The uploaded log is put into the static WebAdminHashtable before the fetches and removed in a
 * finally block, so it cannot leak into other tests. The step 2 form is produced by calling the
 * import weblet directly on a request built by WebAdminTestExchange, with no server involved.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import syteto.femtowebserver.httpd.Httpd;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.WebAdminTestExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The two preview iframes of the log import, fetched from Httpd on a free port of 127.0.0.1 with
 * an uploaded log file held as ImportLogDataWeblet's step 1 leaves it.
 */
public class ImportLogDataPreviewTest {

	/**
	 * Sends an HTTP/1.0 GET and reads until the server closes the connection, so the returned text
	 * holds status line, headers and body together; ISO-8859-1 maps each byte to exactly one char.
	 */
	private static String get(int port, String path) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		try {
			OutputStream out = socket.getOutputStream();
			out.write(("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1:" + port + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) bout.write(buffer, 0, n);
			return new String(bout.toByteArray(), StandardCharsets.ISO_8859_1);
		} finally {
			socket.close();
		}
	}

	@Test
	public void previewShowsParsedLinesAndFirstRequest() throws Exception {
		// Binding port 0 lets the system pick a free port, which is closed again at once so Httpd
		// can bind it.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		Httpd httpd = new Httpd();
		Httpd.setLogStream(null);
		httpd.setServerName("127.0.0.1");
		httpd.setServerPort(port);
		httpd.setBindAddress("127.0.0.1");
		httpd.setRequestTimeout(300);
		httpd.setDaemon(true);
		httpd.start();
		// Httpd runs as a thread, so this waits up to about five seconds (100 tries of 50 ms)
		// until the port accepts connections.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		// The log starts with a comment line, so the lines preview must show it next to the parsed
		// fields such as the byte count 2326.
		WebAdminHashtable.setAttribute("ImportLogDataByteArray", ("#Version: 1.0\n"
				+ "10.0.0.1 - - [10/Oct/2000:13:55:36 -0700] \"GET /shop/item.jsp?id=7 HTTP/1.0\" 200 2326\n").getBytes(StandardCharsets.ISO_8859_1));
		try {
			String lines = get(port, "/syteto/webadmininterface/ImportLogDataIframeWeblet");
			assertTrue(lines, lines.indexOf("#Version") > 0);
			assertTrue(lines, lines.indexOf(">2326<") > 0);
			String example = get(port, "/syteto/webadmininterface/ImportLogDataExampleIframeWeblet");
			assertTrue(example, example.indexOf("<B>GET</B>") > 0);
			assertTrue(example, example.indexOf("item.jsp?id=7") > 0);
		} finally {
			WebAdminHashtable.removeAttribute("ImportLogDataByteArray");
		}
	}

	@Test
	public void definitionFormPreselectsTheDefaultDefinition() throws Exception {
		HttpResponse response = new HttpResponse();
		// importStep=2 asks the weblet for the field definition form; the response is read back
		// through WebAdminTestExchange.
		new ImportLogDataWeblet().execute(WebAdminTestExchange.request("GET /syteto/webadmininterface/ImportLogDataWeblet?importStep=2 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n"), response, null);
		String form = WebAdminTestExchange.content(response);
		// The text between the type selects of field indexes 4 and 5 is the fifth field's part of
		// the form, where the request line type and quotes as delimiter must be preselected.
		String field5 = form.substring(form.indexOf("NAME=\"fieldNr_4_Type\""), form.indexOf("NAME=\"fieldNr_5_Type\""));
		assertTrue(field5, field5.indexOf("VALUE=\"" + ImportLogDataDefinitionField.TYPE_REQUEST_LINE + "\" SELECTED") > 0);
		assertTrue(field5, field5.indexOf("VALUE=\"quotes\" SELECTED") > 0);
	}
}
