/*
 * Runs a local JDK HTTP server: /set sends four Set-Cookie headers, and /show echoes the request's
 * Cookie header, or "-" when none was sent. A CookieManager is installed as the global one. The
 * tests check which cookies come back by path, domain, expiry and query, how same-name cookies
 * from a host and its parent domain are both kept, how a cookie added through the string-URL
 * CookieSet reaches requests, and what survives serialization.
 */
package ice.net;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CookieManagerTest {

    private HttpServer server;

    private CookieManager cookieManager = new CookieManager();

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/set", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // session has no expiry. kept lives 3600 seconds. admin is limited to /admin. gone
                // expires in the past. So only session and kept fit a later request to /show.
                ex.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
                ex.getResponseHeaders().add("Set-Cookie", "kept=1; Path=/; Max-Age=3600");
                ex.getResponseHeaders().add("Set-Cookie", "admin=2; Path=/admin");
                ex.getResponseHeaders().add("Set-Cookie", "gone=3; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
                HttpURLConnectionTest.reply(ex, 200, "text/plain", "set");
            }
        });
        server.createContext("/show", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                HttpURLConnectionTest.reply(ex, 200, "text/plain", cookie == null ? "-" : cookie);
            }
        });
        server.start();
        // Global for all connections; stop() resets it to null so other tests start without
        // cookies.
        HttpURLConnection.setGlobalCookieManager(cookieManager);
    }

    @After
    public void stop() {
        HttpURLConnection.setGlobalCookieManager(null);
        server.stop(0);
    }

    private URL url(String path) throws IOException {
        return new URL("http", "127.0.0.1", server.getAddress().getPort(), path);
    }

    @Test
    public void setCookieComesBackButNotOnOtherPathsOrDomainsOrExpired() throws IOException {
        // Set for another host, so it must not be sent to 127.0.0.1.
        cookieManager.addCookie(Cookie.parseFromString(new URL("http://other.example/"), "other=4"));

        HttpURLConnectionTest.get(url("/set"));

        // Expects the two cookies in the order the server set them, joined by "; ".
        assertEquals("session=abc; kept=1", HttpURLConnectionTest.get(url("/show")));
    }

    @Test
    public void pathCookieComesBackWithAQuery() throws IOException {
        // The path /show still matches when the request adds the query ?x=1.
        cookieManager.addCookie(Cookie.parseFromString(url("/show"), "q=1; Path=/show"));

        assertEquals("q=1", HttpURLConnectionTest.get(url("/show?x=1")));
    }

    @Test
    public void cookieOfAParentDomainKeepsTheSubdomainsOwn() throws IOException {
        cookieManager.addCookie(Cookie.parseFromString(new URL("http://www.example.test/"), "id=1"));
        cookieManager.addCookie(Cookie.parseFromString(new URL("http://example.test/"), "id=2"));

        // Both values are kept though they share a name; the host's own cookie comes first, then
        // the parent domain's.
        assertEquals("id=1; id=2", cookieManager.getCookieStr(new URL("http://www.example.test/")));
    }

    @Test
    public void documentCookieReachesTheJar() throws IOException {
        // The CookieSet from getInstance takes string URLs. A cookie added there is sent by a
        // connection while the global manager is installed, and it reads back through the same
        // set.
        ice.util.net.CookieSet cookieSet = ice.util.net.CookieManager.getInstance();
        cookieSet.addCookie(url("/").toString(), "fromScript=yes");

        assertEquals("fromScript=yes", HttpURLConnectionTest.get(url("/show")));
        assertEquals("fromScript=yes", cookieSet.getCookieStr(url("/show").toString()));
    }

    @Test
    public void persistentCookiesSurviveWriteAndRead() throws Exception {
        // After /set the jar holds session and kept. After writing and reading into a new manager,
        // only kept=1, the one with Max-Age, comes back.
        HttpURLConnectionTest.get(url("/set"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        cookieManager.writeCookies(out);
        out.close();

        CookieManager restored = new CookieManager();
        restored.readCookies(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals("kept=1", restored.getCookieStr(url("/show")));
    }
}
