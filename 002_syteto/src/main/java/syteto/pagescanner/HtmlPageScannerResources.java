/*
 * Holds the shared configuration and helper objects for an HTML page scan: the host whitelist, the
 * extension and pattern blacklists, the top-level path restrictions and the content checksum map,
 * request settings such as user agent and timeouts, scan limits, and an HTTP socket pool with its
 * SSL session cache statistic and a cookie handler. The constructor initialises SSL and builds the
 * pool and every list object, so a fresh instance is usable at once. Element ids come from one
 * synchronized counter. writeObject and readObject carry the lists, the counter and the plain
 * settings through a data stream in one fixed order. Basic authentication, proxy, NTLM, PKCS12,
 * socket pool and cookie state are not part of that stream.
 */
package syteto.pagescanner;

import syteto.proxysniffer.ObjectTransfer;
import syteto.proxysniffer.PKCS12Container;
import syteto.utils.Base64Encoder;
import syteto.utils.CookieHandler;
import syteto.utils.HttpSocketPool;
import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;
import syteto.utils.SSLInit;
import syteto.utils.SSLSessionCacheStatistic;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HtmlPageScannerResources {
   
   private HtmlPageScannerWhitelist scannerWhitelist = null;
   private HtmlPageScannerFileExtensionBlacklist fileExtensionBlacklist = null;
   private HtmlPageScannerFileExtensionNoHtmlBlacklist fileExtensionNoHtmlBlacklist = null;
   private HtmlPageScannerPatternBlacklist patternBlacklist = null;
   private HtmlPageScannerToplevelRestrictionMap toplevelRestrictionMap = null;
   private HtmlPageScannerContentChecksumMap contentChecksumMap = null;
   
   /**
    * Last id handed out by getNextElementId; it starts at 0, so the first id is 1. It is saved and
    * restored by writeObject and readObject, so ids keep counting after a transfer.
    */
   private int elementIdCounter = 0;

   private String userAgent = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727)";
   private String browserLanguage = "";
   private String charEncoding = "";
   private int urlTimeout = 20;
   
   private int maxTreeDepth = -1;
   private int maxWebPages = -1;
   private int maxUrlCalls = -1;
   /**
    * 40 * 1024 * 1024 = 41,943,040 bytes.
    */
   private long maxBytes = 40 * 1024 * 1024; // 40 MB
   private int maxScanTime = 3600;
   
   private int followRedirections = 10;
   private int followPathRepetitions = 1;
   private boolean urlEqualWithoutCGI = true;
   private boolean verifyExternalLinks = false;
   
   private HttpSocketPool socketPool = null;
   private SSLSessionCacheStatistic sslSessionCacheStatistic = null;
   private CookieHandler cookieHandler;
   
   private boolean useBasicAuth = false;
   /**
    * Base64 of "user:password", meaningful only while useBasicAuth is true; setBasicAuth leaves it
    * unchanged when it switches authentication off.
    */
   private String basicAuthB64 = null;
   
   private NextProxyConfig nextProxyConfig = null;
   private NtlmConfig ntlmConfig = null;
   private PKCS12Container pkcs12Container = null;
   
   private boolean keepUrlRequestHeader = false;
   private boolean keepUrlResponseHeader = false;
   private boolean keepUrlResponseContent = false;
   
   public HtmlPageScannerResources() {
      
      // SSL setup runs first, ahead of creating the session cache that the socket pool is given
      // below.
      SSLInit.execute();

      Object sslSessionCache = SSLInit.getNewSslSessionCache(300);
      
      sslSessionCacheStatistic = new SSLSessionCacheStatistic();
      
      // The pool receives the cache and the statistic object built just above, so
      // getSSLSessionCacheStatistic returns the same statistic instance the pool was given.
      socketPool = new HttpSocketPool("all", sslSessionCache, sslSessionCacheStatistic, false );
      
      cookieHandler = new CookieHandler();
      
      // Every list and map is created here so their getters never return null on a new instance;
      // readObject later replaces each one with a freshly read object.
      scannerWhitelist = new HtmlPageScannerWhitelist();
      fileExtensionBlacklist = new HtmlPageScannerFileExtensionBlacklist(true);
      fileExtensionNoHtmlBlacklist = new HtmlPageScannerFileExtensionNoHtmlBlacklist(true);
      patternBlacklist = new HtmlPageScannerPatternBlacklist();
      toplevelRestrictionMap = new HtmlPageScannerToplevelRestrictionMap();
      contentChecksumMap = new HtmlPageScannerContentChecksumMap();
      
   }

   /**
    * Synchronized on this so concurrent callers each get a distinct id; the increment comes before
    * the return, giving 1, 2, 3 and so on.
    */
   public int getNextElementId() {
      synchronized(this) {
         elementIdCounter++;
         return elementIdCounter;
      }
   }
   
   /**
    * Passed straight to the socket pool; this object keeps no copy, so no getter here reports it.
    */
   public void setSslVersion(String sslVersion) {
      socketPool.setSslVersion(sslVersion);
   }
   
   /*********************************************************************************************
    * Public accessors
    */
   public String getUserAgent() {
      return userAgent;
   }
   
   /**
    * Copies the argument into a new String; a null argument throws NullPointerException, unlike
    * setBrowserLanguage.
    */
   public void setUserAgent(String str) {
      userAgent = new String(str);
   }
   
   public String getBrowserLanguage() {
      return browserLanguage;
   }
   
   public void setBrowserLanguage(String str) {
      // Null is stored as the empty string so getBrowserLanguage never returns null.
      if (str == null) {
         browserLanguage = "";
      } else {
         browserLanguage = new String(str);
      }
   }
   
   public String getCharEncoding() {
      return charEncoding;
   }
   
   public void setCharEncoding(String str) {
      // Stored as given, null included.
      charEncoding = str;
   }
   
   public int getUrlTimeout() {
      return urlTimeout;
   }
   
   public void setUrlTimeout(int n) {
      urlTimeout = n;
   }
   
   public int getMaxTreeDepth() {
      return maxTreeDepth;
   }
   
   public void setMaxTreeDepth(int n) {
      maxTreeDepth = n;
   }
   
   public int getMaxWebPages() {
      return maxWebPages;
   }
   
   public void setMaxWebPages(int n) {
      maxWebPages = n;
   }
   
   public int getMaxUrlCalls() {
      return maxUrlCalls;
   }
   
   public void setMaxUrlCalls(int n) {
      maxUrlCalls = n;
   }
   
   public long getMaxBytes() {
      return maxBytes;
   }
   
   public void setMaxBytes(long n) {
      maxBytes = n;
   }
   
   public int getMaxScanTime() {
      return maxScanTime;
   }
   
   public void setMaxScanTime(int n) {
      maxScanTime = n;
   }
   
   public int getFollowRedirections() {
      return followRedirections;
   }
   
   public void setFollowRedirections(int n) {
      followRedirections = n;
   }
   
   public int getFollowPathRepetitions() {
      return followPathRepetitions;
   }
   
   public void setFollowPathRepetitions(int n) {
      followPathRepetitions = n;
   }
   
   public boolean getUrlEqualWithoutCGI() {
      return urlEqualWithoutCGI;
   }
   
   public void setUrlEqualWithoutCGI(boolean flag) {
      urlEqualWithoutCGI = flag;
   }
   
   public boolean getVerifyExternalLinks() {
      return verifyExternalLinks;
   }
   
   public void setVerifyExternalLinks(boolean flag) {
      verifyExternalLinks = flag;
   }
   
   /**
    * Authentication is switched off when either argument is null or the user name is blank after
    * trimming; an empty password is accepted. The encoded value uses the untrimmed user name, so
    * user "bob" and password "pw" give the Base64 of "bob:pw".
    */
   public void setBasicAuth(String user, String passw) {
      if ( user == null || passw == null ) {
         useBasicAuth = false;
         return;
      }
      if ( user.trim().length() == 0 ) {
         useBasicAuth = false;
         return;
      }
      useBasicAuth = true;
      basicAuthB64 = Base64Encoder.encode(user + ":" + passw);
   }
   
   public boolean useBasicAuth() {
      return useBasicAuth;
   }
   
   public String getBasicAuthB64() {
      return basicAuthB64;
   }
   
   /**
    * Stores a new NextProxyConfig constructed from the argument rather than the argument itself;
    * the getter returns that stored instance.
    */
   public void setNextProxyConfig(NextProxyConfig nextProxyConfig) {
      this.nextProxyConfig = new NextProxyConfig(nextProxyConfig);
   }
   
   public NextProxyConfig getNextProxyConfig() {
      return nextProxyConfig;
   }
   
   /**
    * Like setNextProxyConfig, stores a new NtlmConfig constructed from the argument.
    */
   public void setNtlmConfig(NtlmConfig ntlmConfig) {
      this.ntlmConfig = new NtlmConfig(ntlmConfig);
   }
   
   public NtlmConfig getNtlmConfig() {
      return ntlmConfig;
   }
   
   /**
    * Unlike the proxy and NTLM settings, the container is kept by reference.
    */
   public void setPKCS12Container(PKCS12Container pkcs12Container) {
      this.pkcs12Container = pkcs12Container;
   }
   
   public PKCS12Container getPKCS12Container() {
      return pkcs12Container;
   }
   
   public HttpSocketPool getHttpSocketPool() {
      return socketPool;
   }
   
   public SSLSessionCacheStatistic getSSLSessionCacheStatistic() {
      return sslSessionCacheStatistic;
   }
   
   public CookieHandler getCookieHandler() {
      return cookieHandler;
   }
   
   public HtmlPageScannerWhitelist getHtmlPageScannerWhitelist() {
      return scannerWhitelist;
   }
   
   public HtmlPageScannerFileExtensionBlacklist getHtmlPageScannerFileExtensionBlacklist() {
      return fileExtensionBlacklist;
   }
   
   public HtmlPageScannerFileExtensionNoHtmlBlacklist getHtmlPageScannerFileExtensionNoHtmlBlacklist() {
      return fileExtensionNoHtmlBlacklist;
   }
   
   public HtmlPageScannerPatternBlacklist getHtmlPageScannerPatternBlacklist() {
      return patternBlacklist;
   }

   public HtmlPageScannerToplevelRestrictionMap getHtmlPageScannerToplevelRestrictionMap() {
      return toplevelRestrictionMap;
   }
   
   public HtmlPageScannerContentChecksumMap getHtmlPageScannerContentChecksumMap() {
      return contentChecksumMap;
   }
   
   public boolean getKeepUrlRequestHeader() {
      return keepUrlRequestHeader;
   }
   
   public void setKeepUrlRequestHeader(boolean flag) {
      keepUrlRequestHeader = flag;
   }
   
   public boolean getKeepUrlResponseHeader() {
      return keepUrlResponseHeader;
   }
   
   public void setKeepUrlResponseHeader(boolean flag) {
      keepUrlResponseHeader = flag;
   }
   
   public boolean getKeepUrlResponseContent() {
      return keepUrlResponseContent;
   }
   
   public void setKeepUrlResponseContent(boolean flag) {
      keepUrlResponseContent = flag;
   }
   
   /*********************************************************************************************
    * Special functions for object transfer
    */
  
   public void writeObject(DataOutputStream dos) throws IOException {
      // Writes a version marker first, then each list in the same order readObject reads them. A
      // field added here must be added at the same position in readObject, or every later value is
      // read misaligned.
      ObjectTransfer.writeObjectString(dos, "V4.1-C");
      scannerWhitelist.writeObject(dos);
      fileExtensionBlacklist.writeObject(dos);
      fileExtensionNoHtmlBlacklist.writeObject(dos);
      patternBlacklist.writeObject(dos);
      toplevelRestrictionMap.writeObject(dos);
      contentChecksumMap.writeObject(dos);
      // Plain settings follow the lists: maxBytes is the only long, all other numbers are ints,
      // and the five flags close the record.
      dos.writeInt(elementIdCounter);
      ObjectTransfer.writeObjectString(dos, userAgent);
      ObjectTransfer.writeObjectString(dos, browserLanguage);
      ObjectTransfer.writeObjectString(dos, charEncoding);
      dos.writeInt(urlTimeout);
      dos.writeInt(maxTreeDepth);
      dos.writeInt(maxWebPages);
      dos.writeInt(maxUrlCalls);
      dos.writeLong(maxBytes);
      dos.writeInt(maxScanTime);
      dos.writeInt(followRedirections);
      dos.writeInt(followPathRepetitions);
      dos.writeBoolean(urlEqualWithoutCGI);
      dos.writeBoolean(verifyExternalLinks);
      dos.writeBoolean(keepUrlRequestHeader);
      dos.writeBoolean(keepUrlResponseHeader);
      dos.writeBoolean(keepUrlResponseContent);
   }
   
   public void readObject(DataInputStream dis) throws IOException {
      // Reads and discards the version marker; its value is not checked.
      ObjectTransfer.readObjectString(dis); // version info
      // Each list is replaced by a new, empty instance before reading, so entries held before the
      // call are dropped rather than merged.
      scannerWhitelist = new HtmlPageScannerWhitelist();
      scannerWhitelist.readObject(dis);
      fileExtensionBlacklist = new HtmlPageScannerFileExtensionBlacklist();
      fileExtensionBlacklist.readObject(dis);
      fileExtensionNoHtmlBlacklist = new HtmlPageScannerFileExtensionNoHtmlBlacklist();
      fileExtensionNoHtmlBlacklist.readObject(dis);
      patternBlacklist = new HtmlPageScannerPatternBlacklist();
      patternBlacklist.readObject(dis);
      toplevelRestrictionMap = new HtmlPageScannerToplevelRestrictionMap();
      toplevelRestrictionMap.readObject(dis);
      contentChecksumMap = new HtmlPageScannerContentChecksumMap();
      contentChecksumMap.readObject(dis);
      // Restoring the counter lets getNextElementId continue after the transferred value instead
      // of restarting at 1.
      elementIdCounter = dis.readInt();
      userAgent = ObjectTransfer.readObjectString(dis);
      browserLanguage = ObjectTransfer.readObjectString(dis);
      charEncoding = ObjectTransfer.readObjectString(dis);
      urlTimeout = dis.readInt();
      maxTreeDepth = dis.readInt();
      maxWebPages = dis.readInt();
      maxUrlCalls = dis.readInt();
      maxBytes = dis.readLong();
      maxScanTime = dis.readInt();
      followRedirections = dis.readInt();
      followPathRepetitions = dis.readInt();
      urlEqualWithoutCGI = dis.readBoolean();
      verifyExternalLinks = dis.readBoolean();
      keepUrlRequestHeader = dis.readBoolean();
      keepUrlResponseHeader = dis.readBoolean();
      keepUrlResponseContent = dis.readBoolean();
   }
   
} // END OF CLASS
