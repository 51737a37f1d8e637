package syteto.webadmininterface;

import syteto.utils.MD5;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Keep some "current" ThroughputVector items in a static cache.
 */
public class ThroughputVectorCache
{
private static HashMap hashMap = new HashMap ();

public static String put (ThroughputVector tv)
   throws IOException
{
ByteArrayOutputStream boas = new ByteArrayOutputStream ();
DataOutputStream dos = new DataOutputStream (boas);
tv.writeObject (dos);
dos.flush ();
boas.flush ();
// The key is the MD5 of the serialized content, not an identity of the object.
MD5 md5 = new MD5 (boas.toByteArray ());
md5.calc ();
String key = md5.toString ();
dos.close ();
boas.close ();

ThroughputVectorCacheElement e = new ThroughputVectorCacheElement (key, tv);
synchronized (hashMap)
   {
   hashMap.put (key, e);
   }
return (key);
}

public static ThroughputVector get (String key)
{
synchronized (hashMap)
   {
   ThroughputVectorCacheElement e =
      (ThroughputVectorCacheElement) hashMap.get (key);
   // An unknown or expired key gives a null element and a null result.
   ThroughputVector tv = (e == null) ? null : e.getThroughputVector ();
   // Old entries are removed only when some entry is read; put alone never shrinks the map.
   removeOld (24 * 60 * 60); // Remove from cache after one day
   return (tv);
   }
}

private static void removeOld (int maxAgeSeconds)
{
long curTime = System.currentTimeMillis ();
// Values are copied to an array first so entries can be removed from the map during the loop.
Object [] ta = hashMap.values ().toArray ();
for (int curr = 0; curr < ta.length; curr++)
   {
   ThroughputVectorCacheElement e = (ThroughputVectorCacheElement) ta [curr];
   // maxAgeSeconds * 1000 is int arithmetic; one day is 86400000, which fits.
   if (e.getInsertTime () + (maxAgeSeconds * 1000) < curTime) // Is record too old?
      {
      hashMap.remove (e.getKey ());
      }
   }
}

}
