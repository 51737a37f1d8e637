package ice.crypto;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import xjava.security.SecretKey;

/**
 *
 * This class implements the key agreement phase of the Diffie-Hellman key
 * exchange protocol.
 */
public class DHKeyAgreement {

	/**
	 * Holds the private key and random from engineInit and the secret from the last doPhase. The
	 * secret is cleared on every init and after each generateSecret, so each secret can be read
	 * only once.
	 */
	private SecureRandom random;
	private DHPrivateKey privateKey;
	private BigInteger secret;

	// constructor
	public DHKeyAgreement() {
		super();
	}

	/**
	 * Accepts only a DHPrivateKey. A secret left from an earlier exchange is discarded, so a new
	 * doPhase must come before generateSecret.
	 */
	public void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
		// check the key
		if (!(key instanceof DHPrivateKey))
			throw new InvalidKeyException("key must be an instance of DHPrivateKey");
		// stash the key
		privateKey = (DHPrivateKey) key;
		// stash the random
		this.random = random;
		// re-initialize the secret to null
		secret = null;
		return;
	}

	public void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException {
		// ANY AlgorithmParameterSpec is accepted, so that we don't need to worry
		// about it here.
		// re-initialize
		engineInit(key, random);
		// re-initialize the secret to null
		secret = null;
		return;
	}

	/**
	 * Phases before the last return null and check nothing. The last phase needs engineInit to
	 * have run first, otherwise privateKey is null here.
	 */
	public Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
		// nothing to do before the last phase
		if (!lastPhase)
			return null;

		// check the key
		if (!(key instanceof DHPublicKey))
			throw new InvalidKeyException("key must be an instance of DHPublicKey");

		// compute the secret
		BigInteger public2 = ((DHPublicKey) key).getY();
		BigInteger p = privateKey.getParams().getP();
		// Accepts y only from 2 to p-2. This keeps out 0, 1 and p-1, whose powers are fixed or
		// only plus or minus 1.
		if (public2 == null || public2.compareTo(BigInteger.ONE) <= 0 || public2.compareTo(p.subtract(BigInteger.ONE)) >= 0)
			throw new InvalidKeyException("public value out of range");
		secret = public2.modPow(privateKey.getX(), p);
		return null;
	}

	/**
	 * The result is two's complement, so its length varies. With a 512-bit p, a secret with its
	 * top bit set gives 65 bytes, and a small secret gives fewer than 64.
	 */
	public byte[] engineGenerateSecret() throws IllegalStateException {
		// check that doPhase has been called with a correct key
		if (secret == null)
			throw new IllegalStateException("method DoPhase with propoer public key must be called first");
		// copy the secret to a byte array
		byte[] toReturn = secret.toByteArray();
		// re-initialize the next call
		secret = null;
		return toReturn;
	}

	public int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException {
		// check that doPhase has been called with a correct key
		if (secret == null)
			throw new IllegalStateException("method doPhase with propoer public key must be called first");
		// check the buffer size limits
		if (secret.toByteArray().length > sharedSecret.length - offset)
			throw new IllegalArgumentException("sharedSecret too small");
		// copy the secret into the buffer starting at offset
		System.arraycopy(secret.toByteArray(), 0, sharedSecret, offset, secret.toByteArray().length);
		// return the number of bytes written
		int toReturn = secret.toByteArray().length;
		// re-initialize the next call
		secret = null;
		return toReturn;
	}

	public SecretKey engineGenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
		// we currently do not support any algorithm in this method
		throw new NoSuchAlgorithmException("the algorithm is not supported");
	}

} // END OF CLASS
