package ice.util;

import java.util.Comparator;

/** Orders JavaVersions by their major, minor and release parts, so 1.4.2_05 equals 1.4.2. */
public class MajorMinorReleaseVersionComparator implements Comparator
{
    public int compare(Object a, Object b)
    {
        // Parts past the third, such as 05 in 1.4.2_05, are ignored.
        return ((JavaVersion) a).compareParts((JavaVersion) b, 3);
    }
}
