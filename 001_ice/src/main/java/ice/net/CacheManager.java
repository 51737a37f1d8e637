package ice.net;

import ice.debug.Debug;
import ice.util.Defs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The <code>CacheManager</code> manages all of the <code>Cache</code>s.
 *
 * @see ice.net.Cache
 * @see ice.net.Connection
 */

public class CacheManager
{
   /**
    * Caches are kept twice: by name here, and in priority order in theCachesP, where index 0 is
    * the highest priority. addCache and removeCache update both together.
    */
   Hashtable theCaches = new Hashtable();
   Vector theCachesP = new Vector();
   boolean useCache = false;
   long clockskew = -1;
   private boolean defaultAlwaysRevalidate;
   private int cacheExpirationBuffer;
   private boolean persistPrivateResponses;
   private boolean debug = false;
   private HttpSession session;

   /**
    * Creates a new CacheManager with the default CacheManagerSettings.
    *
    */
   
   public CacheManager()
   {
      this(new CacheManagerSettings());
   }

   /**
    * Creates a new CacheManager with the specified CacheManagerSettings.
    *
    * @param newSettings The settings the new CacheManager should adopt.
    */
   
   public CacheManager(CacheManagerSettings newSettings)
   {
      super();
      // The settings are copied once, so later changes to newSettings do not reach this manager.
      defaultAlwaysRevalidate = newSettings.shouldAlwaysRevalidate();
      cacheExpirationBuffer = newSettings.getCacheExpirationBuffer();
      persistPrivateResponses = newSettings.shouldPersistPrivateResponses();
      if (Defs.sysPropertyBoolean("ice.net.debug.cache", false) ||
          Defs.sysPropertyBoolean("ice.net.debug.all", false))
      {
         debug = true;
      }
   }

   /**
    * With a session, the settings fields keep their Java defaults: no expiration buffer, no
    * persisting of private responses, and debug off. shouldAlwaysRevalidate reads the session
    * instead of these fields.
    */
   public CacheManager(HttpSession session) {
      super();
      this.session = session;
   }
   
   /**
    * @return The number of seconds that will be applied to the <code>
    *         expires</code> time when determining whether a given cached 
    *         response is fresh.  This is useful to compensate for 
    *         differences between the server's clock and the client's.
    */
   
   public int getCacheExpirationBuffer()
   {
      return(cacheExpirationBuffer);
   }

   /**
    * @return Whether the cache-manager should always revalidate its cached
    *         objects with the origin server.
    */
   
   public boolean shouldAlwaysRevalidate()
   {
      // A session's alwaysRevalidate flag overrides the value taken from the settings.
      if (session == null) {
         return(defaultAlwaysRevalidate);
      }
      return(session.alwaysRevalidate);
   }

   /**
    * @return Whether the cache-manager should persist private responses.
    */
   
   public boolean shouldPersistPrivateResponses()
   {
      return(persistPrivateResponses);
   }

   HttpSession getSession() {
      return session;
   }
   
   /**
    * Retrieve the maximum cacheable size of an input stream in bytes.
    *
    * @param uc URL connection that the input stream is from.
    * @return the size
    */
   
   int getMaxCacheable(java.net.HttpURLConnection uc)
   {
      // With no caches registered, nothing is cacheable. Flash content is never cacheable either.
      // Otherwise the limit is the max size of the highest-priority cache, truncated to int.
      if(theCachesP.size() < 1)
         return 0;

      String type = uc.getContentType();
      if(type != null &&
            type.equalsIgnoreCase("application/x-shockwave-flash"))
         return 0;
      return (int) ((Cache)theCachesP.elementAt(0)).getMaxSize();
   }

   int getMaxCacheable(HttpURLConnection uc) {
      // The cast selects the java.net overload. Without it, this call would resolve to this same
      // method and recurse.
      return this.getMaxCacheable((java.net.HttpURLConnection) uc);
   }
     
   /**
    * Get a particular cache
    *
    * @param i index to get, this is in priority order, the first one being
    *          the highest priority
    */

   public Cache getCache(int i)
   {
      if( i < 0 || i  >= theCachesP.size() )
            return null;
      else
            return (Cache)theCachesP.elementAt(i);
   }

   /**
    * Adds a cache to the manager with the lowest priority
    */

