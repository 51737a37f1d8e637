/*
 * Converts bytes to and from Base64 using the 64-entry ALPHABET table, with '=' padding on the
 * last group. encode packs each three input bytes into four 6-bit table symbols. decode first
 * checks its input with encoded, then unpacks each four symbols into up to three bytes. The String
 * forms go through the platform default charset via getBytes and new String.
 */
package ice.util.encoding;

public class Base64 {

	private static final byte[] ALPHABET = new byte[] {
		// 0-25 
		65,66,67,68,69,70,71,72,73,74,75,76,77,78,79,80,81,82,83,84,85,86,87,
			88,89,90,
			// 26-51
		97,98,99,100,101,102,103,104,105,106,107,108,109,110,111,112,113,114,
			115,116,117,118,119,120,121,122,
			// 52-63
		48,49,50,51,52,53,54,55,56,57,43,47
	};

	// used for decoding
	private static final String decode = new String(ALPHABET, 0, ALPHABET.length);

public static byte[] decode(byte[] data) {
	if (data == null) return null;
	// Empty or non-conforming input comes back as the same array, not as an error or a copy.
	if (data.length == 0 || !encoded(data)) return data;
	// Decode quadruples to triples
	byte[] out = new byte[data.length * 3 / 4 - ((data[data.length - 2] == '=') ? 2 : (data[data.length - 1] == '=') ? 1 : 0)];
	for (int i = 0, j = 0; i < data.length;) {
		int d0 = decode.indexOf(data[i++]) & 0x000000FF;
		int d1 = decode.indexOf(data[i++]) & 0x000000FF;
		int d2 = decode.indexOf(data[i++]) & 0x000000FF;
		int d3 = decode.indexOf(data[i++]) & 0x000000FF;
		int d  = d0 << 18 | d1 << 12 | d2 << 6 | d3;
		out[j++] = (byte)(d >>> 16);
		// These length checks drop the trailing bytes that come only from padding positions.
		if (j < out.length) out[j++] = (byte)((d >>> 8) & 0x00FF);
		if (j < out.length) out[j++] = (byte)(d & 0x00FF);
	}
	return out;
}

public static String decode(String text) {
	if (text == null) return null;
	return new String(decode(text.getBytes()));
}

public static byte[] encode(byte[] data) {
	if (data == null) return null;
	if (data.length == 0) return data;
	int len = data.length;
	// Encode quadruples from triples
	byte[] out = new byte[((len + 2) / 3) * 4];
	for (int i = 0, j = 0, len2 = len - len % 3; i < len2; ) {
		int b = (data[i++] & 0x000000FF) << 16 | (data[i++] & 0x000000FF) << 8 | (data[i++] & 0x000000FF);
		out[j++] = ALPHABET[b >>> 18];
		out[j++] = ALPHABET[(b >>> 12) & 0x0000003F];
		out[j++] = ALPHABET[(b >>> 6) & 0x0000003F];
		out[j++] = ALPHABET[b & 0x0000003F];
	}
	switch (len % 3) {
	case 1:
			{
				// One leftover byte, shifted left 4, fills two symbols and is followed by two
				// padding marks. In case 2, two leftover bytes shifted left 2 fill three symbols
				// and one mark.
				int b = (data[len - 1] & 0x000000FF) << 4;
				out[out.length - 4] = ALPHABET[b >>> 6];
				out[out.length - 3] = ALPHABET[b & 0x0000003F];
				out[out.length - 2] = (byte)'=';
				out[out.length - 1] = (byte)'=';
			}
			break;
	case 2:
			{
				int b = ((data[len - 2] & 0x00FF) << 8 | (data[len - 1] & 0x00FF)) << 2;
				out[out.length - 4] = ALPHABET[b >>> 12];
				out[out.length - 3] = ALPHABET[(b >>> 6) & 0x0000003F];
				out[out.length - 2] = ALPHABET[b & 0x0000003F];
				out[out.length - 1] = (byte)'=';
			}
			break;
	default:
			break;
	}
	return out;
}

public static String encode(String text) {
	if (text == null) return null;
	return new String(encode(text.getBytes()));
}

public static boolean encoded(byte[] array) {
	if (array == null) return false;
	if (array.length % 4 != 0) return false;
	boolean trailer = false;
	for (int i = 0; i < array.length; i++) {
		int index = decode.indexOf(array[i]);
		// Fails on any byte outside the table other than '=', and on any table byte after the
		// first '='. An empty array passes.
		if (index == -1 && array[i] != '=' || index != -1 && trailer) return false;
		if (array[i] == '=' && !trailer) trailer = true;
	}
	return true;
}

public static boolean encoded(String text) {
	if (text == null) return false;
	return encoded(text.getBytes());
}

}
