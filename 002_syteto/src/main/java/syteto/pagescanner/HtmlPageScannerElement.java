/*
 * Fetches one URL during a site scan, records the request's timing, status, headers and content,
 * and for HTML pages and redirects sorts every linked URL into a set to follow and a set not to
 * follow. An instance is built from a hyperlink element plus the shared scan resources, and scan()
 * is then called with a processor whose redirect counters are shared across elements. scan()
 * parses the URL, builds a GET request, runs it through HttpTestURL and classifies the answer.
 * Static helpers resolve relative links, collapse dot segments, strip anchors, and count path
 * depth and repeated segments for the depth and repetition limits. writeObject and readObject
 * persist every field in one fixed order, and searchText looks for text in the stored, compressed
 * headers and content.
 */
package syteto.pagescanner;

import syteto.keymanager.common.Key;
import syteto.proxysniffer.ObjectTransfer;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.HtmlContentParser;
import syteto.utils.HtmlHeaderCookieExtractor;
import syteto.utils.HtmlParserHyperlink;
import syteto.utils.HtmlParserHyperlinkTable;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;
import syteto.utils.MD5;
import syteto.utils.ParseUrl;
import syteto.utils.ParseUrlCgi;
import syteto.webadmininterface.DisplayListCacheItem;
import syteto.webadmininterface.DisplayListCacheSearchResultItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * One scanned URL and its results; the fields stay at their defaults until scan() or readObject()
 * fills them.
 */
public class HtmlPageScannerElement {
  
  /**
   * Values held in elementType. TYPE_OTHER remains when the response is neither an HTML page nor a
   * redirect carrying a Location header. A link judged external keeps TYPE_EXTERNAL_LINK, because
   * scan() returns before any other type is set.
   */
  public static final int TYPE_OTHER = -1;
  public static final int TYPE_HTML_PAGE = 1;
  public static final int TYPE_HTTP_REDIRECTION = 2;
  public static final int TYPE_EXTERNAL_LINK = 3;

  /**
   * Taken once per instance from the proxy sniffer settings; its isSslEnabled() decides whether
   * https links and redirects may be followed.
   */
  private Key key = ProxySnifferSettings.key;
  
  private HtmlPageScannerResources pageScannerResources = null;

  /**
   * Stays -1 for instances made with the no-argument constructor until readObject sets it.
   */
  private int elementId = -1;
  
  private boolean referencedInWebPage = false;
  
  private String absoluteUrl = null;
  private String protocol = null;
  private String host = null;
  private int port = -1;
  private String file = null;

  private int treeDepth = 0;
  /**
   * 1 for an element built with a non-null URL; incReferenceCount raises it for each further page
   * that links to the same URL.
   */
  private int referenceCount = 0;
  
  private int elementType = TYPE_OTHER;
  private boolean isRestrictedUrlPath = false;
  private boolean isInHtmlBlacklist = false; 
  private boolean isInPatternBlacklist = true;
  
  /**
   * Compressed copy of the sent request header, kept only when the resources ask for it;
   * getRequestHeader unpacks it.
   */
  private byte executedRequestHeader[] = null;
  /**
   * -99 until scan() stores the status returned by HttpTestURL.execute().
   */
  private int httpStatus = -99;
  private byte[] receivedResponseHeader = null;
  private byte[] receivedResponseContent = null;
  private String contentType = null;
  private int contentSize = 0;
  /**
   * MD5 register words of the decompressed body; left null when the body is empty, so empty
   * responses are never checked for duplicates.
   */
  private int[] contentChecksum = null;
  private boolean isDuplicatedContent = false;
  private long totalTime = -1;
  
  /**
   * Wall-clock start of the request in milliseconds; the other timing and size fields are copied
   * from HttpTestURL after it runs.
   */
  private long requestStartTime = -1L;
  private long socketOpenTime = -1L;
  private long requestTransmitTime = -1L;
  private long requestTransmitSize = 0L;
  
  private int responseHeaderContentLength = -1;
  private String contentTypeParameter = null;
  
  private long responseHeaderReceiveTime = -1L;
  private long responseHeaderReceiveSize = 0L;
  private long responseContentReceiveTime = -1L;
  
  private long responseEndTime = -1L;
  
  private String htmlTitle = null;
  
  /**
   * Links found on this page or in its Location header: validUrlMap holds those to follow and
   * invalidUrlMap those rejected by a filter or limit. Both are exposed through the getConsidered
   * and getNonConsidered methods.
   */
  private HtmlPageScannerHyperlinkElementMap validUrlMap = new HtmlPageScannerHyperlinkElementMap();
  private HtmlPageScannerHyperlinkElementMap invalidUrlMap = new HtmlPageScannerHyperlinkElementMap();
    
  public HtmlPageScannerElement() {
    super();
  }

  /**
   * Draws the element id from the shared resources' counter. When the hyperlink has no URL,
   * absoluteUrl stays null and referenceCount stays 0, and scan() later returns without sending
   * anything.
   */
  public HtmlPageScannerElement(HtmlPageScannerResources pageScannerResources,
                                HtmlPageScannerHyperlinkElement e) {
    super();
    this.pageScannerResources = pageScannerResources;
    
    this.elementId = pageScannerResources.getNextElementId();
    this.referencedInWebPage = e.isReferencedInWebPage();
    
    if (e.getAbsoluteUrl() == null)
      return;
    
    this.absoluteUrl = new String(e.getAbsoluteUrl());
    this.referenceCount = 1;
  }
  
  public int getElementId() {
    return(this.elementId);
  }

  public boolean isReferencedInWebPage() {
    return(this.referencedInWebPage);
  }
    
  public long getRequestStartTime() {
    return(this.requestStartTime);
  }

  public long getSocketOpenTime() {
    return(this.socketOpenTime);
  }

  public long getRequestTransmitTime() {
    return(this.requestTransmitTime);
  }
  
  public long getRequestTransmitSize() {
    return(this.requestTransmitSize);
  }
  
  public String getAbsoluteUrl() {
    return(this.absoluteUrl);
  }

  public String getProtocol() {
    return(this.protocol);
  }
  
  public String getHost() {
    return(this.host);
  }
  
  public int getPort() {
    return(this.port);
  }
  
  public String getFile() {
    return(this.file);
  }

