package garnono.provider.rsa;

import ice.crypto.RSAPrivateKey;

import java.math.BigInteger;

import xjava.security.interfaces.GarnonoRSAPrivateKey;

/**
 * Adapts a Garnono GarnonoRSAPrivateKey to the ICE RSAPrivateKey
 * representation.
 */
public class GarnonoRSAPrivateKeyPatch
     implements RSAPrivateKey, GarnonoRSAPrivateKey
{
   /**
    * The wrapped key; every getter delegates to it, so a null key makes each call throw
    * NullPointerException.
    */
   GarnonoRSAPrivateKey key;

   public GarnonoRSAPrivateKeyPatch(GarnonoRSAPrivateKey key) 
   {
      this.key = key;
   }

   public BigInteger getModulus() 
   {
      return key.getModulus();
   }

   /**
    * The ICE interface names this the private exponent; it is the same value the Garnono
    * getExponent returns.
    */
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
