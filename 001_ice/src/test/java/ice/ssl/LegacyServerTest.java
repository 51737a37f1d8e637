/*
 * For each case, starts LegacyServerMain in a child JVM with one cipher suite, sends it a
 * V2ClientHello through WriteRecord, and reads the reply with ReadRecord.
 * ServerHandshake.makeChild parses the first record into a ServerHello, which stores the chosen
 * suite in the shared SessionState and the server random in the ConnectionState. Util.highestProto
 * is static and set per case, so it is saved and restored in finally.
 */
package ice.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client's first flight against a real server: a JDK SSLServerSocket on 127.0.0.1 (in a
 * child JVM with jdk.tls.disabledAlgorithms blanked) answers the V2ClientHello sent through
 * WriteRecord, and ReadRecord with ServerHandshake read its ServerHello. SSLSocket, which holds
 * the trial check, is not loaded.
 */
public class LegacyServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jdkServerAnswersV2CompatibleHello() throws Exception {
        // Each case pairs a highestProto value with the one suite the server enables; suites holds
        // the code the test expects in ss.cipherSuite for that case.
        String[][] cases = {{"4", "SSL_RSA_WITH_RC4_128_SHA"}, {"2", "SSL_RSA_WITH_3DES_EDE_CBC_SHA"}};
        int[] suites = {0x05, 0x0A};
        File props = tmp.newFile("security.properties");
        FileOutputStream out = new FileOutputStream(props);
        // Blanking jdk.tls.disabledAlgorithms lets the child JVM enable the old protocols and
        // suites.
        out.write("jdk.tls.disabledAlgorithms=\n".getBytes());
        out.close();
        int saved = Util.highestProto;
        try {
            for (int i = 0; i < cases.length; i++) {
                Util.highestProto = Integer.parseInt(cases[i][0]);
                Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                        "-Djava.security.properties=" + props.getPath(),
                        "-cp", System.getProperty("java.class.path"),
                        "ice.ssl.LegacyServerMain", cases[i][1]).redirectErrorStream(true).start();
                try {
                    BufferedReader lines = new BufferedReader(
                            new InputStreamReader(server.getInputStream()));
                    // The server's first output line is its port; readLine blocks until it is
                    // printed.
                    int port = Integer.parseInt(lines.readLine().trim());
                    Socket socket = new Socket("127.0.0.1", port);
                    try {
                        // ss and cs are shared by the hello and the later ServerHello parse, which
                        // writes the chosen suite and the server random into them.
                        SessionState ss = new SessionState();
                        ss.nowProto = SSLSocket.SSL_2_0;
                        ConnectionState cs = new ConnectionState();
                        WriteRecord writer = new WriteRecord(socket.getOutputStream(), ss, cs);
                        // SSL 2.0 kinds first, then the SSL 3.0/TLS suites, as SSLSocket sends them
                        int[] ciphers = {0x010080, 0x0700C0, 0x05, 0x04, 0x0A, 0x09};
                        writer.write(Util.type_Handshake, new V2ClientHello(ss, cs, ciphers).toByteArray());

                        ReadRecord reader = new ReadRecord(socket.getInputStream(),
                                new SessionState(), new ConnectionState(), null);
                        reader.getSessionState().nowProto = SSLSocket.SSL_2_0;
                        SSLPlaintext record = reader.readNext();
                        assertEquals(22, record.contentType);
                        assertEquals(3, record.major);
                        // The reply's minor version must match what Util.minorVersion gives for
                        // the case's highestProto.
                        assertEquals(Util.minorVersion(Util.highestProto), record.minor);

                        HandshakeState hs = new HandshakeState();
                        hs.data = record.data;
                        // hs holds the record's bytes; makeChild parses the message there and
                        // advances hs.offset past it.
                        hs.next = new int[] {2};
                        assertTrue(ServerHandshake.makeChild(null, ss, cs, hs) instanceof ServerHello);
                        assertEquals(cases[i][1], suites[i], ss.cipherSuite);
                        assertEquals(32, cs.serverRandom.length);
                        // the server's Certificate follows, in this record or the next
                        byte[] rest = hs.offset < hs.data.length ? hs.data : reader.readNext().data;
                        assertEquals(11, rest[hs.offset < hs.data.length ? hs.offset : 0]);
                    } finally {
                        socket.close();
                    }
                } finally {
                    // Waits for the server, whose handshake ends once the client socket is closed,
                    // then destroys the process.
                    server.waitFor();
                    server.destroy();
                }
            }
        } finally {
            Util.highestProto = saved;
        }
    }
}
