package ice.net;

import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Allows data that has already been read into a buffer to be
 * treated as an InputStream.
 *
 */

public class CachedInputStream extends InputStream
{
    /**
     * buffer holds bytes read from the connection but not yet returned. bufferOffset is the next
     * unread index and bufferCount the number left. cache collects every byte returned to the
     * caller; cachePos and cachedLength always advance together.
     */
    private byte[] buffer;
    private int bufferOffset;
    private int bufferCount;
    protected byte[] cache;
    private int cachePos;
    private int cachedLength;
    private Connection connection;
    private java.net.HttpURLConnection urlConnection; //to cache download
    private CacheManager cacheManager;
    private boolean done = false;
    private boolean cacheEnabled;
    private int maxCacheSize;
    private int initialCacheSize = 4096;
    private Object readLock = new Object(),
                   cacheLock = new Object(),
                   closeLock = new Object();
    private int bufferSize = 4096;
    private int availableChecks = 0;
    private boolean submitted = false;
    private int submitSize;

   /**
    * Create a new CachedInputStream with a chunk of buffered data.
    *
    * @param urc the URLConnection associated with the InputStream
    * @param cm the attached CacheManager which will cache the data
    * @param conn the underlying Connection associated with the InputStream
    * @param buf the already read data
    * @param offSet the offset of the buffer
    * @param len the number of bytes
    */
   public CachedInputStream(java.net.HttpURLConnection urc, CacheManager cm, Connection conn,
         byte[] buf, int offSet, int len)
   {
      // A submitSize of -1 defers submission until end of stream or close.
      this(urc, cm, conn, buf, offSet, len, -1);
   }
   
  /**
    * Creates a new CachedInputStream with a chunk of buffered data.
    *
    * @param urc The <code>URLConnection</code> associated with the InputStream
    * @param cm The attached CacheManager which will cache the data
    * @param conn The underlying Connection associated with the InputStream
    * @param buf The already read data, which will not be modified.
    * @param offSet The offset of the buffer.
    * @param len The number of bytes to keep in the buffer.
    * @param submitSize The amount of data to be read before it is
    *        submitted to the cache.  If <code>-1</code> then the data
    *        will not be submitted to the cache until the stream is closed.
    */
   CachedInputStream(java.net.HttpURLConnection urc, CacheManager cm, Connection conn,
         byte[] buf, int offSet, int len, int submitSize)
   {
      super();
      urlConnection = urc;
      cacheManager = cm;
      connection = conn;

      // A len of zero or less gets a 4096-byte buffer instead.
      if( len > 0 )
        buffer = new byte[len];
      else
        buffer = new byte[bufferSize];

      if(buf != null)
         System.arraycopy(buf, offSet, buffer, 0, len);

      bufferOffset = 0;
      bufferCount = len;
      this.submitSize = submitSize;

      // Caching state is sampled once, at construction. Without a manager, cacheEnabled stays
      // false and nothing is collected.
      if( cacheManager != null )
      {
         cacheEnabled = cacheManager.isCacheOn();
	 maxCacheSize = cacheManager.getMaxCacheable(urlConnection);
      }
   }
  
   public CachedInputStream(HttpURLConnection urc, CacheManager cm, Connection conn,
         byte[] buf, int offSet, int len) {
           this((java.net.HttpURLConnection)urc, cm, conn, buf, offSet, len, -1);
   }
   
   /**
    * Creates a new CachedInputStream with a chunk of buffered data.
    *
    * @param urc The <code>HttpURLConnection</code> associated with the InputStream
    * @param cm The attached CacheManager which will cache the data
    * @param conn The underlying Connection associated with the InputStream
    * @param buf The already read data, which will not be modified.
    * @param offSet The offset of the buffer.
    * @param len The number of bytes to keep in the buffer.
    * @param submitSize The amount of data to be read before it is
    *        submitted to the cache.  If <code>-1</code> then the data
    *        will not be submitted to the cache until the stream is closed.
    */
   CachedInputStream(HttpURLConnection urc, CacheManager cm, Connection conn,
         byte[] buf, int offSet, int len, int submitSize) {
      this((java.net.HttpURLConnection) urc, cm, conn, buf, offSet, len, 
	      submitSize);
   }
   
   
   void markDone()
   {
      // Once set, the next read that finds the buffer empty returns -1 instead of reading the
      // connection.
      done = true;
   }

