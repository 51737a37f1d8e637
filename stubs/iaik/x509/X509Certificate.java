package iaik.x509;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

/**
 * Stand-in for iaik.x509.X509Certificate of the IAIK crypto library (not obtainable): an X.509
 * certificate that hands every call on to a JDK certificate.
 */
public class X509Certificate extends java.security.cert.X509Certificate
{
 private java.security.cert.X509Certificate certificate;

 public X509Certificate(java.security.cert.X509Certificate certificate)
 {
  this.certificate = certificate;
 }

 public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
 {
  certificate.checkValidity();
 }

 public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
 {
  certificate.checkValidity(date);
 }

 public int getVersion()
 {
  return certificate.getVersion();
 }

 public BigInteger getSerialNumber()
 {
  return certificate.getSerialNumber();
 }

 public Principal getIssuerDN()
 {
  return certificate.getIssuerDN();
 }

 public Principal getSubjectDN()
 {
  return certificate.getSubjectDN();
 }

 public Date getNotBefore()
 {
  return certificate.getNotBefore();
 }

 public Date getNotAfter()
 {
  return certificate.getNotAfter();
 }

 public byte[] getTBSCertificate() throws CertificateEncodingException
 {
  return certificate.getTBSCertificate();
 }

 public byte[] getSignature()
 {
  return certificate.getSignature();
 }

 public String getSigAlgName()
 {
  return certificate.getSigAlgName();
 }

 public String getSigAlgOID()
 {
  return certificate.getSigAlgOID();
 }

 public byte[] getSigAlgParams()
 {
  return certificate.getSigAlgParams();
 }

 public boolean[] getIssuerUniqueID()
 {
  return certificate.getIssuerUniqueID();
 }

 public boolean[] getSubjectUniqueID()
 {
  return certificate.getSubjectUniqueID();
 }

 public boolean[] getKeyUsage()
 {
  return certificate.getKeyUsage();
 }

 public int getBasicConstraints()
 {
  return certificate.getBasicConstraints();
 }

 public byte[] getEncoded() throws CertificateEncodingException
 {
  return certificate.getEncoded();
 }

 public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
 {
  certificate.verify(key);
 }

 public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
 {
  certificate.verify(key, sigProvider);
 }

 public String toString()
 {
  return certificate.toString();
 }

 public PublicKey getPublicKey()
 {
  return certificate.getPublicKey();
 }

 public boolean hasUnsupportedCriticalExtension()
 {
  return certificate.hasUnsupportedCriticalExtension();
 }

 public Set getCriticalExtensionOIDs()
 {
  return certificate.getCriticalExtensionOIDs();
 }

 public Set getNonCriticalExtensionOIDs()
 {
  return certificate.getNonCriticalExtensionOIDs();
 }

 public byte[] getExtensionValue(String oid)
 {
  return certificate.getExtensionValue(oid);
 }
}
