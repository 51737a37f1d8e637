package iaik.security.ssl;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Hashtable;

/**
 * Stand-in for iaik.security.ssl.SessionManager of the iSaSiLk SSL library (not obtainable).
 * Hands on to JSSE: SSL sessions are kept by the client session cache of a JSSE SSLContext, so
 * a session manager keeps one SSLContext per client set-up (credentials, trust manager); sessions
 * are resumed for as long as the same manager is used.
 */
public abstract class SessionManager
{
 private Hashtable contexts = new Hashtable();
 long resumePeriod = 5 * 60 * 1000L;

 synchronized SSLContext getSSLContext(SSLClientContext clientContext) throws GeneralSecurityException
 {
  String key = clientContext.getSetupKey();
  SSLContext sslContext = (SSLContext) contexts.get(key);
  if (sslContext == null)
  {
   sslContext = SSLContext.getInstance("TLS");
   javax.net.ssl.KeyManager[] keyManagers = null;
   if (clientContext.clientCertificates != null)
   {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try
    {
     keyStore.load(null, null);
    }
    catch (java.io.IOException e)
    {
     throw new GeneralSecurityException(e);
    }
    char[] password = "client".toCharArray();
    keyStore.setKeyEntry("client", clientContext.clientKey, password, clientContext.clientCertificates);
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(keyStore, password);
    keyManagers = keyManagerFactory.getKeyManagers();
   }
   TrustManager[] trustManagers = (clientContext.chainVerifier == null) ? null : new TrustManager[] { clientContext.chainVerifier };
   sslContext.init(keyManagers, trustManagers, null);
   int timeoutSeconds = (int) (resumePeriod / 1000);
   sslContext.getClientSessionContext().setSessionTimeout(Math.max(1, timeoutSeconds));
   if (resumePeriod <= 0)
    return sslContext;   // no caching: a new context (and session) every time
   contexts.put(key, sslContext);
  }
  return sslContext;
 }
}
