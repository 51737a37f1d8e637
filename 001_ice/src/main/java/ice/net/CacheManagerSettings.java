package ice.net;

import ice.util.Defs;
import ice.util.Settings;

import java.io.Serializable;

/**
 * Settings for HTTP Cache Manager
 *
 *
 */
public class CacheManagerSettings implements Serializable, Settings
{
   /**
    * These fields are filled from system properties at construction and by resetToDefault, then
    * changed only through the instance setters.
    */
   private boolean alwaysRevalidate;
   private int cacheExpirationBuffer;
   private boolean persistPrivateResponses;

   /**
    * Constructs a CacheManagerSettings.
    *
    */
   public CacheManagerSettings()
   {
      super();
      loadDefaults();
   }

   public boolean equals(Object o)
   {
      // All three fields must match for two settings objects to be equal.
      return((o instanceof CacheManagerSettings) &&
             (((CacheManagerSettings)o).alwaysRevalidate == 
             alwaysRevalidate) &&
             (((CacheManagerSettings)o).cacheExpirationBuffer == 
             cacheExpirationBuffer) &&
             (((CacheManagerSettings)o).persistPrivateResponses == 
             persistPrivateResponses));
   }

   /**
    * @return Number of seconds to add to future equality tests to 
    *         compensate for differences in clock time between client
    *         and server.
    */
   public int getCacheExpirationBuffer()
   {
      return(cacheExpirationBuffer);
   }

   /**
    * @return The default cache expiration buffer. This value is
    *         obtained from the "ice.net.cacheExpirationBuffer"
    *         system property.  If that value isn't set, then 0 is
    *         returned.
    */
   public static int getDefaultCacheExpirationBuffer()
   {
      // The value is in seconds. It defaults to 0 when the property is unset, and CacheManager
      // multiplies it by 1000 before use.
      return(Defs.sysPropertyInt("ice.net.cacheExpirationBuffer", 0));
   }
   
   public void resetToDefault()
   {
      // This discards any values set through the instance setters and rereads the system
      // properties.
      loadDefaults();
   }

   /**
    * Set whether the cache manager should always revalidate with
    * origin servers.
    *
    * @param alwaysRevalidate If <code>true</code> then the cache
    *        should always revalidate with the origin server.
    */
   public void setAlwaysRevalidate(boolean alwaysRevalidate)
   {
      this.alwaysRevalidate = alwaysRevalidate;
   }

   /**
    * Set the cache expiration buffer in seconds. In other words,
    * during cache equality comparisons the buffer will be added to
    * the cached result's expiry time.  Sometimes content may seem 
    * stale even though it hasn't expired if the client's clock is 
    * ahead of the server's.
    *
    * @param sec Number of seconds to add to cache equality tests
    *        in order to compensate for differences in clock settings.
    */
   public void setCacheExpirationBuffer(int sec)
   {
      this.cacheExpirationBuffer = sec;
   }

   /**
    * Sets the system-wide cache manager default of whether the cache manager
    * should always revalidate with origin servers.
    *
    * @param alwaysRevalidate If <code>true</code> then the cache
    *        should always revalidate with the origin server.
    */
   public static void setDefaultAlwaysRevalidate(boolean alwaysRevalidate)
   {
      // The static setters only write system properties. They affect settings objects constructed
      // or reset afterwards, not existing ones.
      Defs.setSystemProperty("ice.net.alwaysRevalidate", 
                             new Boolean(alwaysRevalidate).toString());
   }

   /**
    * Set the system-wide cache expiration buffer in seconds. In
    * other words, during cache equality comparisons the buffer will 
    * be added to the cached result's expiry time.  Sometimes content may seem 
    * stale even though it hasn't expired if the client's clock is 
    * ahead of the server's.
    *
    * @param sec Number of seconds to add to cache equality tests
    *        in order to compensate for differences in clock settings.
    */
   public static void setDefaultCacheExpirationBuffer(int sec)
   {
      Defs.setSystemProperty("ice.net.cacheExpirationBuffer", 
                             new Integer(sec).toString());
   }

   /**
    * Set whether the system-wide default is for the cache manager
    * to persist private responses (<code>true</code>) or to ignore
    * responses marked "private" (<code>false</code>).
    *
    * @param persistPrivateResponses If <code>true</code> then the cache
    *        should always persist private responses.
    */
   public static void setDefaultPersistPrivateResponses(boolean
   persistPrivateResponses)
   {
      Defs.setSystemProperty("ice.net.persistPrivateResponses", 
                             new Boolean(persistPrivateResponses).toString());
   }

   /**
    * Set whether the cache manager should persist private responses.
    *
    * @param persistPrivateResponses If <code>true</code> then the cache
    *        should always persist private responses.
    */
   public void setPersistPrivateResponses(boolean persistPrivateResponses)
   {
      this.persistPrivateResponses = persistPrivateResponses;
   }
       
   /**
    * @return Whether the cache manager should always revalidate with origin
    *         servers.
    */
   public boolean shouldAlwaysRevalidate()
   {
      return(alwaysRevalidate);
   }

   /**
    * @return The <i>system-wide default</i> for whether the cache manager 
    *         should always revalidate its requests with origin server.
    */
   public static boolean shouldDefaultAlwaysRevalidate()
   {
      // Revalidation defaults to off when the property is unset.
      return(Defs.sysPropertyBoolean("ice.net.alwaysRevalidate", false));
   }

   /**
    * @return The <i>system-wide default</i> for whether the cache manager 
    *         should persist private responses.
    */
   public static boolean shouldDefaultPersistPrivateResponses()
   {
      // Persisting private responses defaults to on when the property is unset.
      return(Defs.sysPropertyBoolean("ice.net.persistPrivateResponses",
                                     true));
   }

   /**
    * @return Whether the cache manager should persist private
    *         responses (in browser parlance, whether it should
    *         behave like a shared proxy or not).
    */
   public boolean shouldPersistPrivateResponses()
   {
      return(persistPrivateResponses);
   }

   /**
    * @return String representation of CacheManagerSettings.
    */
   public String toString()
   {
      return(new StringBuffer().
             append("CacheManagerSettings [").
             append("alwaysRevalidate: ").
             append(alwaysRevalidate).
             append(", ").
             append("cacheExpirationBuffer: ").
             append(cacheExpirationBuffer).
             append(", ").
             append("persistPrivateResponses: ").
             append(persistPrivateResponses).
             append("]").
             toString());
   }

   private void loadDefaults()
   {
      // Each field reads its own property, so the order of these steps does not matter.
      alwaysRevalidate = shouldDefaultAlwaysRevalidate();
      cacheExpirationBuffer = getDefaultCacheExpirationBuffer();
      persistPrivateResponses = shouldDefaultPersistPrivateResponses();
   }
}
