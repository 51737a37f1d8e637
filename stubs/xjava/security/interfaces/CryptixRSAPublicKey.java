/*
 * Stand-in for the vendor's xjava.security.interfaces.CryptixRSAPublicKey (see the
 * README): an RSA public key given as modulus and exponent.
 */
package xjava.security.interfaces;

import java.math.BigInteger;
import java.security.PublicKey;

public interface CryptixRSAPublicKey extends PublicKey {

    BigInteger getModulus();

    BigInteger getExponent();
}
