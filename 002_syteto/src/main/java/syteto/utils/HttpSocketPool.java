package syteto.utils;

import syteto.proxysniffer.PKCS12Container;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Pool of open HTTP and HTTPS connections, keyed by host, port and SSL flag. Each item is used by
 * one caller at a time. Taking an item marks it busy, and it becomes reusable only after
 * returnSocketToPool without close. All list access locks poolVector.
 */
public class HttpSocketPool
{
 // -----------------------------------------------------------------------------

 // class that manages a pool of socket connections

 // configuration
 private boolean applyHttpsCompatibilityBugfix = false;
 /**
  * Typed as Object and cast to LogVectorInterface at each use, so any non-null value must
  * implement that interface or logging throws ClassCastException.
  */
 private Object logVectorObject = null;
 private boolean enableSslLog = false;

 // data structures
 private Vector poolVector = null;

 // pkcs12, ssl options
 private PKCS12Container pkcs12Container = null;
 private String sslProtocolVersion = null;

 /**
  * Passed untyped to every new item, which casts it to SessionManager. With null, each SSL item
  * gets its own new DefaultSessionManager.
  */
 private Object sslSessionCache = null;
 private SSLSessionCacheStatistic sslSessionCacheStatistic = null;

 private String clientIpAddress = null;
 private long uplinkBandwidth = 0, downlinkBandwidth = 0;

 // statistics
 private int createCount = 0;
 private int reuseCount = 0;

 // -----------------------------------------------------------------------------

 public HttpSocketPool(String sslVersion, Object sslSessionCache, SSLSessionCacheStatistic sslSessionCacheStatistic, boolean applyHttpsCompatibilityBugfix)
 {
  // init to default values
  poolVector = new Vector();
  // Unrecognised values such as "" or "ssl" keep "all". Matching ignores case, so "TLS" is stored
  // as "tls".
  sslProtocolVersion = "all";

  // validate ssl version. if invalid, default to "all" (= v2/v3/tls)
  if (sslVersion != null)
  {
   // do nothing for "all" (default)
   if (sslVersion.equalsIgnoreCase("v2")) sslProtocolVersion = "v2";
   if (sslVersion.equalsIgnoreCase("v3")) sslProtocolVersion = "v3";
   if (sslVersion.equalsIgnoreCase("tls")) sslProtocolVersion = "tls";
  }

  // store reference to session cache
  this.sslSessionCache = sslSessionCache;
  this.sslSessionCacheStatistic = sslSessionCacheStatistic;

  this.applyHttpsCompatibilityBugfix = applyHttpsCompatibilityBugfix;
 }
 // -----------------------------------------------------------------------------

 public HttpSocketPool(String sslVersion, Object sslSessionCache, boolean applyHttpsCompatibilityBugfix)
 {
  // init to default values
  poolVector = new Vector();
  sslProtocolVersion = "all";

  // validate ssl version. if invalid, default to "all" (= v2/v3/tls)
  if (sslVersion != null)
  {
   // do nothing for "all" (default)
   if (sslVersion.equalsIgnoreCase("v2")) sslProtocolVersion = "v2";
   if (sslVersion.equalsIgnoreCase("v3")) sslProtocolVersion = "v3";
   if (sslVersion.equalsIgnoreCase("tls")) sslProtocolVersion = "tls";
  }

  // store reference to session cache
  this.sslSessionCache = sslSessionCache;

  this.applyHttpsCompatibilityBugfix = applyHttpsCompatibilityBugfix;
 }
 // -----------------------------------------------------------------------------

 public HttpSocketPool(Object sslSessionCache, boolean applyHttpsCompatibilityBugfix)
 {
  // init to default values
  poolVector = new Vector();
  sslProtocolVersion = "all";

  // store reference to session cache
  this.sslSessionCache = sslSessionCache;

  this.applyHttpsCompatibilityBugfix = applyHttpsCompatibilityBugfix;
 }
 // -----------------------------------------------------------------------------

