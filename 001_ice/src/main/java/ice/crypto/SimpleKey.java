package ice.crypto;

import java.security.Key;

/**
 *
 * A key holding an algorithm name and its raw encoded bytes.
 */

public final class SimpleKey implements Key {

	// the algorithm
	private String algo;
	// the encoded key
	private byte[] array;

	/**
	 * Copies the bytes so later changes to the caller's array do not reach the key. getEncoded
	 * returns a copy as well.
	 */
	public SimpleKey(String algo, byte[] array) {
		super();
		// copy the algorithm
		this.algo = algo;
		// make a copy of the key bytes
		this.array = new byte[array.length];
		System.arraycopy(array, 0, this.array, 0, array.length);
	}

	// METHODS  
	@Override
	public String getAlgorithm() {
		return algo;
	}

	@Override
	public byte[] getEncoded() {
		return array.clone();
	}

	@Override
	public String getFormat() {
		return "Raw";
	}

} // END OF CLASS
