package ice.net;

import ice.net.proxy.ProxyResolver;
import ice.util.Defs;
import ice.util.Settings;
import ice.util.memory.MemoryManager;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

/**
 * <p>
 * This class models various settings used by HTTP URL connections.
 * </p>
 */
public class HttpURLConnectionSettings implements Serializable, Settings {
    private Vector acceptLanguageList;

    private AuthenticationManager authenticationManager;

    private CacheManager cacheManager;

    private ConnectionManager connectionManager;

    private CookieManager cookieManager;

    protected String httpVersion;

    private MemoryManager memoryManager;

    private ProxyResolver proxyResolver;

    private boolean redirectsEnabled;

    private ice.util.net.HeaderMap requestHeaders = new ice.util.net.HeaderMap();

    private boolean retryBrokenConnections;

    /** Constructs an <code>HttpURLConnectionSettings</code>. */
    public HttpURLConnectionSettings() {
        acceptLanguageList();
    }

    /**
     * Returns the default redirect status. Provides access to system property
     * <code>ice.net.redirectsEnabled</code>.
     */
    public static boolean areDefaultRedirectsEnabled() {
        return Defs.sysPropertyBoolean("ice.net.redirectsEnabled", true);
    }

    /** Checks whether redirects are enabled. */
    public boolean areRedirectsEnabled() {
        return redirectsEnabled;
    }

    /** Compares two <code>HttpURLConnectionSettings</code> instances. */
    public boolean equals(Object o) {
        // acceptLanguageList, connectionManager and httpVersion are compared with plain equals on
        // the other object's fields, so a null in the other instance throws NullPointerException;
        // the remaining manager fields tolerate null through Objects.equals. hashCode is not
        // overridden alongside this.
        return (o instanceof HttpURLConnectionSettings)
            && ((HttpURLConnectionSettings) o).acceptLanguageList
                .equals(acceptLanguageList)
            && Objects.equals(((HttpURLConnectionSettings) o).authenticationManager,
                authenticationManager)
            && Objects.equals(((HttpURLConnectionSettings) o).cacheManager, cacheManager)
            && ((HttpURLConnectionSettings) o).connectionManager
                .equals(connectionManager)
            && Objects.equals(((HttpURLConnectionSettings) o).cookieManager, cookieManager)
            && ((HttpURLConnectionSettings) o).httpVersion.equals(httpVersion)
            && Objects.equals(((HttpURLConnectionSettings) o).memoryManager, memoryManager)
            && Objects.equals(((HttpURLConnectionSettings) o).proxyResolver, proxyResolver)
            && ((HttpURLConnectionSettings) o).redirectsEnabled
                == redirectsEnabled
            && ((HttpURLConnectionSettings) o).requestHeaders
                .equals(requestHeaders)
            && ((HttpURLConnectionSettings) o).retryBrokenConnections
                == retryBrokenConnections;
    }

    /** Returns the outgoing list of accepted languages. */
    public Vector getAcceptLanguageList() {
        return acceptLanguageList;
    }

    /** Returns this session's <code>AuthenticationManager</code>. */
    public AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    /** Returns this session's <code>CacheManager</code>. */
    public CacheManager getCacheManager() {
        return cacheManager;
    }

    /** Returns this session's <code>ConnectionManager</code>. */
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /** Returns this session's <code>CookieManager</code>. */
    public CookieManager getCookieManager() {
        return cookieManager;
    }

    /**
     * Returns the default HTTP version. Provides access to system property
     * <code>ice.net.httpVersion</code>.
     */
    public static String getDefaultHttpVersion() {
        return Defs.sysProperty("ice.net.httpVersion", "HTTP/1.1");
    }

    /** Returns this session's HTTP version. */
    public String getHttpVersion() {
        return httpVersion;
    }

    /** Returns this session's <code>MemoryManager</code>. */
    public MemoryManager getMemoryManager() {
        return memoryManager;
    }

    /** Returns this session's <code>ProxyResolver</code>. */
    public ProxyResolver getProxyResolver() {
        return proxyResolver;
    }

