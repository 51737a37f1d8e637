package cryptix.jce.provider.rsa;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Stand-in for cryptix.jce.provider.rsa.RSAKeyPairGenerator of the Cryptix JCE provider (not
 * obtainable), only the members called here. Hands on to the JDK's RSA key pair generator.
 */
public class RSAKeyPairGenerator
{
 private KeyPairGenerator generator;

 public RSAKeyPairGenerator() throws NoSuchAlgorithmException
 {
  generator = KeyPairGenerator.getInstance("RSA");
 }

 public void initialize(int keySize, SecureRandom random)
 {
  generator.initialize(keySize, random);
 }

 public KeyPair generateKeyPair()
 {
  return generator.generateKeyPair();
 }
}
