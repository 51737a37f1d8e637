/*
 * Stand-in for the vendor's raw RSA private key of cryptix.provider.rsa (see the
 * README), the mirror of RawRSAPublicKey: modulus and private exponent. Its PKCS#8 encoding
 * comes from the JDK's "RSA" KeyFactory.
 */
package cryptix.provider.rsa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;

import xjava.security.interfaces.CryptixRSAPrivateKey;

public class RawRSAPrivateKey implements CryptixRSAPrivateKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger n;
    private final BigInteger d;

    public RawRSAPrivateKey(BigInteger n, BigInteger d) {
        this.n = n;
        this.d = d;
    }

    public BigInteger getModulus() {
        return n;
    }

    public BigInteger getExponent() {
        return d;
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(n, d)).getEncoded();
        } catch (Exception ex) {
            return null;
        }
    }
}
