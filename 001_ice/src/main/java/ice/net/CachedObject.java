package ice.net;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.ParseDate;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a cached HTTP response.
 * Contains additional dates and methods for determining if a cached object will
 * still be valid.
 */
public class CachedObject implements Serializable {

    /**
     * Transient, so this is null after deserialization until setCacheManager is called. isFresh
     * reads the expiration buffer from it on every call.
     */
    private transient CacheManager cacheManager;
    private HttpResponse httpResponse;
    private long requestTime;
    private String url;

    // When set, its revalidation setting is used instead of the cache manager's.
    private transient HttpSession session;

    /**
     * Not transient, so the last access time is serialized together with the response, request
     * time and URL.
     */
    private long lastAccessed;

/**
 * Construct a new CachedObject that belongs to the specified cacheManager.
 *
 * @param cacheManager CacheManager
 */
    public CachedObject(CacheManager cacheManager) {
        // The response starts out null. setResponse must be called before any method that reads
        // headers, data or size.
        this(null, cacheManager);
    }

/**
 * Construct a new CachedObject that represents the response from a request
 * initiated by the specified cacheManager.
 *
 * @param response HTTPResponse
 * @param cacheManager CacheManager
 */
    public CachedObject(HttpResponse response, CacheManager cacheManager) {
        this.httpResponse = response;
        this.cacheManager = cacheManager;
    }

/**
 * Construct a new CachedObject that belongs to the specified session.
 *
 * @param session HttpSession
 */
    public CachedObject(HttpSession session) {
        // Only the session is set here. The cache manager stays null until setCacheManager
        // supplies it.
        this(null, session);
    }

/**
 * Construct a new CachedObject that belongs to the specified session.
 *
 * @param response HTTPResponse
 * @param session HttpSession
 */
    public CachedObject(HttpResponse response, HttpSession session) {
        this.httpResponse = response;
        this.session = session;
    }

/**
 *  Calculate the current age of a response in milliseconds.  The system
 *  property "ice.net.debug.cache" will enable output of debugging
 *  info.
 *
 * @return The current age in milliseconds.
 */
    public static long calculateCurrentAge(
        long age_value,
        long date_value,
        long request_time,
        long response_time)
    {
        //	Age calculation as in RFC 2068, section 13.2.3
        long apparent_age   = 0;
        long corrected_age  = 0;
        long last_hop       = 0;
        // Read once, so the debug output and the age computation use the same instant.
        long now = System.currentTimeMillis();

        //	Optionally insert debugging info
        if(Defs.sysPropertyBoolean("ice.net.debug.cache",false)) {
            Debug.trace(	"Calculating current_age:\r\n"				+
                            "age_value     = "+age_value+"\r\n"+
                            "date_value    = "+date_value+" ("+new Date(date_value)+")\r\n"+
                            "request_time  = "+request_time+" ("+new Date(request_time)+")\r\n"+
                            "response_time = "+response_time+" ("+new Date(response_time)+")\r\n"+
                            "now           = "+now+" ("+new Date(now)+")\r\n"+
                            "\r\n"
                        );
        }

        // 	The time the response arrived
        last_hop            = response_time;

        //	Negative date and age values are treated as zero
        apparent_age        = last_hop - Math.max(date_value,0);
        // A Date header later than the arrival time, for example from clock skew, would give a
        // negative age. It is clamped to 0.
        apparent_age        = Math.max(apparent_age,0);
        // An unknown age (-1 from getAge) or a negative one counts as 0, so the apparent age wins.
        corrected_age       = Math.max(apparent_age,Math.max(age_value,0));
        // All inputs are in milliseconds. Example: date 1000, request 4000, response 5000, Age
        // 2000, now 9000 gives apparent 4000, max 4000, plus 1000 in flight, plus 4000 in cache,
        // for 9000.
        corrected_age       += last_hop - request_time;
        corrected_age   	+= now - last_hop;

        if(Defs.sysPropertyBoolean("ice.net.debug.cache",false)) {
            Debug.trace(	"Calculating current_age:\r\n"	+
                            "current_age   = "+corrected_age+"\r\n"+
                            "\r\n"
                        );
        }

        return corrected_age;
    }

