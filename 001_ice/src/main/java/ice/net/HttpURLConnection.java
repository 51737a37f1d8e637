/*
 * Implements an HTTP client connection on top of java.net.HttpURLConnection: it picks a route
 * (direct or through a proxy) from a ProxyResolver, builds the request headers, consults a cache
 * and opens the link through a ConnectionManager. getInputStream drives the exchange in one loop
 * that reads the response and then stops or goes round again for fallback URLs, 400 retries,
 * Refresh headers, redirects or 401/407 authentication. The fields url, route, host, port,
 * connection, request, response and requestHeaders are shared state, and that loop rewrites them
 * between attempts. Static fallbackSettings supplies managers and defaults to connections built
 * without a session; an HttpSession supplies them otherwise. Header and proxy setters must run
 * before connect, and getOutputStream must run before any response is read.
 */
package ice.net;

import ice.authentication.digest.DigestAuthentication;
import ice.debug.Debug;
import ice.net.pac.ConnectionRouteNotFoundException;
import ice.net.pac.PacManager;
import ice.net.proxy.Proxy;
import ice.net.proxy.ProxyManager;
import ice.net.proxy.ProxyResolver;
import ice.util.Defs;
import ice.util.Emulation;
import ice.util.alg.HashArray;
import ice.util.memory.MemoryManager;
import ice.util.net.CookieSet;
import ice.util.net.HeaderMap;
import ice.util.security.BoxedCode;
import ice.util.security.ProxyException;
import ice.util.security.SecurityKit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Besides the java.net API, the class serves as a CookieSet through addCookie and getCookieStr,
 * which parse the URL string and delegate to the instance cookie manager.
 */
