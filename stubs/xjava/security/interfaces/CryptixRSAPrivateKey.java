/*
 * Stand-in for the vendor's xjava.security.interfaces.CryptixRSAPrivateKey (see the
 * README): an RSA private key given as modulus and private exponent.
 */
package xjava.security.interfaces;

import java.math.BigInteger;
import java.security.PrivateKey;

public interface CryptixRSAPrivateKey extends PrivateKey {

    BigInteger getModulus();

    BigInteger getExponent();
}