   public void addCache(Cache c)
   {
     // The manager is attached before the cache is stored. A second cache with the same name
     // replaces the map entry but stays in the priority list, where name lookups find the first
     // one.
     c.setManager(this);
     theCaches.put(c.getName(), c);
     theCachesP.addElement(c);
   }

   /**
    * Removes a cache from the manager by name
    *
    * @param name name of cache to be removed
    */

   public Cache removeCache(String name)
   {
      Cache removedCache;

      // An unknown name returns null and leaves the priority list untouched, because
      // getPriority(null) is -1.
      removedCache = (Cache)theCaches.get(name);
      theCaches.remove(name);
      int priority = getPriority(removedCache);
      if (priority >= 0)
         theCachesP.removeElementAt(priority);

      return removedCache;
   }

   /**
    * Gets a caches priority index
    *
    * @param c cache to find
    */

   public int getPriority(Cache c)
   {
      // Caches are matched by name, not by identity. The first match in priority order wins.
      if(c == null)
         return -1;

      String name = c.getName();
      int size = theCachesP.size();

      for(int i =0; i<size; ++i)
      {
         if(name.equals(((Cache)theCachesP.elementAt(i)).getName()))
           return i;
      }
      return -1;
   }


   /**
    * Retrieve a cache by name
    *
    * @param name name of cache to get
    * @return the cache, null if there is none by that name
    */

   public Cache getCache(String name)
   {
      return (Cache)theCaches.get(name);
   }

   /**
    * Turn the cache manager on and off
    *
    * @param onoff if false or true
    */

   public void useCache(boolean onoff)
   {
      useCache = onoff;
   }

   /**
    * Queries whether the cache is on or off
    *
    * @return (if the cache is set to be used or not)
    */

   public boolean isCacheOn()
   {
      return useCache;
   }

   /**
    * Clears a particular cache by name
    *
    * @param name the name of the cache
    * @return success of clearing
    */

   public boolean clearCache(String name)
   {
      if(theCaches.containsKey(name) == false)
         return false;

     ((Cache)theCaches.get(name)).clear();

     return true;
   }

   /**
    * Clears alls of the cache
    */

   public void clearAllCaches()
   {
      Enumeration e = theCaches.elements();
      while( e.hasMoreElements()  )
         ((Cache)e.nextElement()).clear();
   }

   /**
    * Clears the expired elements of a particular cache by name
    *
    * @param name the name of the cache
    * @return success of clearing
    */

   public boolean clearExpired(String name)
   {
      if(theCaches.containsKey(name) == false)
         return false;

     ((Cache)theCaches.get(name)).clearExpired();

     return true;
   }

   /**
    * Clears alls of the expired cache elements
    */

   public void clearAllExpired()
   {
      Enumeration e = theCaches.elements();
      while( e.hasMoreElements()  )
         ((Cache)e.nextElement()).clearExpired();
   }

   /**
    * The full URL string, including any fragment, is deleted from every cache.
    */
   protected void removeURL(URL removeFromCache)
   {
      Enumeration e = theCaches.elements();
      while( e.hasMoreElements() )
         ((Cache)e.nextElement()).delete(removeFromCache.toString(), false);
   }

   /**
    * obtain a CachedObject for the URL
    *
    * @return <code>null</code> if not in cached
    */
   CachedObject getCachedObject(URL resource, CacheCallback ic) {
      String resourceString = resource.toString();
      CachedObject ce = null;
      boolean found = false;
      String reqHead = ic.getRequestProperty("Cache-Control");
      
      if (reqHead == null) {
            reqHead = ic.getRequestProperty("Pragma");
      }

      if( reqHead != null ) {
         if( "no-cache".equalsIgnoreCase(reqHead) ) {
	         removeURL(resource);
            return null;
         }
      }

      int priority = -1;
      Cache cac = null;
  
      //remove bookmark from url
      if (resourceString.indexOf('#') != -1) {
         resourceString = resourceString.substring(
            0, resourceString.indexOf('#'));
      }
  
      int size = theCachesP.size();
	
      // The first cache in priority order that holds a non-null entry supplies the result.
      for( int i = 0; i < size; ++i) {
	      cac = (Cache)theCachesP.elementAt(i);
         if( cac.has(resourceString) ) {
            ce = cac.get(resourceString);

            if( ce != null ){
               priority = i;
               found = true;
               break;
            }
         }
      }

      // A hit from a lower-priority cache is copied into cache 0. A hit in cache 0 is not
      // resubmitted.
      if( priority > 0 )
         ((Cache)theCachesP.elementAt(0)).submit(ce);

      if( found == false )
         return null;

      ce.setCacheManager(this);
      return ce;
   }

