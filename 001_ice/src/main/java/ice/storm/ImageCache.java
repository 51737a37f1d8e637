/*
 * Keeps one image cache per Session, mapping URL strings to entries that hold a loaded AWT Image,
 * a reference count and an expiry time. getImage finds or creates an entry under the cache lock,
 * loads the image outside it, and makes other callers for the same URL wait on the entry until
 * that first load finishes. release lowers the count, and at zero the entry becomes idle with an
 * expiry time; flushImages later unlinks and flushes idle expired entries, or every entry. A new
 * entry may also get a generated "image:" proxy URL in a static table, which setImageConnection
 * maps back to the real URL and which stopLoading uses to stop a running load.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.HashArray;
import ice.util.alg.ResourceOwner;
import ice.util.alg.Session;
import ice.util.net.URLResolver;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.awt.Image;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
*   Global storage for network images.
*/

public class ImageCache implements ResourceOwner 
{
  private static final Object SESSION_KEY = new Object();

  /**
   * Shared by every cache instance, so every access synchronizes on the table itself.
   */
  private static final HashArray proxyUrlToEntry = new HashArray(Defs.NO_SYNCHRONIZATION);
  /**
   * Only changed under the proxyUrlToEntry lock, which keeps each generated proxy URL distinct.
   */
  private static long proxyCounter = 0;
  private static boolean useProxyUrls = true;

  private static Method imageIoRead = null;

  static
  {
    // ImageIO.read(URL) is looked up only when this system property is true; on any failure
    // imageIoRead stays null and factoryGetImage falls back to the AWT toolkit.
    if (Defs.sysPropertyBoolean("ice.storm.use14"))
    {
      try
      {
        Class imageIo =  Class.forName("javax.imageio.ImageIO");
        // The URL instance serves only to obtain the URL class for the parameter list.
        Class[] args = new Class[]{ new URL("http://dummy.org").getClass() };
        imageIoRead = imageIo.getMethod("read", args);
      } catch (Throwable e) {
        Debug.trace("ImageCache: Java 1.4 Imaging subsystem not found.");
        imageIoRead = null;
      }
    }   
  }


  private Session session;
  /**
   * Number of entries whose ref is zero; when it is zero, flushImages(false) returns without
   * scanning.
   */
  private int idleCount = 0;

  protected HashArray uriToEntry;

  protected HashArray imageToEntry;

  /**
   * Seconds an idle entry survives before flushImages may remove it.
   */
  protected int timeout = 30; 

  /**
   * Threshold for animatedImageCounter in checkForAnimatedImagesBug.
   */
  static final int NUMBER_OF_LOADER_THREADS=4;
  private int animatedImageCounter = 0;

  private Toolkit toolkit;

  /**
   * When true, getImage discards an already loaded entry for the URL and loads the image again.
   */
  private boolean reload;


  //--------------------------------------------------------------------------
  protected ImageCache(Session session)
  {
    this.session = session;
    uriToEntry = new HashArray(Defs.NO_SYNCHRONIZATION);
    imageToEntry = new HashArray(Defs.NO_SYNCHRONIZATION);
    toolkit = Toolkit.getDefaultToolkit();
  } 


  /**
   * Returns the cache stored in the session, creating one on first use and returning whatever set
   * reports as stored.
   */
  public static ImageCache get(Session session)
  {
    ImageCache cache = (ImageCache) session.getEntry(SESSION_KEY);
    if (cache == null) {
      cache = set(session, new ImageCache(session));
    }  
    return cache;
  }


  public static ImageCache set(Session session, ImageCache cache)
  {
    return (ImageCache) session.initEntry(SESSION_KEY, cache);
  }


  public void setReload(boolean b)
  {
    reload = b;
  }                
     

  public Toolkit getAwtToolkit() { return toolkit; }             

  
  /**
  * When caching of images is enabled, this method defines the
  * number of seconds a image will be cached after it is not
  * used anymore.
  */
  public void setExpire (int seconds) { timeout=seconds;}


  /**
  * When caching of images is enabled, this method returns the
  * number of seconds a image will be cached after it is not
  * used anymore.
  */
  public int getExpire () { return timeout;}


  /**
  *  Disposes resources.
  */
  public void dispose() {
    disposeResources();
  }


  /**
  *  Flushes all data without using any timeouts.
  */
  public void disposeResources() {
    flushImages(true);
  }
      

  public Image getImage(URL url) {
    return getImage(url.toExternalForm());
  }


