package ice.net;

import ice.util.ParseDate;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * HTTP Cookie.  Real simple, parses HTTP Cookies.
 */
public class Cookie implements Serializable {
    
    String name;
    
    String value;
    
    String comment;
    
    String domain;
    
    int maxAge;
    
    String path;
    
    boolean secure;
    
    /**
     * The expiration date of the cookie.
     */
    Date expires;
    
    /**
     * Cookie version.
     */
    String version;
    
    /** The size of the cookie (Actually, the number of 1 byte characters).
     * NOTE WELL, this is the number of characters in the
     * received Set-Cookie string.
     */
    private int size = 0;
    
    /** The time the cookie was last used. */
    private long lastAccess;
    
    /** True if the server that returned the cookie requested that we not 
     * write it to disk.  We should only use such a cookie if we do not
     * quit and restart the browser program. 
     */
    private boolean isPrivate = false;
    
    /* constructors */
    public Cookie () {
    }
    
    /**
     * Creates a cookie whose domain and path default to those of the URL.
     */
    Cookie(URL url) {
        version = null;
        comment = null;
        value = null;
        name = null;
        maxAge = 0;
        secure = false;
        expires = null;
        // Domain and path default to the request URL so attributes the server leaves out still
        // scope the cookie to where it came from.
        domain = url.getHost();
        path = url.getFile();
        // Trims a file name back to its directory, keeping the trailing slash. Example:
        // "/a/b/page.html" becomes "/a/b/"; "/a/b/" stays as is. Query text is kept in getFile(),
        // so a "/" inside the query also counts as the cut point.
        if (path.endsWith("/") == false) {
                int x = path.lastIndexOf('/');
                if (x >= 0) {
                        path = path.substring(0, x+1);
                }
        }
    }
    
    public Cookie(
        String name, 
        String value, 
        String comment,
        String domain,
        int    maxAge,
        String path,
        boolean secure,
        Date expires,
        String version) {
        this.name = name;
        this.value = value;
        this.comment = comment;
        this.domain = domain;
        this.maxAge = maxAge;
        this.path = path;
        this.secure = secure;
        this.expires = expires;
        this.version = version;
    }
        
    // -------------------------------------------------------------------------------
    public String toString() {
        return "Cookie: "
            + name      + "="
            + value     + "; "
            + "Comment=" + comment   + "; "
            + "Domain="  + domain    + "; "
            + "Max-Age=" + maxAge    + "; "
            + "Path="    + path      + "; "
            + "Version=" + version   + "; "
            + "Secure="  + secure     ;
    }
    