  /**
   * Unpacks the stored request header and splits it on CR and LF. StringTokenizer treats each of
   * those characters as a delimiter and skips empty tokens, so "GET / HTTP/1.1\r\nHost: h\r\n\r\n"
   * gives two lines and the closing blank line is dropped. Returns null when no header was kept.
   */
  public String[] getRequestHeader() throws IOException {
    
    if (this.executedRequestHeader == null)
      return(null);
    
    String reqHeader = new String(Lib.decompressByteArray(this.executedRequestHeader));
    
    Vector lines = new Vector();
    
    StringTokenizer st = new StringTokenizer(reqHeader,"\r\n");
    
    while (st.hasMoreTokens()) {
      
      lines.addElement(st.nextToken());
    }
    
    String[] lineArray = new String[lines.size()];
    
    for (int n=0; n<lines.size(); n++)
      lineArray[n] = (String) lines.elementAt(n);
    
    return(lineArray);
  }
  
  /**
   * The response header is stored as a compressed vector of lines, so no splitting is needed.
   * Returns null when nothing was kept or the vector cannot be restored.
   */
  public String[] getResponseHeader() throws IOException {

    if (this.receivedResponseHeader == null)
      return(null);
    
    Vector lines = Lib.decompressStringVector(this.receivedResponseHeader);
    
    if (lines == null)
      return(null);
    
    String[] lineArray = new String[lines.size()];
    
    for (int n=0; n<lines.size(); n++)
      lineArray[n] = (String) lines.elementAt(n);
    
    return(lineArray); 
  }
  
  public int getResponseHeaderContentLength() {
    return(this.responseHeaderContentLength);
  }
  
  public long getResponseHeaderReceiveTime() {
    return(this.responseHeaderReceiveTime);
  }
  
  public long getResponseHeaderReceiveSize() {
    return(this.responseHeaderReceiveSize);
  }
  
  /**
   * Returns the body as it was after HttpTestURL decompressed it, or null when content keeping was
   * off.
   */
  public byte[] getResponseContent() throws IOException {
    
    if (this.receivedResponseContent == null)
      return(null);
    
    return(Lib.decompressByteArray(this.receivedResponseContent));
  }

  public int getTreeDepth() {
    return(this.treeDepth);
  }

  public int getReferenceCount() {
    return(this.referenceCount);
  }
  
  public void incReferenceCount() {
    this.referenceCount++;
  }
  
  public int getElementType() {
    return(this.elementType);
  }
  
  public int getHttpStatus() {
    return(this.httpStatus);
  }
  
  public String getContentType() {
    return(this.contentType);
  }
  
  public String getContentTypeParameter() {
    return(this.contentTypeParameter);
  }
  
  public int getContentSize() {
    return(this.contentSize);
  }
  
  public int[] getContentChecksum() {
    return(this.contentChecksum);
  }
  
  public long getResponseContentReceiveTime() {
    return(this.responseContentReceiveTime);
  }
  
  public boolean isDuplicatedContent() {
    return(this.isDuplicatedContent);
  }

  public long getTotalTime() {
    return(this.totalTime);
  }
  
  public long getResponseEndTime() {
    return(this.responseEndTime);
  }
  
  public String getHtmlTitle() {
    return(this.htmlTitle);
  }

