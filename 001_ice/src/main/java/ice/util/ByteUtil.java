package ice.util;

/** Byte array helpers. */
public final class ByteUtil
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteUtil() { }

    /** Two lower-case hex digits per byte; null gives "null". */
    public static String toHexadecimalString(byte[] bytes)
    {
        if (bytes == null) return "null";
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i != bytes.length; ++i) {
            // The mask drops the sign bits that the shift copies from a negative byte, so
            // (byte)0xF0 gives "f0", not a negative index.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(chars);
    }

    /** A copy of exactly length bytes: cut off, or padded with zero bytes. */
    public static byte[] padOrTruncate(byte[] bytes, int length)
    {
        byte[] result = new byte[length];
        // A null array throws NullPointerException, and a negative length throws
        // NegativeArraySizeException.
        System.arraycopy(bytes, 0, result, 0, bytes.length < length ? bytes.length : length);
        return result;
    }
}
