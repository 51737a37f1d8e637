package ice.crypto;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * DSA domain parameters p, q and g.
 */
public class DSAParams implements java.security.interfaces.DSAParams, Serializable {

	private static final long serialVersionUID = 1L;

	private BigInteger p;
	private BigInteger q;
	private BigInteger g;

	public DSAParams(BigInteger p, BigInteger q, BigInteger g) {
		this.p = p;
		this.q = q;
		this.g = g;
	}

	@Override
	public BigInteger getP() {
		return p;
	}

	@Override
	public BigInteger getQ() {
		return q;
	}

	@Override
	public BigInteger getG() {
		return g;
	}

} // END OF CLASS
