package iaik.security.ssl;

import javax.net.ssl.X509TrustManager;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Stand-in for iaik.security.ssl.SSLClientContext of the iSaSiLk SSL library (not obtainable).
 * Collects the client set-up that SSLSocket hands on to JSSE: allowed protocol versions, session
 * manager, chain verifier (used as the trust manager) and client credentials.
 */
public class SSLClientContext
{
 PrintWriter debugWriter = null;
 int minVersion = 2;
 int maxVersion = 769;
 SessionManager sessionManager = null;
 X509TrustManager chainVerifier = null;
 X509Certificate[] clientCertificates = null;
 PrivateKey clientKey = null;

 public SSLClientContext()
 {
 }

 public void setDebugStream(Writer debugStream)
 {
  debugWriter = new PrintWriter(debugStream, true);
 }

 /**
  * The range of protocol versions: 2 = SSL 2, 768 = SSL 3, 769 = TLS 1.0. They are mapped onto
  * the protocols the JDK still enables (see SSLSocket).
  */
 public void setAllowedProtocolVersions(int minVersion, int maxVersion)
 {
  this.minVersion = minVersion;
  this.maxVersion = maxVersion;
 }

 public void setSessionManager(SessionManager sessionManager)
 {
  this.sessionManager = sessionManager;
 }

 /**
  * Also keep sessions whose connection was closed without close_notify: JSSE always does.
  */
 public void setCacheTerminatedSessions(boolean cacheTerminatedSessions)
 {
 }

 public void setChainVerifier(X509TrustManager chainVerifier)
 {
  this.chainVerifier = chainVerifier;
 }

 /**
  * Credentials sent when the server asks for client authentication.
  */
 public void addClientCredentials(X509Certificate[] certificateChain, PrivateKey privateKey)
 {
  clientCertificates = certificateChain;
  clientKey = privateKey;
 }

 String getSetupKey()
 {
  return minVersion + "-" + maxVersion + "-" + System.identityHashCode(clientKey) + "-"
      + (chainVerifier == null ? "default" : chainVerifier.getClass().getName());
 }

 void debug(String text)
 {
  if (debugWriter != null)
   debugWriter.println(text);
 }
}
