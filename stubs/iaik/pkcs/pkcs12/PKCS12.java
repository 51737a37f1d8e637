package iaik.pkcs.pkcs12;

import iaik.utils.ASN1InputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for iaik.pkcs.pkcs12.PKCS12 of the IAIK crypto library (not obtainable). Hands on to
 * KeyStore.getInstance("PKCS12"): decrypt() loads the file with the password and gives the first
 * private key with its certificate chain.
 */
public class PKCS12
{
 private byte[] data;
 private KeyBag keyBag = null;
 private CertificateBag[] certificateBags = new CertificateBag[0];

 public PKCS12(ASN1InputStream in) throws IOException
 {
  ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  byte[] block = new byte[4096];
  for (int length = in.read(block); length != -1; length = in.read(block))
   buffer.write(block, 0, length);
  data = buffer.toByteArray();
 }

 private KeyStore load(char[] password) throws IOException, GeneralSecurityException
 {
  KeyStore keyStore = KeyStore.getInstance("PKCS12");
  keyStore.load(new ByteArrayInputStream(data), password);
  return keyStore;
 }

 /**
  * True if the password opens the file.
  */
 public boolean verify(char[] password)
 {
  try
  {
   load(password);
   return true;
  }
  catch (Exception e)
  {
   return false;
  }
 }

 public void decrypt(char[] password) throws IOException, GeneralSecurityException
 {
  KeyStore keyStore = load(password);
  Vector certificates = new Vector();
  for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();)
  {
   String alias = (String) aliases.nextElement();
   if (keyBag == null && keyStore.isKeyEntry(alias))
   {
    Key key = keyStore.getKey(alias, password);
    if (key instanceof PrivateKey)
    {
     keyBag = new KeyBag((PrivateKey) key);
     Certificate[] chain = keyStore.getCertificateChain(alias);
     for (int i = 0; chain != null && i < chain.length; i++)
      certificates.insertElementAt(chain[i], i);
    }
   }
   else if (keyStore.isCertificateEntry(alias))
    certificates.addElement(keyStore.getCertificate(alias));
  }
  certificateBags = new CertificateBag[certificates.size()];
  for (int i = 0; i < certificateBags.length; i++)
   certificateBags[i] = new CertificateBag((X509Certificate) certificates.elementAt(i));
 }

 public CertificateBag[] getCertificateBags()
 {
  return certificateBags;
 }

 public KeyBag getKeyBag()
 {
  return keyBag;
 }
}
