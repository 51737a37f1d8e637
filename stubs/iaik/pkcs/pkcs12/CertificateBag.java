package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

/**
 * Stand-in for iaik.pkcs.pkcs12.CertificateBag of the IAIK crypto library (not obtainable): one
 * certificate of a decrypted PKCS#12 file.
 */
public class CertificateBag
{
 private X509Certificate certificate;

 CertificateBag(java.security.cert.X509Certificate certificate)
 {
  this.certificate = new X509Certificate(certificate);
 }

 public static X509Certificate[] getCertificates(CertificateBag[] bags)
 {
  X509Certificate[] certificates = new X509Certificate[bags.length];
  for (int i = 0; i < bags.length; i++)
   certificates[i] = bags[i].certificate;
  return certificates;
 }
}
