/*
 * Runs the test-URL thread of the web tools against local servers and calls weblets directly
 * through WebAdminTestExchange requests, with no Httpd. run() starts a PopupWebToolsTestUrlThread,
 * publishes it in WebAdminHashtable under "PopupWebToolsTestUrlThread" and waits for it to end.
 * download() is then expected to serve that run's body, so in each test run comes before download.
 * After each test, stop() shuts down the HttpServer and removes the attribute. Further tests cover
 * SSLWebServerCheck against a throwaway keystore, and PopupExternalLicenseWeblet.
 */
package syteto.webadmininterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.WebAdminTestExchange;
import syteto.utils.CookieHandler;
import syteto.utils.HttpSocketPool;
import syteto.utils.HttpTestURL;

/**
 * The web tools behind the licence check of PopupWebToolsTestUrlWeblet: a test-URL run in its
 * thread, as the page starts it, then the download weblet; and the SSL server check.
 */
public class WebToolsTest
{
	private HttpServer server;

	@After
	public void stop()
	{
		// JUnit makes a new instance for each test, and only testUrlRunAndDownload sets server, so
		// in the other tests it is null.
		if (server != null)
			server.stop(0);
		// WebAdminHashtable is reached through static calls, so the attribute lives beyond one
		// test. Removing it keeps the next test from seeing this test's thread.
		WebAdminHashtable.removeAttribute("PopupWebToolsTestUrlThread");
	}

	private static PopupWebToolsTestUrlThread run(int port) throws Exception
	{
		// The request is raw header text, ending in the blank line CRLF CRLF. The Host header
		// carries the port.
		String header = "GET /hello.txt HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n";
		HttpTestURL httpTestURL = new HttpTestURL("http", "127.0.0.1", port, header, null, 30, new HttpSocketPool(true), new CookieHandler(), null);
		PopupWebToolsTestUrlThread thread = new PopupWebToolsTestUrlThread(httpTestURL);
		thread.start();
		// The thread is registered after start(), so it may already run before it is published.
		// download is only called after the join.
		WebAdminHashtable.setAttribute("PopupWebToolsTestUrlThread", thread);
		// Waits at most 30 s. assertFalse then fails the test rather than let it read the result
		// of a thread that has not finished.
		thread.join(30000);
		assertFalse(thread.isAlive());
		return thread;
	}

	private static HttpResponse download(String query) throws Exception
	{
		HttpResponse response = new HttpResponse();
		new PopupWebToolsTestUrlDownloadWeblet().execute(WebAdminTestExchange.request("GET /syteto/webadmininterface/PopupWebToolsTestUrlDownloadWeblet" + query + " HTTP/1.0\r\n\r\n"), response, null);
		return response;
	}

	@Test
	public void testUrlRunAndDownload() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler answers every path, including /hello.txt, with the 5-byte body "hello" as
		// text/plain.
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				byte[] body = "hello".getBytes("ISO-8859-1");
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				// A length above 0 sends a fixed Content-Length of 5. A length of 0 would mean a
				// chunked body.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();

		HttpTestURL result = run(server.getAddress().getPort()).getResult();
		assertEquals(200, result.getStatus());
		assertEquals("hello", result.getContentString());

		// With no query, the body is expected inline with no Content-Disposition. With download=1,
		// it is an attachment named after the requested /hello.txt.
		HttpResponse inline = download("");
		assertEquals("hello", WebAdminTestExchange.content(inline));
		assertEquals(null, WebAdminTestExchange.headerField(inline, "Content-Disposition"));