 public HttpSocketPool(String sslVersion, boolean applyHttpsCompatibilityBugfix)
 {
  // init to default values
  poolVector = new Vector();
  sslProtocolVersion = "all";

  // validate ssl version. if invalid, default to "all" (= v2/v3/tls)
  if (sslVersion != null)
  {
   // do nothing for "all" (default)
   if (sslVersion.equalsIgnoreCase("v2")) sslProtocolVersion = "v2";
   if (sslVersion.equalsIgnoreCase("v3")) sslProtocolVersion = "v3";
   if (sslVersion.equalsIgnoreCase("tls")) sslProtocolVersion = "tls";
  }

  this.applyHttpsCompatibilityBugfix = applyHttpsCompatibilityBugfix;
 }
 // -----------------------------------------------------------------------------

 public HttpSocketPool(boolean applyHttpsCompatibilityBugfix)
 {
  // init to default values
  poolVector = new Vector();
  sslProtocolVersion = "all";

  this.applyHttpsCompatibilityBugfix = applyHttpsCompatibilityBugfix;
 }
 // -----------------------------------------------------------------------------

 public HttpSocketPool()
 {
  // init to default values
  poolVector = new Vector();
  sslProtocolVersion = "all";
  // Only the no-argument constructor turns the compatibility option on by default.
  applyHttpsCompatibilityBugfix = true;
 }
 // -----------------------------------------------------------------------------

 public void setSslVersion(String sslVersion)
 {
  // validate ssl version. if invalid, use previous setting
  if (sslVersion != null)
  {
   // do nothing for "all" (default)
   if (sslVersion.equalsIgnoreCase("v2")) sslProtocolVersion = "v2";
   // Unlike the constructors, an unrecognised value, including "all", keeps the current setting
   // rather than falling back to "all".
   if (sslVersion.equalsIgnoreCase("v3")) sslProtocolVersion = "v3";
   if (sslVersion.equalsIgnoreCase("tls")) sslProtocolVersion = "tls";
  }
 }
 // -----------------------------------------------------------------------------

 public void setlogVectorObject(Object logVectorObject)
 {
  this.logVectorObject = logVectorObject;
 }
 // -----------------------------------------------------------------------------

 public void enableSslLog()
 {
  // SSL logging can only be switched on once a log target is set; calling this earlier has no
  // effect.
  if (logVectorObject != null)
  {
   enableSslLog = true;
  }
 }
 // -----------------------------------------------------------------------------

 public void setClientIpAddress(String clientIpAddress)
 {
  if (clientIpAddress != null)
  {
   this.clientIpAddress = new String(clientIpAddress);
  }
 }
 // -----------------------------------------------------------------------------

 public void setUplinkBandwidth(long uplinkBandwidth)
 {
  // 0 means unthrottled. The value is read only when an item is created, so existing items keep
  // their own setting.
  this.uplinkBandwidth = uplinkBandwidth;
 }
 // -----------------------------------------------------------------------------

 public void setDownlinkBandwidth(long downlinkBandwidth)
 {
  this.downlinkBandwidth = downlinkBandwidth;
 }
 // -----------------------------------------------------------------------------

 public void setPKCS12Container(PKCS12Container pkcs12Container)
 {
  this.pkcs12Container = pkcs12Container;
 }
 // -----------------------------------------------------------------------------

 public HttpSocketPoolItem getSocketFromPool(String host, int port, boolean useSSL, NextProxyConfig npConfig)
 throws UnknownHostException, IOException
 {
  // class method
  // return open socket connection

  // check for reusage
  synchronized (poolVector)
  {
   // Linear search; the first free item with the same host, port and SSL flag is used.
   for (int x = 0; x < poolVector.size(); x++)
   {
    HttpSocketPoolItem spi = (HttpSocketPoolItem) poolVector.elementAt(x);
    if (spi.isFree(host, port, useSSL))
    {
     // usable net connection for given request found

     spi.incReuseCount();
     // A reused item reports -1 as connect time, so only new connections show a measured value.
     spi.clearNetworkEstablishTime();
     spi.resetBandwidth();
     reuseCount++;

     // Marked busy while the lock is still held, so no other thread can take the same item.
     spi.setFree(false);

     if (logVectorObject != null)
     {
      ((LogVectorInterface) logVectorObject).log(">>> Socket Pool: new network connection re-used from pool (keep-alive = on)");
     }

     return spi;
    }
   }
  }

  // Reached when no free match exists. The new connection is built outside the lock, so two
  // threads may each open one to the same target.
  return getNewSocket(host, port, useSSL, npConfig);
 }
 // -----------------------------------------------------------------------------

