package ice.util.security.jdk11;

import ice.util.io.IOKit;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Entries of the JAR files on URLClassLoader_jdk11 search paths, read once and shared by every
 * loader (the job pjava12.JarCache_pjava12 does for its loader).
 */
final class JarCache_jdk11
{
    static final JarCache_jdk11 instance = new JarCache_jdk11();

    /** JARs read completely; key and value are the URL string. */
    private final Hashtable jars = new Hashtable();
    /** Maps "jar:<codeBase>!/<name>" to the entry bytes. */
    private final Hashtable entries = new Hashtable();

    private JarCache_jdk11() { }

    /** Reads every entry of the JAR. An unreadable JAR is skipped and tried again next time. */
    synchronized void addJarFile(URL url)
    {
        // The whole JAR is read under the lock, so other loaders wait for it.
        String codeBase = url.toString();
        if (jars.get(codeBase) != null) return;
        InputStream in = null;
        try {
            in = url.openStream();
            ZipInputStream zip = new ZipInputStream(in);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // readAll stops at the end of the current entry, where ZipInputStream returns -1.
                entries.put(key(codeBase, entry.getName()), IOKit.readAll(zip));
            }
            // Marked only after the last entry, so a JAR that fails part way is read again next
            // time; the entries read before the failure stay and are overwritten then.
            jars.put(codeBase, codeBase);
        } catch (IOException ex) {
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ex) { }
        }
    }

    /** Returns the bytes of the entry name in the JAR at codeBase, or null. */
    synchronized byte[] getJarData(String codeBase, String name)
    {
        return (byte[]) entries.get(key(codeBase, name));
    }

    private static String key(String codeBase, String name)
    {
        return "jar:" + codeBase + "!/" + name;
    }
}
