/*
 * Stand-in for the vendor's cryptix.provider.rsa.RawRSAPublicKey (see the README):
 * an RSA public key made from modulus and exponent. Its X.509 encoding comes from the JDK's
 * "RSA" KeyFactory.
 */
package cryptix.provider.rsa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import xjava.security.interfaces.CryptixRSAPublicKey;

public class RawRSAPublicKey implements CryptixRSAPublicKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger n;
    private final BigInteger e;

    public RawRSAPublicKey(BigInteger n, BigInteger e) {
        this.n = n;
        this.e = e;
    }

    public BigInteger getModulus() {
        return n;
    }

    public BigInteger getExponent() {
        return e;
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e)).getEncoded();
        } catch (Exception ex) {
            return null;
        }
    }
}