  /**
   * Sends one GET request for absoluteUrl and records the outcome. For a 200 HTML page it extracts
   * the links; for a 301, 302, 303 or 307 it handles the Location target. A null URL, or one with
   * an empty host, returns silently. An invalid or relative URL throws RuntimeException, so
   * callers must pass absolute URLs.
   */
  public void scan(HtmlPageScannerProcessor processor) throws IOException, SAXException {
    HttpTestURL httpTest = null;
    HtmlContentParser contentParser = null;
    
    if (this.absoluteUrl == null)
      return;

    if (this.absoluteUrl.toLowerCase().startsWith("http:///"))
       return;

    ParseUrl parseUrl = new ParseUrl(this.absoluteUrl);
    if (!parseUrl.isValid())
      throw new RuntimeException("*** invalid call of scan() - invlid URL '" + this.absoluteUrl + "' ***");

    if (!parseUrl.isAbsolute())
      throw new RuntimeException("*** invalid call of scan() with non absolute URL '" + this.absoluteUrl + "' ***");
    
    this.treeDepth = calcTreeDepth(this.absoluteUrl);
    
    this.protocol = parseUrl.getProtocol();
    this.host = parseUrl.getHost().toLowerCase();
    
    this.port = parseUrl.getPort();
    
    // An empty path becomes "/" so the request line reads "GET / HTTP/1.1".
    this.file = parseUrl.getFileOrBlank();
    if (this.file.trim().length() == 0)
      this.file = "/";
    
    // When external links are verified, any host that is not on the whitelist is fetched only to
    // record its status; scan() returns before link extraction further down.
    if (pageScannerResources.getVerifyExternalLinks() && !pageScannerResources.getHtmlPageScannerWhitelist().inList(this.protocol, this.host, this.port, false)) {
        this.elementType = TYPE_EXTERNAL_LINK;
    }
    
    // The request is written by hand with CRLF line ends; the lone CRLF appended last ends the
    // header block, and the request has no body.
    StringBuffer httpRequest = new StringBuffer(1024);

    httpRequest.append("GET " + this.file + " HTTP/1.1\r\n");

    // The Authorization header is added only when the resources hold Basic credentials.
    if (pageScannerResources.useBasicAuth())
    	httpRequest.append("Authorization: Basic " + pageScannerResources.getBasicAuthB64() + "\r\n");

    
    httpRequest.append("Accept: */*\r\n");
    httpRequest.append("Accept-Encoding: gzip, deflate\r\n");
    httpRequest.append("User-Agent: " + pageScannerResources.getUserAgent() + "\r\n");
    
    if (pageScannerResources.getBrowserLanguage().length() > 0)
      httpRequest.append("Accept-Language: " + pageScannerResources.getBrowserLanguage() + "\r\n"
                    );
    
    httpRequest.append("Host: " + ParseUrl.reconstructHostHeaderField(this.protocol, this.host, this.port) + "\r\n");
    
    httpRequest.append("Connection: Keep-Alive\r\n");
    httpRequest.append("\r\n");

    httpTest = new HttpTestURL(this.protocol,
	                             this.host,
                               this.port,
                               httpRequest.toString(),
                               null,
                               pageScannerResources.getUrlTimeout(),
                               pageScannerResources.getHttpSocketPool(),
                               pageScannerResources.getCookieHandler(),
                               null
                              );    


    // The next proxy is used only when it is configured, active, and not excluded for this host.
    if (pageScannerResources.getNextProxyConfig() != null && pageScannerResources.getNextProxyConfig().isActive() && !pageScannerResources.getNextProxyConfig().isNoNextProxy(host))
    	httpTest.setProxy(pageScannerResources.getNextProxyConfig());
    
    if (pageScannerResources.getNtlmConfig() != null && pageScannerResources.getNtlmConfig().isActive())
    	httpTest.setNtlmAuthentication(pageScannerResources.getNtlmConfig());

    if (pageScannerResources.getPKCS12Container() != null && pageScannerResources.getPKCS12Container().hasActiveItem())
    	httpTest.setPKCS12Container(pageScannerResources.getPKCS12Container());

    // The start time comes from the wall clock and the duration from nanoTime, which steps forward
    // evenly. With a start of 1000 ms and 250,000,000 ns elapsed, responseEndTime is 1000 + 250 =
    // 1250; the division drops any fraction of a millisecond.
    this.requestStartTime = System.currentTimeMillis();
    long t1 = System.nanoTime();
    this.httpStatus = httpTest.execute();
    long t2 = System.nanoTime();
    long deltaMillis = (t2-t1) / 1000000L;
    this.responseEndTime = this.requestStartTime + deltaMillis;
    
    this.socketOpenTime = httpTest.getNetworkEstablishTime();
    this.requestTransmitTime = httpTest.getRequestTransmitTime();
    this.requestTransmitSize = httpTest.getRequestSize();
    this.responseHeaderContentLength = httpTest.getHeaderContentLength();
    if (httpTest.getContentTypeParameter() != null)
      this.contentTypeParameter = new String(httpTest.getContentTypeParameter());
    this.responseHeaderReceiveTime = httpTest.getResponseHeaderReceiveTime();
    this.responseHeaderReceiveSize = httpTest.getResponseHeaderSize();
    this.responseContentReceiveTime = httpTest.getResponseContentReceiveTime();
    
    // Cookies set by this response go into the shared cookie handler, so later requests of the
    // same scan send them.
    HtmlHeaderCookieExtractor.extractAndSetCookies(httpTest, pageScannerResources.getCookieHandler(), false, null);

    
    // Each of the three copies is kept only when its flag is set; otherwise the field stays null,
    // the getters return null, and searchText finds nothing in that part.
    if (pageScannerResources.getKeepUrlRequestHeader())
      this.executedRequestHeader = Lib.compressByteArray(httpTest.getRequestHeader());
    
    if (pageScannerResources.getKeepUrlResponseHeader())
      this.receivedResponseHeader = Lib.compressStringVector(httpTest.getHeader());
    
    if (pageScannerResources.getKeepUrlResponseContent())
      this.receivedResponseContent = Lib.compressByteArray(httpTest.getDecompressedContent());
    
    if (httpTest.getContentType() != null)
      this.contentType = new String(httpTest.getContentType());

    // A content length of -1 is mapped to 0, so contentSize is never negative.
    this.contentSize = httpTest.getContentLength();

    if (this.contentSize == -1)
      this.contentSize = 0;


    // The checksum is computed only for a non-empty body, which the duplicate check below depends
    // on.
    if (this.contentSize > 0) {
      MD5 md5 = new MD5(httpTest.getDecompressedContent());
      md5.calc();
      this.contentChecksum = md5.getregs();
    }
    
    // A negative total time from HttpTestURL is stored as 0.
    this.totalTime = httpTest.getTotalTime();
    if (this.totalTime < 0)
      this.totalTime = 0;
    
    // external links are only verified, not scanned for hyperlinks
    if (this.elementType == TYPE_EXTERNAL_LINK)
      return;
    
    // Only status 200 and the redirect codes listed below are examined; any other status leaves
    // elementType as it is and records no links.
    switch (this.httpStatus) {
      case 200:
        // Duplicate content is tested first. When the checksum map's isInMap reports a match for
        // this checksum and URL, the page is marked duplicated and its links are not extracted.
        if (contentSize > 0) 
        {
          if (pageScannerResources.getHtmlPageScannerContentChecksumMap().isInMap(this.contentChecksum, this.absoluteUrl)) {
            this.isDuplicatedContent = true;
            
            // The whole Content-Type value is compared with "TEXT/HTML" ignoring case, since the
            // parameter is held separately. A page whose links are skipped is still typed as an
            // HTML page.
            if (this.contentType != null && this.contentType.equalsIgnoreCase("TEXT/HTML"))
              this.elementType = TYPE_HTML_PAGE;

            return;
          }
        }
        
        // The pattern blacklist, the top-level restriction map and the path repetition limit each
        // stop link extraction, in this order, and each keeps the HTML type.
        if (pageScannerResources.getHtmlPageScannerPatternBlacklist().inList(this.absoluteUrl)) {
          this.isInPatternBlacklist = true;
          
          if (this.contentType != null && this.contentType.equalsIgnoreCase("TEXT/HTML"))
            this.elementType = TYPE_HTML_PAGE;

          return;
        }
        
        if (!pageScannerResources.getHtmlPageScannerToplevelRestrictionMap().isNotRestriced(this.absoluteUrl)) {
          this.isRestrictedUrlPath = true;
          
          if (this.contentType != null && this.contentType.equalsIgnoreCase("TEXT/HTML"))
            this.elementType = TYPE_HTML_PAGE;

          return;
        }
        
        // -1 turns the path repetition limit off, here and in every later check.
        if (pageScannerResources.getFollowPathRepetitions() != -1) {
          int pr = calcPathRepetitions(this.absoluteUrl);
          if (pr > pageScannerResources.getFollowPathRepetitions()) {
            if (this.contentType != null && this.contentType.equalsIgnoreCase("TEXT/HTML"))
              this.elementType = TYPE_HTML_PAGE;
            
            return;
          }
        }
        
        if (this.contentType != null && this.contentType.equalsIgnoreCase("TEXT/HTML")) {
          
          this.elementType = TYPE_HTML_PAGE;
          
          // URLs on this extension list are typed as HTML pages but never parsed for links.
          if (pageScannerResources.getHtmlPageScannerFileExtensionNoHtmlBlacklist().inList(this.absoluteUrl)) {
            this.isInHtmlBlacklist = true;
            return;
          }

          // The title is read from the raw content before the parser runs.
          this.htmlTitle = extractHtmlTitle(httpTest);
          
          contentParser = new HtmlContentParser(httpTest,
                                                pageScannerResources.getCharEncoding(),
                                                null);
         
          // Links are sorted by their index before the loop, so they reach the maps in that order.
          HtmlParserHyperlink[] hyperlinkArray = contentParser.getHyperlinkTable().getHyperlinks();
          HtmlParserHyperlinkTable.sortByIndex(hyperlinkArray);
          
          for (int n=0; n<hyperlinkArray.length; n++) {

            String hyperlinkStr = hyperlinkArray[n].getHyperlink();

            // originalHref keeps the link text as found; the working copy has each space replaced
            // by "%20" before it is validated and parsed.
            String originalHref = new String(hyperlinkStr);
            hyperlinkStr = Lib.replaceTextPattern(hyperlinkStr,
                                                          " ",
                                                          "%20", 0);
            
            if (validHyperlink(hyperlinkStr)) {
              ParseUrl parseUrl2 = new ParseUrl(hyperlinkStr);
              
              // A relative link is resolved against this page's parsed URL, then dot segments and
              // any anchor are removed.
              if (!parseUrl2.isAbsolute()) {
                String absHyperlinkStr = convertRelativeUrlToAbsolute(parseUrl, hyperlinkStr);
                
                absHyperlinkStr = repairDirectoryLink(absHyperlinkStr);
                
                if (pageScannerResources.getMaxTreeDepth() != -1 &&
                    calcTreeDepth(absHyperlinkStr) > pageScannerResources.getMaxTreeDepth()) {
                  HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(absHyperlinkStr, originalHref, true);
                  this.invalidUrlMap.putHyperlinkElement(e);
                }
                else if (pageScannerResources.getFollowPathRepetitions() != -1 &&
                          calcPathRepetitions(absHyperlinkStr) > pageScannerResources.getFollowPathRepetitions()) {
                  HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(absHyperlinkStr, originalHref, true);
                  this.invalidUrlMap.putHyperlinkElement(e);
                }
                else {
                  ParseUrl pu = new ParseUrl(absHyperlinkStr);
                  if (!absHyperlinkStr.toLowerCase().endsWith(".htm") &&
                      !absHyperlinkStr.toLowerCase().endsWith(".html") &&
                          pu.getFile() != null) {
                    HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(absHyperlinkStr, originalHref, true);
                    this.validUrlMap.putHyperlinkElement(e);
                  }
                  else {
                    if (!pageScannerResources.getHtmlPageScannerToplevelRestrictionMap().isNotRestriced(absHyperlinkStr)) {
                      HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(absHyperlinkStr, originalHref, true);
                      this.invalidUrlMap.putHyperlinkElement(e);
                    }
                    else {
                      HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(absHyperlinkStr, originalHref, true);
                      this.validUrlMap.putHyperlinkElement(e);
                    }
                  }
                }
              }
              else {
                // An absolute link is considered only if its host is whitelisted or external
                // verification is on. It then faces the same depth, repetition and restriction
                // checks as a relative link, without being resolved first.
                if (pageScannerResources.getHtmlPageScannerWhitelist().inList(parseUrl2.getProtocol(),
                                                    parseUrl2.getHost(),
                                                    parseUrl2.getPort(),
                                                    true) ||
                                                        pageScannerResources.getVerifyExternalLinks()
                    ) {

                  // Without SSL enabled in the key, https links are recorded as not followed,
                  // using the space-encoded text and not the repaired form.
                  if (!key.isSslEnabled() &&
                      parseUrl2.getProtocol().equalsIgnoreCase("https")) {
                    HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(hyperlinkStr, originalHref, true);
                    this.invalidUrlMap.putHyperlinkElement(e);
                  }
                  else {
                    String absHyperlinkStr = repairDirectoryLink(hyperlinkStr);
                    if (pageScannerResources.getMaxTreeDepth() != -1 &&
                        calcTreeDepth(absHyperlinkStr) > pageScannerResources.getMaxTreeDepth()) {
                      HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(absHyperlinkStr, originalHref, true);
                      this.invalidUrlMap.putHyperlinkElement(e);
                    }
                    else if (pageScannerResources.getFollowPathRepetitions() != -1 &&
                        calcPathRepetitions(absHyperlinkStr) > pageScannerResources.getFollowPathRepetitions()) {
                      HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(absHyperlinkStr, originalHref, true);
                      this.invalidUrlMap.putHyperlinkElement(e);
                    }
                    else {
                      ParseUrl pu = new ParseUrl(absHyperlinkStr);
                      if (!absHyperlinkStr.toLowerCase().endsWith(".htm") &&
                          !absHyperlinkStr.toLowerCase().endsWith(".html") &&
                              pu.getFile() != null) {
                        HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(absHyperlinkStr, originalHref, true);
                        this.validUrlMap.putHyperlinkElement(e);
                      }
                      else {
                        if (!pageScannerResources.getHtmlPageScannerToplevelRestrictionMap().isNotRestriced(absHyperlinkStr)) {
                          HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(absHyperlinkStr, originalHref, true);
                          this.invalidUrlMap.putHyperlinkElement(e);
                        }
                        else {
                          HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(absHyperlinkStr, originalHref, true);
                          this.validUrlMap.putHyperlinkElement(e);
                        }
                      }
                    }
                  }
                }
                else {
                  // Absolute link to a host outside the whitelist while external verification is
                  // off.
                  HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(hyperlinkStr, originalHref, true);
                  this.invalidUrlMap.putHyperlinkElement(e);
                }
              }
            }
            else {
              // Rejected by validHyperlink: an anchor, a scheme that is not followed, or a
              // blacklisted extension or pattern.
              HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(hyperlinkStr, originalHref, true);
              this.invalidUrlMap.putHyperlinkElement(e);
            }
          }
        }
        break;
        
      // Redirect elements are built with false as the last constructor argument, where page links
      // pass true. Each outcome below with a non-null Location raises exactly one of the
      // processor's two redirect counters.
      case 301:
      case 302:
      case 303:
      case 307:
        // Without a Location header, nothing is recorded and elementType stays as it was.
        String redir = httpTest.getHeaderField("location"); 
        if (redir != null) {
          
          this.elementType = TYPE_HTTP_REDIRECTION;
          
          String originalHref = new String(redir);
          redir = Lib.replaceTextPattern(redir,
                                                " ",
                                                "%20", 0);
          
          // The repetition limit is checked on the raw target, before a relative target is
          // resolved.
          if (pageScannerResources.getFollowPathRepetitions() != -1) {
            int pr = calcPathRepetitions(redir);
            if (pr > pageScannerResources.getFollowPathRepetitions()) {
              HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(redir, originalHref, false);
              this.invalidUrlMap.putHyperlinkElement(e);
              processor.incNonFollowedRedirectionCounter();
              break;
            }
          }
          
          // The followed-redirect count lives in the processor and so spans all elements. With a
          // limit of 3 and a count already at 3, this redirect goes to invalidUrlMap; -1 means no
          // limit.
          boolean stopFollowingRedirection = false;
          if (pageScannerResources.getFollowRedirections() != -1) {
            int folRedirCnt = processor.getFollowedRedirectionCounter();  
            if (folRedirCnt >= pageScannerResources.getFollowRedirections())
              stopFollowingRedirection = true;
          }
          
          if (validHyperlink(redir) && !stopFollowingRedirection) {
            ParseUrl parseUrl2 = new ParseUrl(redir);
            
            // A relative target is resolved against the requested URL and normalized. It then must
            // pass the restriction map (with no extension exemption, unlike page links), and then
            // the depth limit.
            if (!parseUrl2.isAbsolute()) {
              
              redir = convertRelativeUrlToAbsolute(parseUrl, redir);
              redir = repairDirectoryLink(redir);

              if (!pageScannerResources.getHtmlPageScannerToplevelRestrictionMap().isNotRestriced(redir)) {
                HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(redir, originalHref, false);
                this.invalidUrlMap.putHyperlinkElement(e);
                processor.incNonFollowedRedirectionCounter();
                break;
              }
              
              boolean maxTreeDepthReached = false;
              if (pageScannerResources.getMaxTreeDepth() != -1 &&
                  calcTreeDepth(redir) > pageScannerResources.getMaxTreeDepth()) {
                maxTreeDepthReached = true;
              }
              
              if (maxTreeDepthReached) {
                HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(redir, originalHref, false);
                this.invalidUrlMap.putHyperlinkElement(e);
                processor.incNonFollowedRedirectionCounter();
                break;
              }
              
              HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(redir, originalHref, false);
              this.validUrlMap.putHyperlinkElement(e);
              processor.incFollowedRedirectionCounter();
            }
            else {
              // An absolute target needs the whitelist or external verification. It is then
              // normalized and checked against the restriction map, the depth limit and the SSL
              // capability, in that order.
              if (pageScannerResources.getHtmlPageScannerWhitelist().inList(parseUrl2.getProtocol(),
                                                  parseUrl2.getHost(),
                                                  parseUrl2.getPort(),
                                                  true) ||
                                                  pageScannerResources.getVerifyExternalLinks()
                  ) {
                
                redir = repairDirectoryLink(redir);
                
                if (!pageScannerResources.getHtmlPageScannerToplevelRestrictionMap().isNotRestriced(redir)) {
                  HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(redir, originalHref, false);
                  this.invalidUrlMap.putHyperlinkElement(e);
                  processor.incNonFollowedRedirectionCounter();
                  break;
                }
                
                boolean maxTreeDepthReached = false;
                if (pageScannerResources.getMaxTreeDepth() != -1 &&
                    calcTreeDepth(redir) > pageScannerResources.getMaxTreeDepth()) {
                  maxTreeDepthReached = true;
                }
                
                if (maxTreeDepthReached) {
                  HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(redir, originalHref, false);
                  this.invalidUrlMap.putHyperlinkElement(e);
                  processor.incNonFollowedRedirectionCounter();
                  break;
                }
                else {
                  // An https target without SSL support is counted as a redirect not followed.
                  if (!key.isSslEnabled() &&
                      parseUrl2.getProtocol().equalsIgnoreCase("https")) {
                    HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(redir, originalHref, false);
                    this.invalidUrlMap.putHyperlinkElement(e);
                    processor.incNonFollowedRedirectionCounter();
                    break;
                  }
                  else {              
                    HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(redir, originalHref, false);
                    this.validUrlMap.putHyperlinkElement(e);
                    processor.incFollowedRedirectionCounter();
                    break;
                  }
                }
              }
              else {
                HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(redir, originalHref, false);
                this.invalidUrlMap.putHyperlinkElement(e);
                processor.incNonFollowedRedirectionCounter();
                break;
              }
            }
          }
          else {
            HtmlPageScannerHyperlinkElement e = new HtmlPageScannerHyperlinkElement(redir, originalHref, false);
            this.invalidUrlMap.putHyperlinkElement(e);
            processor.incNonFollowedRedirectionCounter();
          }
        }
    }
  }

