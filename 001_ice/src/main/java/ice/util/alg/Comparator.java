package ice.util.alg;

/** Key equality and hashing for HashArray. */
public interface Comparator
{
    boolean equals(Object a, Object b);

    /**
     * Keys that equals treats as equal must get the same hash code.
     */
    int hashCode(Object key);
}
