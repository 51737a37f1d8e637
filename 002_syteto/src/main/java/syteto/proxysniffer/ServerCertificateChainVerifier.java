package syteto.proxysniffer;

import javax.net.ssl.X509TrustManager;
import java.security.cert.X509Certificate;

/**
 * The server certificate check of the SSL client connections (load tests, web tools, recording).
 * It accepts the chain the server presents, because load tests and recordings run against
 * servers with self-signed or otherwise unverifiable certificates.
 */
public class ServerCertificateChainVerifier implements X509TrustManager
{
 public ServerCertificateChainVerifier()
 {
 }

 public void checkServerTrusted(X509Certificate[] chain, String authType)
 {
  // every server chain is accepted
 }

 /**
  * Client chains are not checked either.
  */
 public void checkClientTrusted(X509Certificate[] chain, String authType)
 {
 }

 public X509Certificate[] getAcceptedIssuers()
 {
  // An empty array, not null: no issuer is named.
  return new X509Certificate[0];
 }
}