   /**
    * return the content for a resource
    */
   public InputStream getCachedContent(URL resource, CacheCallback ic)
   {
      CachedObject co = this.getCachedObject(resource, ic);
      if( co == null ) {
         return null;
      }

	   
      // The body is served from memory. The stored headers are replayed into the callback as "key:
      // value" lines, pairing keys and values by index.
      InputStream is = new ByteArrayInputStream(
	co.getResponse().getEntityBody().getBytes());
      String [] keys = co.getHeaderKeys();
      String [] values = co.getHeaders(); //These should be parallel arrays

      for(int i=0; i<keys.length; i++)
         ic.parseHeaderLine(keys[i]+": "+values[i]);
      
      return is;
   }

   /**
    * Submits the data in <code>b</code> into the cache identified 
    * by <code>urlConnection</code>.
    *
    * @param b The data onto the cache.
    * @param urlConnection The connection which identifies the cache.
    */

   public synchronized void submit(byte[] b, java.net.HttpURLConnection
   urlConnection)
   {
      // This is a no-op while caching is switched off.
      if (useCache == false) {
        return;
      }
      CachedObject entry = null;
      boolean goodToCache = true;
            
      // ice connections reuse their parsed response and original request time. Other connections
      // get a response built now, stamped with the current time.
      if (urlConnection instanceof HttpURLConnection) {
               entry = cachedObjectOf((HttpURLConnection)urlConnection);
      }
      else {
            entry = createCachedObject(urlConnection);
      }
      if (entry == null) {
        return;
      }
      entry.getResponse().setEntityBody(new HttpMessage.EntityBody(b));
      // The status code is read so that 401 responses can be excluded below.
      int statusCode = entry.getResponse().getStatusCode();
      
      // Decide whether it's good to cache the object or not

      if (goodToCache) {
         // Not a POST
         if ("POST".equalsIgnoreCase(urlConnection.getRequestMethod())) {
               goodToCache = false;
         }
         // Not a 401 Unauthorized
         else if (statusCode == 401) {
               goodToCache = false;
         }
         // If the URL has a query string, then only cache it when an
         // Expires header or a max-age directive is given.
         else if (urlConnection.getURL().getFile().indexOf('?') != -1) {
            // A URL with a query string is cached only if it has an Expires header or its first
            // Cache-Control value contains "max-age".
            String [] expires = entry.getResponse().getFieldValues("Expires");
            String [] maxAge = entry.getResponse().getFieldValues("Cache-Control");
            if (expires.length == 0 && (maxAge.length == 0 ||
                  maxAge[0].indexOf("max-age") == -1))
               goodToCache = false;                  
         }
      }
      
      // See if there is a "Pragma: no-cache" or "Pragma: private" header
      if (goodToCache) {
         String []pragma = entry.getResponse().getFieldValues("Pragma");
      
         for (int i = 0; i < pragma.length; i++) {
            if (pragma[i].equalsIgnoreCase("no-cache")) {
               goodToCache = false;
               break;
            }
            if (pragma[i].equalsIgnoreCase("private")) {
               if (shouldPersistPrivateResponses() == false) {
                  goodToCache = false;
                  break;
               }
            }
         }
      }


      // See if the cached response expired after it was retrieved
      if (!CachedObject.isFresh(entry.getAge(), entry.getDate(), 
               entry.getRequestTime(), entry.getRequestTime(),
               entry.getMaxAge(), entry.getExpires(), 
               entry.getLastModified(), 
	       getCacheExpirationBuffer() * 1000))
      {
         // Resource had already expired upon download
         goodToCache = false;
         // Reached when isFresh rejects the entry. The buffer is converted from seconds to
         // milliseconds, so 30 becomes 30000.
         if (debug) {
	    Debug.trace("CacheManager NOT caching: "+
               entry.getURL()+", resource already expired");
         }
      }

      // Should not cache if one of the Cache-Control tags is "no-cache", 
      // "no-store", "must-revalidate"
      if (goodToCache) {
	// Each Cache-Control value is compared whole. must-revalidate excludes the response just as
	// no-cache and no-store do.
	String[] cacheControl = entry.getResponse().getFieldValues("Cache-Control");

        for (int i = 0; i < cacheControl.length; i++) {
           if (cacheControl[i].equalsIgnoreCase("no-cache") ||
               cacheControl[i].equalsIgnoreCase("no-store") ||
               cacheControl[i].equalsIgnoreCase("must-revalidate")) 
	   {
              goodToCache = false;
	      break;
	   }
           if (cacheControl[i].equalsIgnoreCase("private")) {
              if (shouldPersistPrivateResponses() == false) {
                 goodToCache = false;
	         break;
              }
           }
        }
      }

      // Submit to every cache large enough to hold the entry
      if (goodToCache) {
         Cache current;
         // The entry goes into every cache whose max size strictly exceeds its size, not just the
         // first such cache.
         int dataSize = entry.size();
         int size = theCachesP.size();
         for (int i = 0; i < size; i++) {
            current = (Cache)theCachesP.elementAt(i);
            if (current.getMaxSize() > dataSize) {
               current.submit(entry);
               if (debug) {
                  Debug.trace("Added to the "+ 
                  	      current.getName()+": "+entry.getURL());
               }
            }
         }
      }
   }

