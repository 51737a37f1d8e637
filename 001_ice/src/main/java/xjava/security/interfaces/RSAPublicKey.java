/*
 * Describes an RSA public key that exposes its modulus and public exponent as BigIntegers.
 */
package xjava.security.interfaces;

import java.math.BigInteger;
import java.security.PublicKey;

public interface RSAPublicKey extends PublicKey {
	
	/**
	 * Modulus.
	 */
	public BigInteger getModulus();
	
	/**
	 * Public exponent.
	 */
	public BigInteger getPublicExponent();
	
}
