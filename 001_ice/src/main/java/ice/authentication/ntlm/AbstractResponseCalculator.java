package ice.authentication.ntlm;

import java.security.Key;
import java.security.SecureRandom;

/**
 * Abstract base-class for calculators of various NTLM responses.
 */
public abstract class AbstractResponseCalculator implements ResponseCalculator {

    protected static final byte[] CONSTANT_ASCII_STRING = {
        0x4B, 0x47, 0x53, 0x21, 0x40, 0x23, 0x24, 0x25
    };

    protected static final String CIPHER_DES = "DES";

    /**
     * One generator is shared by all instances and calls.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Every call returns 8 new random bytes, so a challenge is never reused between calls.
     */
    public byte[] generateClientChallenge() {
        final byte[] challenge = new byte[8];
        random.nextBytes(challenge);
        return challenge;
    }

    /**
     * Concatenates two arrays of bytes.
     * 
     * @param b1 The first array.
     * @param b2 The second array.
     * @return A concatenation of the specified arrays.
     */
    protected static byte[] concatenate(final byte[] b1, final byte[] b2) {
        // Neither array may be null. The result length is the sum of both, for example 4 + 8 = 12
        // bytes, with b1 first.
        final byte[] b = new byte[b1.length + b2.length];
        System.arraycopy(b1, 0, b, 0, b1.length);
        System.arraycopy(b2, 0, b, b1.length, b2.length);
        return b;
    }

    protected abstract Key createDesKey(final byte[] s);

    /**
     * Spreads the 56 bits of s[offset..offset+6] over 8 key bytes, seven bits each in the high
     * positions. Bit 0 of each byte is then overwritten for odd parity. This needs offset + 7 <=
     * s.length.
     */
    protected Key createDesKey(
            final byte[] s,
            final int offset)
                throws ArrayIndexOutOfBoundsException {
        final byte[] key = new byte[8];
        int index = offset;
        // int (0xff) : toss off sign that might be embedded in byte.
        key[0] = s[index];
        // The left operand reads s[index] before the increment and the right reads the following
        // byte. So key[1] gets the lowest bit of s[0] on top and the upper seven bits of s[1]
        // below it.
        key[1] = (byte)(s[index++] << 7 | (s[index] & 0xff) >>> 1);
        key[2] = (byte)(s[index++] << 6 | (s[index] & 0xff) >>> 2);
        key[3] = (byte)(s[index++] << 5 | (s[index] & 0xff) >>> 3);
        key[4] = (byte)(s[index++] << 4 | (s[index] & 0xff) >>> 4);
        key[5] = (byte)(s[index++] << 3 | (s[index] & 0xff) >>> 5);
        key[6] = (byte)(s[index++] << 2 | (s[index] & 0xff) >>> 6);
        // Only the low seven bits of the last source byte remain, and the parity step then fills
        // bit 0.
        key[7] = (byte)(s[index] << 1);
        
        applyOddParity(key);
        return createDesKey(key);
    }

    /**
     * Applies odd parity to the given byte array.
     * 
     * @param b The data whose parity bits are to be adjusted for odd parity.
     */
    private static void applyOddParity(
            final byte[] b) {
        // Each shift brings one of bits 7..1 into the lowest position. Only that lowest bit is
        // tested, so sign extension of negative bytes has no effect. For example, 0x00 becomes
        // 0x01 and 0x80 stays 0x80.
        for (int i = 0; i < b.length; i++) {
            final byte b0 = (byte)(b[i] >>> 7);
            final byte b1 = (byte)(b[i] >>> 6);
            final byte b2 = (byte)(b[i] >>> 5);
            final byte b3 = (byte)(b[i] >>> 4);
            final byte b4 = (byte)(b[i] >>> 3);
            final byte b5 = (byte)(b[i] >>> 2);
            final byte b6 = (byte)(b[i] >>> 1);
            final byte b7 = (byte)(b0 ^ b1 ^ b2 ^ b3 ^ b4 ^ b5 ^ b6);
            if ((b7 & 0x01) == 0) {
                // bit is even = set last bit!
                b[i] |= 0x01;
            } else {
                // bit is odd = clear last bit!
                b[i] &= 0xfe;
            }
        }
    }

