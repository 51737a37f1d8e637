package ice.crypto;

import java.math.BigInteger;

/**
 * Diffie-Hellman parameters: prime p, base g and the private value length l in bits.
 */
public class DHParameterSpec extends javax.crypto.spec.DHParameterSpec {

	public DHParameterSpec(BigInteger p, BigInteger g) {
		super(p, g);
	}

	public DHParameterSpec(BigInteger p, BigInteger g, int l) {
		super(p, g, l);
	}

} // END OF CLASS