   protected void submitToCache() throws ICEException 
   {
      // Submission happens at most once per stream, guarded by submitted under cacheLock. If
      // nothing was collected (cache is null), nothing is submitted and a later call may try
      // again.
      if (!cacheEnabled) {
         return;
      }

      // Lock down submission so that this method isn't reentrant.
      synchronized (cacheLock) {

         if (submitted || cacheManager == null) {
	    return;
	 }

	 // Make sure the cache is there.
	 if (false == MemoryManager.getInstance().canAllocate(cachedLength)) {
            cache = null;
            throw new ICEException(2, 3, 2);
	 }

	 byte[] newCache = null;
	 try {
            // The copy is trimmed to the bytes actually collected. For example, 5000 bytes in an
            // 8192-byte array are submitted as a 5000-byte array.
            newCache = new byte[cachedLength];
	 }
	 catch (OutOfMemoryError e) {
            cache = null;
            throw new ICEException(2, 3, 2);
	 }
	 if (cache != null) {
	    System.arraycopy(cache, 0, newCache, 0, cachedLength);
	    // ice connections are routed to the overload that reuses their parsed response.
	    if (urlConnection instanceof HttpURLConnection) {
               cacheManager.submit(newCache, (HttpURLConnection)urlConnection);
	    }
	    else {
               cacheManager.submit(newCache, urlConnection);
	    }
	    submitted = true;
	 }
      }
   }
   
   
   protected void addCache(byte[] b, int off, int len) throws ICEException 
   {
      if (!cacheEnabled) {
         return;
      }

      // Once the collected size reaches the limit, collection stops and the stream is never
      // submitted. A limit of 0 disables collection on the first call.
      if (cachedLength >= maxCacheSize) {
         cacheEnabled = false;
	 return;
      }

      // Initialize the cache.
      if (cache == null) {
        
        if (false == MemoryManager.getInstance().canAllocate(
            initialCacheSize)) {
            throw new ICEException(2, 3, 2);
        }
        cache = new byte[initialCacheSize];  
        cachePos = 0;
        cachedLength = 0;
      }
      // The chunk is appended in place only if it leaves at least one byte spare. For example, a
      // 4096-byte array at position 4000 takes at most 95 bytes.
      if (cache.length - (cachePos + 1) >= len) {
         System.arraycopy(b, off, cache, cachePos, len);
         cachePos += len;
         cachedLength += len;
      }
      else {
         byte[] temp = null;
         int size = cache.length - cachePos;
	 
	 MemoryManager mm = MemoryManager.getInstance();
         
	 // The array grows to cache.length + len when len exceeds the array length plus its free
	 // space, and doubles otherwise. At position 4090 in a 4096-byte array, len 100 gives 8192,
	 // while len 9000 gives 13096.
	 if (len > cache.length + size) {
	    if (false == mm.canAllocate(cache.length + len)) {
               cache = null;
               throw new ICEException(2, 3, 2);
            }
            temp = new byte[cache.length + len];
         }
         else {
	    if (false == mm.canAllocate(cache.length * 2)) {
               cache = null;
               throw new ICEException(2, 3, 2);
	    }
	    try {
               temp = new byte[cache.length * 2];
	    } 
	    catch (OutOfMemoryError e) {
               cache = null;
               throw new ICEException(2, 3, 2);
	    }
         }      
         System.arraycopy(cache, 0, temp, 0, cachePos);
         cache = null;
         cache = temp;
         System.arraycopy(b, off, cache, cachePos, len);
         cachePos += len;
         cachedLength += len;
      }
      // Submission triggers only when the total equals submitSize exactly. A chunk that jumps past
      // it does not trigger submission here.
      if (submitSize != -1 && cachedLength == submitSize) {
         submitToCache();
      }
   }

   protected void addCache(byte b) throws ICEException
   {
      if (!cacheEnabled) {
         return;
      }

      if (cachedLength >= maxCacheSize) {
         cacheEnabled = false;
         return;
      }
      
      try {
         if (cache == null) {
            // The single-byte path starts with a 4000-byte array, not initialCacheSize.
            if (false == MemoryManager.getInstance().canAllocate(4000)) {
               throw new ICEException(2, 3, 2);
            }
            cache = new byte[4000];
            cachePos = 0;
            cachedLength = 0;
         }
         if (cache.length - cachePos > 0) {
            cache[cachePos++] = b;
            cachedLength++;
         } 
         else {
            if (false == MemoryManager.getInstance().canAllocate(cache.length * 2)) {
               cache = null;
               throw new ICEException(2, 3, 2); 
            }
            byte[] temp = new byte[cache.length * 2];
            System.arraycopy(cache, 0, temp, 0, cachePos);
            cache = null;
            cache = temp;
            cache[cachePos++] = b;
            cachedLength++;
         }
      }
      catch (OutOfMemoryError e) {
         // The partial copy is dropped before the error is rethrown.
         cache = null;
         throw new OutOfMemoryError();
      }
      if (submitSize != -1 && cachedLength == submitSize) {
         submitToCache();
      }
   }
         

