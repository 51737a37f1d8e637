package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

/**
 * Stand-in for iaik.pkcs.pkcs12.KeyBag of the IAIK crypto library (not obtainable): the private
 * key of a decrypted PKCS#12 file.
 */
public class KeyBag
{
 private PrivateKey privateKey;

 KeyBag(PrivateKey privateKey)
 {
  this.privateKey = privateKey;
 }

 public PrivateKey getPrivateKey()
 {
  return privateKey;
 }
}
