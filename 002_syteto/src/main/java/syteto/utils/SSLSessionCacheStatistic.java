package syteto.utils;

import java.util.Hashtable;

/**
 * Counts new and re-used (resumed) SSL sessions by their session ids.
 */
public class SSLSessionCacheStatistic
{
 /**
  * Only the keys matter. A Hashtable rejects null, so a null session id throws
  * NullPointerException.
  */
 private Hashtable sessionIds = new Hashtable();
 private int newSessionCount = 0;
 private int reusedSessionCount = 0;

 public SSLSessionCacheStatistic()
 {
 }

 public synchronized void addSSLSessionId(String sslSessionId)
 {
  // The first time an id is seen it counts as new. Every later time counts as reused, until
  // reset().
  if (sessionIds.containsKey(sslSessionId))
   reusedSessionCount++;
  else
  {
   sessionIds.put(sslSessionId, sslSessionId);
   newSessionCount++;
  }
 }

 public synchronized int getNewSSLSessionCount()
 {
  return newSessionCount;
 }

 public synchronized int getReusedSSLSessionCount()
 {
  return reusedSessionCount;
 }

 /**
  * Forgets all counted sessions, e.g. once the counts have been added to the test result.
  */
 public synchronized void reset()
 {
  sessionIds.clear();
  newSessionCount = 0;
  reusedSessionCount = 0;
 }
}