public class HttpURLConnection
    extends java.net.HttpURLConnection
    implements CacheCallback, CookieSet
{

  /**
   * Read once when the class loads, with a default of 0. A Refresh header whose delay is at or
   * below this value is turned into a 301 redirect by getInputStream. With the default, only a
   * delay of 0 (or a negative one) is followed.
   */
  private static int immediateRefreshThreshold = Defs.sysPropertyInt(
      "ice.net.immediateRefreshThreshold", 0);

  /**
   * The host actually dialled: the proxy host when the route is Indirect, otherwise the URL's
   * host. Every place that changes url or route recomputes it.
   */
  protected String host;

  /**
   * Port paired with host. When the URL gives no port, getDefaultPort supplies 443 for https and
   * 80 otherwise.
   */
  protected int port;

  /**
   * Set by getOutputStream and cleared when a 301, 302 or 303 redirect turns the request into a
   * GET.
   */
  protected boolean wasPosted=false;

  /**
   * Collects everything written to the stream from getOutputStream; prepareRequest copies its
   * bytes into the request body. It is dropped on 301/302/303 redirects so the resulting GET
   * carries no body.
   */
  private ByteArrayOutputStream requestBody;

  /**
   * Optional hook. When set, it decides the useIp flag passed to host lookups and creates the
   * socket wrapper in createSimpleSocket, so it must be set before connect to take effect.
   */
  private HttpURLConnectionCallback callback;


  /**
   * Becomes true in setResponse for any status of 400 or more; getErrorStream hands out the body
   * only while this flag and connected are both true.
   */
  private boolean errorResponse;

  /**
   * Obtained from the ConnectionManager at the end of connect; getInputStream reads the response
   * through it and disconnect closes it.
   */
  private Connection connection;

  private Vector fallbackUrls = null;
  private boolean hasFallbackUrls = false;
  private boolean proxyAuthSent = false;
  /**
   * Cache entry found by checkCache for the current URL; mergeCachedResponse folds a 304 reply
   * into it.
   */
  private CachedObject cachedObject;

  /**
   * Holds an IOException that a getter could not throw because of its signature. Nothing in the
   * class clears it, so once set, each later getInputStream call throws it again.
   */
  private IOException pendingException = null;
  /**
   * 0 means use the configured retry flag (from the settings or the session), 1 forces retries on
   * and 2 forces them off; setRetry writes it and getRetry reads it.
   */
  private int retryMode = 0;


  /**
   * Shared defaults behind the one-argument constructor and every static getter and setter.
   * Constructors clone its header map and copy its manager references, so a change here affects
   * only connections created afterwards.
   */
  protected static HttpURLConnectionSettings fallbackSettings = new
      HttpURLConnectionSettings();

  //
  // *** Custom product info / version info ***
  //
  public static final String VERSION = "v1_6_2";

  public static final String PRODUCT_NAME = "ICEhttp/" + VERSION;

  /**
   * US English names with a GMT zone (set in the static block) give dates such as "Sun, 06 Nov
   * 1994 08:49:37 GMT". It is used for Date-valued headers when there is no session.
   */
  static final DateFormat RFC_1123_DATE_FORMAT = new SimpleDateFormat(
      "EEE, dd MMM yyyy HH:mm:ss z", new Locale("en", "US"));

  static {
    // The version banner goes to the debug trace when tracing is on; otherwise it is printed to
    // standard output unless the ice.browser.verbose property is false, which defaults to true.
    if (Debug.trace) {
      Debug.traceAsIs("ICEhttp " + VERSION);
    }
    else if (Defs.sysPropertyBoolean("ice.browser.verbose", true)) {
      System.out.println("ICEhttp " + VERSION + "\r\n(c) Example Vendor Inc.");
    }

    // HTTP dates are expressed in GMT; without this the formatter would use the JVM's default zone
    // and print that zone's name.
    RFC_1123_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
  }


  // <context>
  private HttpSession session;

  /**
   * Instance copies of the managers, filled from the settings or the session by the setInstance
   * methods. Each can be swapped per connection without touching the globals.
   */
  protected AuthenticationManager authenticationManager;

  protected CacheManager cacheManager;

  protected ConnectionManager connectionManager;

  protected CookieManager cookieManager;

  protected MemoryManager memoryManager;

  protected ProxyResolver proxyResolver;
  // </context>


  boolean requestCancelled=false;
  /**
   * Package-visible cancel flags. When requestCancelled is true, sendRequest writes nothing; when
   * responseCancelled is true, getInputStream throws "response cancelled" after listeners have
   * been notified of the response.
   */
  boolean responseCancelled=false;

  /**
   * List of Locale objects in order of preference; updateAcceptLanguage turns such a list into the
   * Accept-Language header.
   */
  private Vector acceptLanguages;

  /**
   * Result of the proxy resolver: a Direct, an Indirect or a Proxy. It stays null when there is no
   * resolver or the lookup fails, and then the URL's own host and port are used. Only a Proxy
   * instance makes usingProxy true.
   */
  private ConnectionRoute route;
  /**
   * Built fresh by prepareRequest on each attempt; getRequest hands out clones of it.
   */
  private HttpRequest request;
  private HeaderMap requestHeaders;
  /**
   * Null until a response has been read or taken from the cache. Most getters call getInputStream
   * while it is null, and the request loop resets it to null before each new attempt.
   */
  private HttpResponse response;
  /**
   * Request version string. prepareRequest switches it to HTTP/1.0 for https requests sent
   * directly or tunnelled.
   */
  private String httpVersion;
  private boolean followRedirects;
  private boolean retryBrokenConnections;


  /**
   * Uses the shared fallbackSettings as they are at construction time.
   */
  public HttpURLConnection(URL url) {
    this(url, fallbackSettings);
  }

  public HttpURLConnection(URL url, HttpURLConnectionSettings settings) {
    super(url);

    httpVersion = settings.getHttpVersion();

    // Cloned so that headers added to this connection do not leak into the shared defaults; the
    // User-Agent put next replaces any default value.
    requestHeaders = (HeaderMap)settings.getRequestHeaders().clone();
    requestHeaders.putHeader("User-Agent", Emulation.getEmulatedUserAgent());

    acceptLanguages = settings.getAcceptLanguageList();

    setInstanceAuthenticationManager(settings.getAuthenticationManager());
    setInstanceCacheManager(settings.getCacheManager());
    // setInstanceConnectionManager rejects null, so construction fails with
    // IllegalArgumentException when the settings hold no connection manager.
    setInstanceConnectionManager(settings.getConnectionManager());
    setInstanceCookieManager(settings.getCookieManager());
    setInstanceMemoryManager(settings.getMemoryManager());
    setInstanceProxyResolver(settings.getProxyResolver());

    // check connectivity
    if (proxyResolver != null) {
      try {
        route = proxyResolver.findProxyForUrl(this.url);
      }
      catch (Exception ex) {
        Debug.ex(ex);
      }
    }

    if (route instanceof Direct) {
      host = route.getRequestedUrl().getHost();
      port = (route.getRequestedUrl().getPort() < 0)?getDefaultPort():
          route.getRequestedUrl().getPort();
    }
    else if (route instanceof Indirect) {
      host = ((Indirect) route).getHost();
      port = ((Indirect) route).getPort();
    }
    else {
      host = this.url.getHost();
      port = (this.url.getPort() >= 0) ? this.url.getPort() : getDefaultPort();
    }

    followRedirects = settings.areRedirectsEnabled();
    retryBrokenConnections = settings.shouldRetryBrokenConnections();

    if (Defs.sysPropertyBoolean("ice.net.debug.request", false) ||
        Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
      Debug.trace("Request for URL " + this.url);
    }

    normalizeUrl(this.url);
  }


  /**
   * Session variant: headers, languages, managers and the HTTP version come from the session.
   * Redirect and retry flags are read from the session later, when needed.
   */
  public HttpURLConnection(URL url, HttpSession session) {
    super(url);

    // Any session version other than VERSION_1_0 yields HTTP/1.1.
    httpVersion = (session.HTTPVersion == session.VERSION_1_0) ? "HTTP/1.0" : "HTTP/1.1";
    requestHeaders = new HeaderMap();
    requestHeaders.putHeader("User-Agent", Emulation.getEmulatedUserAgent());
    // The session's default request properties are layered on top of the User-Agent header set
    // just before.
    HashArray.Entry entries[] = session.defaultRequestProperties.getEntries();
    for (int ii=0; ii<entries.length; ii++) {
      requestHeaders.putHeader((String)entries[ii].key(), (String)entries[ii].value);
    }
    // Turns the session's language list into a single Accept-Language header, replacing any copied
    // from the session defaults.
    updateAcceptLanguage(requestHeaders, session.acceptLanguageList);
    acceptLanguages = session.acceptLanguageList;

    this.session = session;
    setInstanceAuthenticationManager(this.session.authManager);
    setInstanceCacheManager(this.session.cacheMgr);
    setInstanceConnectionManager(this.session.connectionMgr);
    setInstanceCookieManager(this.session.cookieMgr);
    setInstanceMemoryManager(this.session.memoryManager);
    setInstanceProxyResolver(this.session.proxyResolver);

    // check connectivity
    if (proxyResolver != null) {
      try {
        route = proxyResolver.findProxyForUrl(this.url);
      }
      catch (Exception ex) {
        Debug.trace(ex.toString());
        Debug.ex(ex);
      }
    }

    if (route instanceof Direct) {
      host = route.getRequestedUrl().getHost();
      port = (route.getRequestedUrl().getPort() < 0)?getDefaultPort():
          route.getRequestedUrl().getPort();
    }
    else if (route instanceof Indirect) {
      host = ((Indirect) route).getHost();
      port = ((Indirect) route).getPort();
    }
    else {
      host = this.url.getHost();
      port = (this.url.getPort() >= 0) ? this.url.getPort() : getDefaultPort();
    }

    // With mode 0, getRetry falls back to session.retryBrokenConnections for this constructor.
    retryMode = 0;

    if (Defs.sysPropertyBoolean("ice.net.debug.request", false) ||
        Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
      Debug.trace("Request for URL " + this.url);
    }

    normalizeUrl(this.url);
  }


  /**
   * Formats the date in RFC 1123 form, using the session's formatter when there is one, then goes
   * through the String overload and its connected check.
   */
  public void addRequestProperty(String fieldName, Date fieldValue) {
    addRequestProperty(fieldName, (session == null) ?
                       RFC_1123_DATE_FORMAT.format(fieldValue) :
                       session.RFC1123Date.format(fieldValue));
  }


  /**
   * Throws IllegalStateException after connect, whereas setRequestProperty throws
   * IllegalAccessError. It calls the two-argument putHeader; setRequestProperty passes true as a
   * third argument.
   */
  public void addRequestProperty(String fieldName, String fieldValue) {
    if (connected) {
      throw new IllegalStateException("Already connected");
    }
    if(fieldName == null) {
      throw new NullPointerException("fieldName is null");
    }
    requestHeaders.putHeader(fieldName, fieldValue);
  }


  /**
   * Instance flag only; when a session is present, getInputStream reads session.followRedirects
   * instead.
   */
  public boolean areRedirectsEnabled() {
    return followRedirects;
  }


  public Vector getAcceptLanguageList() {
    return acceptLanguages;
  }


  /**
   * Legacy static accessors from here on delegate to the getGlobal and setGlobal methods, which
   * read or write fallbackSettings.
   */
  public static AuthenticationManager getAuthenticationManager() {
    return getGlobalAuthenticationManager();
  }


  public static CacheManager getCacheManager() {
    return getGlobalCacheManager();
  }


  public static ConnectionManager getConnectionManager() {
    return getGlobalConnectionManager();
  }


  /**
   * Fetches the response on demand. A failure is kept in pendingException so the next
   * getInputStream call rethrows it, and null is returned. Otherwise the first Content-Type value
   * is returned, or null if the response has none.
   */
  public String getContentType() {
    if (response == null) {
      try {
        this.getInputStream();
      }
      catch (IOException ex) {
        // cannot throw the exception here as the method signature doesn't
        // allow it (and overriding the signature is no fun).
        pendingException = ex;
        return null;
      }
    }

    String fieldValues[] = response.getFieldValues("Content-Type");

    return (fieldValues.length > 0) ? fieldValues[0] : null;
  }


  public static CookieManager getCookieManager() {
    return getGlobalCookieManager();
  }


  /**
   * First value of the header in the shared defaults, or null when it is absent.
   */
  public static String getDefaultRequestProperty(String fieldName) {
    String fieldValues[] = fallbackSettings.getRequestHeaders().
        getFieldValues(fieldName);
    return (fieldValues.length > 0) ? fieldValues[0] : null;
  }


  /**
   * Reports the global default only; individual connections may hold a different setting.
   */
  public static boolean getFollowRedirects() {
    return fallbackSettings.areRedirectsEnabled();
  }


  public static AuthenticationManager getGlobalAuthenticationManager() {
    return fallbackSettings.getAuthenticationManager();
  }


  public static CacheManager getGlobalCacheManager() {
    return fallbackSettings.getCacheManager();
  }


  public static ConnectionManager getGlobalConnectionManager() {
    return fallbackSettings.getConnectionManager();
  }


  public static CookieManager getGlobalCookieManager() {
    return fallbackSettings.getCookieManager();
  }


  public static MemoryManager getGlobalMemoryManager() {
    return fallbackSettings.getMemoryManager();
  }


  /**
   * Returns null when the global resolver is some other ProxyResolver.
   */
  public static ProxyManager getGlobalProxyManager() {
    // retain API compliance
    ProxyResolver proxyResolver = getGlobalProxyResolver();
    return (proxyResolver instanceof ProxyManager) ?
        (ProxyManager)proxyResolver : null;
  }


  public static ProxyResolver getGlobalProxyResolver() {
    return fallbackSettings.getProxyResolver();
  }


  /**
   * Adds one for the status line, which getHeaderField(0) returns: a response with 3 header fields
   * gives 4. A fetch failure is only logged, and the count is then 0.
   */
  public int getHeaderCount() {
    if (response == null) {
      try {
        this.getInputStream();
      }
      catch (IOException ex) {
        // caught and ignored
        Debug.ex(ex);
      }
    }

    return (response != null) ? response.getHeaderCount() + 1 : 0;
  }


  /**
   * Index 0 is the status line; index n maps to header field n - 1. A fetch failure is kept for
   * the next getInputStream call and null is returned.
   */
  public String getHeaderField(int index) {
    if (response == null) {
      try {
        this.getInputStream();
      }
      catch (IOException ex) {
        // kept for the next getInputStream call
        Debug.ex(ex);
        pendingException = ex;
        return null;
      }
    }

    if (index == 0) {
      return response.getStatusLine();
    }
    else {
      return response.getFieldValue(index - 1);
    }
  }


  /**
   * Unlike the indexed getters, a fetch failure here is only logged, not kept, so a later
   * getInputStream call tries the request again instead of rethrowing.
   */
  public String getHeaderField(String name) {
    if (response == null) {
      try {
        this.getInputStream();
      }
      catch (IOException ex) {
        // caught and ignored
        Debug.ex(ex);
      }
    }

    if (response != null) {
      String fieldValues[] = response.getFieldValues(name);

      return (fieldValues.length > 0) ? fieldValues[0] : null;
    }
    else {
      return null;
    }
  }


  /**
   * Index 0 gets the pseudo key "statusline", matching the status line returned by
   * getHeaderField(0).
   */
  public String getHeaderFieldKey(int index) {
    if (response == null) {
      try {
        this.getInputStream();
      }
      catch (IOException ex) {
        // kept for the next getInputStream call
        Debug.ex(ex);
        pendingException = ex;
        return null;
      }
    }

    if (index == 0) {
      return "statusline";
    }
    else {
      return response.getFieldName(index - 1);
    }
  }


  public HttpURLConnectionCallback getHttpURLConnectionCallback() {
    return callback;
  }


  public String getHttpVersion() {
    return httpVersion;
  }


  public AuthenticationManager getInstanceAuthenticationManager() {
    return authenticationManager;
  }


  public CacheManager getInstanceCacheManager() {
    return cacheManager;
  }


  public ConnectionManager getInstanceConnectionManager() {
    return connectionManager;
  }


  public CookieManager getInstanceCookieManager() {
    return cookieManager;
  }


  public MemoryManager getInstanceMemoryManager() {
    return memoryManager;
  }


  /**
   * Returns null when the instance resolver is not a ProxyManager.
   */
  public ProxyManager getInstanceProxyManager() {
    // retain API compliance
    return (proxyResolver instanceof ProxyManager) ?
        (ProxyManager)proxyResolver : null;
  }


  public ProxyResolver getInstanceProxyResolver() {
    return proxyResolver;
  }


  public static ProxyManager getProxyManager() {
    return getGlobalProxyManager();
  }


  /**
   * A clone, so callers cannot change the request this connection holds; null before
   * prepareRequest has run.
   */
  public HttpRequest getRequest() {
    return (request != null) ? (HttpRequest)request.clone() : null;
  }


  /**
   * A null name returns null instead of throwing; when the header repeats, the first value wins.
   */
  public String getRequestProperty(String fieldName) {
    if (fieldName == null) {
      return null;
    }
    else {
      String fieldValues[] = requestHeaders.getFieldValues(fieldName);

      return (fieldValues.length > 0) ? fieldValues[0] : null;
    }
  }


  public HttpResponse getResponse() {
    return response;
  }


  /**
   * Creates a placeholder "HTTP/1.0 200 OK" response if none exists yet, then adds one parsed
   * header line to it. Returns false, after tracing the line, when the parser rejects it.
   */
  public boolean parseHeaderLine(String line) {
    try {
      if (response == null) {
        response = new HttpResponse("HTTP/1.0", 200, "OK");
      }

      HttpParser.parseHeader(line, response);

      return true;
    }
    catch (ProtocolException ex) {
      Debug.trace("Invalid header: " + line);

      return false;
    }
  }


  /**
   * Clears only the global cookie manager; existing connections keep their own reference.
   */
  public static void removeCookieManager() {
    // retain API compliance
    setGlobalCookieManager(null);
  }


  /**
   * Unlike the setters, this has no connected check.
   */
  public void removeRequestProperties(String fieldName) {
    requestHeaders.removeHeaders(fieldName);
  }


  public static void setAuthenticationManager(AuthenticationManager manager) {
    setGlobalAuthenticationManager(manager);
  }


  public static void setCacheManager(CacheManager manager) {
    setGlobalCacheManager(manager);
  }


  public static void setConnectionManager(ConnectionManager manager) throws IllegalArgumentException {
    setGlobalConnectionManager(manager);
  }


  public static void setCookieManager(CookieManager manager) {
    setGlobalCookieManager(manager);
  }


  /**
   * Only connections created afterwards see the new value, because constructors clone the default
   * header map.
   */
  public static void setDefaultRequestProperty(String fieldName,
                                               String fieldValue) {
    fallbackSettings.getRequestHeaders().putHeader(fieldName, fieldValue);
  }


  /**
   * When a SecurityManager is installed, changing the global redirect default requires the
   * setFactory permission; a refusal throws SecurityException.
   */
  public static void setFollowRedirects(boolean enable) {
    SecurityManager sm = System.getSecurityManager();

    if (sm != null) {
      sm.checkSetFactory();
    }

    fallbackSettings.setRedirectsEnabled(enable);
  }


  public static void setGlobalAuthenticationManager(AuthenticationManager manager) {
    fallbackSettings.setAuthenticationManager(manager);
  }


  public static void setGlobalCacheManager(CacheManager manager) {
    fallbackSettings.setCacheManager(manager);
  }


  public static void setGlobalConnectionManager(ConnectionManager manager) throws
      IllegalArgumentException {
    fallbackSettings.setConnectionManager(manager);
  }


  public static void setGlobalCookieManager(CookieManager manager) {
    fallbackSettings.setCookieManager(manager);
  }


  public static void setGlobalMemoryManager(MemoryManager memoryManager) {
    fallbackSettings.setMemoryManager(memoryManager);
  }


  /**
   * A ProxyManager is stored as the global ProxyResolver.
   */
  public static void setGlobalProxyManager(ProxyManager manager) {
    setGlobalProxyResolver(manager);
  }


  public static void setGlobalProxyResolver(ProxyResolver proxyResolver) {
    fallbackSettings.setProxyResolver(proxyResolver);
  }


  public void setHttpURLConnectionCallback(HttpURLConnectionCallback callback) {
    this.callback = callback;
  }


  /**
   * Stores the time in the inherited field and also writes the If-Modified-Since header as an RFC
   * 1123 GMT date. It throws IllegalAccessError once connected.
   */
  public void setIfModifiedSince(long ifModifiedSince) throws IllegalAccessError {
    if (connected) {
      throw new IllegalAccessError("already connected");
    }

    this.ifModifiedSince = ifModifiedSince;
    requestHeaders.putHeader("If-Modified-Since",
                             (session == null) ?
                             RFC_1123_DATE_FORMAT.format(new Date(this.ifModifiedSince)) :
                             session.RFC1123Date.format(new
        Date(this.ifModifiedSince)));
  }


  public void setInstanceAuthenticationManager(AuthenticationManager authenticationManager) {
    this.authenticationManager = authenticationManager;
  }


  public void setInstanceCacheManager(CacheManager cacheManager) {
    this.cacheManager = cacheManager;
  }


  public void setInstanceConnectionManager(ConnectionManager connectionManager) throws
      IllegalArgumentException {
    // The connection manager is needed by connect, prepareRequest and sendRequest, so null is
    // refused here rather than failing later.
    if (connectionManager == null) {
      throw new IllegalArgumentException("connectionManager is null");
    }
    else {
      this.connectionManager = connectionManager;
    }
  }


  public void setInstanceCookieManager(CookieManager instanceCookieManager) {
    this.cookieManager = instanceCookieManager;
  }


  /**
   * Consulted only when there is no session; with a session, session.followRedirects decides.
   */
  public void setInstanceFollowRedirects(boolean followRedirects) {
    this.followRedirects = followRedirects;
  }


  public void setInstanceMemoryManager(MemoryManager memoryManager) {
    this.memoryManager = memoryManager;
  }


  public void setInstanceProxyManager(ProxyManager manager) {
    setInstanceProxyResolver(manager);
  }


  public void setInstanceProxyResolver(ProxyResolver proxyResolver) {
    this.proxyResolver = proxyResolver;
  }


  public static void setProxyManager(ProxyManager manager) {
    setGlobalProxyManager(manager);
  }


  public void setRequestProperty(String fieldName, Date fieldValue)
                                 throws IllegalAccessError {
    setRequestProperty(fieldName, (session == null) ?
                       RFC_1123_DATE_FORMAT.format(fieldValue) :
                       session.RFC1123Date.format(fieldValue));
  }


  /**
   * Passes true as the third argument to putHeader; addRequestProperty uses the two-argument form.
   * A null name is not checked here.
   */
  public void setRequestProperty(String fieldName, String fieldValue)
                                 throws IllegalAccessError {
    if (this.connected) {
      throw new IllegalAccessError("already connected");
    }

    requestHeaders.putHeader(fieldName, fieldValue, true);
  }


  /**
   * Returns the configured flag only; getRetry also takes setRetry and the session into account.
   */
  public boolean shouldRetryBrokenConnections() {
    return retryBrokenConnections;
  }


  /**
   * Clears every global manager in fallbackSettings. Existing connections keep the references they
   * copied when they were built.
   */
  public static void unload() {
    fallbackSettings.setAuthenticationManager(null);
    fallbackSettings.setCacheManager(null);
    fallbackSettings.setConnectionManager(null);
    fallbackSettings.setCookieManager(null);
    fallbackSettings.setMemoryManager(null);
    fallbackSettings.setProxyResolver(null);
  }


  /**
   * Replaces the current response with a fresh one parsed from the status line; a malformed line
   * propagates as ProtocolException.
   */
  void parseStatusLine(String statusLine) throws ProtocolException {
    response = HttpParser.parseStatusLine(statusLine);
  }

  /**
   * Mirrors the status code and reason phrase into the inherited responseCode and responseMessage
   * fields, and flags codes of 400 or more for getErrorStream.
   */
  void setResponse(HttpResponse httpResp) {
    response = httpResp;
    responseCode = response.getStatusCode();
    if (responseCode >= 400) {
      errorResponse = true;
    }
    responseMessage = response.getReasonPhrase();
  }


  /**
   * Example: a list of en_US and de gives "en-US,de;q=0.5". qDelta is 1/2, so the first entry has
   * q 1.0 (left out) and the second 0.5. A single locale gets no q value. A null or empty list
   * only removes the existing header.
   */
  static void updateAcceptLanguage(HeaderMap headers,
                                   Vector acceptLanguageList) {
    // remove all existing occurrences of the Accept-Header
    if (headers.containsFieldName("Accept-Language")) {
      headers.removeHeaders("Accept-Language");
    }

    if (acceptLanguageList == null) {
      return;
    }

    // set the new Accept-Header if from acceptLanguageList
    int numLanguages = acceptLanguageList.size();

    if (numLanguages > 0) {
      Locale l;
      StringBuffer sb = new StringBuffer();

      if (numLanguages == 1) { // no weighted factors
        l = (Locale)acceptLanguageList.elementAt(0);
        sb.append(l.getLanguage());
        String countryCode = l.getCountry();
        if (countryCode.length() != 0) {
          sb.append("-" + countryCode);
        }
      }
      else {
        double qValue = 1.0;
        double qDelta = qValue / numLanguages;

        for (int ii = 0; ii < numLanguages; ii++) {
          if (ii > 0) {
            sb.append(",");
          }
          l = (Locale)acceptLanguageList.elementAt(ii);
          sb.append(l.getLanguage());
          String countryCode = l.getCountry();
          if (countryCode.length() != 0) {
            sb.append("-" + countryCode); // <lang>-<country>
          }
          // add the Q factor rounded to 0.1
          double roundedQValue = ice.util.Math.round(qValue, 1);
          // q=1 is the default weight, so only reduced weights are written; the first entry
          // therefore never carries a q parameter.
          if (roundedQValue != 1) {
            sb.append(";q=" + roundedQValue);
          }

          qValue -= qDelta;
        }
      }

      headers.putHeader("Accept-Language", sb.toString());
    }
  }

  /**
   * true forces retries and false forbids them, overriding the configured default from the
   * settings or the session.
   */
  public void setRetry(boolean mode){
    if(mode==true){
      retryMode = (session==null)?1:1;
    }else{
      retryMode = (session==null)?2:2;
    }
  }

  /**
   * Used by getInputStream to decide whether a 400 response is retried, up to 5 times.
   */
  public boolean getRetry(){
    return (session==null)?
        ((retryMode==0)?retryBrokenConnections:(retryMode==1)):
        ((retryMode==0)?session.retryBrokenConnections:(retryMode==1));
  }

  /**
   * A Direct or Indirect route that is not a Proxy, or a null route, counts as a direct
   * connection.
   */
  public boolean usingProxy(){
    return (route instanceof Proxy);
  }

  /**
   * Null clears the proxy and recomputes host and port from the URL. When a proxy resolver is set,
   * getInputStream resolves the route again before connecting, which replaces the proxy set here.
   */
  public void setProxy(Proxy proxy){
    if(connected){
      throw new IllegalAccessError("Already connected");
    }
    route = proxy;
    if(route == null){
      host = url.getHost();
      port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
    }else{
      host = ((Proxy)route).getHost();
      port = ((Proxy)route).getPort();
    }
  }
  public Proxy getProxy(){
    return usingProxy()?(Proxy)route:null;
  }
  public boolean isConnected(){
    return connected;
  }

  /**
   * Applies three passes to the URL string. Failures in any pass are ignored and leave the URL as
   * it was.
   */
  private void normalizeUrl(URL url){

    String urlStr = url.toString();

    // normalize "/./"
    if(urlStr.indexOf("/./")!=-1){
      int idx = urlStr.indexOf("/./");
      String head = urlStr.substring(0,idx);
      String tail = urlStr.substring(idx+2);
      try{
        this.url = new URL(head + tail);
        urlStr = this.url.toString();
      }
      catch(Throwable thw){
        // ignored
      }
    }

    // normalize ".."
    if(urlStr.indexOf("..")!=-1){
      try{
        String src = url.getFile();
        String trg = simplifyPath(url.getFile());
        if(!(trg==src)){
          this.url = new URL(url.getProtocol(),url.getHost(),url.getPort(),trg);
          urlStr = this.url.toString();
        }
      }
      catch(Throwable thw){
        // ignored
      }
    }

    // check if request contains a secondary "http://"
    int idx1 = urlStr.lastIndexOf("http://");
    int idx2 = urlStr.indexOf("?");

    // a secondary "http://" outside of a query yields a list of fallback URLs
    if(idx1 > 0 && idx2 == -1){
      hasFallbackUrls = true;
      if(fallbackUrls==null){
        fallbackUrls = new Vector();
      }
      fallbackUrls.removeAllElements();

      // calculate substrings
      int pos = 0;
      int prevpos = 0;
      while (pos!=-1){
        pos = urlStr.indexOf("http://",prevpos+1);
        if(pos!=-1){
          try{
            if(prevpos !=pos){
              fallbackUrls.addElement(new URL(urlStr.substring(prevpos,pos)));
            }
          }
          catch(Throwable thw){
            // ignored
          }
          prevpos=pos;
        }
      }
      try{
        fallbackUrls.addElement(new URL(urlStr.substring(prevpos,urlStr.length())));
        fallbackUrls.addElement(new URL(urlStr));
      }
      catch(Throwable thw){
        // ignored
      }
      this.url = (URL)fallbackUrls.elementAt(fallbackUrls.size()-1);
      fallbackUrls.removeElementAt(fallbackUrls.size()-1);
    }
  }


  // security extension
  private static Object runPrivileged(ice.util.security.BoxedCode code)
    throws IOException {
    try{
      return SecurityKit.doPrivileged(code);
    }
    catch(ProxyException ex){
      throw (IOException)ex.getTarget();
    }
  }

  /**
   * Resolves the address to dial and obtains a connection for it from the ConnectionManager.
   * getInputStream calls this on each attempt and clears connected itself when this throws.
   */
  public void connect() throws IOException {
    if (connected) {
      return;
    }


    // ensure authorization
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      // The permission check uses the URL's host and port, not those of a proxy on the route.
      sm.checkConnect(url.getHost(), url.getPort());
    }

    // Set before the lookup so a second call returns at once. The caller resets it when the lookup
    // or connection fails.
    connected =true;
    InetAddress address = null;

    if(hasFallbackUrls){
      boolean validConnectionString = false;
      while(!validConnectionString){
        try{
          address = getInstanceConnectionManager().getByName(host,
                                         (callback == null)?
                                         true : callback.useIp());
          validConnectionString = true;
        }
        catch(UnknownHostException ex){
          Debug.ex(ex);
          if(fallbackUrls!=null && fallbackUrls.size()>0){
            url = (URL)fallbackUrls.elementAt(0);
            host = url.getHost();
            // step to the next possible connection string
            fallbackUrls.removeElementAt(0);
          }
          else{
            throw ex;
          }
        }
      }
    }else if(!usingProxy()){
      address = getInstanceConnectionManager().getByName(host,
                                     (callback == null)?
          true : callback.useIp());
    }else{
      // <privileged operation>
      address = (InetAddress)runPrivileged(new ice.util.security.BoxedCode(){
        public Object run(){
          try{
            return getInstanceConnectionManager().getByName(host,
                (callback==null)?true:callback.useIp());
          }
          catch(IOException ex){
           throw new ProxyException(ex);
          }
        }
      });
      // </privileged operation>
    }
    // address belongs to host, which is the proxy when the route goes through one, while url stays
    // the origin URL.
    connection = getInstanceConnectionManager().getConnection(this, url, address,
        port);
  }

  /**
   * Direct sockets are created in the caller's security context; proxy sockets are created in a
   * privileged block.
   */
  protected Socket createSocket(InetAddress address, int port) throws
      IOException {
    if(!usingProxy()){
      return getInstanceConnectionManager().createSocket(address, port);
    }
    // <privileged operation>
    return (Socket)runPrivileged(new ice.util.security.BoxedCode(){
      // The parameters are copied into final fields so the anonymous class can use them inside
      // run.
      private final InetAddress capturedAddress = address;
      private final int capturedPort = port;
      public Object run(){
        try{
          return getInstanceConnectionManager().createSocket(capturedAddress,
                                                             capturedPort);
        }
        catch(IOException ex){
          throw new ProxyException(ex);
        }
      }
    });
    // </privileged operation>
  }

  /**
   * Wraps a plain socket in a ClientSocket unless a callback supplies its own SimpleSocket, and
   * traces the time taken under ice.net.debug.all.
   */
  protected SimpleSocket createSimpleSocket(InetAddress address, int port) throws
      IOException {
    long startTime = System.currentTimeMillis();

    SimpleSocket clientSocketWrapper;

    if (callback == null) {
      clientSocketWrapper = new ClientSocket(createSocket(address, port));
    }
    else {
      clientSocketWrapper = callback.createSimpleSocket(address, port);
    }

    long endTime = System.currentTimeMillis();

    if (Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
      Debug.trace("Socket creation time: " + (endTime - startTime) + " ms.");
    }

    return clientSocketWrapper;
  }


  /**
   * Based on the URL's protocol, not on the route, so a proxy's port always comes from the proxy
   * itself.
   */
  protected int getDefaultPort() {
    if(url.getProtocol().equals("https")){
      return 443;
    }

    return 80;
  }


  /**
   * Closes the connection and disposes of the response but leaves the response field set; callers
   * that start a new attempt null it themselves. If disconnect throws, the error is logged and
   * connected stays unchanged.
   */
  public void disconnect() {
    try {
      if (connection != null) {
        connection.disconnect();
      }

      if (response != null) {
        response.dispose();
      }

      connected = false;
    }
    catch (IOException ex) {
      Debug.ex(ex);
    }
  }


  public InputStream getInputStream() throws IOException {
    // Rethrows a failure that getContentType or an indexed header getter had to swallow, so the
    // caller still sees it.
    if (pendingException != null) {
      throw pendingException;
    }
    // Once a response exists, repeated calls return its body without a new request.
    if (response != null) {
      return response.getEntityBody().getInputStream();
    }
    // auth carries across iterations. redirectCount caps redirects at 10, invalidRequestCount caps
    // 400 retries at 5, and reauthorize makes the next pass reuse the open connection instead of
    // reconnecting.
    Authentication auth = null;
    int redirectCount = 0;
    int invalidRequestCount = 0;
    boolean done = false;
    boolean reauthorize = false;

    if (!doInput) {
      throw new ProtocolException("Cannot read from URLConnection if " +
                                  "doInput=false (call setDoInput(true))");
    }

    // Each pass sends one request and inspects the reply; a pass ends with done set, a return, a
    // throw, or a continue for another try.
    do {
      // check and get cookies
      if (cookieManager != null) {
        try {
          // Cookies are looked up again on every pass because redirects and fallbacks may have
          // changed the URL; lookup errors are swallowed.
          String cookieStr = cookieManager.getCookieStr(url);
          if (cookieStr != null && cookieStr.length() != 0) {
            requestHeaders.putHeader("Cookie", cookieStr);
          }
        }
        catch (Throwable ex) {
          // eat the exception
        }
      }

      if (authenticationManager != null) {
        // apply previously determined authentication information
        if (auth == null) {
          // Looked up only when no authentication is carried over from a previous pass, so a 401
          // challenge's answer is not replaced here.
          auth = authenticationManager.applyAuthentication(url);
        }
        if (auth instanceof DigestAuthentication) {
          // Digest credentials hash the URL and method of the request being made
          ((DigestAuthentication)auth).setRequestUri(url);
          auth.setMethod(method);
        }
        if (auth != null) {
          // Replaces any Authorization header left from a previous pass.
          requestHeaders.putHeader("Authorization", auth.getAuthString(), true);
        }
      }

      // apply proxy authentication if available
      Authentication proxyAuth = null;
      if (usingProxy()) {
        proxyAuth = ((Proxy)route).getAuthentication();
        if (proxyAuth != null) {
          requestHeaders.putHeader("Proxy-Authorization",
                                   proxyAuth.getAuthString(), true);
          proxyAuthSent = true;
        }
      }

      // POST requests skip the cache. A fresh cache hit returns without any network access; a
      // stale one only adds conditional headers for the request below.
      if (!"POST".equalsIgnoreCase(method)) {
        checkCache();

        if (response != null) {
          connected = true;

          return response.getEntityBody().getInputStream();
        }
      }

      // Re-resolves the route on each attempt, because the URL may have changed. The inner loop
      // ends when connect succeeds or something is thrown.
      if (!reauthorize) {
        boolean validConnectionString = false;
        while(!validConnectionString){
          try{
            if (proxyResolver != null) {
              route = proxyResolver.findProxyForUrl(this.url);
            }
            if (route instanceof Direct) {
              URL requestUrl = route.getRequestedUrl();
              host =  requestUrl.getHost();
              port =  (requestUrl.getPort() < 0)?getDefaultPort():
                  requestUrl.getPort();
            }
            else if (route instanceof Indirect) {
              host =  ((Indirect) route).getHost();
              port =  ((Indirect) route).getPort();
            }
            else {
              host = url.getHost();
              port = (url.getPort() >= 0) ? url.getPort() : getDefaultPort();
            }
            if (Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
              Debug.trace("Trying connection route: " + ((route != null) ?route.toString() : "Direct" ));
            }
            connect();
            if (Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
              Debug.trace("Using connection route: " + ((route != null) ?route.toString() : "Direct" ));
            }
            validConnectionString = true;
            if (route != null) {
              // Route statuses are set through setStatus: 2 after a successful connect, 3 after a
              // failure.
              route.setStatus(2);
            }

          }catch(ConnectionRouteNotFoundException ex){
            connected = false;
            throw new UnknownHostException(url.getHost());
          }catch(ConnectException ex){
            connected = false;
            if (route != null) {
              route.setStatus(3);
            }
            if(proxyResolver instanceof PacManager){
              // continue
            }else{
              if(usingProxy()){
                throw new UnknownHostException(url.getHost());
              }else{
                throw ex;
              }
            }
          }catch(NoRouteToHostException ex){
            connected = false;
            if (route != null) {
              route.setStatus(3);
            }
            if(proxyResolver instanceof PacManager){
              // continue
            }else{
              if(usingProxy()){
                throw new UnknownHostException(url.getHost());
              }else{
                throw ex;
              }
            }
          }catch(UnknownHostException e){
            connected = false;
            if (route != null) {
              route.setStatus(3);
            }
            if(proxyResolver instanceof PacManager){
              // continue
            }else{
              if(usingProxy()){
                throw new UnknownHostException(url.getHost());
              }else{
                throw e;
              }
            }
          }catch(IOException e){
            connected = false;
            if (route != null) {
              route.setStatus(3);
            }
            if(proxyResolver instanceof PacManager){
              // continue
            }else{
              if(usingProxy()){
                throw new UnknownHostException(url.getHost());
              }else{
                throw e;
              }
            }
          }
          catch (Throwable ex) {
            Debug.ex(ex);
            connected = false;
            throw new IOException(ex.toString());
          }

        }
      }else{
        // clean flag, connection is usable
        reauthorize = false;
      }
      if (connection != null) {
        // response is dereferenced right after this call returns, so it must have been set on this
        // object during the call.
        InputStream in = connection.getInputStream(this);

        if (in != null) {
          response.setEntityBody(new HttpMessage.EntityBody(in));
          response.setResponseTime(System.currentTimeMillis());

          if (Defs.sysPropertyBoolean("ice.net.debug.responseMessage", false)) {
            Debug.trace("HTTP response message:\r\n" + response.getMessage(true));
          }
          else if (Defs.sysPropertyBoolean("ice.net.debug.responseHeaders",false) ||
                   Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
            Debug.trace("HTTP response to " + request + ":\r\n" + response.getMessage());
          }

          if (Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
            Debug.trace("Request-Response latency: " +
                        (response.getResponseTime() - request.getRequestTime()) +
                        " ms.");
          }

          // Listeners are notified before responseCancelled is checked.
          connectionManager.fireHttpURLConnectionEvent(this, 3, request, response);

          if (responseCancelled) {
            throw new IOException("response cancelled");
          }
        }
        else {
          throw new IOException("unable to get a response from the server");
        }
      }

      // A 304 folds its headers into the cached entry, and the cached body is returned. With no
      // cached entry, the 304 response itself is returned.
      if (response.getStatusCode() == 304) { // not modified
        mergeCachedResponse();

        if (response != null) {
          return response.getEntityBody().getInputStream();
        }
      }
      else if (response.getStatusCode() == 403) {
        throw new ForbiddenException("Server refuses to serve document");
      }
      else if (response.getStatusCode() == 404 &&
               (!response.containsHeader("Content-Type") ||
                !"text/html".equalsIgnoreCase(response.
                                              getFieldValues("Content-Type")[0]))) {
        throw new URLNotFoundException("Document not found on server");
      }


      // For example, a 500 reply with fallbacks left moves on to the next fallback URL. A 200, any
      // 3xx or a 400 does not.
      int category = response.getStatusCode() / 100;
      // does the response urge us to retry to a different URL?
      if(hasFallbackUrls && !(response.getStatusCode()==200) && !(category==3) &&
         !(response.getStatusCode()==400) && (fallbackUrls.size()>0) ){
        url = (URL)fallbackUrls.elementAt(0);

        // steps to the next possible connection string
        fallbackUrls.removeElementAt(0);
        response.clearHeaders();

        if (proxyResolver != null) {
          try{
            route = proxyResolver.findProxyForUrl(url);
          }
          catch(Exception ex){
            Debug.trace(ex.toString());
          }
        }
        if (route instanceof Direct) {
          host = route.getRequestedUrl().getHost();
          port = (route.getRequestedUrl().getPort() < 0)?getDefaultPort():
              route.getRequestedUrl().getPort();
        }
        else if (route instanceof Indirect) {
          host = ((Indirect) route).getHost();
          port = ((Indirect) route).getPort();
        }
        else {
          host = url.getHost();
          port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
        }
        disconnect();
        response = null;
        continue;
      }

      // remember which authentication was actually used
      if (proxyAuth != null && response.getStatusCode() != 407) {
        if (!proxyAuth.isConfirmed()) {
          proxyAuth.setConfirmed(true);
        }

        if (response.getStatusCode() != 401) {
          if (this.connection instanceof PersistentConnection) {
            ((PersistentConnection)this.connection).reuseable = false;
          }

          if (proxyAuth.isVolatile()) {
            ((Proxy)route).setAuthentication(null);
          }

          proxyAuthSent = false;
        }
      }

      // A reply other than 401 confirms the credentials; the persistent connection is then marked
      // as not reusable.
      if (auth != null && response.getStatusCode() != 401) {
        if (!auth.isConfirmed()) {
          auth.setConfirmed(true);
        }

        if (connection instanceof PersistentConnection) {
          ((PersistentConnection)connection).reuseable = false;
        }
      }

      // Stores cookies from the reply under the URL that produced it, before any redirect changes
      // url.
      if (cookieManager != null) {
        cookieManager.extractAllCookies(url, this);
      }

      // redirect handling
      int statusCode = response.getStatusCode();

      // A 400 is retried on a new connection only while getRetry allows it, and at most 5 times.
      if(statusCode == 400 && invalidRequestCount < 5
         && getRetry()){
        invalidRequestCount++;
        response.clearHeaders();
        disconnect();
        response = null;
        continue;
      }

      // redirects in headers must be treated with care e.g.
      // Refresh: 0; URL=http://host.example/
      if (connected && response.containsHeader("Refresh")) {
        String value = response.getFieldValues("Refresh")[0];

        int separator = value.indexOf(";");
        boolean doRefresh = false;

        // parse the url field
        if (separator != -1) {
          int start = value.toLowerCase().indexOf("url=", separator);

          if (start != -1) {
            // if the redirect is within immediate redirection threshold
            // then redirect it.
            try {
              doRefresh = (Integer.parseInt(value.substring(0, separator)) <=
                            immediateRefreshThreshold);
            }
            catch (NumberFormatException ex) {
              // malformed delay, refresh anyway
              doRefresh = true;
            }

            if (doRefresh) {
              statusCode = 301;
              // Taken from the original value, so the target keeps its letter case even though the
              // search used lower case.
              response.putHeader("Location", value.substring(start + 4));
            }
          }
        }
      }

      // if we should follow the redirects
      if (statusCode >= 300 && statusCode <= 305 && statusCode != 304 &&
          ((session == null)?followRedirects : session.followRedirects)) {
        String tmpHeaderValue[] = response.getFieldValues("Location");
        String location = (tmpHeaderValue.length>0)?tmpHeaderValue[0]:null;

        // A missing Location or an 11th redirect ends the loop with the current reply.
        if (location != null && redirectCount < 10) { // max 10 nested redirects
          URL previousUrl = url;
          try {
            try {
              // check for " " characters in the location and encode them.
              if (location.indexOf(" ") != -1) {
                location = encodeSpaces(location);
              }
              // Relative locations resolve against the current URL. When that fails, the location
              // is appended to the current URL's directory after dropping the query.
              url = new URL(getURL(), location);
            }
            catch (MalformedURLException ex) {
              try {
                // simply add the redirect url after truncating off all
                // parameters.
                String urlStr = this.url.toString();
                int index = urlStr.indexOf("?");
                urlStr = urlStr.substring(0, index);
                // now strip off request for file and prepend with relative directory
                int lastIndex = urlStr.lastIndexOf("/");
                urlStr = urlStr.substring(0, lastIndex + 1);
                // prepend the path with the redirect
                urlStr += location;

                url = new URL(urlStr);
              }
              catch (Exception e) {
                // give up retry
                throw ex;
              }

            }
            // The new URL may need another route, so route, host and port are recomputed just as
            // at construction.
            if (proxyResolver != null) {
              try{
                route = proxyResolver.findProxyForUrl(url);
              }
              catch(Exception ex){
                Debug.trace(ex.toString());
              }
            }
            if (route instanceof Direct) {
              host = route.getRequestedUrl().getHost();
              port = (route.getRequestedUrl().getPort() < 0)?getDefaultPort():
                  route.getRequestedUrl().getPort();
            }
            else if (route instanceof Indirect) {
              host = ((Indirect) route).getHost();
              port = ((Indirect) route).getPort();
            }
            else {
              host = url.getHost();
              port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
            }
            // Resets the response and the inherited status fields so the next pass starts clean.
            disconnect();
            response = null;
            responseCode = -1;
            responseMessage = null;

            // credentials and cookies only go back to the origin they belong to
            if (!isSameOrigin(previousUrl, url)) {
              auth = null;
              requestHeaders.removeHeaders("Authorization");
              requestHeaders.removeHeaders("Cookie");
            }
            if (!usingProxy()) {
              requestHeaders.removeHeaders("Proxy-Authorization");
            }

            // These three codes turn the request into a body-less GET. Other redirect codes keep
            // the method and the body.
            if (statusCode == 301 || statusCode == 302 || statusCode == 303) {
              // change 301/2/3 to a GET
              requestBody = null;
              wasPosted = false;
              method = "GET";
              auth = null;
              requestHeaders.removeHeaders("Authorization");
              requestHeaders.removeHeaders("Content-Length");
              requestHeaders.removeHeaders("Content-Type");
              // Host is written again by prepareRequest on the next pass.
              requestHeaders.removeHeaders("Host");
              requestHeaders.removeHeaders("Connection");
              requestHeaders.removeHeaders("Cookie");
            }

            // all well, we have been redirected
            redirectCount++;
          }
          catch (MalformedURLException ex) {
            // cannot perform redirect, just do connection with what we have
            done = true;
          }
        }
        else {
          // cannot accept redirect, must do with what we have
          done = true;
        }
      }
      else { // we can't do this with what we have
        done = true;
      }

      // Both cases extract fresh credentials from the challenge. Old credentials that are neither
      // confirmed nor in progress are removed as bad.
      if (statusCode == 401 || statusCode == 407) {
        if (authenticationManager != null) {
          Authentication correctAuth = null;

          switch (statusCode) {
            case 401:
              Authentication oldAuth = auth;
              auth = authenticationManager.extractAuthentication(url,this);
              correctAuth = auth;

              if (oldAuth != null) {
                if (!oldAuth.inProgress() && !oldAuth.isConfirmed()) {
                  authenticationManager.removeBadAuthentication(oldAuth);
                }
              }

              break;

            case 407:
              // A 407 reaches here only through a proxy, so route is a Proxy; its credentials are
              // keyed by the proxy's protocol, host, port and path "/".
              Proxy curProxy = (Proxy) route;
              oldAuth = curProxy.getAuthentication();

              try {
                correctAuth = proxyAuth = authenticationManager.extractAuthentication(new URL(
                    curProxy.getProtocol(), curProxy.getHost(),
                    curProxy.getPort(), "/"),this);
              }
              catch (MalformedURLException ex) {
                Debug.ex(ex);
              }

              if (proxyAuth != null) {
                curProxy.setAuthentication(proxyAuth);
              }

              if (oldAuth != null) {
                if (!oldAuth.isConfirmed() && !oldAuth.inProgress()) {
                  authenticationManager.removeBadAuthentication(oldAuth);
                  curProxy.setAuthentication(null);
                }
              }

              break;
          }

          // Retrying reuses a persistent connection unless it has timed out. Credentials still in
          // progress, such as a multi-step handshake, set reauthorize so the next pass skips
          // reconnecting.
          if (correctAuth != null && !correctAuth.giveUp()) {
            done = false;
            response = null;

            if (connection instanceof PersistentConnection) {
              PersistentConnection pc = (PersistentConnection)connection;

              if (!pc.hasTimedOut()) {
                pc.reInit();
              }
              else {
                disconnect();
              }
            }

            if (connected) { // only reconnect if we are connected
              if (correctAuth.inProgress()) { // reconnect is a must in case of NTLM
                // reauthorize unconditionally, cookies might have to be parsed...
                reauthorize = true; // .. and response headers.
              }
            }
          }
          else { // give up ever retrying this authentication
            // Credentials that gave up are removed, and proxy credentials are also detached from
            // the route, so they are not offered again.
            if (correctAuth != null) {
              authenticationManager.removeAuthentication(correctAuth);
              if (correctAuth.isProxyAuth()) {
                ((Proxy)route).setAuthentication(null);
              }
            }

            done = true;
          }
        }
        else {
          // cannot acknowledge authentication, must do with what we have
          done = true;
        }
      }
      else {
        // auth is only assigned while an authentication manager is present, so the manager is
        // non-null here.
        if (auth != null) {
          // authentication succeeded, if there is one
          authenticationManager.acknowledgeAuthentication(auth);
        }
      }

      if (statusCode == 200) {
        // must do with what we have
        done = true;
      }
    } while (!done);

    // Null only when the loop ended without a response object.
    if (response != null) {
      return response.getEntityBody().getInputStream();
    }
    else {
      return null;
    }
  }

  /**
   * A fresh entry becomes the response directly. A stale entry adds If-None-Match from its ETag
   * and If-Modified-Since from its Last-Modified, the latter only for HTTP/1.0 or HTTP/1.1 cached
   * responses.
   */
  private void checkCache() {
    CacheManager cacheManager = getInstanceCacheManager();

    if (cacheManager != null) {
      cachedObject = cacheManager.getCachedObject(url, this);

      if (cachedObject != null) {
        if (cachedObject.isFresh()) {
          if (Defs.sysPropertyBoolean("ice.net.debug.cache", false) ||
              Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
            Debug.trace("Retrieved from the cache: " + cachedObject.getURL());
          }

          response = cachedObject.getResponse();

          if (Defs.sysPropertyBoolean("ice.net.debug.responseHeaders", false) ||
              Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
            Debug.trace("(Cache) HTTP response:\r\n" + response.getMessage());
          }
        }
        else { // revalidate
          if (Defs.sysPropertyBoolean("ice.net.debug.cache", false) ||
              Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
            Debug.trace("Revalidate cached response for: " + cachedObject.getURL());
          }

          HttpMessage res = cachedObject.getResponse();

          // check for etag header field and set it up for a conditional request
          String tmpETag[] = res.getFieldValues("ETag");

          if (tmpETag.length != 0) {
            requestHeaders.putHeader("If-None-Match", tmpETag[0]);
          }

          // check the Last-Modified field and setup for conditional request
          String tmpLastModified[] = res.getFieldValues("Last-Modified");

          if (tmpLastModified.length != 0) {
            // This local shadows the httpVersion field; it is the cached response's version.
            String httpVersion = res.getHttpVersion();

            if (httpVersion.equalsIgnoreCase("HTTP/1.0")) {
              requestHeaders.putHeader("If-Modified-Since", tmpLastModified[0]);
            }
            else if (httpVersion.equalsIgnoreCase("HTTP/1.1")) {
              requestHeaders.putHeader("If-Modified-Since", tmpLastModified[0]);
            }
          }

          if (Defs.sysPropertyBoolean("ice.net.debug.responseHeaders", false) ||
              Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
            Debug.trace("Revalidate " + this.url);
          }
        }
      }
    }
  }

  /**
   * Example: a 304 carrying ETag "x" and Date d, with a cached entry holding ETag "w" and
   * Content-Type, leaves the entry with ETag "x", Date d and Content-Type. The loop ends because
   * each pass removes the 304's first header name.
   */
  private void mergeCachedResponse() {
    if (cachedObject != null) {
      cachedObject.setRequestTime(request.getRequestTime());

      HttpResponse cachedResponse = cachedObject.getResponse();

      cachedResponse.setResponseTime(response.getResponseTime());

      String headerName;

      // merge the headers between the old response and
      // the cachedObject's response headers
      while ((headerName = response.getFieldName(0)) != null) {
        String headerValues[] = response.getFieldValues(headerName);

        response.removeHeaders(headerName);

        if (cachedResponse.containsHeader(headerName)) {
          // remove old values too
          cachedResponse.removeHeaders(headerName);
        }

        for (int jj = 0; jj < headerValues.length; jj++) {
          cachedResponse.putHeader(headerName, headerValues[jj]);
        }
      }

      response = cachedResponse;
    }
  }


  /**
   * The method becomes POST even when the call then fails. The same in-memory buffer is returned
   * on each call; its bytes are sent only when prepareRequest attaches them.
   */
  public OutputStream getOutputStream() throws IOException {
    if (!doOutput) {
      throw new ProtocolException(
          "cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
    }
    method = "POST";
    if(response!=null){
      throw new ProtocolException("Cannot write output after reading input.");
    }
    if (!connected) {
      connect();
    }
    if (requestBody == null) {
      requestBody = new ByteArrayOutputStream();
    }

    // HTTP-POSTing requires special handling if it needs to redirect
    wasPosted = true;

    return requestBody;
  }

  /**
   * Returns the body only after a reply with status 400 or more while still connected; otherwise
   * null.
   */
  public InputStream getErrorStream() {
    if (connected && errorResponse) {
      return response.getEntityBody().getInputStream();
    }
    else {
      return null;
    }
  }

  /**
   * Runs the whole request loop if needed, so redirects and authentication have already been
   * applied to the code returned.
   */
  public int getResponseCode() throws IOException {
    if(response==null) {
      getInputStream();
    }
    return response.getStatusCode();
  }

  public String getResponseMessage() throws IOException {
    if(response==null) {
      getInputStream();
    }
    return response.getReasonPhrase();
  }

  /**
   * Prepares the request to go out.
   */
  void prepareRequest() {
    // https through a proxy is tunnelled; plain http is tunnelled only if the proxy says so.
    // Tunnelled and direct requests use the path as the target, while other proxied requests use
    // the absolute URL.
    boolean tunneling = false;

    // https through a proxy is always tunneled
    if (usingProxy()) {
      if (url.getProtocol().equals("https")) {
        tunneling = true;
      }
      else {
        tunneling = ((Proxy) route).isTunneling();
      }
    }


    String url2send;

    if (!usingProxy() || tunneling) {
      url2send = url.getFile();

      // An empty path becomes "/" and the URL is rebuilt with it, so later steps see the same
      // path.
      if ("".equals(url2send)) {
        url2send = "/";

        try {
          url = new URL(url, url2send);
        }
        catch (MalformedURLException ex) {
          // should normally never happen
        }
      }
      // encode spaces in the file part
      else if (url2send.indexOf(" ") != -1) {
        url2send = encodeSpaces(url2send);
      }
      // https requests are sent as HTTP/1.0
      if(url.getProtocol().equals("https")){
        httpVersion = "HTTP/1.0";
      }
    }else{
        url2send = url.toExternalForm();
        // drop the fragment part
        int fragmentStart = url2send.indexOf("#");
        if (fragmentStart != -1) {
          url2send = url2send.substring(0, fragmentStart);
        }

        // append a slash if there is no path after the host part
        int n = url2send.indexOf("://");

        if (n != -1) {
          n = n + 3;

          int r = url2send.indexOf("/", n);

          if (r == -1) {
            url2send = url2send + "/";
          }
        }

        if (url2send.indexOf(" ") != -1) {
          url2send = encodeSpaces(url2send);
        }
    }

    if (url.getPort() == 80 || url.getPort() < 0) {
      requestHeaders.putHeader("Host", url.getHost(),true);
    }
    else {
      requestHeaders.putHeader("Host", url.getHost() + ":" +
                               url.getPort(), true);
    }

    // Connection: close is sent only for requests other than HTTP/1.0 when persistent connections
    // are off.
    if (!httpVersion.equals("HTTP/1.0") &&
        !connectionManager.arePersistentConnectionsEnabled()) {
      requestHeaders.putHeader("Connection", "close", true);
    }

    if (connectionManager.arePersistentConnectionsEnabled()) {
      if (usingProxy()) {
        requestHeaders.putHeader("Proxy-Connection", "keep-alive", true);
      }
      else {
        requestHeaders.putHeader("Connection", "keep-alive", true);
      }
    }

    request = new HttpRequest(method, url2send, httpVersion);

    int nHeaders = requestHeaders.getSize();

    // Copies the headers in order, so repeated names keep their order in the request.
    for (int ii = 0; ii < nHeaders; ii++) {
      request.putHeader(requestHeaders.getFieldName(ii),
                        requestHeaders.getFieldValue(ii));
    }

    if (requestBody != null) {
      request.setEntityBody(new HttpMessage.EntityBody(requestBody.
                                           toByteArray()));
    }

    if (Defs.sysPropertyBoolean("ice.net.debug.requestMessage", false)) {
      Debug.trace("HTTP request:\r\n" + request.getMessage(true));
    }
    else if (Defs.sysPropertyBoolean("ice.net.debug.requestHeaders", false) ||
             Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
      Debug.trace("HTTP request:\r\n" + request.getMessage());
    }

    connectionManager.fireHttpURLConnectionEvent(this, 1, request);
  }


  /**
   * The request time stamped here feeds the latency trace and the cached entry's request time
   * after a 304.
   */
  void sendRequest() throws IOException {
    if(!requestCancelled){
      request.setRequestTime(System.currentTimeMillis());
      connection.getOutputStream().write(request.getBytes(), 0,
                                         request.getLength());
      connectionManager.fireHttpURLConnectionEvent(this, 2, request);
    }
  }

  public boolean wasPosted() {
    return wasPosted;
  }

  /**
   * A malformed URL or an unparsable cookie string is logged and ignored.
   */
  public void addCookie(String urlStr, String str) {

    if (Debug.trace) {
      Debug.trace("url=" + urlStr + " str=" + str);
    }
    CookieManager cm = getInstanceCookieManager();
    if (cm != null) {
      URL url = null;
      try {
        url = new URL(urlStr);
      }
      catch (MalformedURLException ex) {
        if (Debug.ex) {
          Debug.ex(ex);
        }
      }
      if (url != null) {
        Cookie cookie = Cookie.parseFromString(url, str);
        if (cookie != null) {
          cm.addCookie(cookie);
        }
        else {
          if (Debug.trace) {
            Debug.trace("Error: bad cookie str=" + str);
          }
        }
      }
    }

  }

  /**
   * Returns null when there is no cookie manager or the URL string is malformed.
   */
  public String getCookieStr(String urlStr) {

    CookieManager cm = getInstanceCookieManager();
    if (cm != null) {
      URL url = null;
      try {
        url = new URL(urlStr);
      }
      catch (MalformedURLException ex) {
        if (Debug.ex) {
          Debug.ex(ex);
        }
      }
      if (url != null) {
        return cm.getCookieStr(url);
      }
    }
    return null;
  }

  private static boolean isSameOrigin(URL a, URL b) {
    if (a == null || b == null) {
      return false;
    }
    int portA = (a.getPort() < 0) ? a.getDefaultPort() : a.getPort();
    int portB = (b.getPort() < 0) ? b.getDefaultPort() : b.getPort();
    return a.getProtocol().equalsIgnoreCase(b.getProtocol()) &&
        a.getHost().equalsIgnoreCase(b.getHost()) && portA == portB;
  }

  /**
   * Example: "a b\tc" becomes "a%20b%09c". A string without spaces or tabs is returned as it is.
   */
  private static String encodeSpaces(String str) {
    if (str.indexOf(" ") != -1 || str.indexOf("\t") != -1) {
      int j = str.length();
      StringBuffer encoded = new StringBuffer(j);

      // tabs and spaces are not allowed in a URI

      for (int k = 0; k < j; k++) {
        char c = str.charAt(k);

        if (c == 9) { // tab
          encoded.append("%09");
        }
        else if (c == ' ') { // space
          encoded.append("%20");
        }
        else { // legal
          encoded.append(c);
        }
      }

      return encoded.toString();
    }
    else {
      return str;
    }
  }
  
  /**
   * Example: "/a/b/../c" splits into "/", "a", "/", "b", "/", "..", "/", "c". The ".." pops the
   * last three retained tokens ("/", "b", "/"), leaving "/a" + "/c" = "/a/c". Fewer than three
   * retained tokens, as in "/../x", throws IOException.
   */
  private static String simplifyPath(String path)
      throws IOException {
   // simplify /../ paths
   StringTokenizer st = new StringTokenizer(path,"/",true);
   Vector retainedTokens = new Vector();
   while(st.hasMoreElements()){
     String token = st.nextToken();
     if("..".equals(token)){
       if(retainedTokens.size()<3){
         throw new IOException("Error simplifying /../ .");
       }
       retainedTokens.removeElementAt(retainedTokens.size()-1);
       retainedTokens.removeElementAt(retainedTokens.size()-1);
       retainedTokens.removeElementAt(retainedTokens.size()-1);
     }else{
       retainedTokens.addElement(token);
     }
   }
   StringBuffer sb = new StringBuffer();
   for(int ii=0;ii<retainedTokens.size();ii++){
     sb.append((String)retainedTokens.elementAt(ii));
   }
   return sb.toString();
  }
}
