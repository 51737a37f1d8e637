package ice.crypto;

import java.math.BigInteger;
import java.security.interfaces.DSAPublicKey;

/**
 * DSA public key: the value y, its domain parameters, and the encoding it was read from.
 */
public class DSAPublicKeyImpl implements DSAPublicKey {

	private static final long serialVersionUID = 1L;

	private BigInteger y;
	private DSAParams params;
	private byte[] encoded;
	private String format;

	public DSAPublicKeyImpl(BigInteger y, DSAParams params, byte[] encoded, String format) {
		this.y = y;
		this.params = params;
		this.encoded = encoded;
		this.format = format;
	}

	@Override
	public BigInteger getY() {
		return y;
	}

	@Override
	public java.security.interfaces.DSAParams getParams() {
		return params;
	}

	@Override
	public String getAlgorithm() {
		return "DSA";
	}

	@Override
	public byte[] getEncoded() {
		return encoded.clone();
	}

	@Override
	public String getFormat() {
		return format;
	}

} // END OF CLASS
