package ice.crypto;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 *
 * This class implements the Diffie-Hellman public key
 */

public class DHPublicKey implements PublicKey {

	DHParameterSpec parameters;
	BigInteger y;

	// constructor
	public DHPublicKey(BigInteger y, DHParameterSpec parameters) {
		super();
		this.parameters = parameters;
		this.y = y;
	}

	// plublic methods
	public BigInteger getY() {
		return y;
	}

	public DHParameterSpec getParams() {
		return parameters;
	}

	// public methods
	@Override
	public String getAlgorithm() {
		return "DH";
	}

	/**
	 * Same layout as the private key with y in place of x: y, g, p, then L in 4 bytes, least
	 * significant first. L = 1023 ends in FF 03 00 00.
	 */
	@Override
	public byte[] getEncoded() {
		// allocate the bytes
		byte[] encoded = new byte[y.toByteArray().length + parameters.getG().toByteArray().length
				+ parameters.getP().toByteArray().length + 4];
		// seat the bytes in the array of bytes
		int offset = 0;
		System.arraycopy(y.toByteArray(), 0, encoded, offset, y.toByteArray().length);
		offset += y.toByteArray().length;
		System.arraycopy(parameters.getG().toByteArray(), 0, encoded, offset, parameters.getG().toByteArray().length);
		offset += parameters.getG().toByteArray().length;
		System.arraycopy(parameters.getP().toByteArray(), 0, encoded, offset, parameters.getP().toByteArray().length);
		offset += parameters.getP().toByteArray().length;
		// write the length of the integer that keeps its length in bits
		for (int i = 0; i < 4; i++)
			encoded[i + offset] = (byte) (parameters.getL() >>> (8 * i));
		// return the array
		return encoded;
	}

	@Override
	public String getFormat() {
		return "raw";
	}

} // END OF CLASS
