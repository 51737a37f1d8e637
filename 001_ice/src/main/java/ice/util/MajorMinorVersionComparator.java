package ice.util;

import java.util.Comparator;

/** Orders JavaVersions by their major and minor parts only, so 1.4.2 equals 1.4.0. */
public class MajorMinorVersionComparator implements Comparator
{
    public int compare(Object a, Object b)
    {
        // Parts past the second are ignored, and missing parts count as 0.
        return ((JavaVersion) a).compareParts((JavaVersion) b, 2);
    }
}
