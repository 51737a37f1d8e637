package ice.net;

import ice.debug.Debug;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Contains HTTP cookies for the current browser session. When a browser
 * makes a connection with the web server it uses a cookie manager to
 * retrieve cookies that apply to the page it is retrieving.
 *
 * The cookies may be saved by calling <code>writeCookies</code> and
 * loaded again with <code>readCookies</code>.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CookieManager extends VetoableChangeSupport {
    
    // -------------------------------------------------------------
    // Data Members
    // list of active cookies
    private Vector cookies = new Vector();
    // Turning this off stops collecting, sending, saving and loading cookies, but addCookie still
    // takes cookies passed to it directly.
    boolean enabled = true;

    /** 
     * This is the maximum number of characters allowed in a cookie.
     */
    private int maxCookieSize=4096;

    /**
     * This is the maximum number of cookies the browser will accept.
     */
    private int maxNumberOfCookies=1024;
      
    /**
     * The combined size of all stored cookies.
     */
    private int totalCookieSize=-1;
    /**
     * This is the maximum amount of data the browser will accept
     * for all cookies combined.
     */
    private int maxTotalCookieSize=100000;

    private boolean cookieExpirationBufferEnabled;
     
    private boolean persistPrivateCookies;
    
    /**
     * Creates a cookie manager with the default settings.
     */
    public CookieManager() {
    	this(new CookieManagerSettings());
    }
    
    /**
     * Creates a cookie manager with the given settings.
     */
    public CookieManager(CookieManagerSettings settings) { 
        // The bean name is only used as the event source for vetoable changes.
        super("Dummy");
        cookieExpirationBufferEnabled = settings.isCookieExpirationBufferEnabled();
        persistPrivateCookies = settings.shouldPersistPrivateCookies();
    }

    /**
     * Creates a cookie manager whose expiration buffer setting is taken
     * from the given HttpSession.
     */
    public CookieManager(HttpSession httpSession) { 
        super("Dummy");
        
        // This constructor sets only the buffer flag, so persistPrivateCookies stays false and
        // private cookies are never written.
        cookieExpirationBufferEnabled = 
          httpSession.ieCookieExpiresForgive;
    }
    
    /**
     * Returns true if expired cookies will still be used if
     * they are less than 2 hours expired.
     */
   public boolean isCookieExpirationBufferEnabled() {
       return cookieExpirationBufferEnabled;
   }    
   
   public boolean shouldPersistPrivateCookies() {
	   return persistPrivateCookies;
   }
   
   public int getMaxTotalCookieSize() {
      return maxTotalCookieSize;  
   }
   
   public void setMaxTotalCookieSize(int totalSize) {
      maxTotalCookieSize = totalSize;
   }
   
   public void setMaxCookieSize(int maxBytes) {
      maxCookieSize = maxBytes;
   }
   public int getMaxCookieSize() {
      return maxCookieSize; 
   }
   
   public void setMaxNumberOfCookies(int number) {
      maxNumberOfCookies = number;
   }
   public int getMaxNumberOfCookies() {
      return maxNumberOfCookies;
   }
   // -------------------------------------------------------------
   /**
    * Set whether or not the browser will accept cookies.
    */
   public void setEnabled(boolean state) {
      enabled = state;   
   }
   /**
    * Return whether or not the cookie manager will
    * accept cookies.
    */
   public boolean isEnabled() { return enabled; }
   // -------------------------------------------------------------
   public Enumeration elements() {
      return cookies.elements();   
   }
   public Cookie[] getAllCookies() {
        int size = cookies.size();
        
        if (size == 0) {
            return null;
        }
        
        Cookie[] allCookies = new Cookie[size];
        
        for (int i = 0; i < size; i++) {
            Cookie cookie = (Cookie)cookies.elementAt(i);
            allCookies[i] = cookie;
        }
        
        return allCookies;
    }
    // -------------------------------------------------------------
    /**
     * Obtain all of the cookies set in the Set-Cookie headers of the
     * response of the given connection.
     */
    protected boolean extractAllCookies(URL url, URLConnection urlc) {
        if (!enabled)
            return false;
        boolean okay = false;
        
        HttpURLConnection urlcHTTP = (HttpURLConnection)urlc;
        String[] setCookieValues = urlcHTTP.getResponse().getFieldValues("Set-Cookie");

        // Throws NullPointerException if the response has no Set-Cookie values, unless
        // getFieldValues returns an empty array. The cast above requires an HTTP connection.
        for (int i = 0; i < setCookieValues.length; i++) {
            // A cookie larger than the maximum cookie size stops the extraction.
            if (setCookieValues[i].length() > maxCookieSize) {
                return false;
            }
            boolean maybePrivate = isPrivateResponse(urlc);               
            
            // To make room, delete the oldest cookie element from the vector.
            if(cookies.size() >= maxNumberOfCookies) {
                Cookie cookie = (Cookie)cookies.elementAt(0);
                totalCookieSize -= cookie.size();
                cookies.removeElementAt(0);
            }
            // This will set private parameter in cookie struct
            Cookie newcookie = Cookie.parseFromString(url, setCookieValues[i]);
            if (newcookie != null) {
               newcookie.setPrivate(maybePrivate);
               addCookie(newcookie);
               okay = true;
            } 
        }
    
        return okay;
    }

    /**
     * Remove all cookies.
     */
    
    public synchronized void removeAllCookies() {
       cookies.removeAllElements();
       totalCookieSize = 0;   
    }
    public synchronized void removeAllSessionCookies() {
       int num = cookies.size();
       // Removing an entry shifts later ones down, so the count is reduced and the index stepped
       // back to check the one moved into this slot.
       for (int i = 0; i != num; i++) {
           
           Cookie cookie = (Cookie) cookies.elementAt(i);
           if (cookie.isSessionCookie()) {
              totalCookieSize -= cookie.size();
              cookies.removeElementAt(i);
              num--;
              i--;                              // check next one since we removed one.
           }
       }
    }
    public synchronized void removeAllExpiredCookies() {
       int num = cookies.size();
       for (int i = 0; i != num; i++) {
           
           Cookie cookie = (Cookie) cookies.elementAt(i);
           if (cookie.isExpired()) {
              totalCookieSize -= cookie.size();
              cookies.removeElementAt(i);
              num--;
              i--;                              // check next one since we removed one.
           }
       }
    }
      
    /**
     * Add a cookie to the list of cookies. If a cookie with the same
     * name exists, the old one is replaced with the new one.
     */
    public synchronized void addCookie(Cookie cookie) {      
        int len = cookies.size();
      
        // see if the cookie exists, if so replace it
        for (int i = 0; i < len; i++) {
            Cookie stored = (Cookie) cookies.elementAt(i);
            boolean isSameDomain = false;
            boolean isSamePath = false;

            //domain, a leading dot aside
            if (stored.getDomain().replaceFirst("^\\.", "").equals(cookie.getDomain().replaceFirst("^\\.", "")))
                isSameDomain = true;

            //path
            if (cookie.path == null) {
                isSamePath = true;
            } else {
                // A null path on the new cookie matches any stored path. Otherwise the stored path
                // only has to contain the new one.
                if ((cookie.path.equals(stored.path)) || (stored.path != null && stored.path.indexOf(cookie.path) != -1))
                    isSamePath = true;
            }

            if (isSameDomain && isSamePath &&
                cookie.name.equals(stored.name)) {

                // A listener veto leaves the old cookie in place, and the method still returns, so
                // the vetoed cookie is not added as a new one either.
                if (fireCookieChange(stored,cookie)) {
                   if (stored.isPrivate()) {
                      // A replacement keeps the private flag of the cookie it replaces, so a
                      // cookie that was private stays off disk.
                      cookie.setPrivate(true);
                   }
                   totalCookieSize -= stored.size();
                   totalCookieSize += cookie.size();
                   cookies.setElementAt(cookie, i);
                }
                return;
            }
        }
        if (fireCookieChange(null,cookie)) {
           boolean removeOldCookie = false;
           boolean denyNewCookie = false;
           
           // Uses ">" rather than ">=" so this fires only when the list is already over the limit.
           if (cookies.size() > maxNumberOfCookies) {
              removeOldCookie = true;
           }
           if( cookie.size() > maxCookieSize) {
              denyNewCookie = true;
           }
           if (totalCookieSize+cookie.size() > maxTotalCookieSize) {
              removeOldCookie = true;
           }
       
           if(denyNewCookie) {
                  return;
           } else {
              if(removeOldCookie) {
                 // If there is no total size, then someone is trying to keep the 
                 // browser from writing any cookies.
                 if (totalCookieSize < 0) {
                     return;   
                 } else {
                           // make sure there is one every time.
                     if (cookies.size() != 0)  {
                        Cookie oldest = (Cookie) cookies.elementAt(0);
                        totalCookieSize -= oldest.size();  // update size information.
                        totalCookieSize += cookie.size();
                        // Takes the place of the oldest cookie at index 0 instead of growing the
                        // list, which keeps the count and total under their limits as long as this
                        // one is not larger than what it replaces.
                        cookies.setElementAt(cookie, 0); // replace element 
                        return;
                     }
                 }
              }
           }
           // if size is negative, make it zero at this point.
           if (totalCookieSize < 0) {
               totalCookieSize = 0;
           }
           totalCookieSize += cookie.size();
           cookies.addElement(cookie);
        }
    }// addCookie
    
    private boolean fireCookieChange(Cookie oldCookie, Cookie newCookie) {
       boolean cookiePermitted = true;
       try {
          fireVetoableChange("Cookie",oldCookie, newCookie);
       } catch (PropertyVetoException e) {
          cookiePermitted = false;
       }  
       return cookiePermitted;
    }
  
  // -------------------------------------------------------------
  // Sets the Cookie request header of the connection.
  //
  protected void applyAllCookies(URL url, URLConnection urlc) {
     String cookieProp = getCookieStr(url);
     if (cookieProp != null && cookieProp.length() != 0) {

        HttpURLConnection urlcHTTP = (HttpURLConnection)urlc;
        if (urlcHTTP.isConnected()) {
            urlcHTTP.disconnect();
        }
        // Request properties cannot be set once a connection is open, so an open connection is
        // closed first.
        urlc.setRequestProperty("Cookie", cookieProp);
     }
  }
    
    // -------------------------------------------------------------
    /**
     * Get the all the cookies applicable to this host and path.
     */
    public String getCookieStr(URL url) {
        if(!enabled)
            return null;
            
        String host = url.getHost();
        if (host == null) {
            return null;
        }
        String scheme = url.getProtocol();  

        // Exact-case match: a protocol other than lowercase http or https gets no cookies.
        if ((!scheme.equals("http")) && (!scheme.equals("https"))) {
            return null;
        }
        
        int len = cookies.size();
        if (len == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        Date now = new Date();
        Cookie cookie;
        
        boolean first = true;
        for (int i = 0; i < len; i++) {
            cookie = (Cookie) cookies.elementAt(i);

            // Cookie Secure
            // Should cookie only be sent to server with SSL?
            if (cookie.getSecure() && scheme.equals("http")) {
                continue;
            }

           boolean expirationOK = false;
           if (cookie.expires == null || cookie.expires.before(now) == false) {
               expirationOK = true;
           }
           if ((cookieExpirationBufferEnabled) && (expirationOK == false)) {
              // accept cookies that expired less than 2 hours ago
              if (cookie.expires == null || 
                  cookie.expires.before(new Date(now.getTime() - (1000*60*60*2))) == false) {
                 expirationOK = true;
              }
           }

           if (expirationOK) {
              if (!matchesDomain(host, cookie.domain))
                  continue;
                  
              if (!matchesPath(url, cookie))
                  continue;
              // update usage information so it is most recently used
              cookie.use();           
              
                if (!first) {
                    sb.append("; ");
                } else {
                    first = false;
                }
        
                sb.append(cookie.name + "=" + cookie.value);
            }
        }
        // Returns an empty string when cookies exist but none apply, and callers treat that as "no
        // header".
        return sb.toString();
    }

    /**
     * Returns true if the two domainnames match.
     * see RFC 2109, NS cookie spec
     * @param serverName String.
     * @param domainName String.
     * @return boolean : true if the domainName is a match or subdomain of serverName.
     */
    private boolean matchesDomain(String serverName, String domainName) {
        boolean retval = false;

        int dlen = domainName.length();

        if (dlen == 0) {
            return retval;
        }
        // is the domainName wildcarded ?
        if (domainName.charAt(0) == '.') {
            // is the domain a TLD ?  if so, then do nothing
            if (dlen < 2) {
                // this cookie will not be used ?
                return retval;
            }
            // Check to see if the server name ends with the specified domain name.
            if (serverName.endsWith(domainName)) {
                return true;
            }
            // now check whether the server name is the domain itself
            // without the leading ".".
            if (serverName.length() == (dlen-1)) {
                return domainName.endsWith(serverName);
            }
            return false;
        } else {
            // All other domains, just do endsWith.  For RFC 2109 based domain specification
            if (serverName.endsWith(domainName) == false) {
                return retval;
            }
            // now, make sure that the character is a "." in the previous
            // character in the original string, unless the names are
            // of equal length.
            int serv_len = serverName.length();
           if ((serv_len == dlen) ||
               (serverName.charAt(serv_len - dlen - 1) == '.')) {
                retval = true;
            }
        }
        return retval;
    }

    /**
     * Determine if the cookie comes from the correct page in the URL.
     */
    private boolean matchesPath(URL url, Cookie cook) {
        String cookiePath  = cook.getPath();
        String urlPath = url.getFile();

        if (cookiePath == null) {
            return true;
        }
        if (cookiePath.equals("/")) {
            return true;
        }
        // The cookiePath should start with / in any case, query params could be following...
        if (cookiePath.charAt(0) != '/') {
           // A path without a leading slash is treated as rooted so it can be compared from the
           // start of the URL file.
           cookiePath = "/" + cookiePath;
        }
        // The URL file must begin with the cookie path character by character.
        for (int i = 0; i < cookiePath.length(); i++) {
            if (i == urlPath.length()) {
                // We reached the end of the url file component. It only matches
                // if the cookie path is the file component followed by a single "/".
                // eg., cookiePath: /newcentral/shopping/Default.asp and the url is at 
                // http://www.shop.example/shopping/Default.asp
                if (cookiePath.charAt(i) == '/' && cookiePath.length() == urlPath.length() + 1) {
                   return true;
                }
                return false;
            } else if (cookiePath.charAt(i) != urlPath.charAt(i)) {
                return false;
            }
        }
        // Now we shall check for the exact rules when matchin paths...
        if (cookiePath.endsWith("/")) {
            return true;
        } else if  (cookiePath.length() != urlPath.length()) {
            // When the cookie path is a strict prefix, the next URL character must be "/" or "?".
            // Example: "/shop" matches "/shop/cart" and "/shop?x=1" but not "/shopping".
            if (urlPath.charAt(cookiePath.length()) == '/' || urlPath.charAt(cookiePath.length()) == '?') {
                return true;
            } 
        } else if (cookiePath.length() == urlPath.length()) {
            return true;   
        }

        return false;
    }
    
    public synchronized void writeCookies(ObjectOutput out) {
        if (!enabled)
            return;
            
        try {
            Vector writeVector = new Vector();
            int len = cookies.size();

            Cookie cookie;
            for (int i = 0; i < len; i++) {
                cookie = (Cookie)cookies.elementAt(i);
                // Session cookies and cookies already expired are never written, whatever the
                // private flag says.
                if (persistPrivateCookies || !cookie.isPrivate()) {
                	if((cookie.expires != null) && cookie.expires.after(new Date())) {
                		writeVector.addElement(cookie);
                	}
                }
            }

            out.writeObject(writeVector);
        } catch (IOException e) {
            Debug.ex(e);
        } catch (Exception e) {
            Debug.ex(e);
        }
    }
    
    public synchronized void readCookies(ObjectInput in) {
        if (!enabled)
            return;
            
        try {
            Vector readins = (Vector)in.readObject();
            Object y;
            for (int i = 0; i < readins.size(); i++) {
                y = readins.elementAt(i);
                // Loaded cookies go through addCookie, so duplicates replace existing ones, vetoes
                // and limits apply, and a cookie from the stream whose data has been changed gets
                // no domain check.
                addCookie((Cookie)y);
            }
            
        } catch (Exception e) {
            if (Debug.ex)
                Debug.ex(e);
            if (Debug.trace)
                Debug.trace("Error loading cookies: " + e);

        }
    }

    /**
     * Adds a listener that may veto cookie changes.
     * @param l VetoableChangeListener to add.
     */
    public void addVetoableChangeListener(VetoableChangeListener l) {
      super.addVetoableChangeListener(l);
      }

   /** Returns true if the "Cache-Control"
    * field in the response header has a value of private or no-cache.
    * e.g. Cache-Control: private
    *
    * @param urlConn the connection whose response is checked.
    */
   private boolean isPrivateResponse(URLConnection urlConn) {
   // To check for private
      String privateStr = urlConn.getHeaderField("Cache-Control");
      // Only an exact value of "private" or "no-cache" counts. A header with several directives,
      // such as "private, max-age=0", is not treated as private.
      if  ( ("private".equals(privateStr)) || 
            ("no-cache".equals(privateStr)) ) {  
         return true;   
      } else {
         return false;
      }
   }
  
} // CookieManager class