  /**
   * Rejects null, fragment-only links, and links beginning with "javascript:", "mailto:" or
   * "ftp:", after trimming and lowercasing. The extension blacklist is given the lowercased text,
   * but the pattern blacklist gets the text as passed in.
   */
  private boolean validHyperlink(String hyperlink) {
    
    if (hyperlink == null)
      return(false);
    
    String lowerHyperlink = hyperlink.toLowerCase().trim();
    
    if (lowerHyperlink.startsWith("#"))
      return(false);
    
    if (lowerHyperlink.startsWith("javascript:"))
      return(false);
    
    if (lowerHyperlink.startsWith("mailto:"))
      return(false);
    
    if (lowerHyperlink.startsWith("ftp:"))
      return(false);
    
    if (pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().inList(lowerHyperlink))
      return(false);
    
    if (pageScannerResources.getHtmlPageScannerPatternBlacklist().inList(hyperlink))
      return(false);
    
    return(true);
  }
                
  private String convertRelativeUrlToAbsolute(ParseUrl refUrl,
                                              String url) {
    StringBuffer sb = new StringBuffer(128);

    sb.append(refUrl.getProtocol().toLowerCase());
    sb.append("://");
    sb.append(refUrl.getHost().toLowerCase());
    if (!refUrl.hasDefaultPort()) {
      sb.append(":" + refUrl.getPort());
    }
    
    if (!url.startsWith("/")) {
      String directory = refUrl.getFileOrBlank().trim();
      if (directory.length() == 0) {
        sb.append("/");
      }
      else {
        int lastSlash = directory.lastIndexOf("/");
        if (lastSlash > 0) {
          sb.append(directory.substring(0, lastSlash));
        }
        sb.append("/");
      }
    }

    sb.append(url);
    
    return(sb.toString());
  }
  
