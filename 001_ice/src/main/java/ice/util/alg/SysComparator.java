package ice.util.alg;

/** Compares keys by identity and hashes them with System.identityHashCode. */
public final class SysComparator implements Comparator
{
    public static final SysComparator instance = new SysComparator();

    private SysComparator() { }

    public boolean equals(Object a, Object b)
    {
        // Equal strings that are different objects count as different keys.
        return a == b;
    }

    public int hashCode(Object key)
    {
        return System.identityHashCode(key);
    }
}
