package ice.util;

import java.util.StringTokenizer;

/**
 * A Java version such as "1.4.2_05" or "17.0.9", split into its numeric parts. There are always at
 * least three parts (major, minor, release); missing ones are 0.
 */
public class JavaVersion
{
    /**
     * Read once, when the class loads.
     */
    public static final boolean IS_MAC_OS =
        Defs.sysProperty("os.name", "").toLowerCase().startsWith("mac");

    /**
     * Set lazily by getVMVersion under the class lock.
     */
    private static JavaVersion vmVersion;

    private final String version;
    private final int[] parts;

    private JavaVersion(String version, int[] parts)
    {
        this.version = version;
        this.parts = parts;
    }

    /**
     * Parses a version whose parts are separated by '.' or '_'.
     * @throws NumberFormatException if a part is not a number
     */
    public static JavaVersion getVersion(String version) throws NumberFormatException
    {
        // Empty fields are skipped, so "1..4_" gives 1.4.0. A null version throws
        // NullPointerException.
        StringTokenizer st = new StringTokenizer(version.trim(), "._");
        int n = st.countTokens();
        if (n == 0) throw new NumberFormatException("Empty version: " + version);
        // Padded to at least three parts, so "17" gives 17.0.0.
        int[] parts = new int[n < 3 ? 3 : n];
        for (int i = 0; i != n; ++i) {
            parts[i] = Integer.parseInt(st.nextToken());
        }
        return new JavaVersion(version, parts);
    }

    /** The version of the running VM, from java.version without suffixes such as "-ea". */
    public static synchronized JavaVersion getVMVersion()
    {
        if (vmVersion == null) {
            String v = Defs.sysProperty("java.version", "1.1");
            int end = 0;
            // Keeps the leading run of digits, '.' and '_', so "17.0.9-ea" gives "17.0.9".
            while (end < v.length()
                   && (Character.isDigit(v.charAt(end)) || v.charAt(end) == '.' || v.charAt(end) == '_'))
                ++end;
            try {
                vmVersion = getVersion(v.substring(0, end));
            } catch (NumberFormatException ex) {
                // Reached when the cut is empty or not a number. A failure here propagates.
                vmVersion = getVersion(Defs.sysProperty("java.specification.version", "1.1"));
            }
        }
        return vmVersion;
    }

    public int[] getParts()
    {
        // Returns a copy, so callers cannot change this version.
        return parts.clone();
    }

    /** Compares the first n parts, part by part. */
    int compareParts(JavaVersion other, int n)
    {
        for (int i = 0; i != n; ++i) {
            // Parts past the end count as 0.
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) return a < b ? -1 : 1;
        }
        return 0;
    }

    private static boolean vmAtLeast(int major, int minor)
    {
        // Only major and minor are compared: 1.4.2 passes the 1.4 test, and 17 counts as 17.0 and
        // passes all of them.
        return getVMVersion().compareParts(new JavaVersion(null, new int[] {major, minor, 0}), 2) >= 0;
    }

    public static boolean isV12orGreater() { return vmAtLeast(1, 2); }
    public static boolean isV13orGreater() { return vmAtLeast(1, 3); }
    public static boolean isV14orGreater() { return vmAtLeast(1, 4); }
    public static boolean isV15orGreater() { return vmAtLeast(1, 5); }

    public String toString()
    {
        // The text as given, untrimmed. It is null for the versions built in vmAtLeast.
        return version;
    }
}
