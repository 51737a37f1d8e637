package ice.util.security.pjava12;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Cache of the entries of JAR files, implemented as a Singleton.
 */
class JarCache_pjava12
{
    /**
     * Created eagerly, so every class loader shares one cache.
     */
    private static JarCache_pjava12 instance = new JarCache_pjava12();

    /**
     * Holds the JARs already read; the key and value are the same URL.
     */
    private Hashtable jarUrls = new Hashtable();
    /**
     * Maps full "jar:<url>!/<entry>" strings to the entry bytes.
     */
    private Hashtable entries = new Hashtable();

    /* Returns a single instance of the class. */
    static JarCache_pjava12 getInstance() { return instance; }

    synchronized void clear()
    {
        jarUrls.clear();
        entries.clear();
    }

    /** @param url Location of a JAR file. */
    synchronized void addJarFile(URL url)
    {
        // Each JAR is read only once, until clear() is called.
        if (jarUrls.get(url) != null) {
            // already loaded, no reload
            return;
        }

        java.io.InputStream in = null;
        BufferedInputStream bin = null;
        try {
            in = url.openConnection().getInputStream();
            bin = new BufferedInputStream(in);
        }
        catch (Exception ex) {
            // An unreachable JAR is skipped silently and not recorded, so a later call will try
            // again.
            return;
        }

        ZipInputStream zipIn = null;
        try {
            zipIn = new ZipInputStream(bin);
            ZipEntry entry = null;

            final int BUFLEN = 1024;
            byte[] buf = new byte[BUFLEN];
            int rd = 0;
            while ((entry = zipIn.getNextEntry()) != null) {
                String entryName = entry.getName();
                // This key must match the string built by the loader, e.g. "jar:" + jarUrl + "!/"
                // + "a/B.class".
                String entryUrl = "jar:"+url.toString()+"!/"+entryName;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                while ((rd = zipIn.read(buf)) >= 0) {
                    out.write(buf, 0, rd);
                }
                byte[] entryData = out.toByteArray();
                entries.put(entryUrl, entryData);
            }
            // Recorded only after the whole archive has been read; on an error, entries read so
            // far stay cached.
            jarUrls.put(url, url);
        }
        catch (IOException ioex)          { }
        catch (Throwable thr)             { }
        finally {
            try {
                if (zipIn != null) zipIn.close();
            }
            catch (Exception ex) { }
        }
    }

    /** Returns array of raw bytes corresponding to a resource, or null. */
    synchronized byte[] getResource(URL url)
    {
        return (byte[])(entries.get(url.toString()));
    }

    /** Returns array of raw bytes corresponding to a resource, or null. */
    synchronized byte[] getResource(String url)
    {
        return (byte[])(entries.get(url));
    }

}
