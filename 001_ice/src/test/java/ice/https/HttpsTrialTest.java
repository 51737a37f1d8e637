/*
 * Starts a loopback listener and runs HttpsTrialMain in a child JVM against an https URL for its
 * port. It reads all of the child's merged output, then checks the exit code, both trial messages,
 * that no "opened" line was printed, and that the listener never received a connection.
 */
package ice.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.Test;

/**
 * The HTTPS job as it runs: an https URL opened through the factory reaches SSLSocket's trial
 * check, which ends the JVM with exit code 0 before any connection is made.
 */
public class HttpsTrialTest {

    @Test
    public void httpsUrlEndsAtTheExpiredTrial() throws Exception {
        // Port 0 takes any free port. The backlog of 1 and the loopback address keep the listener
        // local.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            // Uses the same java binary and classpath as the test JVM. Standard error is merged
            // into the output, so messages from either stream are seen.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-cp", System.getProperty("java.class.path"), "ice.https.HttpsTrialMain",
                    "https://127.0.0.1:" + server.getLocalPort() + "/")
                    .redirectErrorStream(true).start();
            InputStream in = p.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The output is read to end of stream before waitFor, so the child cannot block on a
            // full pipe.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            String text = out.toString();
            assertEquals(text, 0, p.waitFor());
            assertTrue(text, text.contains("This trial expires July 17. 2006"));
            assertTrue(text, text.contains("This trial of the ICEssl module has expired!!!"));
            assertTrue(text, !text.contains("opened "));
            // With a 300 ms timeout, accept throws SocketTimeoutException when no connection is
            // pending, which is the expected result.
            server.setSoTimeout(300);
            try {
                server.accept().close();
                fail("the server saw a connection");
            } catch (SocketTimeoutException expected) {
            }
        } finally {
            server.close();
        }
    }
}