    /**
     * Returns a lifetime in milliseconds, or -1 when max-age, Expires and Last-Modified are all -1
     * (absent). The buffer is added in every other branch.
     */
    public static long calculateFreshnessLifetime(
        long max_age_value,
        long expires_value,
        long date_value,
        long last_modified_value,
        long response_time,
        long ud_cache_expiration_buffer)
    {
        //	Freshness lifetim is not an expiration time.  Make sure
        //	that you take the current time and add the freshness lifetime
        //	to it to determine the expiration time of an object.

        long freshness_lifetime = -1;
        //	Precedence list:
        //
        //	1. HTTP/1.1 max-age
        //	2. HTTP/1.0 Expires
        //	3. HTTP/1.0 Last-Modified

        if(Defs.sysPropertyBoolean("ice.net.debug.cache",false)) {
            Debug.trace(	"Calculating freshness_lifetime:\r\n"	+
                            "date_value              = "+date_value+" ("+new Date(date_value)+")"+"\r\n"+
                            "response_time           = "+response_time+" ("+new Date(response_time)+")\r\n"+
                            "max_age_value           = "+max_age_value+"\r\n"+
                            "expires_value           = "+expires_value+" ("+new Date(expires_value)+")\r\n"+
                            "last_modified_value     = "+last_modified_value+" (" +new Date(last_modified_value)+")\r\n"+
                            "cache_expiration_buffer = "+ud_cache_expiration_buffer+"\r\n"+
                            "\r\n"
                        );
        }

        if (max_age_value != -1) {

            // getMaxAge already converts seconds to milliseconds, so the value and the buffer
            // share the same unit.
            freshness_lifetime	= max_age_value + ud_cache_expiration_buffer;

        } else if (expires_value != -1){

            // Measured against the Date header. Example: Expires 60,000 ms after Date gives 60,000
            // ms plus the buffer.
            freshness_lifetime	= (expires_value - date_value) + ud_cache_expiration_buffer;

        } else if (last_modified_value != -1){

            // Heuristic of one tenth of the time since the last modification. Example: modified
            // 36,000,000 ms (10 h) before arrival gives 3,600,000 ms (1 h) plus the buffer.
            freshness_lifetime	= (long) (0.1 * (double) (response_time - last_modified_value)) + ud_cache_expiration_buffer;

        } else {
            freshness_lifetime = -1;
        }

        if(Defs.sysPropertyBoolean("ice.net.debug.cache",false)) {
            Debug.trace(	"Calculating freshness_lifetime:\r\n"	+
                            "freshness_lifetime  = "+freshness_lifetime+"\r\n"+
                            "\r\n"
                        );
        }

        return freshness_lifetime;
    }

/**
 * Get the CachedObject’s current age, or -1 if one is not known.
 *
 * @return The current age, or -1 if one is not known.
 */
    public long getAge() {
        // The Age header is in seconds and is returned in milliseconds. Only the first value
        // counts. An unparsable value is logged and -1 is kept.
        String [] v = httpResponse.getFieldValues("Age");
        long age = -1;
        if (v.length != 0) {
            try {
                age = Long.parseLong(v[0]) * 1000L;

            } catch (NumberFormatException e){
                Debug.ex(e);
            }
        }
        return age;
    }

/**
 * Get the body of the request that this CachedObject represents, or null if
 * no body written.
 *
 * @return The body of the request that this CachedObject represents, or null
 * if no body written.
 */
    public byte [] getdata() {
        return httpResponse.getEntityBody().getBytes();
    }

/**
 * Get the date from the Date header, or -1 if the date is not known.
 *
 * @return The date from the Date header, or -1 if the date is not known.
 * @see ice.util.ParseDate#parseDate
 */
    public long getDate() {
        return getHeaderTime ("Date");
    }

/**
 * Get the date when the CachedObject expires, or -1 if the date is not known.
 *
 * @return The date when the CachedObject expires, or -1 if the date is not
 * known.
 * @see ice.util.ParseDate#parseDate
 */
    public long getExpires() {
        return getHeaderTime ("Expires");
    }

/**
 * Get all header keys found for this request.
 *
 * @return A String array containing the keys for all HTTP header values
 * found for this request.
 */
    public String[] getHeaderKeys() {
        // Filled by index in the same order as getHeaders, so the two arrays pair names with
        // values.
        String [] headers = new String [httpResponse.getHeaderCount()];
        for (int count = 0; count < headers.length; count++) {
            headers[count] = httpResponse.getFieldName(count);
        }
        return headers;
    }

/**
 * Get all headers found for this request.
 *
 * @return A String array containing all HTTP header values found for this
 * request.
 */
    public String[] getHeaders() {
        String [] headers = new String [httpResponse.getHeaderCount()];
        for (int count = 0; count < headers.length; count++) {
            headers[count] = httpResponse.getFieldValue(count);
        }
        return headers;
    }

/**
 * Get the last time this CachedObject was accessed.
 */
    public long getLastAccessed() {
        return lastAccessed;
    }

/**
 * Get the date when the CachedObject was last modified, or -1 if the date
 * is not known.
 *
 * @return The date when the CachedObject was last modified, or -1 if the
 * date is not known.
 * @see ice.util.ParseDate#parseDate
 */
    public long getLastModified() {
        return getHeaderTime ("Last-Modified");
    }

/**
 * Get the CachedObject’s maximum age, or -1 if one is not known.
 *
 * @return The CachedObject’s maximum age, or -1 if one is not known.
 */
    public long getMaxAge() {
        String [] v = httpResponse.getFieldValues("Cache-Control");
        long max_age = -1;
        if (v.length != 0) {
            // Only the first Cache-Control value is searched. The +1 skips the '='. Example:
            // "private, max-age=60" parses "60" and gives 60000 ms.
            int i = v[0].toLowerCase().indexOf("max-age");
            if (i != -1) {
                i += ("max-age".length() + 1);
                // The value runs to the next comma or to the end. Text such as "60 ," fails to
                // parse, is logged, and leaves -1.
                int j = v[0].indexOf(",", i);
                try {
                    if(j != -1) {
                        max_age =
                        Long.parseLong(v[0].substring(i, j))*1000L;
                    } else {
                        max_age = Long.parseLong(v[0].substring(i))*1000L;
                    }
                } catch (NumberFormatException e) {
                    Debug.ex(e);
                }
            }
        }
        return max_age;
    }

/**
 * Get the date and time when the CachedObject was received by the client.
 *
 * @return The date and time when the CachedObject was received by the client.
 * @see ice.net.HttpResponse#getResponseTime
 */
    public long getRecivedAt() {
        return httpResponse.getResponseTime();
    }

/**
 * Get the date and time when the request for this CachedObject was made.
 *
 * @return The date and time when the request for this CachedObject was made.
 */
    public long getRequestTime() {
        return requestTime;
    }

/**
 * Get the HTTP response.
 *
 * @return An HTTPResponse object.
 */
    public HttpResponse getResponse() {
        return httpResponse;
    }

/**
 * Get this CachedObject’s URL.
 *
 * @return The URL that this CachedObject represents.
 */
    public String getURL() {
        return url;
    }

/**
 * Check if the object is still fresh and valid.
 * <P>
 * The HTTP timestamp handling section of this method assumes allmost no clock
 * skew between the client and server.
 */

