/*
 * Wraps a Cryptix RSA public key so it fits the ICE RSAPublicKey type as well as the Cryptix one.
 * Every accessor delegates to the wrapped key, so the wrapper holds no key material of its own;
 * getPublicExponent and getExponent return the same value.
 */
package cryptix.provider.rsa;

import ice.crypto.RSAPublicKey;

import java.math.BigInteger;

import xjava.security.interfaces.CryptixRSAPublicKey;

/**
 * Adapts a Cryptix CryptixRSAPublicKey to the ICE RSAPublicKey
 * representation.
 */
public class CryptixRSAPublicKeyPatch
     implements RSAPublicKey, CryptixRSAPublicKey
{
    
    private static final long serialVersionUID = -179737224214079352L;
   CryptixRSAPublicKey key;
   public CryptixRSAPublicKeyPatch(CryptixRSAPublicKey key) 
   {
      this.key = key;
   }

   public BigInteger getModulus() 
   {
      return key.getModulus();
   }
   
   public BigInteger getPublicExponent() 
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