  private static String repairDirectoryLink(String hyperlink) {
    ParseUrl pu = new ParseUrl(hyperlink);
    String curFilePath = pu.getFile();
    if (curFilePath == null) {
      return hyperlink.toLowerCase() + "/";
    }
    
    int removedPatternsCnt = 0;
    // Leading dot segments cannot climb above the root, so they are just cut: "/../a/b" becomes
    // "/a/b" and "/./a" becomes "/a".
    while (curFilePath.startsWith("/./") || curFilePath.startsWith("/../")) { 
      if (curFilePath.startsWith("/./"))
        curFilePath = curFilePath.substring(2);
      
      if (curFilePath.startsWith("/../"))
        curFilePath = curFilePath.substring(3);
      removedPatternsCnt++;
    }
        
    // Each "/./" inside the path is shortened to "/": "/a/./b" becomes "/a/b".
    int posSingleDot = curFilePath.indexOf("/./");
    while (posSingleDot != -1) {
      curFilePath = curFilePath.substring(0, posSingleDot) + curFilePath.substring(posSingleDot + 2);
      removedPatternsCnt++;
      posSingleDot = curFilePath.indexOf("/./");
    }
      
    int posDoubleDot = curFilePath.indexOf("/../");
    // When no "/../" is present and nothing was removed, the original URL is kept apart from its
    // anchor. Otherwise it is rebuilt from the lowercased scheme and host, the port when not
    // default, and the cleaned path.
    if (posDoubleDot == -1) {
      if (removedPatternsCnt == 0)
        return removeHtmlAnchor(hyperlink);

      StringBuffer sb = new StringBuffer(pu.getProtocol().toLowerCase() + "://" + pu.getHost().toLowerCase());
      if (!pu.hasDefaultPort())
        sb.append(":" + pu.getPort());
      if (!curFilePath.startsWith("/"))
        sb.append("/");
      sb.append(curFilePath);

      return removeHtmlAnchor(sb.toString());
    }
    else {
      // collapse "/../" segments, at most 20 times
      int cnt = 0;
      // Each pass joins the text up to the slash before "/../" with the text after it. "/a/b/../c"
      // finds "/../" at 4 and the previous slash at 2, giving "/a/c". The counter caps the loop at
      // 20 passes, which also ends it when no earlier slash exists and the path stops changing.
      while (posDoubleDot != -1) {
        int posPrevSlash = -1;
        for (int n=posDoubleDot-1; n>=0; n--) {
          if (curFilePath.charAt(n) == '/') {
            posPrevSlash = n;
            break;
          }
        }
        
        if (posPrevSlash != -1) {
          StringBuffer sb = new StringBuffer(curFilePath.substring(0, posPrevSlash));
          sb.append("/");
          sb.append(curFilePath.substring(posDoubleDot + 4));
 
          curFilePath=sb.toString();
        }
        posDoubleDot = curFilePath.indexOf("/../");
        
        cnt++;
        if (cnt == 20)
          break;
      }
      
      StringBuffer sb = new StringBuffer(pu.getProtocol().toLowerCase() + "://" + pu.getHost().toLowerCase());
      
      if (!pu.hasDefaultPort())
        sb.append(":" + pu.getPort());
      if (!curFilePath.startsWith("/"))
        curFilePath = "/" + removeHtmlAnchor(curFilePath);
      sb.append(removeHtmlAnchor(curFilePath));

      return(sb.toString());
    }
  }
  