    public boolean isFresh() {
        // A session's alwaysRevalidate overrides the cache manager's setting. Either one set
        // forces a not-fresh result before any header is read.
        if (session == null) {
            if (cacheManager.shouldAlwaysRevalidate()) {
                return false;
            }
        } else if (session.alwaysRevalidate) {
            return false;
        }
        // The configured expiration buffer is multiplied by 1000, so it is treated as seconds and
        // passed on as milliseconds.
        return isFresh(
                       getAge(),
                       getDate(),
                       requestTime,
                       httpResponse.getResponseTime(),
                       getMaxAge(),
                       getExpires(),
                       getLastModified(),
                       cacheManager.getCacheExpirationBuffer() * 1000);


    }

    /**
     * Every time argument is in milliseconds, and -1 means the header is absent.
     */
    public static boolean isFresh(
        long age_value,                 //	apparent time in flight
        long date_value,                //	date header
        long request_time, 
        long response_time,
        long max_age_value,             //	max-age directive
        long expires_value,             //	HTTP/1.0 Expires
        long last_modified_value,       //	HTTP/1.0 Last-Modified
        long ud_cache_expiration_buffer) 
    {

        //	Without any expiration information the object is never fresh
        if (max_age_value == -1 && expires_value == -1 && last_modified_value == -1) {
            // Without expiration information the buffer alone never makes an object fresh.
            return false;
        }

        long freshness_lifetime	= calculateFreshnessLifetime(	max_age_value,
                expires_value,
                date_value,
                last_modified_value,
                response_time,
                ud_cache_expiration_buffer);
        long current_age 	= calculateCurrentAge( 			age_value,
                date_value,
                request_time,
                response_time);

        //	Freshness lifetime exceeded
        if (freshness_lifetime <= current_age) {
            // A lifetime equal to the current age already counts as stale.
            return false;
        }
        return true;
    }