 public HttpSocketPoolItem getNewSocket(String host, int port, boolean useSSL, NextProxyConfig npConfig)
 throws IOException
 {
  // A single attempt, with no retry.
  return getNewSocket(host, port, useSSL, npConfig, 1);
 }
 // -----------------------------------------------------------------------------

 public HttpSocketPoolItem getNewSocket(String host, int port, boolean useSSL, NextProxyConfig npConfig, int retries)
 throws IOException
 {
  // class method
  // return new open socket connection
  // retry as often as specified by "retries"
  // throw exception on error

  // no usable net connection in pool found
  HttpSocketPoolItem spi = null;

  // "retries" counts total attempts, not extra ones: 3 means one try plus two more, each after a
  // 20 ms pause.
  for (int retry = 0; retry < retries ; retry++)
  {
   try
   {
    // new socket connection
    if (retry > 0)
    {
     // log retry message
     if (logVectorObject != null)
     {
      ((LogVectorInterface) logVectorObject).log(">>> Socket Pool: connection to server failed - retry " + retry + " starts in 20ms");
     }

     // wait some extra time when retrying
     try
     {
      // An interrupt during the pause ends the call with null instead of an exception.
      Thread.currentThread().sleep(20);
     }
     catch (InterruptedException e)
     {
      // thread has been interrupted, give up request
      return null;
     }
    }

    spi = new HttpSocketPoolItem(host, port, useSSL, clientIpAddress, uplinkBandwidth, downlinkBandwidth, pkcs12Container, npConfig, sslProtocolVersion, sslSessionCache, applyHttpsCompatibilityBugfix, enableSslLog);
    // Session IDs are recorded only for SSL connections and only when a statistic object was
    // supplied.
    if (useSSL == true && sslSessionCacheStatistic != null)
    {
     String sslSessionId = spi.getSSLSessionId();
     if (sslSessionId != null) sslSessionCacheStatistic.addSSLSessionId(sslSessionId);
    }

    if (logVectorObject != null)
    {
     // log socket creation
     String tmpLog = ">>> Socket Pool: new network connection created - new socket created";
     if (useSSL)
     {
      tmpLog += " (ssl)";
     }
     // Example: ">>> Socket Pool: new network connection created - new socket created (ssl) - 42
     // ms connect time".
     tmpLog += " - " + spi.getNetworkEstablishTime() + " ms connect time";
     ((LogVectorInterface) logVectorObject).log(tmpLog);

     // log ssl debug info from handshake
     if (enableSslLog && useSSL)
     {
      String sslLog = spi.getSslLog();
      if (sslLog != null && sslLog.length() > 0)
      {
       // Each of '\r' and '\n' is a delimiter on its own, so blank lines are dropped.
       StringTokenizer lineTokenizer = new StringTokenizer(sslLog, "\r\n");
       while (lineTokenizer.hasMoreTokens())
       {
        String currentLogLine = lineTokenizer.nextToken().trim();

        // cut off the library version suffix
        int bracketPos = currentLogLine.indexOf("(iSaSiLk ");
        if (bracketPos >= 0)
        {
         // Everything from the marker on is replaced by "...".
         currentLogLine = currentLogLine.substring(0, bracketPos) + "...";
        }

        // shorten the debug prefix
        if (currentLogLine.startsWith("ssl_debug("))
        {
         int colonPos = currentLogLine.indexOf(":");
         // Example: "ssl_debug(1): Sending hello" becomes "SSL: Sending hello". The colon and the
         // following space are skipped, and lines with fewer than two characters after them are
         // left unchanged.
         if (colonPos > 0 && currentLogLine.length() > colonPos + 3)
         {
          currentLogLine = "SSL: " + currentLogLine.substring(colonPos + 2);
         }
        }

        ((LogVectorInterface) logVectorObject).log(currentLogLine);
       }
      }
     }
    }

    // connection established, no further retry
    break;
   }
   catch (IOException e)
   {
    // connection to server failed
    // retry if not last retry
    if (retry == retries - 1)
    {
     // last retry failed
     // throw exception
     throw e;
    }
   }
  }

  // Counted once per created connection, however many attempts it took.
  createCount++;

  // add new usable connection to pool
  synchronized (poolVector)
  {
   // The item enters the pool already busy, because its constructor sets it so; only the caller
   // holds it until it is returned.
   poolVector.addElement(spi);
  }
  return spi;
 }
 // -----------------------------------------------------------------------------