   public int available() throws IOException
   {
      // Buffered bytes are reported first. The first four calls with an empty buffer return 0
      // without touching the connection; after that, each call reads from the connection to refill
      // the buffer, unless the stream is marked done.
      if( buffer != null && bufferCount > 0 ) {
         return bufferCount;
      }

      if (done) {
         return 0;
      }

      if(availableChecks < 4) {
         availableChecks += 1;
         return 0;
      }

      if(buffer == null)
	buffer = new byte[8192];

      int len = connection.read(buffer, 0, buffer.length);
      if (len > 0) {
         bufferCount = len;
         return len;
      }
      return 0;
   }

   public void close() throws IOException {
      // Collected data is submitted before the connection and references are released.
      submitToCache();
      synchronized (closeLock) {
         buffer = null;
         connection.close();
         urlConnection = null;
         cacheManager = null;
      }
   }

   public int read() throws IOException {
      synchronized (readLock) {
         // Every byte returned is also appended to the cache copy, so the copy mirrors what the
         // caller consumed.
         if (bufferCount > 0) {
            int oldPos = bufferOffset;
	    addCache(buffer[oldPos]);
	    --bufferCount;
	    if (bufferCount == 0) {
               bufferOffset = 0;
	    }
	    else {
               ++bufferOffset;
	    }
	    return (buffer[oldPos] & 0xff);
	 }
	 else {
            bufferOffset = 0;
	    bufferCount = 0;
	    
	    if (done) {
               submitToCache();
	       return -1;
	    }
	    if (buffer == null) {
               buffer = new byte[bufferSize];
	    }
	    if (buffer.length == 0) {
               buffer = new byte[bufferSize];
	    }
	    int len = connection.read(buffer, 0, buffer.length);
            if (len > 0) {
               bufferCount = len;
               ++bufferOffset;
               --bufferCount;
               addCache(buffer[bufferOffset - 1]);
               return (buffer[bufferOffset - 1] & 0xff);
         
	     }
            else {
               submitToCache();
	       return -1;
	    }
	 }
      }
   }


   public int read(byte[] b, int off, int len) throws IOException {
      // After the stream is marked done and the buffer released or emptied, this returns -1 without
      // touching the connection.
      if (done == true && (buffer == null || bufferCount == 0)) {
         return -1;
      }
      synchronized (readLock) {
         // There are three cases. The buffer covers the whole request; the remaining buffer is
         // returned alone as a short read, without topping up from the connection; or an empty
         // buffer is refilled from the connection.
         if (bufferCount >= len) {
            boolean clear = bufferCount == len;
            System.arraycopy(buffer, bufferOffset, b, off, len);
            addCache(buffer, bufferOffset, len);
	    bufferOffset += len;
	    bufferCount -= len;
	    if (clear) {
               bufferOffset = 0;
	       bufferCount = 0;
	       buffer = null;
	    }
	    return len;
         } 
         else if (buffer != null && bufferCount > 0) {
            int copied = bufferCount;
	    System.arraycopy(buffer, bufferOffset, b, off, bufferCount);
	    addCache(buffer, bufferOffset, bufferCount);
	    off += bufferCount;
	    len -= bufferCount;
	    bufferOffset = 0;
	    bufferCount = 0;
	    buffer = null;
	    return copied;
	 } 
         else {
            if (buffer == null) {
               buffer = new byte[bufferSize];
	    }
	    if (buffer.length == 0) {
               buffer = new byte[bufferSize];
	    }
	    int bytesRead = connection.read(buffer, 0, buffer.length);
	    if (bytesRead > 0) {
               bufferCount += bytesRead;
	       // When the read exactly equals len, control falls to the else branch, so the buffer is
	       // released.
	       if (bufferCount > len) {
                  System.arraycopy(buffer, bufferOffset, b, off, len);
		  addCache(buffer, bufferOffset, len);
		  bufferOffset += len;
		  bufferCount -= len;
		  return len;
               }
               else {
                  int copied = bufferCount;
		  System.arraycopy(buffer, bufferOffset, b, off, bufferCount);
		  addCache(buffer, bufferOffset, bufferCount);
		  off += bufferCount;
		  len -= bufferCount;
		  bufferOffset = 0;
		  bufferCount = 0;
		  buffer = null;
		  return copied;
               }
            }       
            else {
               // End of stream, or a read returning no bytes, triggers submission of what was
               // collected.
               submitToCache();
	       return -1;
            }
         }
      } 
   }
}