    /**
     * Package-private. It restores the transient manager, for example after deserialization.
     */
    void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

/**
 * Set the expiry time for this CachedObject’s HTTPResponse.
 *
 * @param expires The time at which the CachedObject will cease to be fresh.
 */

    public void setExpires(long expires) {
        // The old headers are removed first so exactly one Expires header remains.
        if (httpResponse.containsHeader("Expires")) {
            httpResponse.removeHeaders("Expires");
        }
        // Written as an RFC 1123 date, which getExpires parses back through ParseDate. Precision
        // below one second is lost.
        httpResponse.putHeader(
                               "Expires",
                               HttpURLConnection. RFC_1123_DATE_FORMAT.format(new Date(expires)));
    }

/**
 * Sets last accessed time.
 *
 * @param time The last time this cache object was accessed.
 */
    public void setLastAccessed(long time) {
        lastAccessed = time;
    }

/**
 * Set the time when the request for this CachedObject was made.
 *
 * @param requestTime The time when the request for this CachedObject was
 * made.
 */
    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

/**
 * Set the HTTP response.
 *
 * @param httpResponse An HTTPResponse object.
 */
    public void setResponse(HttpResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

/**
 * Set this CachedObject‘s URL.
 *
 * @param url CachedObject’s URL
 */
    public void setURL(String url) {
        int cut = -1;
        // Everything from '#' on is dropped, so URLs that differ only in the fragment store the
        // same URL.
        if ((cut = url.indexOf('#')) == -1) {
            this.url = url;
        } else {
            this.url = url.substring (0, cut);
        }
    }

/**
 * Get the size in bytes of this CachedObject.  This includes the length of the
 * body, plus the length of all headers.
 *
 * @return The size of the CachedObject in bytes.
 */
    public int size() {
        return httpResponse.getBytes().length;
    }
    /**
     * Returns milliseconds since the epoch from the first value of the field. It returns -1 when
     * the field is absent or ParseDate returns null.
     */
    private long getHeaderTime(String fieldName) {
        String [] v = httpResponse.getFieldValues(fieldName);
        if (v.length != 0) {
            Date d = ParseDate.parseDate(v[0]);
            if (d != null) {
                return d.getTime();
            }
        }
        return -1;
    }
}
