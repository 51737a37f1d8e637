package syteto.utils;

import iaik.security.ssl.DefaultSessionManager;

/**
 * Set-up of the SSL library used by the HTTPS client connections (iaik.security.ssl, handing on
 * to JSSE).
 */
public class SSLInit
{
 /**
  * Prepares the SSL library; called before the first SSL connection. The JSSE behind
  * iaik.security.ssl needs no set-up.
  */
 public static void execute()
 {
 }

 /**
  * A new SSL session cache whose sessions may be resumed for timeout seconds (0 = sessions are
  * never resumed). It is passed to HttpSocketPool.
  */
 public static Object getNewSslSessionCache(int timeout)
 {
  DefaultSessionManager sessionManager = new DefaultSessionManager();
  // Converts seconds to milliseconds, e.g. 300 gives 300000. The long factor keeps a large int
  // timeout from overflowing.
  sessionManager.setResumePeriod(timeout * 1000L);
  return sessionManager;
 }
}
