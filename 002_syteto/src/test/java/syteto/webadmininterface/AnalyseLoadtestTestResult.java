package syteto.webadmininterface;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.InflaterInputStream;

import syteto.utils.HttpTestURL;
import syteto.utils.LogVector;
import syteto.utils.PerformanceData;

/**
 * Test data for the result analysis: a load test result with 2 pages and 1 failure, filled
 * through the public API of PerformanceData from calls to a small server on 127.0.0.1, written
 * as .prxres and read back the way AnalyseLoadtestResultWeblet reads an upload.
 */
public class AnalyseLoadtestTestResult {

	static final String CONTENT = "<html>hello</html>";
	static final String POST_CONTENT = "name=value";

	/** records: 0 page 1, 1 GET /a, 2 page 2, 3 GET /b, 4 POST /c (failed) */
	static PerformanceData create() throws Exception {
		// Port 0 takes any free port. Binding to the loopback address keeps the server local.
		final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread server = new Thread() {
			public void run() {
				try {
					// The loop ends when the close in the finally block makes accept throw.
					while (true) {
						Socket socket = serverSocket.accept();
						InputStream in = socket.getInputStream();
						// header, then the content of a POST
						String header = "";
						while (!header.endsWith("\r\n\r\n")) header += (char) in.read();
						// The POST body is consumed before answering.
						if (header.startsWith("POST")) in.read(new byte[POST_CONTENT.length()]);
						OutputStream out = socket.getOutputStream();
						// Content-Length and Connection: close tell the client where the response
						// ends.
						out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + CONTENT.length() + "\r\nConnection: close\r\n\r\n" + CONTENT).getBytes("ISO-8859-1"));
						out.flush();
						socket.close();
					}
				}
				catch (Exception e) {
					// server closed
				}
			}
		};
		// As a daemon, a thread blocked in accept cannot keep the JVM running.
		server.setDaemon(true);
		server.start();
		try {
			PerformanceData pd = new PerformanceData(2, 3, 1, 0, 1, "1.1", 0, 10, 10, 100, 100);
			pd.setInfoText("AnalyseTest");
			pd.setStartDate();
			// Page breaks sit at records 0 and 2, matching the record layout above.
			pd.setPageBreak(0, "Page 1", 0);
			call(pd, serverSocket.getLocalPort(), 1, "GET /a HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", null, false);
			// One snapshot after page 1 and one at the end make the two snapshots the time diagram
			// test expects.
			pd.addSnapshot();
			pd.setPageBreak(2, "Page 2", 0);
			call(pd, serverSocket.getLocalPort(), 3, "GET /b HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", null, false);
			call(pd, serverSocket.getLocalPort(), 4, "POST /c HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + POST_CONTENT.length() + "\r\n\r\n", POST_CONTENT.getBytes("ISO-8859-1"), true);
			pd.addFailedLoop();
			pd.addSnapshot();
			pd.setEndDate();
			return pd;
		}
		finally {
			serverSocket.close();
		}
	}

	private static void call(PerformanceData pd, int port, int recordIndex, String header, byte[] content, boolean failed) throws Exception {
		HttpTestURL url = new HttpTestURL("http", "127.0.0.1", port, header, content, 10, null, null, null);
		url.execute();
		pd.setInfoText(recordIndex, url);
		if (failed) {
			url.setStatusType(18);
			pd.setFailed(recordIndex, "*** error: text not found", url, new LogVector());
		}
		else {
			pd.setPassed(recordIndex, url);
		}
		// The pause gives successive calls different times.
		Thread.sleep(20);
	}

	/** the result written as a .prxres file and read back as an upload of that file is read */
	static PerformanceData writeAndRead(PerformanceData pd) throws Exception {
		File file = File.createTempFile("analyse", ".prxres");
		try {
			pd.writeObjectToFile(file.getPath());
			byte[] data = Files.readAllBytes(file.toPath());
			PerformanceData read = new PerformanceData();
			// The file is read through an InflaterInputStream, so it is stored deflate-compressed.
			DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data)));
			read.readObject(in);
			in.close();
			return read;
		}
		finally {
			// The temporary file is deleted even if reading fails.
			file.delete();
		}
	}
}
