package ice.crypto;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 *
 * This class generates a new Diffie-Hellman key-pair
 */

public final class DHKeyPairGenerator extends KeyPairGenerator {

	// the constants
	private static final String algorithm = "DH";
	/**
	 * The three moduli are always paired with generator 2 and a private length of size minus 1
	 * bits. For example, 1024 gives L = 1023.
	 */
	private static final BigInteger p512 = new BigInteger(
			"b9ae315ac27aad320c7ba75d96638656c8d0b83bc4ca4d423e8b42638261a6891927a80b842f5cd51f68baf151c83cdb8b49f09ea3f160046c485aa48c7f5963",
			16);
	private static final BigInteger p1024 = new BigInteger(
			"b94da316f56724b457ab09be41de17c4431143799297c5aa8f1e0c91b7edf0063f6442971b8577eb8a4300aa224767baf619033c66166985e1fcb738cec7905eb994b3e58a754aa9f0e696c0d57fca7c7a5d208e31ef18529e2d7ecb2e8662cb43a564048badba934aa94e91d7f3023e42e3695f8256c6db3765853475265925",
			16);
	private static final BigInteger p2048 = new BigInteger(
			"d409ef9cfe50903e8f4d82d30af45cd66ed005a91424b12b1f179fac3b497be9989f1e2c91107375ddccd7645ec59b678ae492377961bf92cfdc4ef08ffec1293a284e84d477a0536efdcf7dcb8f35b82dd5ca88f848ee0a7308fe85e49a0352cfc8583cf8f06c372ae69ce1260f51001682be90697bdf1369427733e43ef61c9f95b06adc0ce2204f4fe022ca1461efa6dba399aba436feb42176d516e881ad6ec5da61175cd0569b930c609099ac52e96d4b64d74faeaae438d8588ca5d87c67040fe4e28345c25d0bae3b16a0cf42b6e8d825fff4b56f642ede4fbe3f2bab375ec320788bb3ff197ea1801d6ff5ff8e96e5aa1007cb6889c6360da3f68613",
			16);

	private SecureRandom random;
	private DHParameterSpec parameters;

	public DHKeyPairGenerator() {
		super(algorithm);
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * Only 512, 1024 and 2048 are valid. Unlike initialize(int), the given random is stored as is,
	 * even when null.
	 */
	@Override
	public void initialize(int size, SecureRandom random) {
		// set the given security
		switch (size) {
		case 512: {
			// set the parameters
			parameters = new DHParameterSpec(p512, new BigInteger("2"), 511);
			break;
		}
		case 1024: {
			// set the parameters
			parameters = new DHParameterSpec(p1024, new BigInteger("2"), 1023);
			break;
		}
		case 2048: {
			// set the parameters
			parameters = new DHParameterSpec(p2048, new BigInteger("2"), 2047);
			break;
		}
		default: {
			throw new IllegalArgumentException("size must be one among 512, 1024 or 2048");
		}
		}
		// set the random
		this.random = random;
		return;
	}

	@Override
	public void initialize(int size) {
		// set the given security
		switch (size) {
		case 512: {
			// set the parameters
			parameters = new DHParameterSpec(p512, new BigInteger("2"), 511);
			break;
		}
		case 1024: {
			// set the parameters
			parameters = new DHParameterSpec(p1024, new BigInteger("2"), 1023);
			break;
		}
		case 2048: {
			// set the parameters
			parameters = new DHParameterSpec(p2048, new BigInteger("2"), 2047);
			break;
		}
		default: {
			throw new IllegalArgumentException("size must be one among 512, 1024 or 2048");
		}
		}
		// use the default random
		if (random == null)
			random = new SecureRandom();
		return;
	}

	public void init(AlgorithmParameterSpec genParamSpec) {
		// check for a DHParameterSpec
		if (!(genParamSpec instanceof DHParameterSpec))
			throw new IllegalArgumentException("Argument genParamSpec must be of class DHAlgoritmParameterSpec");
		// set the according parameters
		init((DHParameterSpec) genParamSpec);
		return;
	}

	public void init(DHParameterSpec genParamSpec) {
		// stash the parameters
		parameters = genParamSpec;
		// use the default random
		if (random == null)
			random = new SecureRandom();
		return;
	}

	public void init(AlgorithmParameterSpec genParamSpec, SecureRandom random) {
		// check for a DHParameterSpec
		if (!(genParamSpec instanceof DHParameterSpec))
			throw new IllegalArgumentException("Argument genParamSpec must be of class DHAlgoritmParameterSpec");
		// set the according parameters
		init((DHParameterSpec) genParamSpec, random);
		return;
	}

	/**
	 * Replaces both the parameters and the random, with no default for a null random.
	 */
	public void init(DHParameterSpec genParamSpec, SecureRandom random) {
		// stash the parameters
		parameters = genParamSpec;
		// stash the random
		this.random = random;
		return;
	}

	/**
	 * Needs parameters from initialize or init first, otherwise getL throws NullPointerException.
	 */
	@Override
	public KeyPair generateKeyPair() {
		// generate the private bytes
		BigInteger privateData;
		// determine the length in bits of the private bytes
		int l = parameters.getL();
		// An unset L falls back to one bit less than p. A 2048-bit p gives l = 2047.
		if (l <= 0)
			l = parameters.getP().bitLength() - 1;
		// generate a big integer of these bytes
		while ((privateData = new BigInteger(l, random)).bitLength() < l);
		// create the private key
		DHPrivateKey privateKey = new DHPrivateKey(privateData, parameters);
		// compute the public value y = (g ^ x) % p
		BigInteger publicData = parameters.getG().modPow(privateData, parameters.getP());
		// create the public key
		DHPublicKey publicKey = new DHPublicKey(publicData, parameters);
		// return the object
		return new KeyPair(publicKey, privateKey);
	}

} // END OF CLASS