 public void setNewSslSessionCache(Object newSslSessionCache)
 {
  // change ssl session cache
  // used to reset ssl sessions

  sslSessionCache = newSslSessionCache;
 }
 // -----------------------------------------------------------------------------

 public void returnSocketToPool(HttpSocketPoolItem spi, boolean closeSocket)
 {
  // return socket to pool

  if (spi == null) return;

  // This branch only decides the log text; the pool is updated below.
  if (closeSocket)
  {
   if (logVectorObject != null)
   {
    // log socket closing
    ((LogVectorInterface) logVectorObject).log("<<< Socket Pool: network connection closed - socket closed");
   }
  }
  else
  {
   if (logVectorObject != null)
   {
    // log socket return
    ((LogVectorInterface) logVectorObject).log("<<< Socket Pool: open network connection returned to pool (keep-alive = on)");
   }
  }


  HttpSocketPoolItem spiToClose = null;
  synchronized (poolVector)
  {
   for (int x = 0; x < poolVector.size(); x++)
   {
    HttpSocketPoolItem s = (HttpSocketPoolItem) poolVector.elementAt(x);
    // Items match by numeric id, not by reference.
    if (spi.getId() == s.getId())
    {
     // socket item found
     if (closeSocket == false)
     {
      // set socket free for reusage
      s.setFree();
     }
     else
     {
      // remove closed socket from pool
      spiToClose = s;
      // Removing by index is followed at once by break, so the shifted indices are never visited.
      poolVector.removeElementAt(x);
     }
     break;
    }
   }
  }

  // close the connection outside the synchronized block
  if (spiToClose != null)
  {
   // Closing may block on the network. Doing it after the lock is released keeps other threads
   // free to take connections.
   spiToClose.close();
  }
 }
 // -----------------------------------------------------------------------------

 public void markFailedReuse()
 {
  // an error occured while trying to reuse a socket
  // decrease reuse counter
  synchronized (poolVector)
  {
   // Takes back the count added in getSocketFromPool. Only the counter changes; the item's state
   // is untouched.
   reuseCount--;
  }
 }
 // -----------------------------------------------------------------------------

 public void closePool()
 {
  // close all open socket connections in the pool

  synchronized (poolVector)
  {
   // Busy items handed out to callers are closed too, not only free ones.
   for (int x = 0; x < poolVector.size(); x++)
   {
    HttpSocketPoolItem s = (HttpSocketPoolItem) poolVector.elementAt(x);
    s.close();
   }

   // remove all sockets from pool
   poolVector = new Vector();
  }
 }
 // -----------------------------------------------------------------------------

 public String getSSLVersion()
 {
  // return SSL Version to be used
  return sslProtocolVersion;
 }
 // -----------------------------------------------------------------------------

 public int getCreateCount()
 {
  // return new socket connections count
  return createCount;
 }
 // -----------------------------------------------------------------------------

 public int getReuseCount()
 {
  // return reused socket connections count
  return reuseCount;
 }
 // -----------------------------------------------------------------------------

 // for debugging purpose only ...
 public void dumpPool()
 {
  synchronized (poolVector)
  {
   if (poolVector.size() == 0)
   {
    System.out.println("HttpSocketPool: pool empty");
    return;
   }

   for (int x = 0; x < poolVector.size(); x++)
   {
    HttpSocketPoolItem s = (HttpSocketPoolItem) poolVector.elementAt(x);
    System.out.println(s.toString());
   }
  }
 }
 // -----------------------------------------------------------------------------

}