  private static String removeHtmlAnchor(String url) {
    if (url == null)
      return(url);
    
    if (url.length() == 0)
      return(url);
    
    for (int n=url.length()-1; n>=0; n--) {
      char c = url.charAt(n);
      if (c == '/')
        return(url);
      else {
        if (c == '#')
          return(url.substring(0,n));
      }
    }
    
    return(url);
  }
  
  /**
   * Counts every '/' in the path that ParseUrlCgi returns, or gives 0 without one. "/" gives 1,
   * "/a/b.html" gives 2 and "/a/b/" gives 3, so a trailing slash adds a level.
   */
  private static int calcTreeDepth(String absoluteUrl) {
    ParseUrlCgi pu = new ParseUrlCgi(absoluteUrl);
    String path = pu.getFile();
    if (path == null)
      return(0);
    
    int number = 0;
    for (int n=0; n<path.length(); n++) {
      char c = path.charAt(n);
      if (c == '/')
        number++;
    }
    
    return(number);
  }
  
  /**
   * Splits the path on '/', skipping empty pieces, and returns what the fragment map's
   * getDuplicatedFragments reports for that sequence. A missing path or one of at most one
   * character, such as "/", gives 0.
   */
  private static int calcPathRepetitions(String absoluteUrl) {
    ParseUrlCgi pu = new ParseUrlCgi(absoluteUrl);
    String path = pu.getFile();
    if (path == null)
      return(0);
    
    if (path.length() <= 1)
      return(0);
      
    HtmlPageScannerPathFragmentMap pathSeq = new HtmlPageScannerPathFragmentMap();
    
    StringTokenizer st = new StringTokenizer(path,"/");
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      pathSeq.add(token);
    }
    
