/*
 * Wraps a Cryptix RSA private key so it can be passed where the ICE RSAPrivateKey type is
 * expected, while still being a Cryptix key itself. Each accessor forwards to the wrapped key;
 * getPrivateExponent and getExponent both return the wrapped key's exponent.
 */
package cryptix.provider.rsa;

import ice.crypto.RSAPrivateKey;

import java.math.BigInteger;

import xjava.security.interfaces.CryptixRSAPrivateKey;

/**
 * Adapts a Cryptix CryptixRSAPrivateKey to the ICE RSAPrivateKey
 * representation.
 */
public class CryptixRSAPrivateKeyPatch
     implements RSAPrivateKey, CryptixRSAPrivateKey
{
   CryptixRSAPrivateKey key;

   public CryptixRSAPrivateKeyPatch(CryptixRSAPrivateKey key) 
   {
      this.key = key;
   }

   public BigInteger getModulus() 
   {
      return key.getModulus();
   }

   public BigInteger getPrivateExponent() 
   {
      return key.getExponent();
   }
   
   public BigInteger getExponent() 
   {
      return key.getExponent();
   }
   
   public String getFormat() 
   {
      return key.getFormat();
   }
   
   public String getAlgorithm() 
   {
      return key.getAlgorithm();
   }
   
   public byte[] getEncoded() 
   {
      return key.getEncoded();
   }
}