  public Image getImage(String url)
  {
    URL loadUrl = null;
    int i = 0;
    Entry entry;
    Image toFlush = null;
    synchronized (this)
    {
      entry = (Entry) uriToEntry.get(url);
      // With reload on, a loaded entry is unlinked here and its image is flushed only after the
      // lock is released.
      if (reload && entry != null && entry.image != null)
      {
        toFlush = removeEntry(entry);
        entry = null;   
      }
      if (entry == null) 
      {
        entry = new Entry();
        entry.url = url;
        entry.realUrlObj = URLResolver.newURL(url);
        // An unresolvable URL returns null without adding anything to the cache.
        if (entry.realUrlObj == null) return null;

        uriToEntry.put(url, entry);
        // The creating thread holds the first reference, so the new entry is never counted as
        // idle.
        entry.ref++;
        if (assignProxyUrl(entry)) {
          loadUrl = entry.proxyUrlObj;
        }
        else {
          loadUrl = entry.realUrlObj;
        } 
      }
      else
      if (entry.image != null) 
      {
        reuseEntry(entry);
        return entry.image;
      }
    }
    if (toFlush != null) toFlush.flush();

    if (loadUrl != null)
    {
      // Only the thread that created the entry reaches this point, so the entry must not be
      // initialized yet.
      if (entry.initializedImage) Debug.bug();
      Image image = loadImage(loadUrl);
      synchronized (this)  
      {
        if (image != null) 
        {
          entry.image = image;
          imageToEntry.put(entry.image, entry);
        }
        else 
        {  
          // A failed load drops its reference and unlinks the entry, so a later call retries;
          // threads already waiting get null.
          entry.ref--;
          uriToEntry.remove(entry.url);
          removeProxyUrl(entry);
        }
      }  
      // Set even on failure, so that waiters always wake up.
      synchronized (entry) 
      {
        entry.initializedImage = true;
        // Wake up threads waiting for this entry to be loaded.
        entry.notifyAll();
      }
    }
    else
    {
      synchronized (entry) 
      {
        // Checked and set under the entry's monitor, so a waiter cannot miss the notifyAll.
        if (entry.initializedImage == false) 
        {
          try {
            entry.wait();
          } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
          }            
        }
      }      
      synchronized (this)  
      {
        // A waiter takes its own reference only when the load succeeded.
        if (entry.image != null) reuseEntry(entry);
      }
    }
    return entry.image;
  } 


  //--------------------------------------------------------------------------
  /**
  * Marks entry as used. Caller must hold the cache lock.
  */
  private void reuseEntry(Entry entry)
  {
    // Clears a stop request, performs a pending flush, and takes a reference; a ref going from 0
    // to 1 removes the entry from the idle count.
    entry.stopped = false;   
    if (entry.flushBeforeReload) {
      entry.flushBeforeReload = false;
      entry.image.flush();
    }
    if (entry.ref == 0) --idleCount;
    ++entry.ref;
  }


  public void stopLoading(Image i)
  {
    synchronized (this)
    {
      // Images not produced by this cache are ignored.
      Entry e = (Entry) imageToEntry.get(i);
      if (e == null) return;

      ImageConnection ic = e.ic; 
      e.ic = null; 
      if (ic != null) {
        // With a connection attached, it is asked to stop, and its answer decides whether the next
        // reuse flushes the image.
        e.flushBeforeReload = ic.reqToStop();
      }
      else {
        // With no connection yet, the flag makes setImageConnection refuse the real URL later.
        e.stopped = true; 
      } 
    }        
  }


  public void release(Image image)
  {
    synchronized (this)
    {
      Entry e = (Entry) imageToEntry.get(image);
      if (e != null) 
      {
        --e.ref;
        if (e.ref == 0) 
        {
          ++this.idleCount;
          // For example, with timeout 30 the entry expires 30000 ms after its last release.
          e.expireTime = System.currentTimeMillis() + timeout * 1000;
        }
      }
    }
  }


  /**
  *  Flush images that are no longer used or that are expired.
  */       
  public void flushImages(boolean flushAll)
  {
    // Reads idleCount without the lock, as a quick skip only.
    if (!flushAll && idleCount == 0) return;

    Vector toFlush = null;
    synchronized (this)
    {
      long now = System.currentTimeMillis();
      HashArray.Iterator iter = uriToEntry.newIterator();
      for (iter.start(); !iter.done(); iter.next())
      {
        Entry entry = (Entry) iter.value();

        // flushAll removes entries even while they are still referenced.
        if (flushAll || (entry.ref == 0 && entry.expireTime <= now))
        {
          if (toFlush == null) toFlush = new Vector();
          toFlush.addElement(entry); 
        } 
      }

      // Replace each collected entry by its unlinked image.
      if (toFlush != null) 
      {
        int n = toFlush.size();
        for (int i = 0; i != n; i++) {
          Entry entry = (Entry) toFlush.elementAt(i);
          // The Vector is reused: each entry is replaced by its image, which may be null.
          toFlush.setElementAt(removeEntry(entry), i);
        }
      }  
    }
    if (toFlush != null) 
    {
      int n = toFlush.size();
      for (int i = 0; i != n; i++) 
      {
        Image image = (Image) toFlush.elementAt(i);
        if (image != null) {
          try {
            // Flushing happens outside the cache lock; a NullPointerException is logged and does
            // not stop the loop.
            image.flush();
          }
          catch (NullPointerException ex) {
            if (Debug.ex) Debug.ex(ex);
          }
        }  
      }
    }  
  }


  /**
  *  Unlinks entry from data structures and returns its image.
  *  Caller must hold the cache lock.
  */
  private Image removeEntry(Entry entry) 
  {
    uriToEntry.remove(entry.url);
    removeProxyUrl(entry);
    // Keeps idleCount consistent when an idle entry is unlinked.
    if (entry.ref == 0) --idleCount;

    Image image = entry.image;
    if (image != null)
    {
      imageToEntry.remove(image);
      entry.image = null;
    } 
    return image;
  }

           
  //------------------------------------------------------------------------        
  public void checkForAnimatedImagesBug()
  {
    synchronized(this)
    {
      // loadImage decrements this counter; when 4 or more increments are outstanding, a bundled
      // dummy image is loaded, prepared and flushed.
      ++animatedImageCounter;
      if (Debug.trace) {
        Debug.trace("animImageCounter==" + animatedImageCounter);
      }
      if (animatedImageCounter >= NUMBER_OF_LOADER_THREADS)
      {
        // A missing dummyimage.gif is not fatal.
        try {
          if (Debug.trace) {
            Debug.trace("--> Initiating recovery");
          }
          Image img = loadImage(getClass().getResource("resources/dummyimage.gif"));
          toolkit.prepareImage(img, -1, -1, null);
          img.flush();   
        } catch (Exception e) {
          if (Debug.ex) Debug.ex(e);
        } 
        if (Debug.trace) {
          Debug.trace("--> --> Recovery done");       
        }
      }
    }
  }             
      

  private Image loadImage(final URL loadUrl)
  {
    synchronized (this)
    {
      --animatedImageCounter;
      // Counter must not become negative.
      if (animatedImageCounter < 0) {
        animatedImageCounter = 0;
      }
    }
    // Runs the factory call through SecurityKit's privileged block.
    return (Image) SecurityKit.doPrivileged(
        new BoxedCode() {
          public Object run() {
            return factoryGetImage(loadUrl);
          }
        });
  }


  protected Image factoryGetImage(URL loadUrl) 
  {
    // ImageIO is tried first; any failure, including a null-free exception from invoke, falls back
    // to the toolkit.
    if (imageIoRead != null) {
      Object[] args = new Object[] { loadUrl };
      try {
        return (Image) imageIoRead.invoke(null, args);
      } catch (Throwable x) {
        // Fall back to the AWT toolkit below.
      }  
    }                         
    return toolkit.getImage(loadUrl);
  }
            
                

  private boolean assignProxyUrl(Entry entry)
  {
    if (useProxyUrls)
    {
      synchronized (proxyUrlToEntry)
      {
        ++proxyCounter; 
        // For example, the seventh proxy URL assigned is "image:7".
        String sp = "image:" + proxyCounter; 
        URL url = null;
        try {
          url = new URL(sp);
        } catch (MalformedURLException ex) {
          useProxyUrls = true;
        }   
        // If the URL cannot be built, false is returned and getImage loads the real URL directly.
        if (url != null) {
          entry.proxyUrlObj = url;
          proxyUrlToEntry.put(url, entry);
          return true;
        }
      }
    }
    return false;
  }


  private void removeProxyUrl(Entry entry)
  {
    URL url = entry.proxyUrlObj;
    if (url != null)
    {
      synchronized (proxyUrlToEntry)
      {
        proxyUrlToEntry.remove(url);
      }
    }
  }


  //------------------------------------------------------------------------        
  // This method translates proxy urls into real urls
  static URL setImageConnection(URL url, ImageConnection ic)
  {
    // Called with a proxy URL; records the connection so stopLoading can reach it, and returns
    // null for unknown URLs or for stopped entries, which are then marked to flush on reuse.
    Entry entry = null;

    synchronized (proxyUrlToEntry) {
      entry = (Entry) proxyUrlToEntry.get(url);
    }
    if (entry != null) 
    {
      entry.ic = ic;
      if (entry.stopped) 
      {
        entry.flushBeforeReload = true;
        return null;
      }
      return entry.realUrlObj;
    }     
    return null;
  }
        

  //------------------------------------------------------------------------
  private class Entry 
  {
    /**
     * Guarded by the entry's own monitor and set once, when the first load attempt ends.
     */
    boolean initializedImage;
    Image image;
    /**
     * The key of this entry in uriToEntry.
     */
    String url;  // Intended as a KEY for entry.
    /**
     * Number of outstanding getImage results not yet released.
     */
    int ref;
    /**
     * Time in milliseconds after which an entry with ref zero may be flushed.
     */
    long expireTime;
    URL proxyUrlObj;
    URL realUrlObj;
    ImageConnection ic;

    /**
     * Volatile because setImageConnection writes these flags without holding the cache lock.
     */
    volatile boolean flushBeforeReload = false;
    volatile boolean stopped = false;
  } 
}
