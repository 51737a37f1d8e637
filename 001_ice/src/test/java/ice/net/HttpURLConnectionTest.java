/*
 * Checks the ice.net HTTP client against a JDK HttpServer on a loopback port that the OS picks,
 * started fresh before each test and stopped after it. Each context answers one path with a fixed
 * status, headers and body, and the tests compare what HttpURLConnection returns for bodies,
 * headers, redirects, Refresh headers, connection reuse and error statuses.
 * ChunkDecoderInputStream is also driven directly, over hand-built buffers and a network stream
 * that is either empty or always fails. Two tests run their own ServerSocket thread to send
 * replies HttpServer cannot produce: a connection closed after one reply, and a head whose last
 * line break is split across two writes.
 */
package ice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpURLConnectionTest {

    private HttpServer server;

    /**
     * Remote port of each /hello request, added on the server's threads and read by the test;
     * Vector is synchronized. Two requests with equal ports came over the same client socket.
     */
    private final Vector clientPorts = new Vector();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS choose a free port, which url() reads back from getAddress; a backlog
        // of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // Recorded before reply is called, so the port is already stored by the time the
                // client can read the body.
                clientPorts.addElement(new Integer(ex.getRemoteAddress().getPort()));
                reply(ex, 200, "text/plain", "hello");
            }
        });
        server.createContext("/echo", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // Echoing the method together with the body lets one assertion check both that
                // output turned the request into a POST and that the body arrived whole.
                reply(ex, 200, "text/plain", ex.getRequestMethod() + " " + readAll(ex.getRequestBody()));
            }
        });
        server.createContext("/chunked", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // A response length of 0 makes HttpServer send the body with chunked transfer
                // encoding; the flush between the writes pushes the first part out on its own.
                ex.sendResponseHeaders(200, 0);
                OutputStream out = ex.getResponseBody();
                out.write("first part, ".getBytes());
                out.flush();
                out.write("second part".getBytes());
                ex.close();
            }
        });
        server.createContext("/moved", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // The Location is relative, so the client must resolve it against the request URL;
                // redirectIsFollowedUnlessTurnedOff expects the result to be url("/hello").
                ex.getResponseHeaders().add("Location", "/hello");
                reply(ex, 302, "text/plain", "moved");
            }
        });
        server.createContext("/refresh0", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // A Refresh delay of 0 is expected to be followed, so get() on /refresh0 returns
                // the /hello body.
                ex.getResponseHeaders().add("Refresh", "0; URL=/hello");
                reply(ex, 200, "text/html", "old");
            }
        });
        server.createContext("/refresh5", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // The same Refresh header with a delay of 5 is expected not to be followed, so the
                // client keeps this page's "old" body.
                ex.getResponseHeaders().add("Refresh", "5; URL=/hello");
                reply(ex, 200, "text/html", "old");
            }
        });
        server.createContext("/forbidden", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, 403, "text/html", "no");
            }
        });
        server.createContext("/missing", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // Served as text/plain because forbiddenAndNotFound expects a 404 that is not HTML
                // to throw URLNotFoundException.
                reply(ex, 404, "text/plain", "not here");
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    private URL url(String path) throws IOException {
        return new URL("http", "127.0.0.1", server.getAddress().getPort(), path);
    }

    static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        // ISO-8859-1 turns each character into one byte, so bytes.length is the exact
        // Content-Length, and readAll decodes the body with the same charset.
        byte[] bytes = body.getBytes("ISO-8859-1");
        ex.getResponseHeaders().add("Content-Type", type);
        // Passing the exact length makes the reply carry Content-Length rather than chunked
        // encoding, unlike the /chunked handler.
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        // Copies in blocks of up to 1024 bytes until read returns -1; a body with no bytes gives
        // the empty string.
        for (int n; (n = in.read(b)) != -1; ) {
            out.write(b, 0, n);
        }
        return out.toString("ISO-8859-1");
    }

    static String get(URL url) throws IOException {
        // Constructs the connection directly and does not go through URL.openConnection or any
        // installed stream handler.
        HttpURLConnection connection = new HttpURLConnection(url);
        return readAll(connection.getInputStream());
    }

    /**
     * The handler is handed to the URL rather than installed with URL.setURLStreamHandlerFactory,
     * which can be done once per JVM and would reach every later test.
     */
    @Test
    public void getThroughTheStreamHandlerFactory() throws IOException {
        URLStreamHandler handler = new ice.util.net.URLStreamHandlerFactory().createURLStreamHandler("http");
        assertTrue(handler instanceof HttpURLStreamHandler);

        // The three-argument constructor with a null context ties this handler to this one URL, so
        // the result of openConnection shows what the factory's handler creates.
        URLConnection connection = new URL(null, url("/hello").toString(), handler).openConnection();

        assertTrue(connection instanceof HttpURLConnection);
        assertEquals("hello", readAll(connection.getInputStream()));
    }

    @Test
    public void postBodyArrives() throws IOException {
        HttpURLConnection connection = new HttpURLConnection(url("/echo"));
        // Enabling output is what changes the method: the echo reply is expected to begin with
        // "POST".
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write("a=1&b=2".getBytes());

        assertEquals("POST a=1&b=2", readAll(connection.getInputStream()));
    }

    @Test
    public void chunkedReplyIsDecoded() throws IOException {
        HttpURLConnection connection = new HttpURLConnection(url("/chunked"));

        assertEquals("first part, second part", readAll(connection.getInputStream()));
        // After decoding, the connection still reports the Transfer-Encoding header exactly as the
        // server sent it.
        assertEquals("chunked", connection.getHeaderField("Transfer-Encoding"));
    }

    @Test
    public void headerCountFetchesTheResponse() throws IOException {
        HttpURLConnection connection = new HttpURLConnection(url("/hello"));
        // No stream has been requested yet, so the count is only above 1, with a key at the last
        // index, if this call itself fetched the response.
        int count = connection.getHeaderCount();

        assertTrue(count > 1);
        assertNotNull(connection.getHeaderFieldKey(count - 1));
    }

    @Test
    public void chunkExtensionDoesNotEndTheBody() throws IOException {
        // Chunk size 5 is followed by the extension ";note=x", which the decoder must skip; then
        // come a 6-byte chunk " world", the 0 chunk that ends the body, and the empty trailer
        // line.
        byte[] reply = "5;note=x\r\nhello\r\n6\r\n world\r\n0\r\n\r\n".getBytes("ISO-8859-1");
        Vector buffers = new Vector();
        buffers.addElement(reply);
        // The whole reply is already buffered (offset 0, length reply.length); the empty stream
        // behind it only gives end of stream if the decoder reads past the buffer.
        ChunkDecoderInputStream decoder = new ChunkDecoderInputStream(buffers, 0, reply.length,
            new ByteArrayInputStream(new byte[0]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[100];
        for (int n; (n = decoder.read(b, 0, b.length)) != -1; ) {
            out.write(b, 0, n);
        }

        assertEquals("hello world", out.toString("ISO-8859-1"));
    }

    @Test
    public void readErrorInsideAChunkIsNotTheEndOfTheBody() throws IOException {
        // The chunk header promises 5 bytes but only "ab" is buffered, so the decoder has to go to
        // the network for the remaining 3.
        byte[] reply = "5\r\nab".getBytes("ISO-8859-1");
        assertReadErrorIsThrown(reply, reply.length);
    }

    @Test
    public void readErrorBeforeAChunkIsNotTheEndOfTheBody() throws IOException {
        // With a buffered length of 0, nothing of the ten bytes is used, so the first read of a
        // chunk size already hits the network.
        assertReadErrorIsThrown(new byte[10], 0);
    }

    /** Decodes the buffered bytes, then a network read that fails; the failure must reach the caller. */
    private static void assertReadErrorIsThrown(byte[] buffered, int length) {
        Vector buffers = new Vector();
        buffers.addElement(buffered);
        ChunkDecoderInputStream decoder = new ChunkDecoderInputStream(buffers, 0, length,
            new InputStream() {
                // Every read fails with the message "reset", which lets the catch below tell this
                // failure apart from any other IOException.
                public int read() throws IOException { throw new IOException("reset"); }
            });
        try {
            decoder.read(new byte[100], 0, 100);
            // Reached when read returns normally, for example with -1, which would mean the
            // failure was taken for the end of the body.
            fail("a failed read ended the body");
        } catch (IOException expected) {
            assertEquals("reset", expected.getMessage());
        }
    }

    @Test
    public void redirectIsFollowedUnlessTurnedOff() throws IOException {
        HttpURLConnection connection = new HttpURLConnection(url("/moved"));
        assertEquals("hello", readAll(connection.getInputStream()));
        // After following the redirect, getURL reports the target URL and not the one the
        // connection was created with.
        assertEquals(url("/hello"), connection.getURL());

        connection = new HttpURLConnection(url("/moved"));
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        // With redirects off, the connection returns the 302 itself, and its own "moved" body can
        // still be read.
        assertEquals("moved", readAll(connection.getInputStream()));
    }

    @Test
    public void immediateRefreshIsFollowedAndALaterOneIsNot() throws IOException {
        assertEquals("hello", get(url("/refresh0")));
        assertEquals("old", get(url("/refresh5")));
    }

    @Test
    public void twoRequestsShareOneConnection() throws IOException {
        assertEquals("hello", get(url("/hello")));
        assertEquals("hello", get(url("/hello")));

        assertEquals(2, clientPorts.size());
        // Equal client ports show the second request went over the first request's socket, which
        // the pool kept open.
        assertEquals(clientPorts.elementAt(0), clientPorts.elementAt(1));
    }

    @Test
    public void forbiddenAndNotFound() throws IOException {
        try {
            get(url("/forbidden"));
            fail("403 must throw");
        }
        catch (ForbiddenException expected) {
        }
        try {
            get(url("/missing"));
            fail("404 without HTML must throw");
        }
        catch (URLNotFoundException expected) {
        }
    }

    @Test
    public void headerOfARefusedConnectionIsNullAndTheErrorIsKept() throws IOException {
        // Bound only long enough to reserve a free port; closing it before the first request
        // leaves nothing listening, so the connect is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        HttpURLConnection connection = new HttpURLConnection(
            new URL("http", "127.0.0.1", closed.getLocalPort(), "/"));
        closed.close();

        // Reading a header after the failed connect gives null instead of throwing; the test then
        // expects getInputStream to throw an IOException.
        assertEquals(null, connection.getHeaderField(0));
        try {
            connection.getInputStream();
            fail("a refused connection must throw");
        }
        catch (IOException expected) {
        }
    }

    /**
     * The server closes every connection after one reply, without saying so; the second request
     * finds its pooled connection closed and is sent again on a new one.
     */
    @Test
    public void brokenKeptAliveConnectionIsRetried() throws Exception {
        // A hand-written server is needed to answer with HTTP/1.1 and no Connection header, so the
        // reply looks reusable, and then close the socket anyway.
        final ServerSocket serverSocket = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        // A one-element array, because the anonymous thread cannot assign a local variable; the
        // test reads it after the second request.
        final int[] accepted = new int[1];
        Thread thread = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket socket = serverSocket.accept();
                        accepted[0]++;
                        InputStream in = socket.getInputStream();
                        // read the request head up to the empty line
                        for (int state = 0, c; state < 4 && (c = in.read()) != -1; ) {
                            state = (c == '\r' || c == '\n') ? state + 1 : 0;
                        }
                        socket.getOutputStream().write(
                            "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                        socket.close();
                    }
                }
                catch (IOException closed) {
                }
            }
        };
        thread.start();
        try {
            URL url = new URL("http", "127.0.0.1", serverSocket.getLocalPort(), "/");
            assertEquals("ok", get(url));
            // Gives the server time to close the first socket, so the pooled connection is already
            // dead when the second request is written on it.
            Thread.sleep(100);
            assertEquals("ok", get(url));
            // The second accept shows the failed request was sent again over a new connection and
            // not reported as an error.
            assertEquals(2, accepted[0]);
        }
        finally {
            serverSocket.close();
        }
    }

    /**
     * The empty line ending the head comes in two reads, its CR in the first and its LF in the
     * second; on a single connection (BasicConnection) and on a kept-alive one (PersistentConnection).
     */
    @Test
    public void headEndSplitAfterItsCarriageReturn() throws Exception {
        final ServerSocket serverSocket = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket socket = serverSocket.accept();
                        InputStream in = socket.getInputStream();
                        for (int state = 0, c; state < 4 && (c = in.read()) != -1; ) {
                            state = (c == '\r' || c == '\n') ? state + 1 : 0;
                        }
                        OutputStream out = socket.getOutputStream();
                        // The head ends with a lone CR; its LF comes only in the second write,
                        // after the pause.
                        out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r".getBytes());
                        out.flush();
                        // The 200 ms pause makes the client's first read likely to stop right
                        // after the CR.
                        Thread.sleep(200);
                        out.write("\nok".getBytes());
                        socket.close();
                    }
                }
                catch (Exception closed) {
                }
            }
        }.start();
        // The manager is global and shared by every connection, so the current setting is saved
        // here and restored in the finally block for later tests.
        ConnectionManager manager = HttpURLConnection.getGlobalConnectionManager();
        boolean persistent = manager.arePersistentConnectionsEnabled();
        try {
            URL url = new URL("http", "127.0.0.1", serverSocket.getLocalPort(), "/");
            // Off here, so the first request goes over a BasicConnection; turned on below, the
            // second goes over a PersistentConnection.
            manager.setPersistentConnectionsEnabled(false);
            assertEquals("ok", get(url));
            manager.setPersistentConnectionsEnabled(true);
            assertEquals("ok", get(url));
        }
        finally {
            manager.setPersistentConnectionsEnabled(persistent);
            serverSocket.close();
        }
    }
}
