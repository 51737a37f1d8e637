package ice.cert;

import cryptix.provider.rsa.CryptixRSAPrivateKeyPatch;
import cryptix.provider.rsa.RawRSAPrivateKey;

import ice.cryptix.Base64;
import ice.util.io.IOKit;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Reads an unencrypted PKCS #8 RSA private key, DER or PEM ("-----BEGIN PRIVATE KEY-----").
 * The key is given as a CryptixRSAPrivateKeyPatch.
 */
public class PKCS8PrivateKeyFactory {

  public PKCS8PrivateKeyFactory() {
  }

  public PrivateKey parsePrivateKey(InputStream stream) throws CertificateException {
    byte[] data;
    try {
      data = IOKit.readAll(stream);
    } catch(IOException e) {
      throw new CertificateParsingException("I/O error while parsing: "
          + e.getMessage());
    }
    if(Base64.isBase64(data)) {
      try {
        data = Base64.decode(Base64.removeMarkers(data));
      } catch(IllegalArgumentException e) {
        throw new CertificateParsingException("Wrong base64 encoding: "
            + e.getMessage());
      }
    }
    try {
      RSAPrivateKey key = (RSAPrivateKey)KeyFactory.getInstance("RSA")
          .generatePrivate(new PKCS8EncodedKeySpec(data));
      return new CryptixRSAPrivateKeyPatch(new RawRSAPrivateKey(key.getModulus(),
          key.getPrivateExponent()));
    } catch(Exception e) {
      throw new CertificateParsingException("not a PKCS #8 RSA private key: "
          + e.getMessage());
    }
  }

} // class PKCS8PrivateKeyFactory