    //-------------------------------------------------------------------------------
    // parse a cookie string, presumably to get the name/value for simple
    // cookies.
    public static Cookie parseFromString(URL url, String cookieStr) {
        // Attributes are applied in the order they appear, so a later attribute of the same kind
        // overwrites an earlier one, and any key not listed below becomes the name, even if it
        // appears after the attributes.
        Cookie cookie = new Cookie(url);    // useful defaults have to be in URL.
        StringTokenizer st = new StringTokenizer(cookieStr, ";", false);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            String key, val;
            // A token with no "=" or a leading "=" takes the whole token as the key and an empty
            // value. For "=abc", the key is "=abc".
            int i = token.indexOf('=');   // This is a bit ugly.
            if (i > 0) {                  // There is one case Set-cookie: comment=
                                          // that we should not use i >= 0 b/c we
                                          // need to handle this case.
                key = token.substring(0,i);
                val = token.substring(i+1);
            } else {
                key = token;
                val = "";
            }
            // -----
            key = key.trim();   // Be careful in case we
            // Trimming after splitting lets " name = value " and "name=value" give the same pair.
            val = val.trim();   // have a cookie like "=="
            // -----
            if (key.equalsIgnoreCase("comment")) {
                cookie.comment = val;
            } else if (key.equalsIgnoreCase("domain")) {
                cookie.domain = val;
            } else if (key.equalsIgnoreCase("path")) {
                cookie.path = val;
            } else if (key.equalsIgnoreCase("version")) {
                cookie.version = val;
            } else if (key.equalsIgnoreCase("expires")) {
                // Whatever ParseDate returns is stored as is, so an unparsed date may leave
                // expires null and make this a session cookie.
                cookie.expires = ParseDate.parseDate(val);
            } else if (key.equalsIgnoreCase("secure")) {
                cookie.secure = true;
            } else if (key.equalsIgnoreCase("max-age")) {
                // A non-numeric Max-Age throws NumberFormatException out of this method. Max-Age
                // overrides any earlier Expires. Example: Max-Age=3600 expires one hour from now;
                // 0 or negative gives a date already past.
                cookie.maxAge = Integer.parseInt(val);
                // The 1000L keeps the multiplication in long, so a large Max-Age does not overflow
                // int.
                cookie.expires = new Date(System.currentTimeMillis() + cookie.maxAge*1000L);
            } else if (key.equalsIgnoreCase("httponly")) {
                // The HttpOnly attribute is accepted but ignored.
            } else {
                // assume that they are setting their name and cookie.
                cookie.name = key;
                cookie.value = val;
            }
        }
        // check for required key, value pair.
        //
        if (cookie.name == null || cookie.value == null) {
            // A string made only of attributes never sets a name, so it yields no cookie.
            cookie = null;
        }
        // the domain must be the host itself or a domain containing it.
        if (cookie != null && !domainMatchesHost(url.getHost(), cookie.domain)) {
            // A Domain attribute that neither equals the host nor contains it rejects the cookie,
            // so a server cannot set cookies for unrelated hosts.
            cookie = null;
        }
        if (cookie != null) {
            // Size counts the whole Set-Cookie string with its attributes, not just name=value,
            // and the manager's size limits depend on it.
            cookie.setSize(cookieStr.length());
        }
        return cookie;
    }

    /** Returns true if the host equals the domain or lies within it. */
    private static boolean domainMatchesHost(String host, String domain) {
        if (host == null || domain == null) {
            return false;
        }
        if (domain.equalsIgnoreCase(host)) {
            return true;
        }
        // A leading dot is ignored, so ".example.com" and "example.com" match the same hosts.
        String d = domain.startsWith(".") ? domain.substring(1) : domain;
        if (d.length() == 0) {
            return false;
        }
        int off = host.length() - d.length();
        if (off == 0) {
            return host.equalsIgnoreCase(d);
        }
        // A suffix match needs a domain of at least two labels and a host that is not a numeric address.
        if (d.lastIndexOf('.', d.length() - 2) < 0 || host.indexOf(':') >= 0
                || Character.isDigit(host.charAt(host.length() - 1))) {
            return false;
        }
        return off > 0 && host.charAt(off - 1) == '.'
            && host.regionMatches(true, off, d, 0, d.length());
    }

    /** Set the size of the cookie to the specified
     * number of 1 byte characters. 
     */
    private void setSize(int newSize) {
        this.size = newSize;
    }
    
    // -------------------------------------------------------------------
    /** Returns true if the cookie has expired, false if it has not. */
    public boolean isExpired() {
        // A cookie with no expiration date never expires.
        if ((expires != null) && expires.before(new Date()))
            return true;
        else
            return false;
    }
    
    // -------------------------------------------------------------------
    /** Returns true if this is a session cookie.  That means it should
     * be destroyed when the session is through.
     */
    public boolean isSessionCookie() {
        return expires == null;
    }
    
    // -------------------------------------------------------------------
    /**
     * Returns a string representation of this cookie suitable for sending
     * in a request header line.
     *
     * Also, update the usage data.
     */
    public String use() {
       // Marks the cookie as just used; callers that build request headers depend on this to keep
       // usage times current.
       lastAccess = System.currentTimeMillis();
       return name + "=" + value;   
    }
    // -------------------------------------------------------------------
    /**
     * Returns the time the cookie was last used.
     */
    public long lastUsed() {
       return lastAccess;   
    }
    
    // -------------------------------------------------------------------
    /** Returns the number of 1 byte characters that are in this cookie.
    */
    
    public int size() {
       return size;   
    }

    // -------------------------------------------------------------------
    /** Returns a copy of the expiration date of the cookie.
     */
    public Date expirationDate() {
        // Throws NullPointerException for a session cookie, whose expires is null.
        return new Date(expires.getTime());
    }
    // -------------------------------------------------------------------
    public void setExpirationDate(Date newDate) {
        expires = newDate;
    }

    // basic cookie access functions
    public String getName() {
        return name;
    }
    
    /**
     * Sets the name associated with the cookie.
     *
     * @param newName the new name
     */
    public void setName(String newName) {
        name = newName; 
    }

    public String getValue() {
        return value;
    }
    
    public void setValue(String newValue) {
        value = newValue; 
    }

    public String getPath() {
        return path;
    }
    
    public void setPath(String path) {
        this.path = path; 
    }

    public String getDomain() {
        return domain;
    }
    
    public void setDomain(String newDomain) {
        domain = newDomain; 
    }

    public boolean getSecure() {
        return secure;
    }
    
    public void setSecure(boolean newSecure) {
        secure = newSecure; 
    }

    public String getComment() {
        return comment;
    }
    
    /**
     * Sets a comment associated with the cookie.
     *
     * @param newComment the new comment
     */
    public void setComment(String newComment) {
        comment = newComment; 
    }

    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        this.version = version; 
    }

    public int getMaxAge() {
        return maxAge;
    }
    
    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge; 
    }
    
    /** Do not save the cookie between restarts (possibly because the server
     * asked us to).
     * @param priv True to not write the cookie to disk.
     * False means OK to write it.
     */
    public void setPrivate(boolean priv) {
       isPrivate = priv;
    }
    
    /** Returns true if the server asked us to keep this cookie private
     * and we should not write it to disk.
     * @return True if should not write the cookie to disk.
     */
    public boolean isPrivate() {
       return isPrivate;
    }
} // Cookie
