/*
 * Runs a local HTTP server that plays the NTLM handshake against the engine's HttpURLConnection
 * and records the last authentication message it parsed. connect() installs a global
 * authentication manager whose listener fills in domain, user and password, and each test then
 * drives the whole exchange through getResponseCode. The handler answers a Type 1 with the fixed
 * challenge from NtlmMessageTest, answers any other NTLM message by checking its NT response, and
 * sends 401 in every other case. stop() clears the manager and both system properties so that one
 * test's settings don't carry into the next.
 */
package ice.authentication.ntlm;

import static ice.authentication.ntlm.ResponseCalculatorTest.NTLMV2_HASH;
import static ice.authentication.ntlm.ResponseCalculatorTest.concat;
import static ice.authentication.ntlm.ResponseCalculatorTest.hex;
import static ice.authentication.ntlm.ResponseCalculatorTest.hmacMd5;
import static org.junit.Assert.assertEquals;

import ice.net.AuthenticationEvent;
import ice.net.AuthenticationListener;
import ice.net.AuthenticationManager;
import ice.net.HttpURLConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A server that answers 401 NTLM, then the Type 2 of MS-NLMP 4.2.4.3, and then checks the Type 3
 * for the password "Password".
 */
public class NtlmHttpTest {

    private HttpServer server;

    /**
     * Volatile because the server thread writes it and the test thread reads it once
     * getResponseCode has returned.
     */
    private volatile AuthenticationMessage received;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port; connect() reads it back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String authorization = ex.getRequestHeaders().getFirst("Authorization");
                // Stays a bare NTLM challenge unless a Type 1 arrives, so a missing or wrong Type
                // 3 restarts the handshake.
                String challenge = "NTLM";
                try {
                    if (authorization != null && authorization.startsWith("NTLM ")) {
                        byte[] message = Base64.getDecoder().decode(authorization.substring(5));
                        // The byte after the eight-byte signature holds the message type; any
                        // message that isn't a Type 1 is parsed as a Type 3.
                        if (message[8] == NegotiationMessage.TYPE) {
                            // Parsed only so that a malformed Type 1 throws and ends in the 401
                            // below.
                            NegotiationMessage.parse(message, false);
                            challenge = "NTLM " + Base64.getEncoder().encodeToString(NtlmMessageTest.TYPE2);
                        }
                        else {
                            received = AuthenticationMessage.parse(message, false,
                                new NtlmAuthentication(new URL("http://127.0.0.1/")));
                            if (passwordIsRight(received)) {
                                reply(ex, 200, "welcome");
                                return;
                            }
                        }
                    }
                }
                catch (Exception ex1) {
                    // Parse errors are printed and fall through to the 401, so the client always
                    // gets a complete answer.
                    ex1.printStackTrace();
                }
                ex.getResponseHeaders().add("WWW-Authenticate", challenge);
                reply(ex, 401, "who?");
            }
        });
        server.start();
    }

    @After
    public void stop() {
        System.clearProperty("ice.authentication.ntlm.enabled");
        System.clearProperty("ice.authentication.ntlm.lmCompatibilityLevel");
        HttpURLConnection.setGlobalAuthenticationManager(null);
        server.stop(0);
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "text/plain");
        // body.length() counts chars, which matches the bytes written only because these bodies
        // are ASCII.
        ex.sendResponseHeaders(status, body.length());
        ex.getResponseBody().write(body.getBytes());
        ex.close();
    }

    static boolean passwordIsRight(AuthenticationMessage message) throws Exception {
        byte[] response = message.getNtlmResponse();
        // A 24-byte response is the v1 NTLM form and is compared with a fixed expected value;
        // anything longer is taken as NTLMv2.
        if (response.length == 24) {
            return Arrays.equals(hex("67c43011f30298a2ad35ece64f16331c44bdbed927841f94"), response);
        }
        // An NTLMv2 response is a 16-byte proof followed by the blob; the proof must equal
        // HMAC-MD5, keyed with the v2 hash, over the server challenge and the blob.
        byte[] blob = Arrays.copyOfRange(response, 16, response.length);
        return Arrays.equals(hmacMd5(NTLMV2_HASH, concat(hex("0123456789abcdef"), blob)),
                             Arrays.copyOfRange(response, 0, 16));
    }

    private HttpURLConnection connect() throws IOException {
        AuthenticationManager manager = new AuthenticationManager();
        manager.addAuthenticationListener(new AuthenticationListener() {
            public void onAuthenticationEvent(AuthenticationEvent event) {
                NtlmAuthentication authentication = (NtlmAuthentication) event.getAuthentication();
                authentication.setDomainName("Domain");
                authentication.setUserName("User");
                authentication.setPassword("Password");
            }
        });
        HttpURLConnection.setGlobalAuthenticationManager(manager);
        // The path is arbitrary since the handler is bound to "/".
        return new HttpURLConnection(new URL("http", "127.0.0.1", server.getAddress().getPort(), "/intranet"));
    }

    @Test(timeout = 10000)
    public void ntlmLoginWithLmAndNtlmResponses() throws IOException {
        System.setProperty("ice.authentication.ntlm.enabled", "true");

        HttpURLConnection connection = connect();

        // A 200 can only come after a Type 3 that passed passwordIsRight, so this proves the full
        // handshake ran.
        assertEquals(200, connection.getResponseCode());
        assertEquals("User", received.getUserName());
        // A 24-byte LM response shows that the default level sends the LM and v1 NTLM responses.
        assertEquals(24, received.getLmResponse().length);
    }

    @Test(timeout = 10000)
    public void levelThreeSendsNtlmV2() throws IOException {
        System.setProperty("ice.authentication.ntlm.enabled", "true");
        System.setProperty("ice.authentication.ntlm.lmCompatibilityLevel", "3");

        HttpURLConnection connection = connect();

        assertEquals(200, connection.getResponseCode());
        // Longer than 24 bytes means the NTLMv2 form was sent; passwordIsRight has already checked
        // its proof.
        assertEquals(true, received.getNtlmResponse().length > 24);
    }

    @Test(timeout = 10000)
    public void withoutThePropertyThe401Stays() throws IOException {
        // Without ice.authentication.ntlm.enabled the test expects the server's first 401 to reach
        // the caller.
        assertEquals(401, connect().getResponseCode());
    }
}