    return(pathSeq.getDuplicatedFragments());
  }
  
  /**
   * Reads the title from at most the first 3000 characters, and only when Lib.isAsciiContent
   * accepts the decompressed body. The tags are found in an upper-cased copy, so any letter case
   * matches.
   */
  private String extractHtmlTitle(HttpTestURL httpTest) {
    if (!httpTest.hasContent())
      return(null);
    
    if (!Lib.isAsciiContent(httpTest.getDecompressedContent(),
                            3000))
      return(null);
    
    String htmlText = httpTest.getContentString();
    
    if (htmlText.length() > 3000)
        htmlText = htmlText.substring(0,3000);
    
    String upperHtmlText = htmlText.toUpperCase();
    
    int titleStart = upperHtmlText.indexOf("<TITLE>");
    if (titleStart == -1)
      return(null);
    
    int titleEnd = upperHtmlText.indexOf("</TITLE>");
    if (titleEnd == -1)
      return(null);
    
    // The length includes the 7 characters of "<TITLE>". "<title>Home</title>" gives 11 - 0 = 11
    // and the text "Home". A value of 7 or less means an empty title or a closing tag placed
    // first, and more than 256 rejects long titles.
    int titleLength = titleEnd - titleStart;
    if (titleLength <= 7 || titleLength > 256)
      return(null);
        
    String htmlTitle = htmlText.substring(titleStart + 7,
                                          titleEnd
                                         );
    
    StringBuffer sb = new StringBuffer();
    
    // Control characters other than tab are dropped, so line breaks inside the title vanish, and
    // the result is trimmed.
    for (int n=0; n<htmlTitle.length(); n++) {
      char c = htmlTitle.charAt(n);
      if (c == '\t' || c >= ' ')
        sb.append(c);
    }
    
    return(sb.toString().trim());
  }
  
  /**
   * Links that scan() accepted for following, merged by the map.
   */
  public HtmlPageScannerHyperlinkElement[] getConsideredHyperlinkElements() {
    return(this.validUrlMap.getMergedElements());
  }
  
  /**
   * Links that scan() recorded but rejected, merged by the map.
   */
  public HtmlPageScannerHyperlinkElement[] getNonConsideredHyperlinkElements() {
    return(this.invalidUrlMap.getMergedElements());
  }
  
  /**
   * Writes a revision tag, then every field in a fixed order, ending with the two link maps.
   * readObject reads the same sequence, so a field added or moved here must change there in the
   * same place.
   */
  public void writeObject(DataOutputStream dataOut) throws IOException {
    String fileFormatRevision = "V4.1-C";
    ObjectTransfer.writeObjectString(dataOut, fileFormatRevision);
    
    dataOut.writeInt(this.elementId);
    dataOut.writeBoolean(this.referencedInWebPage);
    ObjectTransfer.writeObjectString(dataOut, this.absoluteUrl);
    ObjectTransfer.writeObjectString(dataOut, this.protocol);
    ObjectTransfer.writeObjectString(dataOut, this.host);
    dataOut.writeInt(this.port);
    ObjectTransfer.writeObjectString(dataOut, this.file);
    dataOut.writeInt(this.treeDepth);
    dataOut.writeInt(this.referenceCount);
    
    dataOut.writeInt(this.elementType);
    dataOut.writeBoolean(this.isRestrictedUrlPath);
    dataOut.writeBoolean(this.isInHtmlBlacklist);
    dataOut.writeBoolean(this.isInPatternBlacklist);
    ObjectTransfer.writeObjectByteArray(dataOut, this.executedRequestHeader);
    dataOut.writeInt(this.httpStatus);  
    ObjectTransfer.writeObjectByteArray(dataOut, this.receivedResponseHeader);
    ObjectTransfer.writeObjectByteArray(dataOut, this.receivedResponseContent);
    ObjectTransfer.writeObjectString(dataOut, this.contentType);
    dataOut.writeInt(this.contentSize);
    ObjectTransfer.writeObjectIntArray(dataOut, this.contentChecksum);
    dataOut.writeBoolean(this.isDuplicatedContent);
    dataOut.writeLong(this.totalTime);
    
    dataOut.writeLong(this.requestStartTime);
    dataOut.writeLong(this.socketOpenTime);
    dataOut.writeLong(this.requestTransmitTime);
    dataOut.writeLong(this.requestTransmitSize);
    dataOut.writeInt(this.responseHeaderContentLength);
    ObjectTransfer.writeObjectString(dataOut, this.contentTypeParameter);
    dataOut.writeLong(this.responseHeaderReceiveTime);
    dataOut.writeLong(this.responseHeaderReceiveSize);
    dataOut.writeLong(this.responseContentReceiveTime);
    
    dataOut.writeLong(this.responseEndTime);
    ObjectTransfer.writeObjectString(dataOut, this.htmlTitle);

    this.validUrlMap.writeObject(dataOut);
    this.invalidUrlMap.writeObject(dataOut);
  }

  /**
   * The resources reference is not part of the stream and must be supplied by the caller. The
   * revision tag is read and ignored, so the stream must use exactly the layout written by
   * writeObject.
   */
  public void readObject(DataInputStream dataIn,
                         HtmlPageScannerResources pageScannerResources) throws IOException {
    
    this.pageScannerResources = pageScannerResources;
    
    // file format revision, not evaluated
    ObjectTransfer.readObjectString(dataIn);
    
    this.elementId = dataIn.readInt();
    this.referencedInWebPage = dataIn.readBoolean();
    this.absoluteUrl = ObjectTransfer.readObjectString(dataIn);
    this.protocol = ObjectTransfer.readObjectString(dataIn);
    this.host = ObjectTransfer.readObjectString(dataIn);
    this.port = dataIn.readInt();
    this.file = ObjectTransfer.readObjectString(dataIn);
    this.treeDepth = dataIn.readInt();
    this.referenceCount = dataIn.readInt();
    
    this.elementType = dataIn.readInt();
    this.isRestrictedUrlPath = dataIn.readBoolean();
    this.isInHtmlBlacklist = dataIn.readBoolean();
    this.isInPatternBlacklist = dataIn.readBoolean();
    this.executedRequestHeader = ObjectTransfer.readObjectByteArray(dataIn);
    this.httpStatus = dataIn.readInt();
    this.receivedResponseHeader = ObjectTransfer.readObjectByteArray(dataIn);
    this.receivedResponseContent = ObjectTransfer.readObjectByteArray(dataIn);
    this.contentType = ObjectTransfer.readObjectString(dataIn);
    this.contentSize = dataIn.readInt();
    this.contentChecksum = ObjectTransfer.readObjectIntArray(dataIn);
    this.isDuplicatedContent = dataIn.readBoolean();
    this.totalTime = dataIn.readLong();
    
    this.requestStartTime = dataIn.readLong();
    this.socketOpenTime = dataIn.readLong();
    this.requestTransmitTime = dataIn.readLong();
    this.requestTransmitSize = dataIn.readLong();
    this.responseHeaderContentLength = dataIn.readInt();
    this.contentTypeParameter = ObjectTransfer.readObjectString(dataIn);
    this.responseHeaderReceiveTime = dataIn.readLong();
    this.responseHeaderReceiveSize = dataIn.readLong();
    this.responseContentReceiveTime = dataIn.readLong();
    
    this.responseEndTime = dataIn.readLong();
    this.htmlTitle = ObjectTransfer.readObjectString(dataIn);
    
    this.validUrlMap.readObject(dataIn);
    this.invalidUrlMap.readObject(dataIn);
  }
                                                                        
  /**
   * Searches for the text as given, and also for its URL-encoded form when searchEncoded is set
   * and the two differ ("a b" encodes to "a+b"). Encoded hits are flagged and appended after the
   * plain ones. The one-argument URLEncoder.encode uses the platform default charset.
   */
  public DisplayListCacheSearchResultItem[] searchText(String searchText,
                                                       boolean ignoreCase,
                                                       boolean searchEncoded,
                                                       boolean searchRequestHeader,
                                                       boolean notUsed,
                                                       boolean searchResponseHeader,
                                                       boolean searchResponseContent,
                                                       boolean skipReferer,
                                                       boolean skipCookie) throws IOException {

    String enc_searchText = URLEncoder.encode(searchText);
    DisplayListCacheSearchResultItem[] li1 =
        searchText2(searchText, ignoreCase, false, searchRequestHeader,
                    notUsed, searchResponseHeader, searchResponseContent,
                    skipReferer, skipCookie);

    if (searchEncoded && searchText.compareTo(enc_searchText) != 0) {
      DisplayListCacheSearchResultItem[] li2 = searchText2(enc_searchText,
          ignoreCase, true, searchRequestHeader, notUsed,
          searchResponseHeader, searchResponseContent, skipReferer, skipCookie);

      DisplayListCacheSearchResultItem[] li3 = new
          DisplayListCacheSearchResultItem[li1.length + li2.length];
      System.arraycopy(li1, 0, li3, 0, li1.length);
      System.arraycopy(li2, 0, li3, li1.length, li2.length);
      return(li3);
    }
    else
      return li1;
  }

  /**
   * Each hit records a part number (1 for the request header, 3 for the response header, 4 for the
   * content), a line index, a column and the matched text. An empty search text returns an empty
   * array before any part is read.
   */
  private DisplayListCacheSearchResultItem[] searchText2(String searchText,
                                                         boolean ignoreCase,
                                                         boolean encodedHits,
                                                         boolean searchRequestHeader,
                                                         boolean notUsed,
                                                         boolean searchResponseHeader,
                                                         boolean searchResponseContent,
                                                         boolean skipReferer,
                                                         boolean skipCookie)
      throws IOException {

    Vector foundItems = new Vector();

    if (searchText.length() == 0)
      return new DisplayListCacheSearchResultItem[0];

    String matchText = new String(searchText);

    if (ignoreCase)
      matchText = matchText.toLowerCase();

    if (searchRequestHeader) {
      String reqHeader[] = this.getRequestHeader();

      if (reqHeader != null) {
        for (int n = 0; n < reqHeader.length; n++) {
          String headerLine = reqHeader[n];

          // Referer and Cookie lines are skipped by case-insensitive prefix when asked.
          if (skipReferer && headerLine.toLowerCase().startsWith("referer"))
            continue;

          if (skipCookie && headerLine.toLowerCase().startsWith("cookie"))
            continue;

          String origHeaderLine = headerLine;

          if (ignoreCase)
            headerLine = new String(headerLine).toLowerCase();

          // The next search starts one character past the last hit, so overlapping hits count:
          // "aa" in "aaa" matches at 0 and 1.
          int pos = headerLine.indexOf(matchText, 0);
          while (pos >= 0) {
            DisplayListCacheSearchResultItem item = new
                DisplayListCacheSearchResultItem(1,
                                                 n,
                                                 pos,
                                                 encodedHits,
                                                 reqHeader[n].substring(pos, pos + matchText.length()));

            item.addHtmlTextFragment(DisplayListCacheItem.getSearchTextFragment(searchText,
                origHeaderLine, pos, encodedHits));

            foundItems.addElement(item);

            pos = headerLine.indexOf(matchText, pos + 1);
          }
        }
      }
    }

    if (searchResponseHeader) {
      String respHeader[] = this.getResponseHeader();

      if (respHeader != null) {
        for (int n = 0; n < respHeader.length; n++) {
          String headerLine = respHeader[n];

          // With skipCookie set, Set-Cookie lines are skipped in the response header.
          if (skipCookie && headerLine.toLowerCase().startsWith("set-cookie"))
            continue;

          String origHeaderLine = headerLine;

          if (ignoreCase)
            headerLine = new String(headerLine).toLowerCase();

          int pos = headerLine.indexOf(matchText, 0);
          while (pos >= 0) {
            DisplayListCacheSearchResultItem item = new
                DisplayListCacheSearchResultItem(3,
                                                 n,
                                                 pos,
                                                 encodedHits,
                                                 respHeader[n].substring(pos, pos + matchText.length()));

            item.addHtmlTextFragment(DisplayListCacheItem.getSearchTextFragment(searchText,
                origHeaderLine, pos, encodedHits));

            foundItems.addElement(item);

            pos = headerLine.indexOf(matchText, pos + 1);
          }
        }
      }
    }

    if (searchResponseContent) {
      byte[] content = this.getResponseContent();

      if (content != null) {
        // The content is decoded with the platform default charset and split on CR and LF with
        // empty lines skipped, so lineCnt counts only non-empty lines.
        String contentString = new String(content);

        StringTokenizer st = new StringTokenizer(contentString, "\r\n");

        int lineCnt = 0;
        while (st.hasMoreTokens()) {
          String line = st.nextToken();

          String origLine = line;

          if (ignoreCase)
            line = line.toLowerCase();

          int pos = line.indexOf(matchText, 0);
          while (pos >= 0) {
            // The matched text is cut from the unlowered line, so hits keep their original case.
            DisplayListCacheSearchResultItem item = new
                DisplayListCacheSearchResultItem(4,
                                                 lineCnt,
                                                 pos,
                                                 encodedHits,
                                                 origLine.substring(pos, pos + matchText.length()));

            item.addHtmlTextFragment(DisplayListCacheItem.getSearchTextFragment(searchText,
                                                                                origLine, pos, encodedHits));

            foundItems.addElement(item);

            pos = line.indexOf(matchText, pos + 1);
          }
          lineCnt++;
        }
      }
    }

    // The array keeps the order of discovery: request header hits, then response header hits, then
    // content hits.
    DisplayListCacheSearchResultItem[] resultItems = new
        DisplayListCacheSearchResultItem[foundItems.size()];

    for (int n = 0; n < foundItems.size(); n++) {
      resultItems[n] = (DisplayListCacheSearchResultItem)
          foundItems.elementAt(n);
    }

    return resultItems;
  }

  
}