    /** Returns the outgoing request headers. */
    public ice.util.net.HeaderMap getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Resets this object to its default values.
     */
    public void resetToDefault() {
        // Clearing the headers comes first because acceptLanguageList() then writes Accept,
        // Accept-Encoding and Accept-Language back into the emptied map.
        requestHeaders.clear();
        authenticationManager = null;
        cacheManager = null;
        cookieManager = null;
        memoryManager = null;
        proxyResolver = null;
        // Also replaces the connection manager and reloads the HTTP version, redirect and retry
        // flags from their system properties.
        acceptLanguageList();
    }

    /**
     * Defines the ordered list of languages set by the user.
     */
    public void setAcceptLanguageList(Vector acceptLanguageList) {
        // The list is replaced and the header rebuilt only when it actually changes: null to
        // non-null, or non-null to anything not equal to it. Setting null while the current list
        // is null does nothing.
        if ((this.acceptLanguageList == null) && (acceptLanguageList != null)
            || this.acceptLanguageList != null
                && !this.acceptLanguageList.equals(acceptLanguageList)) {
            this.acceptLanguageList = acceptLanguageList;
            // The Accept-Language header in requestHeaders is derived from the list, so it must be
            // regenerated whenever the list is replaced.
            HttpURLConnection.updateAcceptLanguage(requestHeaders, this.acceptLanguageList);
        }
    }

    /** Defines this session's <code>AuthenticationManager</code>. */
    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    /** Defines this session's <code>CacheManager</code>. */
    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * Defines this session's <code>ConnectionManager</code>.
     * 
     * @exception IllegalArgumentException
     *                if <code>connectionManager</code> is <code>null</code>.
     */
    public void setConnectionManager(ConnectionManager connectionManager)
        throws IllegalArgumentException {
        // Null is refused because equals and toString use this field unguarded.
        if (connectionManager == null)
            throw new IllegalArgumentException("connectionManager is null");
        this.connectionManager = connectionManager;
    }

