package syteto.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import syteto.utils.PerformanceData;

/**
 * A load test program of the generated form is compiled against the build and run as the exec
 * agent starts it, in remote mode, which needs no ticket. Shop.java.txt holds two pages recorded
 * against a local server, the second page in an inner loop of two iterations, written as
 * PageScannerSessionToJava asks for it (large code model, HTTP/1.1, ISO-8859-1): its request,
 * page-break, loop and run code as the generator's key-free steps write it, its class start,
 * execute start and main as the steps that read the key write them for the default options and a
 * key without SSL. The recorded port 48080 is replaced by the port of the test's server.
 */
public class GeneratedProgramTest {

	/**
	 * Every occurrence of this number in the source text is replaced, so it must not appear in
	 * Shop.java.txt with any other meaning.
	 */
	private static final int RECORDED_PORT = 48080;

	/**
	 * Port 0 lets the system pick a free port; the socket is closed at once so the program can
	 * bind that port itself.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Test
	public void compiledProgramPassesItsLoopsAndWritesTheResult() throws Exception {
		// the same answers as during the recording
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Reads the request body to the end before answering, and answers every path and method
		// with 200 and text/html, as the recorded pages expect.
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			while (in.read() != -1)
				;
			byte[] page = ("<html><head><title>Shop " + exchange.getRequestURI().getPath() + "</title></head><body>hello "
					+ exchange.getRequestMethod() + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			// A positive length makes the server send Content-Length instead of chunked encoding.
			exchange.sendResponseHeaders(200, page.length);
			OutputStream out = exchange.getResponseBody();
			out.write(page);
			out.close();
		});
		server.start();
		File dir = Files.createTempDirectory("generated").toFile();
		try {
			String source;
			try (InputStream in = getClass().getResourceAsStream("/syteto/generator/Shop.java.txt")) {
				// The same charset is used for reading, writing and the -encoding option, so
				// non-ASCII bytes pass through unchanged.
				source = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			}
			source = source.replace("" + RECORDED_PORT, "" + server.getAddress().getPort());
			File java = new File(dir, "Shop.java");
			Files.write(java.toPath(), source.getBytes(StandardCharsets.ISO_8859_1));

			// surefire runs the tests from a manifest-only jar, its real class path is in this property
			String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
			JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
			assertEquals(0, javac.run(null, null, null, "-nowarn", "-encoding", "ISO-8859-1", "-cp", classPath, "-d", dir.getPath(), java.getPath()));

			ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", dir.getPath() + File.pathSeparator + classPath, "Shop",
					"-u", "1", "-d", "3", "-t", "10", "-nolog", "-remotePort", "" + freePort());
			builder.directory(dir);
			builder.redirectErrorStream(true);
			File output = new File(dir, "output.txt");
			builder.redirectOutput(output);
			Process process = builder.start();
			// Output goes to a file, so a full pipe cannot stall the child, and the time limit
			// keeps a hung program from blocking the build.
			assertTrue("program did not end", process.waitFor(90, TimeUnit.SECONDS));
			String log = new String(Files.readAllBytes(output.toPath()), StandardCharsets.ISO_8859_1);
			assertEquals(log, 0, process.exitValue());
			assertTrue(log, log.contains("--- loop passed ---"));

			// Exactly one .prxres result is expected in the working directory set above.
			File[] results = dir.listFiles((d, name) -> name.endsWith(".prxres"));
			assertEquals(log, 1, results.length);
			PerformanceData result = new PerformanceData();
			result.readObjectFromFile(results[0].getPath());
			assertTrue(log, result.getPassedLoops() > 0);
			assertEquals(log, 0, result.getFailedLoops());
		} finally {
			server.stop(0);
		}
	}
}
