/*
 * Checks MD5 against the RFC 1321 test suite, and checks that the hex string from toString matches
 * the static formatting of the register words; the second test pins down the little-endian layout
 * of those words.
 */
package syteto.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5Test {

	/**
	 * Hashes a string and asserts that the instance and static hex forms agree, so every suite
	 * case checks both.
	 */
	private static String md5(String s) {
		MD5 md5 = new MD5(s);
		md5.calc();
		assertEquals(md5.toString(), MD5.toString(md5.getregs()));
		return md5.toString();
	}

	@Test
	public void rfc1321TestSuite() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5(""));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", md5("a"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
		assertEquals("f96b697d7cb7938d525a2f31aaf161d0", md5("message digest"));
		assertEquals("c3fcd3d76192e4007dfb496cca67e13b", md5("abcdefghijklmnopqrstuvwxyz"));
		assertEquals("d174ab98d277d9f5a5611c2c9f419d9f", md5("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"));
		assertEquals("57edf4a22be3c955ac49da2e2107b67a", md5("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
	}

	@Test
	public void regsAreLittleEndianWordsOfTheDigest() {
		MD5 md5 = new MD5(new byte[0]);
		md5.calc();
		// d41d8cd9 8f00b204 e9800998 ecf8427e
		assertEquals(0xd98c1dd4, md5.getregs()[0]);
		// Digest bytes 8f 00 b2 04 read little-endian give 0x04b2008f; the first and last words
		// follow the same rule.
		assertEquals(0x04b2008f, md5.getregs()[1]);
		assertEquals(0x7e42f8ec, md5.getregs()[3]);
	}
}