    /** Defines this session's <code>CookieManager</code>. */
    public void setCookieManager(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    /**
     * Defines the default HTTP version.
     * 
     * @exception IllegalArgumentException
     *                if <code>httpVersion</code> is invalid.
     */
    public static void setDefaultHttpVersion(String httpVersion)
        throws IllegalArgumentException {
        // Validation runs before the property is written, so an invalid value never reaches the
        // system property.
        checkHttpVersion(httpVersion);
        Defs.setSystemProperty("ice.net.httpVersion", httpVersion);
    }

    /**
     * Defines the default redirect status.
     * 
     * @exception SecurityException
     *                if the security manager exists and its
     *                <code>checkSetFactory</code> method doesn't allow
     *                redirects to be set to <code>redirectsEnabled</code>.
     */
    public static void setDefaultRedirectsEnabled(boolean redirectsEnabled)
        throws SecurityException {
        // Changing the default needs the same permission as installing a stream handler factory
        // when a security manager is present.
        checkSetFactoryPermission();
        Defs.setSystemProperty("ice.net.redirectsEnabled", new Boolean(
            redirectsEnabled).toString());
    }

    /**
     * Defines the default status for automatically retrying idempotent requests
     * whose are broken by exceptions. Provides access to system property
     * <code>ice.net.retryBrokenConnections</code>.
     */
    public static void setDefaultRetryBrokenConnections(
        boolean retryBrokenConnections) {
        Defs.setSystemProperty("ice.net.retryBrokenConnections", new Boolean(
            retryBrokenConnections).toString());
    }

    /**
     * Defines the HTTP version.
     * 
     * @exception IllegalArgumentException
     *                if <code>httpVersion</code> is invalid.
     */
    public void setHttpVersion(String httpVersion)
        throws IllegalArgumentException {
        checkHttpVersion(httpVersion);
        this.httpVersion = httpVersion;
    }

    /** Defines this session's <code>MemoryManager</code>. */
    public void setMemoryManager(MemoryManager memoryManager) {
        this.memoryManager = memoryManager;
    }

    /** Defines this session's <code>ProxyResolver</code>. */
    public void setProxyResolver(ProxyResolver proxyResolver) {
        this.proxyResolver = proxyResolver;
    }

    /**
     * Specifies whether HTTP redirects are enabled.
     * 
     * @exception SecurityException
     *                if the security manager exists and its
     *                <code>checkSetFactory</code> method doesn't allow
     *                redirects to be set to <code>redirectsEnabled</code>.
     */
    public void setRedirectsEnabled(boolean redirectsEnabled)
        throws SecurityException {
        // The same permission check applies to the per-instance flag.
        checkSetFactoryPermission();
        this.redirectsEnabled = redirectsEnabled;
    }

    /** Defines the outgoing request headers. */
    public void setRequestHeaders(ice.util.net.HeaderMap requestHeaders) {
        // A null argument is ignored and the current header map is kept, so requestHeaders is
        // never null.
        if (requestHeaders != null) {
            this.requestHeaders = requestHeaders;
        }
    }

    /** Defines whether automatic retries should be attempted upon exceptions. */
    public void setRetryBrokenConnections(boolean retryBrokenConnections) {
        this.retryBrokenConnections = retryBrokenConnections;
    }

    /**
     * Returns the default status for automatically retrying idempotent requests
     * whose are broken by exceptions. Provides access to system property
     * <code>ice.net.retryBrokenConnections</code>.
     */
    public static boolean shouldDefaultRetryBrokenConnections() {
        return Defs.sysPropertyBoolean("ice.net.retryBrokenConnections", true);
    }

    /**
     * Checks whether the connection manager should probe broken persistent
     * connections for retransmission of idempotent requests.
     */
    public boolean shouldRetryBrokenConnections() {
        return retryBrokenConnections;
    }

    /**
     * Returns a textual description of this <code>HttpURLConnectionSettings</code>.
     */
    public String toString() {
        return "HttpURLConnectionSettings [authenticationManager: "
            + authenticationManager + ", " + "cacheManager: " + cacheManager
            + ", " + "connectionManager: " + connectionManager + ", "
            + "cookieManager: " + cookieManager + ", " + "httpVersion: "
            + httpVersion + ", " + "memoryManager: " + memoryManager + ", "
            + "proxyResolver: " + proxyResolver + ", " + "redirectsEnabled: "
            + redirectsEnabled + ", " + "requestHeaders: " + requestHeaders
            + ", " + "retryBrokenConnections: " + retryBrokenConnections + "]";
    }

    protected static void checkHttpVersion(String httpVersion)
        throws IllegalArgumentException {
        if (httpVersion == null)
            throw new IllegalArgumentException("httpVersion is null");
        // Only these two exact, case-sensitive strings are accepted; "http/1.1" or "HTTP/2" fail.
        if (!httpVersion.equals("HTTP/1.0")
            && !httpVersion.equals("HTTP/1.1")) {
            throw new IllegalArgumentException("illegal httpVersion: "
                + httpVersion);
        }
    }

    private static void checkSetFactoryPermission() throws SecurityException {
        SecurityManager security = System.getSecurityManager();
        if (security != null)
            security.checkSetFactory();
    }

    // Restores the default headers, accepted languages and connection settings.
    private void acceptLanguageList() {
        requestHeaders.putHeader("Accept", "*/*");
        requestHeaders.putHeader("Accept-Encoding", "gzip");
        Vector acceptLanguageList = new Vector();
        Locale defaultLocale = Locale.getDefault();
        String language = defaultLocale.getLanguage();
        String country = defaultLocale.getCountry();
        // The most specific locale is listed first, then the bare language. For a default of fr_CA
        // the list is [fr_CA, fr]; for a default with no country it is just [fr].
        if (country.length() > 0) {
            acceptLanguageList.addElement(new Locale(language, country));
        }
        acceptLanguageList.addElement(new Locale(language, ""));
        // The Accept-Language header is always regenerated here, even when the fresh list equals
        // the old one, because a reset has just cleared requestHeaders.
        this.acceptLanguageList = acceptLanguageList;
        HttpURLConnection.updateAcceptLanguage(requestHeaders, this.acceptLanguageList);
        // The connection manager always gets fresh default settings here, so a manager installed
        // through setConnectionManager does not survive a reset.
        connectionManager = new ConnectionManager(
            new ConnectionManagerSettings());
        httpVersion = getDefaultHttpVersion();
        redirectsEnabled = areDefaultRedirectsEnabled();
        retryBrokenConnections = shouldDefaultRetryBrokenConnections();
    }
}
