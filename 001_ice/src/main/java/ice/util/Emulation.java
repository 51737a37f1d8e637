package ice.util;

import java.util.Locale;

/**
 * The browser the engine presents itself as: the navigator strings and the HTTP User-Agent.
 * The System property <code>ice.util.emulation</code> picks the mode: "mozilla" (the default) or
 * "ie", which also switches the html4 pilot to its MSIE behaviour.
 */
public final class Emulation
{
    private static final String MOZILLA = "mozilla";
    private static final String IE = "ie";

    private Emulation() { }

    public static String getEmulationMode()
    {
        // An unset property, or any value other than "ie" in any case, selects Mozilla mode.
        return IE.equalsIgnoreCase(Defs.sysProperty("ice.util.emulation", MOZILLA)) ? IE : MOZILLA;
    }

    private static boolean ie()
    {
        // The == test holds because getEmulationMode only returns one of the two constants.
        return getEmulationMode() == IE;
    }

    private static String osName()
    {
        return Defs.sysProperty("os.name", "");
    }

    private static String arch()
    {
        String arch = Defs.sysProperty("os.arch", "");
        // amd64 is reported as x86_64 in the platform strings.
        return arch.equals("amd64") ? "x86_64" : arch;
    }

    private static boolean isWindows() { return osName().startsWith("Windows"); }

    private static boolean isMac() { return osName().startsWith("Mac"); }

    /** Window system token as in Mozilla's User-Agent. */
    private static String windowing()
    {
        return isWindows() ? "Windows" : isMac() ? "Macintosh" : "X11";
    }

    /** Operating system and CPU token as in Mozilla's User-Agent. */
    private static String oscpu()
    {
        // Off Windows and Mac, the OS name and arch are used, trimmed in case either is empty, for
        // example "Linux x86_64".
        return isWindows() ? "Windows NT" : isMac() ? "Mac OS X" : (osName() + " " + arch()).trim();
    }

    public static String getEmulatedAppCodeName()
    {
        return "Mozilla";
    }

    public static String getEmulatedAppName()
    {
        return ie() ? "Microsoft Internet Explorer" : "Netscape";
    }

    public static String getEmulatedAppVersion()
    {
        if (ie()) {
            // On Windows, IE mode always claims Windows NT 5.1.
            return "4.0 (compatible; MSIE 6.0; " + (isWindows() ? "Windows NT 5.1" : oscpu()) + ")";
        }
        return "5.0 (" + windowing() + ")";
    }

    public static String getEmulatedPlatform()
    {
        return isWindows() ? "Win32" : isMac() ? "MacPPC" : (osName() + " " + arch()).trim();
    }

    public static String getEmulatedUserAgent()
    {
        if (ie()) {
            // For example "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)".
            return "Mozilla/" + getEmulatedAppVersion();
        }
        // The language comes from the default locale: "en-US", or just "en" with no country.
        // Example result: "Mozilla/5.0 (X11; U; Linux x86_64; en-US)".
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage()
                      + (locale.getCountry().length() > 0 ? "-" + locale.getCountry() : "");
        return "Mozilla/5.0 (" + windowing() + "; U; " + oscpu() + "; " + lang + ")";
    }
}
