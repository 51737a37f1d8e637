package ice.util;

/** Numeric helpers missing from java.lang.Math. */
public final class Math
{
    private Math() { }

    /** Rounds to the given number of decimals, half up: round(0.25, 1) is 0.3. */
    public static double round(double value, int decimals)
    {
        double scale = java.lang.Math.pow(10, decimals);
        // Halves round toward positive infinity, so round(-0.25, 1) is -0.2.
        return java.lang.Math.floor(value * scale + 0.5) / scale;
    }
}