		HttpResponse attachment = download("?download=1");
		assertEquals("hello", WebAdminTestExchange.content(attachment));
		assertEquals("attachment; filename=\"hello.txt\"", WebAdminTestExchange.headerField(attachment, "Content-Disposition"));
	}

	@Test
	public void closedPortIsARecordedFailure() throws Exception
	{
		// The port is bound and closed again, so nothing listens on it and the connection is
		// refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();

		HttpTestURL result = run(port).getResult();
		// A status below 100 is not a real HTTP status. The run records the failure and its
		// exception instead of throwing.
		assertTrue(result.getStatus() < 100);
		assertNotNull(result.getFailureException());
		// After a failed run, the download weblet is expected to answer 404 instead of content.
		assertEquals(404, download("").getStatus());
	}

	@Test
	public void sslServerCheckShowsTheCertificate() throws Exception
	{
		// createTempFile only serves to get a unique name. The file is deleted so that keytool
		// creates the keystore itself instead of finding an empty file at that path.
		File keyStoreFile = File.createTempFile("sslcheck", ".p12");
		keyStoreFile.delete();
		try
		{
			// Uses the keytool of the running JRE, so no keytool is needed on the PATH.
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "server",
					"-dname", "CN=SSL Check Test,O=Syteto", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
					"-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
			// Output, with stderr merged into it, is read to the end before waitFor, so keytool
			// cannot block on a full pipe. Exit code 0 means the keystore was written.
			process.getInputStream().readAllBytes();
			assertEquals(0, process.waitFor());

			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(new FileInputStream(keyStoreFile), "secret".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, "secret".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			// A null trust manager and null random take the defaults. Only the server's key and
			// certificate matter here.
			context.init(kmf.getKeyManagers(), null, null);
			final SSLServerSocket serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
			// The acceptor serves one connection: handshake, then a read that waits for the check
			// to send or close. Every exception is swallowed, so a failed handshake just ends the
			// thread.
			Thread acceptor = new Thread()
			{
				public void run()
				{
					try
					{
						SSLSocket socket = (SSLSocket) serverSocket.accept();
						socket.startHandshake();
						socket.getInputStream().read();
						socket.close();
					}
					catch (Exception e)
					{
					}
				}
			};
			acceptor.start();

			HttpResponse response = new HttpResponse();
			new SSLWebServerCheck().execute(WebAdminTestExchange.request("GET /syteto/webadmininterface/SSLWebServerCheck?hostname=127.0.0.1%3A" + serverSocket.getLocalPort() + " HTTP/1.0\r\n\r\n"), response, null);
			String page = WebAdminTestExchange.content(response);
			// The socket is closed here so that the second check finds the port no longer
			// listening.
			serverSocket.close();
			// The page must show the subject that -dname gave keytool, and a "Cipher Suite" entry.
			assertTrue(page, page.indexOf("CN=SSL Check Test,O=Syteto") != -1);
			assertTrue(page, page.indexOf("Cipher Suite") != -1);

			// nobody listens any more: the failure is shown
			response = new HttpResponse();
			new SSLWebServerCheck().execute(WebAdminTestExchange.request("GET /syteto/webadmininterface/SSLWebServerCheck?hostname=127.0.0.1%3A" + serverSocket.getLocalPort() + " HTTP/1.0\r\n\r\n"), response, null);
			assertTrue(WebAdminTestExchange.content(response).indexOf("failed") != -1);
		}
		finally
		{
			keyStoreFile.delete();
		}
	}

	@Test
	public void externalLicense() throws Exception
	{
		HttpResponse response = new HttpResponse();
		// "Apache/Xerces" is expected to give the Apache License text. The unknown name below
		// gives a "not found" page.
		new PopupExternalLicenseWeblet().execute(WebAdminTestExchange.request("GET /syteto/webadmininterface/PopupExternalLicenseWeblet?license=Apache/Xerces HTTP/1.0\r\n\r\n"), response, null);
		assertTrue(WebAdminTestExchange.content(response).indexOf("Apache License, Version 2.0") != -1);

		response = new HttpResponse();
		new PopupExternalLicenseWeblet().execute(WebAdminTestExchange.request("GET /syteto/webadmininterface/PopupExternalLicenseWeblet?license=Unknown HTTP/1.0\r\n\r\n"), response, null);
		assertTrue(WebAdminTestExchange.content(response).indexOf("not found") != -1);
	}
}
