/*
 * Runs a local JDK HTTP server with a Basic-protected context and a hand-written Digest context,
 * and installs an AuthenticationManager as the global one for connections. Tests register a
 * listener that supplies credentials. They check how challenges are answered, stored, removed,
 * serialized and given up, and how a proxy's 407 is answered. JUnit makes a fresh instance for
 * each test, so events, nonce and challenges start at zero or null each time. Those fields are
 * shared between the server handlers and the test thread.
 */
package ice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ice.net.proxy.ProxyManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AuthenticationTest {

    /**
     * Used both in the challenges the server sends and in the Digest hash it expects back.
     */
    private static final String REALM = "Test Realm";

    /**
     * Prefix of each Digest nonce; the challenge counter is appended to it.
     */
    private static final String NONCE = "AbC123xYz";

    private HttpServer server;

    private AuthenticationManager authenticationManager = new AuthenticationManager();

    /**
     * Counts listener calls, so tests can tell how often credentials were asked for.
     */
    private int events;

    /** The nonce of the digest server's last challenge; each one answers one request only. */
    private String nonce;

    /**
     * Makes every challenge's nonce different: the first is NONCE + "1", the next NONCE + "2".
     */
    private int challenges;

    @Before
    public void start() throws IOException {
        // Port 0 takes any free port; a backlog of 0 lets the system choose its default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpHandler secret = new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                HttpURLConnectionTest.reply(ex, 200, "text/plain", "secret");
            }
        };
        HttpContext basic = server.createContext("/basic/", secret);
        // The JDK authenticator answers 401 with a Basic challenge for REALM unless the pair is
        // alice and wonderland.
        basic.setAuthenticator(new BasicAuthenticator(REALM) {
            public boolean checkCredentials(String user, String password) {
                return "alice".equals(user) && "wonderland".equals(password);
            }
        });
        server.createContext("/digest/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String authorization = ex.getRequestHeaders().getFirst("Authorization");
                // Digest response without qop: MD5(HA1:nonce:HA2), where HA1 =
                // MD5(user:realm:password) and HA2 = MD5(method:uri). It uses the nonce of the
                // last challenge and the request URI exactly as received.
                String expected = md5(md5("alice:" + REALM + ":wonderland") + ":" + nonce + ":" +
                                      md5(ex.getRequestMethod() + ":" + ex.getRequestURI()));
                if (nonce != null && authorization != null && authorization.startsWith("Digest ") &&
                    authorization.indexOf("response=\"" + expected + "\"") != -1) {
                    // Clearing the nonce makes any repeat of the same response fail, so the next
                    // request draws a new challenge.
                    nonce = null;
                    HttpURLConnectionTest.reply(ex, 200, "text/plain", "secret");
                }
                else {
                    // Any missing or non-matching answer gets a 401 with a new nonce.
                    nonce = NONCE + ++challenges;
                    ex.getResponseHeaders().add("WWW-Authenticate",
                        "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"");
                    HttpURLConnectionTest.reply(ex, 401, "text/html", "who?");
                }
            }
        });
        server.start();
        // The manager is global, so stop() resets it to keep it out of other tests.
        HttpURLConnection.setGlobalAuthenticationManager(authenticationManager);
    }

    @After
    public void stop() {
        // The proxy manager and proxy properties are also reset here, because the proxy test sets
        // them.
        HttpURLConnection.setGlobalAuthenticationManager(null);
        HttpURLConnection.setGlobalProxyManager(null);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * Returns lower-case hex. OR-ing 0x100 forces three hex digits, so substring(1) keeps two with
     * a leading zero: byte 0x0a becomes "10a", then "0a". Checked exceptions are rethrown
     * unchecked.
     */
    static String md5(String text) {
        try {
            StringBuffer hex = new StringBuffer();
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("ISO-8859-1"));
            for (int i = 0; i < digest.length; i++) {
                hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
            }
            return hex.toString();
        }
        catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private URL url(String path) throws IOException {
        return new URL("http", "127.0.0.1", server.getAddress().getPort(), path);
    }

    /** Answers with alice's password, or a wrong one and then gives up. */
    private void answer(final String password, final boolean giveUpNext) {
        authenticationManager.addAuthenticationListener(new AuthenticationListener() {
            public void onAuthenticationEvent(AuthenticationEvent event) {
                events++;
                Authentication authentication = event.getAuthentication();
                if (giveUpNext && events > 1) {
                    authentication.setGiveUp(true);
                }
                authentication.setUserName("alice");
                authentication.setPassword(password);
            }
        });
    }

    @Test(timeout = 10000)
    public void basicChallengeIsAnsweredByTheListener() throws IOException {
        answer("wonderland", false);

        // One event means the listener was asked once and its first answer opened the page.
        assertEquals("secret", HttpURLConnectionTest.get(url("/basic/page")));
        assertEquals(1, events);
    }

    @Test
    public void storedDigestAuthenticationIsReadBackEnabled() throws Exception {
        // A Digest entry is built by hand, written with writeAuthentications, read into a new
        // manager, and compared by its auth string.
        Authentication authentication = new Authentication(url("/digest/page"));
        authentication.setType(Authentication.DIGEST);
        authentication.setRealm(REALM);
        authentication.setUserName("alice");
        authentication.setPassword("wonderland");
        authentication.setMethod("GET");
        authentication.setNonce(NONCE);
        authenticationManager.setAuthentication(authentication);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        authenticationManager.writeAuthentications(out);
        out.close();

        AuthenticationManager restored = new AuthenticationManager();
        restored.readAuthentications(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(authentication.getAuthString(), restored.getAuthentication(REALM).getAuthString());
    }

    @Test(timeout = 10000)
    public void digestAnswersEachUrlOfTheRealmWithTheNonceAsSent() throws Exception {
        // forName with false loads the class without initializing it, and throws if it is not on
        // the test classpath.
        assertTrue(Class.forName("ice.net.MyMessageDigest", false, getClass().getClassLoader()) != null);
        answer("wonderland", false);

        // The second URL draws a new challenge, because the server cleared the nonce. It must be
        // answered with that new nonce from the stored credentials, since events stays at 1.
        assertEquals("secret", HttpURLConnectionTest.get(url("/digest/one")));
        assertEquals("secret", HttpURLConnectionTest.get(url("/digest/two")));
        assertEquals(1, events);
    }

    @Test(timeout = 10000)
    public void digestWrongPasswordThenGivingUpEndsOnThe401() throws IOException {
        answer("wrong", true);

        // Giving up returns the 401 as the response code instead of throwing. There are two
        // events: the wrong answer, then the one that gives up.
        assertEquals(401, new HttpURLConnection(url("/digest/page")).getResponseCode());
        assertEquals(2, events);
    }

    @Test
    public void challengeWithoutRealmGivesNoAuthentication() throws IOException {
        // A challenge that names no realm, whether Basic or Digest, gives null.
        assertNull(authenticationManager.extractAuthentication(url("/basic/page"), null, "Basic"));
        assertNull(authenticationManager.extractAuthentication(url("/digest/page"), null, "Digest nonce=\"1\""));
    }

    @Test(timeout = 10000)
    public void removedRealmIsAskedForAgain() throws IOException {
        answer("wonderland", false);
        assertEquals("secret", HttpURLConnectionTest.get(url("/basic/page")));

        // After removal the realm is no longer known, so the second request asks the listener
        // again and events reaches 2.
        authenticationManager.removeAuthentication(REALM);

        assertEquals("secret", HttpURLConnectionTest.get(url("/basic/page")));
        assertEquals(2, events);
    }

    @Test(timeout = 10000)
    public void wrongPasswordThenGivingUpEndsOnThe401() throws IOException {
        answer("wrong", true);

        // Basic version of the give-up case: the wrong password is sent once, then the listener
        // gives up.
        HttpURLConnection connection = new HttpURLConnection(url("/basic/page"));

        assertEquals(401, connection.getResponseCode());
        assertEquals(2, events);
    }

    @Test(timeout = 10000)
    public void proxyChallengeIsAnsweredWithProxyAuthorization() throws IOException {
        answer("wonderland", false);
        // The only header line the test proxy accepts: Basic with Base64 of alice:wonderland.
        final String expected = "Proxy-Authorization: Basic " +
            java.util.Base64.getEncoder().encodeToString("alice:wonderland".getBytes());
        final ServerSocket proxySocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket socket = proxySocket.accept();
                        BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                        boolean authorized = false;
                        for (String line; (line = in.readLine()) != null && line.length() > 0; ) {
                            // |= keeps the flag true once the line is seen, whatever follows.
                            authorized |= line.equals(expected);
                        }
                        socket.getOutputStream().write((authorized ?
                            "HTTP/1.1 200 OK\r\nContent-Length: 7\r\nConnection: close\r\n\r\nproxied" :
                            "HTTP/1.1 407 Proxy Authentication Required\r\n" +
                            "Proxy-Authenticate: Basic realm=\"Proxy\"\r\n" +
                            "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                        socket.close();
                    }
                }
                catch (IOException closed) {
                }
            }
        }.start();
        try {
            // The test proxy's host and port go into the standard properties before the
            // ProxyManager is created; stop() clears them.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(proxySocket.getLocalPort()));
            HttpURLConnection.setGlobalProxyManager(new ProxyManager());

            assertEquals("proxied", HttpURLConnectionTest.get(url("/anything")));
        }
        finally {
            proxySocket.close();
        }
    }
}
