/*
 * Opens and holds one outbound network connection, either plain TCP or SSL, for a pool to lend out
 * and take back. The constructor connects straight to the host, or for SSL may first tunnel
 * through a configured next proxy, optionally binding to a local client address. It records the
 * connect time in milliseconds, puts 8 KB buffers over the socket streams with an optional
 * bandwidth throttle underneath, and for SSL keeps the session id. The pool finds reusable items
 * with isFree(host, port, useSSL), toggles the free flag with setFree, matches items by getId and
 * finally calls close.
 */
package syteto.utils;

import syteto.proxysniffer.BandwidthInputStream;
import syteto.proxysniffer.BandwidthOutputStream;
import syteto.proxysniffer.PKCS12Container;
import syteto.proxysniffer.ServerCertificateChainVerifier;
import syteto.proxysniffer.Stdout;

import iaik.security.ssl.DefaultSessionManager;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.Session;
import iaik.security.ssl.SessionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class HttpSocketPoolItem
{
 // -------------------------------------------------------------------------

 // class supports http and https connections
 // supports pre-built proxy connect dialog

 private static volatile int itemIdCount = 0;

 private String host = null;
 private int port = -1;
 private boolean useSSL = false;
 /**
  * Set from the static counter only after the constructor has connected, so the first successful
  * item gets 1 and failed attempts use no id.
  */
 private int id = -1;
 /**
  * Starts false, so a newly built item is already in use by whoever asked for it.
  */
 private boolean isFree = false;
 private int reuseCount = 0;

 /**
  * Exactly one of these two is set, chosen by useSSL.
  */
 private Socket socket = null;
 private SSLSocket sslSocket = null;

 /**
  * Set only when the connection is tunnelled through the next proxy; close shuts it first.
  */
 private SSLProxyHandshake sslProxyHandshake = null;

 /**
  * These stay null when the matching bandwidth is 0, which is why resetBandwidth checks them.
  */
 private BandwidthOutputStream bwout = null;
 private BandwidthInputStream bwin = null;

 private BufferedOutputStream bout = null;
 private BufferedInputStream bin = null;

 /**
  * Non-null only when SSL logging was enabled at construction; the library writes handshake debug
  * text into it.
  */
 private StringWriter sslLogWriter = null;
 private String lastSslLog = null;

 /**
  * Milliseconds to connect; -1 means unknown, and the pool sets it back to -1 when the item is
  * reused.
  */
 private long networkEstablishTime = -1;

 private String sslSessionId = null;

 // -------------------------------------------------------------------------

 HttpSocketPoolItem(String host, int port, boolean useSSL, String clientHost, long uplinkBandwidth, long downlinkBandwidth, PKCS12Container initialPKCS12Container, NextProxyConfig npConfig, String sslProtocolVersion, Object sslSessionCache, boolean applyHttpsCompatibilityBugfix, boolean enableSslLog)
 throws UnknownHostException, IOException
 {
  // new socket connection
  this.host = new String(host);
  this.port = port;
  this.useSSL = useSSL;

  if (useSSL == false)
  {
   if (clientHost == null)
   {
    long startTime = System.nanoTime();
    socket = new Socket(host, port);
    long endTime = System.nanoTime();
    // Nanoseconds are turned into whole milliseconds by integer division, e.g. 12,700,000 ns gives
    // 12 ms.
    long establishTime = (endTime - startTime) / 1000000;
    networkEstablishTime = establishTime;
   }
   else
   {
    // bind to "clientHost"
    InetAddress clientInetAddress = InetAddress.getByName(clientHost);
    long startTime = System.nanoTime();
    // Local port 0 lets the operating system pick any free port on the given local address.
    socket = new Socket(host, port, clientInetAddress, 0);
    long endTime = System.nanoTime();
    long establishTime = (endTime - startTime) / 1000000;
    networkEstablishTime = establishTime;
   }

   // we use a non-SSL connection
   // check if we want to throttle up/down bandwidth

   if (uplinkBandwidth == 0)
   {
    // A bandwidth of 0 means no throttle; any other value puts a throttling stream between the
    // socket and the buffer, so buffered writes pass through the throttle when flushed.
    bout = new BufferedOutputStream(socket.getOutputStream(), 8192);
   }
   else
   {
    // throttled bandwidth
    bwout = new BandwidthOutputStream(socket.getOutputStream(), uplinkBandwidth);
    bout = new BufferedOutputStream(bwout, 8192);
   }
   if (downlinkBandwidth == 0)
   {
    bin = new BufferedInputStream(socket.getInputStream(), 8192);
   }
   else
   {
    bwin = new BandwidthInputStream(socket.getInputStream(), downlinkBandwidth);
    bin = new BufferedInputStream(bwin, 8192);
   }
  }
  else
  {
   // we use an SSL connection

   // create SSL client context
   SSLClientContext clientContext = new SSLClientContext();

   StringWriter debugLog = null;

   if (enableSslLog)
   {
    // Debug output is kept in memory and read later through getSslLog.
    sslLogWriter = new StringWriter();

    clientContext.setDebugStream(sslLogWriter);
   }

   // set protocol, default is all
   // 2 = SSL v2, 768 = SSL v3, 769 = TLS v1
   if (sslProtocolVersion.equalsIgnoreCase("v2"))
   {
    clientContext.setAllowedProtocolVersions(2, 2);
   }
   else if (sslProtocolVersion.equalsIgnoreCase("v3"))
   {
    clientContext.setAllowedProtocolVersions(768, 768);
   }
   else if (sslProtocolVersion.equalsIgnoreCase("tls"))
   {
    clientContext.setAllowedProtocolVersions(769, 769);
   }
   else
   {
    // "all" and any value not matched above allow the whole range from the lowest to the highest
    // version.
    clientContext.setAllowedProtocolVersions(2, 769);
   }

   // use external session manager, if passed to us
   if (sslSessionCache != null)
   {
    // The shared cache must be a SessionManager, otherwise the cast throws ClassCastException;
    // sharing it lets items reuse each other's SSL sessions.
    clientContext.setSessionManager((SessionManager)sslSessionCache);
   }
   else
   {
    // A new manager per item means its sessions are not shared with any other item.
    clientContext.setSessionManager(new DefaultSessionManager());
   }


   if ((applyHttpsCompatibilityBugfix))
   {
    clientContext.setCacheTerminatedSessions(true);
   }


   // use customized ChainVerifier
   clientContext.setChainVerifier(new ServerCertificateChainVerifier());


   // add client certificate, so we can return our credentials to remote server/gateway
   // credentials are set when remote server/gateway asks for client-side authentication
   if (initialPKCS12Container != null && initialPKCS12Container.hasActiveItem())
   {
    // Client credentials are added only when the container has an active certificate and key.
    clientContext.addClientCredentials(initialPKCS12Container.getActiveCertArray(), initialPKCS12Container.getActivePrivateKey());
   }



   // create SSL socket for new connection
   // either directly or tunneled through the next ssl proxy
   if (isSSLproxyConnect(host, npConfig) == false)
   {
    // direct ssl connection to host, no ssl tunneling
    if (clientHost == null)
    {
     long startTime = System.nanoTime();
     // The measured time covers everything the SSLSocket constructor does for this connection.
     sslSocket = new SSLSocket(host, port, clientContext);
     long endTime = System.nanoTime();
     long establishTime = (endTime - startTime) / 1000000;
     networkEstablishTime = establishTime;
    }
    else
    {
     // bind to "clientHost"
     InetAddress clientInetAddress = InetAddress.getByName(clientHost);
     long startTime = System.nanoTime();
     sslSocket = new SSLSocket(host, port, clientInetAddress, 0, clientContext);
     long endTime = System.nanoTime();
     long establishTime = (endTime - startTime) / 1000000;
     networkEstablishTime = establishTime;
    }
   }
   else
   {
    // connect via ssl proxy to full qualified host name
    // establish socket to ssl proxy
    long startTime = System.nanoTime();
    // The timer started before the proxy handshake, so the stored time includes reaching the proxy
    // and setting up the tunnel.
    sslProxyHandshake = new SSLProxyHandshake(npConfig, host, port, clientHost);
    // Any proxy status other than 200 counts as failure: headers and body lines are logged, the
    // proxy connection is closed, and an IOException is thrown, which the pool's retry loop can
    // catch.
    if (sslProxyHandshake.getProxyStatusCode() != 200)
    {
     Stdout.log("+++ error: invalid ssl proxy response (start) +++");
     for (int x = 0; x < sslProxyHandshake.getProxyResponseHeader().size(); x++)
     {
      Stdout.log((String)sslProxyHandshake.getProxyResponseHeader().elementAt(x));
     }
     byte[] sslProxyResponseContent = sslProxyHandshake.getProxyResponseContent();
     if (sslProxyResponseContent != null)
     {
      StringTokenizer sslProxyContentTokenizer = new StringTokenizer(new String(sslProxyResponseContent), "\r\n");
      while (sslProxyContentTokenizer.hasMoreTokens())
      {
       Stdout.log(sslProxyContentTokenizer.nextToken());
      }
     }
     Stdout.log("+++ error: invalid ssl proxy response (end) +++");

     sslProxyHandshake.closeProxyConnection();
     throw new IOException("invalid ssl proxy response. status code = " + sslProxyHandshake.getProxyStatusCode() + " " + HttpTestURL.httpStatusToString(sslProxyHandshake.getProxyStatusCode()));
    }
    // SSL is layered over the already open socket to the proxy rather than opening a new
    // connection.
    sslSocket = new SSLSocket(sslProxyHandshake.getProxySocket(), clientContext);
    long endTime = System.nanoTime();
    long establishTime = (endTime - startTime) / 1000000;
    networkEstablishTime = establishTime;
   }

   // check if we want to throttle up/down bandwidth

   if (uplinkBandwidth == 0)
   {
    bout = new BufferedOutputStream(sslSocket.getOutputStream(), 8192);
   }
   else
   {
    // throttled bandwidth
    bwout = new BandwidthOutputStream(sslSocket.getOutputStream(), uplinkBandwidth);
    bout = new BufferedOutputStream(bwout, 8192);
   }
   if (downlinkBandwidth == 0)
   {
    bin = new BufferedInputStream(sslSocket.getInputStream(), 8192);
   }
   else
   {
    bwin = new BandwidthInputStream(sslSocket.getInputStream(), downlinkBandwidth);
    bin = new BufferedInputStream(bwin, 8192);
   }

   // initiate sslsessionid
   Session sslSession = sslSocket.getSession();
   // The session id stays null when there is no session or no id; the pool records only non-null
   // ids.
   if (sslSession != null)
   {
    Object oSessionId = sslSession.getID();
    if (oSessionId != null)
    {
     sslSessionId = oSessionId.toString();
    }
   }
  }

  isFree = false;
  // Reached only after a successful connect, so every item that exists has a positive id.
  itemIdCount++;
  id = itemIdCount;
  reuseCount = 0;
 }
 // -------------------------------------------------------------------------

 private boolean isSSLproxyConnect(String host, NextProxyConfig npConfig)
 {
  // test if the connection has to be tunneled
  // through an active next ssl proxy

  if (npConfig == null)
  {
   return false;
  }

  // Tunnelling needs a config that is present, active and not excluding this host.
  if (npConfig.isActive() == false)
  {
   return false;
  }

  if (npConfig.isNoNextProxy(host) == true)
  {
   return false;
  }

  // A proxy host of zero length or a port outside the checked range turns tunnelling off and the
  // connection goes direct.
  if (npConfig.getHttpsHost().length() <= 0 ||
      npConfig.getHttpsPort() < 0 ||
      npConfig.getHttpsPort() > 65536)
  {
   return false;
  }

  return true;
 }
 // -------------------------------------------------------------------------

 int getId()
 {
  return id;
 }
 // -------------------------------------------------------------------------

 boolean isFree(String host, int port, boolean useSSL)
 {
  // An item matches only if it is free and has the same SSL flag, port and host.
  if (isFree == false)
  {
   return false;
  }

  if (this.useSSL != useSSL)
  {
   return false;
  }

  if (this.port != port)
  {
   return false;
  }

  // Hosts are compared exactly and case-sensitively, so "Example.com" and "example.com" never
  // share a pooled connection.
  if (this.host.compareTo(host) != 0)
  {
   return false;
  }

  return true;
 }
 // -------------------------------------------------------------------------

 void setFree()
 {
  // back to socket pool for reusage
  isFree = true;
 }
 // -------------------------------------------------------------------------

 void setFree(boolean newFreeState)
 {
  // take socket out of socket pool
  isFree = newFreeState;
 }
 // -------------------------------------------------------------------------

 void incReuseCount()
 {
  reuseCount++;
 }
 // -------------------------------------------------------------------------

 void resetBandwidth()
 {
  // reset output/input bandwidth usage
  if (bwout != null)
  {
   // Called by the pool when an item is reused, so throttling starts fresh for each lending.
   bwout.resetBandwidth();
  }
  if (bwin != null)
  {
   bwin.resetBandwidth();
  }
 }
 // -------------------------------------------------------------------------

 public BufferedInputStream getBufferedInputStream()
 {
  return bin;
 }
 // -------------------------------------------------------------------------

 public BufferedOutputStream getBufferedOutputStream()
 {
  return bout;
 }
 // -------------------------------------------------------------------------

 public String getSSLSessionId()
 {
  return sslSessionId;
 }
 // -------------------------------------------------------------------------

 /** the SSL socket of an SSL connection, else null */
 public SSLSocket getSSLSocket()
 {
  return sslSocket;
 }
 // -------------------------------------------------------------------------

 public long getNetworkEstablishTime()
 {
  return networkEstablishTime;
 }
 // -------------------------------------------------------------------------

 void clearNetworkEstablishTime()
 {
  // set network establish time to invalid
  networkEstablishTime = -1;
 }
 // -------------------------------------------------------------------------

 public String toString()
 {
  return "HttpSocketPoolItem: id=" + id + ", host:port=" + host + ":" + port + ", useSSL=" + useSSL + ", free=" + isFree;
 }
 // -------------------------------------------------------------------------

 String getSslLog()
 {
  // Every call returns all debug text gathered so far, not just new lines, and keeps a copy in
  // lastSslLog; the item must have been built with SSL logging enabled.
  sslLogWriter.flush();
  lastSslLog = new String(sslLogWriter.toString());
  return lastSslLog;
 }
 // -------------------------------------------------------------------------

 String getLastSslLog()
 {
  return lastSslLog;
 }
 // -------------------------------------------------------------------------

 void close()
 {
  // close socket connection

  if (sslProxyHandshake != null)
  {
   // The proxy connection is closed before the streams and sockets layered on it.
   sslProxyHandshake.closeProxyConnection();
  }

  if (bout != null)
  {
   // Each close step swallows its own exception so one failure does not stop the rest; fields are
   // nulled so a second close skips them.
   try
   {
    bout.close();
   }
   catch (Exception e) {}
   bout = null;
  }

  if (bin != null)
  {
   try
   {
    bin.close();
   }
   catch (Exception e) {}
   bin = null;
  }

  if (bwout != null)
  {
   bwout = null;
  }

  if (bwin != null)
  {
   bwin = null;
  }

  if (socket != null)
  {
   try
   {
    socket.close();
   }
   catch (Exception e) {}
   socket = null;
  }

  if (sslSocket != null)
  {
   try
   {
    sslSocket.close();
   }
   catch (Exception e) {}
   sslSocket = null;
  }

  if (sslLogWriter != null)
  {
   try
   {
    // Closing a StringWriter has no effect on its content, so the collected log text can still be
    // read afterwards.
    sslLogWriter.close();
   }
   catch (Exception e) {}
  }
 }
 // -------------------------------------------------------------------------

}
