package ice.crypto;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 *
 * This class implements the Diffie-Hellman private key
 */

public class DHPrivateKey implements PrivateKey {

	DHParameterSpec parameters;
	BigInteger x;

	// constructor
	public DHPrivateKey(BigInteger x, DHParameterSpec parameters) {
		super();
		this.parameters = parameters;
		this.x = x;
	}

	// plublic methods
	public BigInteger getX() {
		return x;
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
	 * Layout: x, g and p as two's-complement bytes back to back with no length fields, then L in 4
	 * bytes, least significant first. For example, L = 511 ends in FF 01 00 00.
	 */
	@Override
	public byte[] getEncoded() {
		// allocate the bytes
		byte[] encoded = new byte[x.toByteArray().length + parameters.getG().toByteArray().length
				+ parameters.getP().toByteArray().length + 4];
		// seat the bytes in the array of bytes
		int offset = 0;
		System.arraycopy(x.toByteArray(), 0, encoded, offset, x.toByteArray().length);
		offset += x.toByteArray().length;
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
