/*
 * Serves /fresh, which may be cached for 60 seconds, and /modified, which has a fixed
 * Last-Modified and answers 304 to a matching If-Modified-Since. Connections use a global
 * CacheManager backed by a FileCache in a temporary directory. Both handlers record each request's
 * If-Modified-Since in requests, so tests can count server hits and see what revalidation sent.
 * Tests cover a fresh repeat, revalidation with a 304, a limit smaller than the reply, and
 * reloading the saved dictionary in a new FileCache.
 */
package ice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpCacheTest {

    private static final String LAST_MODIFIED = "Mon, 01 Jan 2024 00:00:00 GMT";

    private HttpServer server;

    private File directory;

    /** The If-Modified-Since header of each request, or "-". */
    private final Vector requests = new Vector();

    @Before
    public void start() throws IOException {
        directory = Files.createTempDirectory("filecache").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fresh", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                requests.addElement("-");
                // Makes the reply fresh for a minute, so a repeat within the test should not reach
                // the server.
                ex.getResponseHeaders().add("Cache-Control", "max-age=60");
                HttpURLConnectionTest.reply(ex, 200, "text/plain", "fresh body");
            }
        });
        server.createContext("/modified", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
                requests.addElement(since == null ? "-" : since);
                ex.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
                // A 304 with length -1 has no body, and close ends the exchange; the client must
                // use its cached copy.
                if (LAST_MODIFIED.equals(since)) {
                    ex.sendResponseHeaders(304, -1);
                    ex.close();
                }
                else {
                    HttpURLConnectionTest.reply(ex, 200, "text/plain", "first body");
                }
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // The global cache is reset first. The files are then deleted before the directory,
        // because File.delete does not remove a directory that still has entries.
        HttpURLConnection.setGlobalCacheManager(null);
        server.stop(0);
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
        directory.delete();
    }

    private URL url(String path) throws IOException {
        return new URL("http", "127.0.0.1", server.getAddress().getPort(), path);
    }

    /**
     * Makes one cache manager over a FileCache in the temporary directory, turns caching on, and
     * installs it globally. It returns the manager so a test can add more caches.
     */
    private CacheManager installCache(boolean alwaysRevalidate) throws IOException {
        CacheManagerSettings settings = new CacheManagerSettings();
        settings.setAlwaysRevalidate(alwaysRevalidate);
        CacheManager cacheManager = new CacheManager(settings);
        cacheManager.addCache(new FileCache(directory.getPath()));
        cacheManager.useCache(true);
        HttpURLConnection.setGlobalCacheManager(cacheManager);
        return cacheManager;
    }

    @Test
    public void freshRepeatIsServedByTheCache() throws IOException {
        installCache(false);

        assertEquals("fresh body", HttpURLConnectionTest.get(url("/fresh")));
        assertEquals("fresh body", HttpURLConnectionTest.get(url("/fresh")));

        // Only one request reached the server, so the second body came from the cache.
        assertEquals(1, requests.size());
    }

    @Test
    public void staleCopyIsRevalidatedAndA304GivesTheCachedBody() throws IOException {
        // With alwaysRevalidate, even a cached reply is checked with the server before use.
        installCache(true);

        assertEquals("first body", HttpURLConnectionTest.get(url("/modified")));
        HttpURLConnection connection = new HttpURLConnection(url("/modified"));
        assertEquals("first body", HttpURLConnectionTest.readAll(connection.getInputStream()));

        assertEquals(2, requests.size());
        // The second request sent the stored Last-Modified value as If-Modified-Since, which is
        // what made the server answer 304.
        assertEquals(LAST_MODIFIED, requests.elementAt(1));
    }

    @Test
    public void replyLargerThanTheFileCacheStillLoads() throws IOException {
        FileCache fileCache = new FileCache(directory.getPath());
        // A second FileCache on the same directory is added. Its limit of 1 is set after adding
        // and is smaller than the 10-byte body.
        installCache(false).addCache(fileCache);
        fileCache.setMaxSize(1);

        assertEquals("fresh body", HttpURLConnectionTest.get(url("/fresh")));
    }

    @Test
    public void dictionarySurvivesANewFileCache() throws IOException {
        // The save interval of 0 holds only while the cache is installed and the first request
        // runs; finally clears it even if the request fails.
        System.setProperty("ice.net.filecache.dictionarySaveInterval", "0");
        try {
            installCache(false);
            HttpURLConnectionTest.get(url("/fresh"));
        }
        finally {
            System.clearProperty("ice.net.filecache.dictionarySaveInterval");
        }
        assertTrue(new File(directory, "dictionary.ice").exists());

        // A new FileCache on the same directory is attached to a fresh CacheManager before its
        // dictionary is read.
        FileCache reopened = new FileCache(directory.getPath());
        new CacheManager().addCache(reopened);

        assertTrue(reopened.readDictionary());
        assertTrue(reopened.has(url("/fresh").toString()));
        // The stored bytes are decoded as ISO-8859-1, which maps each byte to one character of the
        // ASCII body.
        assertEquals("fresh body",
                     new String(reopened.get(url("/fresh").toString()).getdata(), "ISO-8859-1"));
    }
}
