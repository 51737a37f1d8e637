package syteto.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 message digest (RFC 1321) of a string (UTF-8 bytes) or a byte array.<br>
 * Call calc() first, then read the digest with toString() (32 lowercase hex digits)
 * or getregs() (the digest as four little-endian 32 bit words).
 */
public class MD5 {

	private byte[] data = null;
	private byte[] digest = null;

	public MD5(String input) {
		try {
			// Every Java platform supports UTF-8, so this exception is not expected.
			data = input.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw (new RuntimeException(e.toString()));
		}
	}

	public MD5(byte[] input) {
		data = input;
	}

	/**
	 * Calculate the digest.
	 */
	public void calc() {
		try {
			// calc must run before getregs or toString; until then digest is null and they throw a
			// NullPointerException.
			digest = MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw (new RuntimeException(e.toString()));
		}
	}

	/**
	 * Get the digest as four words; word i holds the digest bytes 4*i .. 4*i+3, lowest byte first.
	 */
	public int[] getregs() {
		int[] regs = new int[4];
		for (int i = 0; i < 4; i++) {
			for (int j = 3; j >= 0; j--) {
				// Bytes are shifted in from the highest to the lowest, so digest bytes 01 02 03 04
				// give the word 0x04030201.
				regs[i] = (regs[i] << 8) | (digest[i * 4 + j] & 0xff);
			}
		}
		return (regs);
	}

	/**
	 * Get the digest as 32 lowercase hex digits.
	 */
	public String toString() {
		return (toString(getregs()));
	}

	/**
	 * Convert four digest words (as returned by getregs) to 32 lowercase hex digits.
	 */
	public static String toString(int[] regs) {
		StringBuffer sb = new StringBuffer(32);
		for (int i = 0; i < regs.length; i++) {
			for (int j = 0; j < 4; j++) {
				// This reverses getregs and takes the lowest byte first, so the hex digits follow
				// the digest byte order.
				int b = (regs[i] >>> (j * 8)) & 0xff;
				sb.append(Character.forDigit(b >> 4, 16));
				sb.append(Character.forDigit(b & 0x0f, 16));
			}
		}
		return (sb.toString());
	}
}
