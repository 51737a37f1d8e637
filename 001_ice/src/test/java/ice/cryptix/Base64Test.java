/*
 * Wraps 100 raw bytes as PEM text, with BEGIN and END lines around their Base64 form. It then
 * checks that the text counts as Base64, that the raw bytes do not, and that removing the markers
 * and decoding gives the bytes back.
 */
package ice.cryptix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class Base64Test {

	@Test
	public void pemRoundTrip() throws Exception {
		byte[] der = new byte[100];
		// Starts at 0x30 and steps by 7. The cast keeps the low 8 bits, so from i = 12 (0x30 + 84
		// = 132) the values leave the ASCII range and later ones wrap past 0xFF.
		for (int i = 0; i != der.length; ++i) der[i] = (byte) (0x30 + i * 7);
		ByteArrayOutputStream pem = new ByteArrayOutputStream();
		pem.write(Base64.isoLatin1ToByteArray("-----BEGIN CERTIFICATE-----\n"));
		pem.write(Base64.encodeAsByteArray(der));
		pem.write(Base64.isoLatin1ToByteArray("-----END CERTIFICATE-----\n"));
		byte[] text = pem.toByteArray();

		assertTrue(Base64.isBase64(text));
		assertFalse(Base64.isBase64(der));
		assertArrayEquals(der, Base64.decode(Base64.removeMarkers(text)));
	}
}
