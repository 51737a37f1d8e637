package iaik.utils;

import iaik.x509.X509Certificate;

/**
 * Stand-in for iaik.utils.Util of the IAIK crypto library (not obtainable), only the member
 * called here.
 */
public class Util
{
 /**
  * Returns the chain as IAIK certificates.
  */
 public static X509Certificate[] convertCertificateChain(java.security.cert.Certificate[] chain)
 {
  X509Certificate[] converted = new X509Certificate[chain.length];
  for (int i = 0; i < chain.length; i++)
  {
   if (chain[i] instanceof X509Certificate)
    converted[i] = (X509Certificate) chain[i];
   else
    converted[i] = new X509Certificate((java.security.cert.X509Certificate) chain[i]);
  }
  return converted;
 }
}
