/*
 * Describes an RSA private key that exposes its modulus and private exponent as BigIntegers.
 */
package xjava.security.interfaces;

import java.math.BigInteger;
import java.security.PrivateKey;

public interface RSAPrivateKey extends PrivateKey {
	
	/**
	 * Modulus.
	 */
	public BigInteger getModulus();
	
	/**
	 * Private exponent.
	 */
	public BigInteger getPrivateExponent();
	
}
