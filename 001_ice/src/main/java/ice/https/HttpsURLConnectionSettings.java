package ice.https;

import ice.net.HttpURLConnectionSettings;
import ice.util.Defs;
import ice.util.Settings;

/**
 * Https-specific connection settings.
 * @see HttpsURLConnection
 */

public class HttpsURLConnectionSettings extends HttpURLConnectionSettings
                                        implements Settings
{
    /**
     * The certificate manager to use with the HTTPS protocol.
     */
    private Object certificateManager;

    /**
     * Creates a new empty HttpsURLConnectionSettings instance.
     */
    public HttpsURLConnectionSettings()
    {
        super();
        // Replaces the inherited HTTP version with the HTTPS default.
        applyDefaultHttpVersion();
    }

    /**
     * Creates a new HttpsURLConnectionSettings instance, initialized from
     * the given HttpURLConnectionSettings.
     * @param other the HttpURLConnectionSettings to initialize the
     * HttpsURLConnectionSettings instance from.
     */
    public HttpsURLConnectionSettings(HttpURLConnectionSettings other)
    {
        super();
        // The certificate manager and HTTP version are not copied from other. httpVersion is the
        // HTTPS default, and a null other yields plain defaults.
        applyDefaultHttpVersion();
        if (other != null)
        {
            // Copies the references, so managers are shared with other, not duplicated.
            setAcceptLanguageList   (other.getAcceptLanguageList());
            setAuthenticationManager(other.getAuthenticationManager());
            setCacheManager         (other.getCacheManager());
            setConnectionManager    (other.getConnectionManager());
            setCookieManager        (other.getCookieManager());
            setMemoryManager        (other.getMemoryManager());
            setProxyResolver        (other.getProxyResolver());
            setRedirectsEnabled     (other.areRedirectsEnabled());
            setRequestHeaders       (other.getRequestHeaders());
            setRetryBrokenConnections(other.shouldRetryBrokenConnections());
        }
    }

    /**
     * Gets the certificate manager that can be used with the HTTPS
     * protocol.
     * @return the certificate manager previously set, or null.
     * @see HttpsURLConnection
     */
    public Object getCertificateManager()
    {
        return this.certificateManager;
    }

    /**
     * Gets the default HTTP/S version numbers.
     * @return the default HTTP/S version numbers in the format
     * <code>HTTP/x.x</code>.
     */
    public static String getDefaultHttpsVersion()
    {
        // The system property is read on every call. The default is HTTP/1.0.
        return Defs.sysProperty("ice.net.httpsVersion", "HTTP/1.0");
    }

    /**
     * Resets this settings object to its default values.
     */
    public void resetToDefault()
    {
        super.resetToDefault();
        this.certificateManager = null;
        // Runs after super.resetToDefault so that, whatever it restores, httpVersion ends as the
        // HTTPS default.
        applyDefaultHttpVersion();
    }

    /**
     * Sets the certificate manager used for SSL. The given object
     * must be an instance of ice.ssl.CertificateManager, or an
     * IllegalArgumentException is thrown.
     * @param certificateManager the new ice.ssl.CertificateManager for
     * this HttpsURLConnectionSettings.
     * @exception IllegalArgumentException when
     * <tt>certificateManager</tt> is not an instance of
     * ice.ssl.CertificateManager.
     */
    public void setCertificateManager(Object certificateManager)
        throws IllegalArgumentException
    {
        // Uses the same check as HttpsURLConnection. The call also triggers that class's static
        // initialisation.
        HttpsURLConnection.checkCertificateManager(certificateManager);
        this.certificateManager = certificateManager;
    }

    /**
     * Sets the default HTTP version number to use in HTTPS requests.
     * @param version the HTTP/S version to use in HTTP requests: e.g:
     * <code>HTTP/1.0</code>.
     * @exception IllegalArgumentException when <tt>version</tt> is
     * not accepted as an HTTP version.
     */
    public static void setDefaultHttpsVersion(String version)
        throws IllegalArgumentException
    {
        HttpURLConnectionSettings.checkHttpVersion(version);
        // Stored only after validation. It affects settings created or reset afterwards; existing
        // instances keep their httpVersion.
        Defs.setSystemProperty("ice.net.httpsVersion", version);
    }

    /**
     * Set default HTTP/S version number given in the system properties.
     */
    private void applyDefaultHttpVersion()
    {
        this.httpVersion = getDefaultHttpsVersion();
    }
}
