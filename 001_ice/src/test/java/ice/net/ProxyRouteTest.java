/*
 * Runs a local server that answers "from server" and, on another loopback port, a minimal proxy
 * that answers every request "from proxy" and records its request line. The tests check three
 * routes: through the proxy named in the http.proxy properties, direct for a host listed in
 * http.nonProxyHosts, and a PAC script whose first proxy is a closed port, after which the
 * connection goes direct.
 */
package ice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ice.net.pac.PacManager;
import ice.net.proxy.ProxyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ProxyRouteTest {

    private HttpServer server;

    private ServerSocket proxySocket;

    /** The request line the test proxy saw last. */
    private volatile String proxiedRequestLine;

    @Before
    public void startServerAndProxy() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                HttpURLConnectionTest.reply(ex, 200, "text/plain", "from server");
            }
        });
        server.start();

        // answers every request itself, as a proxy with the page in its cache would
        proxySocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket socket = proxySocket.accept();
                        BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                        proxiedRequestLine = in.readLine();
                        // Skips the remaining header lines up to the blank line before answering.
                        while (in.readLine().length() > 0) {
                        }
                        // Content-Length 10 is the length of "from proxy", and Connection: close
                        // ends the reply there.
                        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\n" +
                            "Content-Length: 10\r\nConnection: close\r\n\r\nfrom proxy").getBytes());
                        socket.close();
                    }
                }
                catch (IOException closed) {
                }
            }
        }.start();
    }

    @After
    public void stop() throws IOException {
        HttpURLConnection.setGlobalProxyManager(null);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        server.stop(0);
        // Closing the socket makes accept throw, which ends the proxy thread.
        proxySocket.close();
    }

    private URL serverUrl() throws IOException {
        return new URL("http", "127.0.0.1", server.getAddress().getPort(), "/page");
    }

    /**
     * Sets the properties first, then makes the ProxyManager and installs it globally; stop()
     * undoes all three.
     */
    private void installProxyManager() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxySocket.getLocalPort()));
        HttpURLConnection.setGlobalProxyManager(new ProxyManager());
    }

    @Test
    public void getThroughTheProxy() throws IOException {
        installProxyManager();

        HttpURLConnection connection = new HttpURLConnection(serverUrl());

        assertEquals("from proxy", HttpURLConnectionTest.readAll(connection.getInputStream()));
        assertTrue(connection.usingProxy());
        // Through a proxy the request line carries the full URL, not just the path.
        assertEquals("GET " + serverUrl() + " HTTP/1.1", proxiedRequestLine);
    }

    @Test
    public void nonProxyHostGoesDirect() throws IOException {
        // Set before installProxyManager, so it is in place when the ProxyManager is made.
        System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1");
        installProxyManager();

        HttpURLConnection connection = new HttpURLConnection(serverUrl());

        assertEquals("from server", HttpURLConnectionTest.readAll(connection.getInputStream()));
        assertEquals(null, proxiedRequestLine);
    }

    @Test
    public void pacRoutesAreTriedInTurn() throws IOException {
        // Binding and then closing a socket gives a port that most likely has no listener, to
        // stand in for a dead proxy.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closedPort = closed.getLocalPort();
        closed.close();
        PacManager pac = new PacManager("function FindProxyForURL(url, host) {\n" +
            "  if (isPlainHostName(host) || !shExpMatch(url, 'http://127.0.0.1:*')) return 'DIRECT';\n" +
            "  return 'PROXY 127.0.0.1:" + closedPort + "; DIRECT'; }");
        HttpURLConnectionSettings settings = new HttpURLConnectionSettings();
        // The resolver is passed through this connection's settings, not installed globally.
        settings.setProxyResolver(pac);

        HttpURLConnection connection = new HttpURLConnection(serverUrl(), settings);

        assertEquals("from server", HttpURLConnectionTest.readAll(connection.getInputStream()));
        // A request line that starts with just the path shows the request went direct after the
        // proxy failed.
        assertTrue(connection.getRequest().getMessage().startsWith("GET /page HTTP/1.1\r\n"));
    }
}
