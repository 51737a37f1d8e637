/*
 * Keeps per-session HTTP defaults that connections read: the protocol version, default request
 * headers, accepted languages, debug flags from ice.net.debug system properties, and references to
 * shared managers. Field initializers take their defaults from the static settings classes each
 * time an instance is built. The constructor then fills in the default request headers and applies
 * the configured HTTP version and persistent-connection limit. getDefaultSession builds one shared
 * instance on first use and returns it afterwards. A version banner is traced or printed once,
 * when the class is initialized.
 */
package ice.net;

import ice.debug.Debug;
import ice.net.proxy.ProxyResolver;
import ice.util.Defs;
import ice.util.Emulation;
import ice.util.alg.HashArray;
import ice.util.alg.IgnoreAsciiCaseComparator;
import ice.util.memory.MemoryManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class encapsulates settings shared by all HttpURLConnections. The most
 * notable ones being, CacheManager and the pool of active Connection objects.
 */
class HttpSession {
    final int VERSION_1_0 = 10;
    final int VERSION_1_1 = 11;

    int HTTPVersion = VERSION_1_1;

    DateFormat RFC1123Date;
    public static final String VERSION = "v1_4";

    static final String PRODUCT_NAME = "ICEhttp/" + VERSION;

    static {
        // When tracing is off, the banner goes to standard output unless ice.browser.verbose is
        // set to false; that property defaults to true.
        if (Debug.trace)
            Debug.traceAsIs("ICEhttp " + VERSION);
        else if (Defs.sysPropertyBoolean("ice.browser.verbose", true)) {
            System.out.println("ICEhttp " + VERSION);
            System.out.println("(c) Sample Vendor Corp.");
        }
    }

    /**
     * These defaults are read from system-property-backed settings when each session is built, so
     * later property changes do not reach an existing session.
     */
    boolean retryBrokenConnections = HttpURLConnectionSettings.shouldDefaultRetryBrokenConnections();

    Vector acceptLanguageList = new Vector();

    int so_Timeout = ConnectionManagerSettings.getDefaultSoTimeout();
    boolean enableNagle = ConnectionManagerSettings.isDefaultNagleEnabled();

    boolean verboseRequests = Defs.sysPropertyBoolean("ice.net.debug.request", false);
    boolean verboseOutgoingRequests = Defs.sysPropertyBoolean("ice.net.debug.requestheaders", false);
    boolean reportAll = Defs.sysPropertyBoolean("ice.net.debug.all", false);
    boolean verboseHeaders = Defs.sysPropertyBoolean("ice.net.debug.responseheaders", false);
    /**
     * The non-short-circuit OR reads both flags, so ice.net.debug.all also switches proxy
     * debugging on.
     */
    boolean debugMode = Defs.sysPropertyBoolean("ice.net.debug.proxy") | reportAll;

    HashArray defaultRequestProperties = new HashArray();
    boolean followRedirects = true;
    boolean isPersistent = ConnectionManagerSettings.areDefaultPersistentConnectionsEnabled();
    boolean alwaysRevalidate = CacheManagerSettings.shouldDefaultAlwaysRevalidate();

    final int RETRY_UNDEFINED = 0;
    final int RETRY_TRUE = 1;
    final int RETRY_FALSE = 2;

    final boolean CLOBBER_PERSISTENT = true;

    // A shared authentication manager.
    AuthenticationManager authManager = null;

    // A shared cache manager.
    CacheManager cacheMgr = null;

    // A shared connection manager.
    ConnectionManager connectionMgr = new ConnectionManager(this);

    // A shared cookie manager.
    CookieManager cookieMgr = null;

    // A shared proxy resolver.
    ProxyResolver proxyResolver = null;

    // A shared memory manager.
    MemoryManager memoryManager = null;

    int instancesInUse = 0;
    /**
     * The default cap is 4. The constructor replaces it only when a non-negative maximum is
     * configured, and that also sets useLimits.
     */
    int maxInstances = 4;
    int CLEAN_INTERVAL = 10000;

    //No limits on connections, initially.
    boolean useLimits = false;

    Object instancesLock = new Object();

    Object cleanLock = new Object();
    Hashtable theConnections = new Hashtable();

    long lastCleanedAt = 0;
    int TIMEOUTVALUE = ConnectionManagerSettings.getDefaultPersistentConnectionTimeout();
    int READBUFFERSIZE = 4096;
    boolean ieCookieExpiresForgive = CookieManagerSettings.isDefaultCookieExpirationBufferEnabled();

    private static HttpSession defaultSession = null;

    /**
     * Returns the shared session, creating it on first use.
     */
    public static HttpSession getDefaultSession() {
		// The first call builds the session, and each later call returns that same object.
		if (defaultSession == null)
			defaultSession = new HttpSession();
		return defaultSession;
	}
	
    public HttpSession() {
        // The comparator is installed before the first put so that it governs every key stored
        // below.
        defaultRequestProperties.setComparator(IgnoreAsciiCaseComparator.instance);
        // Only the language of the default locale is listed, with an empty country; for example, a
        // locale of en_US becomes en.
        acceptLanguageList.addElement(new Locale(Locale.getDefault().getLanguage(), ""));
        // A fixed English locale and GMT keep day and month names and the zone the same whatever
        // the machine's default locale is.
        RFC1123Date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
                new Locale("en", "US"));
        RFC1123Date.setTimeZone(TimeZone.getTimeZone("GMT"));

        String httpVersion = HttpURLConnectionSettings.getDefaultHttpVersion();

        // Only the exact strings HTTP/1.0 and HTTP/1.1 change the version. A null or any other
        // value leaves the 1.1 default in place.
        if (httpVersion != null) {
            if (httpVersion.equals("HTTP/1.0"))
                HTTPVersion = VERSION_1_0;
            else
                if (httpVersion.equals("HTTP/1.1"))
                    HTTPVersion = VERSION_1_1;
        }

        defaultRequestProperties.put("Accept", "*/*");
        defaultRequestProperties.put("Accept-Encoding", "gzip");

        // Add the name of the browser under whose guise, HTTP requests are
        // made. For example Mozilla, Opera, MSIE.
        String userAgent = Emulation.getEmulatedUserAgent();

        defaultRequestProperties.put("User-Agent", userAgent);
        // Limit the number of persistent connections if configured.
        int maxPersistent = ConnectionManagerSettings.getDefaultMaxPersistentConnections();

        // Zero counts as a limit: 0 gives useLimits true with maxInstances 0, while any negative
        // value keeps limits off and maxInstances at 4.
        if (maxPersistent >= 0) {
            useLimits = true;
            maxInstances = maxPersistent;
        }
    }
}
