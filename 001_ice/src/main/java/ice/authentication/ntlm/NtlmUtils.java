package ice.authentication.ntlm;

/**
 * Encodings and the little-endian fields of NTLM messages. A security buffer is a 2-byte length,
 * a 2-byte allocated length and a 4-byte offset from the start of the message. Reads past the end
 * of a message throw ArrayIndexOutOfBoundsException.
 */
public class NtlmUtils {

    private NtlmUtils() {
    }

    /**
     * The charset name of Unicode strings: UTF-16 little-endian without byte order mark.
     */
    public static String getUnicodeEncoding() {
        // A JDK charset name. No byte order mark is written, so the byte count is twice the
        // character count.
        return "UnicodeLittleUnmarked";
    }

    /**
     * The charset name of OEM strings (DOS code page 850).
     */
    public static String getOemEncoding() {
        return "Cp850";
    }

    /**
     * Little-endian. A value with the top bit set comes back negative: ff ff ff ff gives -1.
     */
    public static int getUnsignedLong(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8 |
            (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
    }

    public static void putUnsignedLong(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
        bytes[offset + 2] = (byte) (value >>> 16);
        bytes[offset + 3] = (byte) (value >>> 24);
    }

    /**
     * The data of the security buffer at offset.
     */
    public static byte[] getSecurityBuffer(byte[] bytes, int offset) {
        // Only the 2-byte length is read. The allocated length at offset + 2 is skipped.
        int length = (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8;
        return getBytes(bytes, getUnsignedLong(bytes, offset + 4), length);
    }

    /**
     * Writes a security buffer for data at offset, and the data at dataOffset.
     */
    public static void putSecurityBuffer(byte[] bytes, int offset, int dataOffset, byte[] data) {
        // Length and allocated length both get the data length. Only its low 16 bits are written.
        bytes[offset] = (byte) data.length;
        bytes[offset + 1] = (byte) (data.length >>> 8);
        bytes[offset + 2] = (byte) data.length;
        bytes[offset + 3] = (byte) (data.length >>> 8);
        putUnsignedLong(bytes, offset + 4, dataOffset);
        // bytes must have room for the data at dataOffset, or ArrayIndexOutOfBoundsException is
        // thrown.
        putBytes(bytes, dataOffset, data);
    }

    public static byte[] getBytes(byte[] bytes, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(bytes, offset, result, 0, length);
        return result;
    }

    public static void putBytes(byte[] bytes, int offset, byte[] data) {
        System.arraycopy(data, 0, bytes, offset, data.length);
    }
}
