package ice.util.alg;

/**
 * Compares String keys ignoring the case of ASCII letters only, as HTTP header names are compared;
 * other characters must match exactly.
 */
public final class IgnoreAsciiCaseComparator implements Comparator
{
    public static final IgnoreAsciiCaseComparator instance = new IgnoreAsciiCaseComparator();

    private IgnoreAsciiCaseComparator() { }

    private static char lower(char c)
    {
        // Only A-Z fold, so non-ASCII letters such as 'Ä' keep their case.
        return ('A' <= c && c <= 'Z') ? (char) (c + ('a' - 'A')) : c;
    }

    public boolean equals(Object a, Object b)
    {
        // Keys must be non-null Strings. Anything else throws ClassCastException or
        // NullPointerException.
        String s1 = (String) a, s2 = (String) b;
        int n = s1.length();
        if (n != s2.length()) return false;
        for (int i = 0; i != n; ++i) {
            if (lower(s1.charAt(i)) != lower(s2.charAt(i))) return false;
        }
        return true;
    }

    public int hashCode(Object key)
    {
        String s = (String) key;
        int h = 0;
        for (int i = 0, n = s.length(); i != n; ++i) {
            // Hashes the folded chars, so "Content-Type" and "content-type" hash alike, as equals
            // requires.
            h = 31 * h + lower(s.charAt(i));
        }
        return h;
    }
}