   public synchronized void submit(byte[] b, HttpURLConnection urlConnection)
   {
      // The cast selects the java.net overload and avoids self-recursion.
      submit(b, (java.net.HttpURLConnection) urlConnection);
   }

   public void status()
   {
      Enumeration e = theCaches.elements();

      while( e.hasMoreElements() )
      {
         Cache c = (Cache)e.nextElement();


      }
   }

   public boolean isExpired(CachedObject c) {
      return !c.isFresh();
   }

   
   public boolean isExpired(long expires, long date, long requestTime, long cacheControlMaxAge){
      return (checkExpiration(expires, date, requestTime, cacheControlMaxAge));
   }
   
   /**
    * A value of -1 for expires or cacheControlMaxAge skips that check. All times are in
    * milliseconds and are compared against System.currentTimeMillis().
    */
   private boolean checkExpiration(long expires, long date, long requestTime, long cacheControlMaxAge){
      
      //if the date of the resource is older than the request time then it is not expired
      if (date < requestTime) return false;
      
      //check expiration date if any
      if (expires != -1) {
         if (expires > System.currentTimeMillis()) {
            //Resource expiration date is later than the current time, 
            //seems like the resourse is fresh...
            return false;
         }
         //The resource is expired...
         return true;
      }
      if (cacheControlMaxAge != -1 && System.currentTimeMillis() - date > cacheControlMaxAge) {
         return true;
      }
      // Compare the age of the resource with the interval between
      // the request time and the resource date
      long timeInterval = date - requestTime;
      if (System.currentTimeMillis() - date > timeInterval) {
         return true;
      }
      return false;
   }
   
   /**
    * Returns null if createHttpResponse throws ProtocolException. Response time and request time
    * are both taken from the current clock.
    */
   private CachedObject createCachedObject(java.net.HttpURLConnection urlConnection) {
      CachedObject co = null;
      try {
         HttpResponse resp = HttpResponse.createHttpResponse(urlConnection);
         resp.setResponseTime(System.currentTimeMillis());
	 if (session == null) {
	    co = new CachedObject(resp, this);
	 }
	 else {
            co = new CachedObject(resp, session);
	 }
         co.setURL(urlConnection.getURL().toString());
         co.setRequestTime(System.currentTimeMillis());
       } catch (ProtocolException pe) {}
       return co;
    }   
      
   private CachedObject cachedObjectOf(HttpURLConnection uc) {
      CachedObject entry = null;
      if (session == null) {
         entry = new CachedObject(uc.getResponse(), this);
      }
      else {
         entry = new CachedObject(uc.getResponse(), session);
      }
      entry.setURL(uc.getURL().toString());
      // The request time comes from the original request, not from the time of submission.
      entry.setRequestTime(uc.getRequest().getRequestTime());
      return entry;
   }

   /**
    * An entry evicted from src is handed to the next lower-priority cache. Evictions from the last
    * cache are dropped. An unregistered src has priority -1, so its entry goes to cache 0.
    */
   public void wasDeleted(CachedObject obj, Cache src) {
      if(getPriority(src) + 1 < theCachesP.size()) {
         int srcPrior = getPriority(src);
         if( srcPrior < theCachesP.size() - 1 ) {
               ((Cache)theCachesP.elementAt(
		srcPrior + 1)).submit(obj);
            }
      }
   }

}