    /**
     * Calculates the NTLMv2 response for the given user data.
     * 
     * @param target The domain or server name.
     * @param user The user name.
     * @param password The password.
     * @param targetInformation The target information block from the Type 2 message.
     * @param challenge The Type 2 challenge from the server.
     * @param clientChallenge The random 8-byte client challenge.
     * @return The NTLMv2 response.
     */
    public abstract byte[] calculateNtlmV2Response(
            String target,
            String user,
            String password,
            byte[] targetInformation,
            byte[] challenge,
            byte[] clientChallenge);

    /**
     * Calculates the NTLM response for the given password and challenge.
     * 
     * @param password The user's password.
     * @param challenge The Type 2 challenge from the server.
     * @return The NTLM response.
     */
    public abstract byte[] calculateNtlmResponse(
            String password,
            byte[] challenge);

    public abstract byte[] calculateNtlm2SessionResponse(
            byte[] challenge,
            byte[] clientChallenge,
            String password);

    /**
     * Calculates the LMv2 response for the given user data.
     * 
     * @param target The domain or server.
     * @param user The user name.
     * @param password The password.
     * @param challenge The Type 2 challenge from the server.
     * @param clientChallenge The random 8-byte client challenge.
     * @return The LMv2 response.
     */
    public abstract byte[] calculateLmV2Response(
            String target,
            String user,
            String password,
            byte[] challenge,
            byte[] clientChallenge);

    /**
     * Calculates the LM response for the given password and challenge.
     * 
     * @param password The user's password.
     * @param challenge The Type 2 challenge from the server.
     * @return The LM response.
     */
    public abstract byte[] calculateLmResponse(
            String password,
            byte[] challenge);

    /**
     * Layout: signature (4), reserved (4), timestamp (8), client challenge, unknown (4), target
     * information, trailer (4). With an 8-byte challenge and 20 bytes of target information, the
     * length is 4+4+8+8+4+20+4 = 52.
     */
    protected static class Blob implements BinaryData {

        private static final byte[] BLOB_SIGNATURE = { 0x01, 0x01, 0x00, 0x00 };
        private static final byte[] RESERVED = { 0x00, 0x00, 0x00, 0x00 };
        private static final byte[] UNKNOWN = { 0x00, 0x00, 0x00, 0x00 };
        private static final byte[] TRAILER = { 0x00, 0x00, 0x00, 0x00 };

        private byte[] clientChallenge;
        private byte[] targetInformation;

        /**
         * Both arrays are kept by reference, not copied, and must be non-null by the time getBytes
         * runs.
         */
        public Blob(
                final byte[] clientChallenge,
                final byte[] targetInformation) {
            this.clientChallenge = clientChallenge;
            this.targetInformation = targetInformation;
        }

        public byte[] getBytes() {
            // The 8 is the timestamp width and must match tmpTime.length.
            final byte[] blob = new byte[BLOB_SIGNATURE.length + RESERVED.length + 8 + clientChallenge.length
                    + UNKNOWN.length + targetInformation.length + TRAILER.length];

            long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;

            // timestamp, little-endian
            final byte[] tmpTime = new byte[8];
            // The lowest byte is written first and eight bytes are taken, so all 64 bits of time
            // are stored.
            for (int i = 0; i < tmpTime.length; i++) {
                tmpTime[i] = (byte)(time);
                time >>>= 8;
            }

            int index = 0;
            NtlmUtils.putBytes(blob, index, BLOB_SIGNATURE);
            index += BLOB_SIGNATURE.length;
            NtlmUtils.putBytes(blob, index, RESERVED);
            index += RESERVED.length;
            NtlmUtils.putBytes(blob, index, tmpTime);
            index += tmpTime.length;
            NtlmUtils.putBytes(blob, index, clientChallenge);
            index += clientChallenge.length;
            NtlmUtils.putBytes(blob, index, UNKNOWN);
            index += UNKNOWN.length;
            NtlmUtils.putBytes(blob, index, targetInformation);
            index += targetInformation.length;
            NtlmUtils.putBytes(blob, index, TRAILER);

            return blob;
        }
    }

}
