/*
 * Holds global configuration in static fields: the license key, product version strings, file
 * extensions, default TCP ports and debug switches. Some fields are final and some are assignable
 * at run time, several of them package-private. setTimeZone and getTimeZone pass through to
 * ZoneTime's default time zone and upper-case the name.
 */
package syteto.proxysniffer;

import syteto.keymanager.common.Key;
import syteto.utils.ZoneTime;

public class ProxySnifferSettings
{

    /**
     * Null until assigned elsewhere; ProxySnifferLicense.setKeyInfo reads it and exits the program
     * if it is still null.
     */
    public static Key key = null;

    public static boolean autoUpdatePossible = false;
    
    public static final String PROXY_SNIFFER_JAR                        = "prxsniff.jar";
    public static final String PROXY_SNIFFER_VERSION                    = "V4.1-C";
    public static final String PROXY_SNIFFER_DATE                       = "March 5, 2008";

    public static final boolean UNOFFICIAL_VERSION = false;

    public static final String PROXY_SNIFFER_LOG_FILE_EXTENSION = ".log";
    public static final String PROXY_SNIFFER_DUMP_FILE_EXTENSION = ".prxdat";
    public static final String PROXY_SNIFFER_SCANNER_FILE_EXTENSION  = ".prxscn";
    public static final String PROXY_SNIFFER_RESULT_FILE_EXTENSION = ".prxres";

    public static int MAX_URL_CALLS_PER_SUBPAGE = 20;


    public static int adminServerPort              =  7998;
    static int proxyServerPort               =  7999;
    static int proxySocksServerPort          =  7997;

    /** The address the proxy and admin sockets bind; null binds all interfaces. */
    static java.net.InetAddress bindAddress = null;


    static int proxySSLSeverPortStartRange = 15000;

    public static final int webAdminHttpPort             =  7990;


    public static final int testRemoteDefaultPort        =  7991;

    public static final int execAgentPort                =  7993;
    
    /**
     * Start and end values of a port range for load-test use by the exec agent.
     */
    public static final int execAgentLoadTestStartRange = 40001;
    public static final int execAgentLoadTestEndRange  = 43999 ;

    public static String jobControllerHost = "127.0.0.1";

    public static int jobControllerPort = 7995;

    public static final int dataCollectorDefaultPort     = 39001;


    /**
     * An apostrophe character by default; assignable at run time.
     */
    public static char  defaultNumberGroupingSeparator   = '\'';

    public static boolean debugLog         = false;
    public static boolean debugContent     = false;   // debug on content read level
    public static boolean debugInternal   = false;

    public static char sslTunnelOption = 'b'; // n=none; b=both; s=server side only

    public static boolean debugSSLTunnel   = false;



    public static final String publicTicketKey =
      "rO0ABXNyACxjcnlwdGl4LmpjZS5wcm92aWRlci5yc2EuUlNBUHVibGljS2V5Q3J5cHRpeDwc8p6PLRwaAgACTAABZXQAFkxqYXZhL21hdGgvQmlnSW50ZWdlcjtMAAFucQB$AAF4cHNyABRqYXZhLm1hdGguQmlnSW50ZWdlcoz8nx$pO.sdAwAGSQAIYml0Q291bnRJAAliaXRMZW5ndGhJABNmaXJzdE5vbnplcm9CeXRlTnVtSQAMbG93ZXN0U2V0Qml0SQAGc2lnbnVtWwAJbWFnbml0dWRldAACW0J4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHD...............7....$AAAAAXVyAAJbQqzzF.gGCFTgAgAAeHAAAAADAQABeHNxAH4AA................v....4AAAABdXEAfgAHAAAAgJmPKZWT$METesK7tuCghTiJIu2FQoaTpWdJHKZjp1FjKmA6pkRzJSGfXCjHM.Y7I$5QSPn1GmTJTMw$on59xZbS.pmhQwl.Adk1IDrcnJQpGYMt7gJk8NPmbRb0f7keXgEH7j$0nRIusuTcLwO6$8giS2nSvsKRMmtbyoalvDZNeA@@";


    /**
     * Private so the class is never instantiated; all members are static.
     */
    private ProxySnifferSettings()
    {
    }

    /**
     * The comparison ignores case but not whitespace, so "cet" against a default of "CET" changes
     * nothing, while " CET " is stored as "CET". A null argument fails the comparison and then
     * throws NullPointerException at trim.
     */
    public static void setTimeZone(String strTimeZone)
    {
      if (!ZoneTime.getDefaultTimeZone().equalsIgnoreCase(strTimeZone))
        ZoneTime.setDefaultTimeZone(strTimeZone.trim().toUpperCase());
    }

    public static String getTimeZone()
    {
      // Upper-cased on read as well, so callers get upper case whatever form ZoneTime holds.
      return ZoneTime.getDefaultTimeZone().toUpperCase();
    }
}
