/*
 * Decodes a dash-grouped Base64 license key string into fixed byte fields and answers questions
 * about them. The constructor fills every field once. isFormalValid recomputes a three-byte
 * checksum from the first eleven bytes with MD5, and the getters and flag tests read the packed
 * bytes. The given string is kept only so toString can return it unchanged.
 */
package syteto.keymanager.common;

import syteto.femtowebserver.lib.Base64Decoder;
import syteto.utils.MD5;

public class Key {
    /**
     * Kept as given, including dashes and asterisks, so toString returns the key exactly as it was
     * read.
     */
    private String keyStringCopy = null;

    public static final byte PRODUCT_PROXY_SNIFFER = (byte) 1;

    public static final byte KEY_BOUND_TO_HOST = (byte) 1;
    public static final byte KEY_NO_EXPIRATION_DATE = (byte) 2;
    public static final byte KEY_ENABLES_SSL = (byte) 4;
    public static final byte KEY_IS_ONLY_DEMO = (byte) 8;

    private byte[] keyId = null;
    private byte expYear = (byte) 0;
    private byte expMonth = (byte) 0;
    private byte expDay = (byte) 0;
    private byte[] ipHash = null;
    private byte flags = (byte) 0; // 0..3 = flags, 4..7 = product-id
    private byte maxVersion = (byte) 0; // 0..3 = minor-version, 4..7 =
                                        // major-version
    private byte ts = (byte) 0;

    private byte[] checksum = null;

    public Key(String keyString) {
        keyStringCopy = new String(keyString);

        StringBuffer s = new StringBuffer();
        for (int i = 0; i < keyString.length(); i++) {
            char c = keyString.charAt(i);
            if (c != '-') {
                s.append(c);
            }
        }
        String decodeString = s.toString().replace('*', '.');
        // Dashes only group the text and are dropped, and each '*' becomes '.' before Base64
        // decoding. The decoded array needs at least 14 bytes, else an index throws, which TestKey
        // reports as an invalid format.
        byte[] key = new Base64Decoder(decodeString, true).processBytes();

        keyId = new byte[3];
        ipHash = new byte[2];
        checksum = new byte[3];

        // Byte layout: 0-2 key id; 3-5 expiry year offset, month and day; 6-7 host hash; 8 flags;
        // 9 version; 10 ts; 11-13 checksum.
        keyId[0] = key[0];
        keyId[1] = key[1];
        keyId[2] = key[2];
        expYear = key[3];
        expMonth = key[4];
        expDay = key[5];
        ipHash[0] = key[6];
        ipHash[1] = key[7];
        flags = key[8];
        maxVersion = key[9];
        ts = key[10];
        checksum[0] = key[11];
        checksum[1] = key[12];
        checksum[2] = key[13];
    }

    public boolean isFormalValid() {
        // Only bytes 0-10 feed MD5. Registers 0, 1 and 3 of the result, each reduced modulo 128,
        // must equal the three stored checksum bytes.
        byte[] mdBlock = new byte[11];
        mdBlock[0] = (byte) keyId[0];
        mdBlock[1] = (byte) keyId[1];
        mdBlock[2] = (byte) keyId[2];
        mdBlock[3] = (byte) expYear;
        mdBlock[4] = (byte) expMonth;
        mdBlock[5] = (byte) expDay;
        mdBlock[6] = (byte) ipHash[0];
        mdBlock[7] = (byte) ipHash[1];
        mdBlock[8] = (byte) flags;
        mdBlock[9] = (byte) maxVersion;
        mdBlock[10] = (byte) ts;

        MD5 md5 = new MD5(mdBlock);
        md5.calc();

        byte[] checkBlock = new byte[3];
        checkBlock[0] = (byte) (md5.getregs()[0] % 128);
        checkBlock[1] = (byte) (md5.getregs()[1] % 128);
        checkBlock[2] = (byte) (md5.getregs()[3] % 128);

        return checkBlock[0] == checksum[0] && checkBlock[1] == checksum[1]
                && checkBlock[2] == checksum[2];
    }

    public int getKeyId() {
        // Reads the three bytes as base-128 digits, lowest first: bytes 1, 2, 3 give
        // (3*128+2)*128+1 = 49409.
        return (keyId[2] * 128 + keyId[1]) * 128 + keyId[0];
    }

    public int getProductId() {
        // The product id is the high nibble: flags 0x13 (19) gives product 1, with low bits 1 and
        // 2 set for host binding and no expiry.
        return (flags / 16);
    }

    public int getMaxMajorVersion() {
        // maxVersion 0x41 (65) gives major 4 here and minor 1 below.
        return (maxVersion / 16);
    }

    public int getMaxMinorVersion() {
        return (maxVersion % 16);
    }

    public boolean neverExpires() {
        return (flags & KEY_NO_EXPIRATION_DATE) > 0;
    }

    public int getExpYear() {
        // The stored year is an offset, so 5 means 2008.
        return 2003 + expYear;
    }

    public int getExpMonth() {
        // Returned as stored. TestKey compares it with Calendar.MONTH, which counts January as 0.
        return expMonth;
    }

    public int getExpDay() {
        return expDay;
    }

    public boolean isSslEnabled() {
        return (flags & KEY_ENABLES_SSL) > 0;
    }

    public boolean isOnlyDemo() {
        return (flags & KEY_IS_ONLY_DEMO) > 0;
    }

    public boolean isBoundToHost() {
        return (flags & KEY_BOUND_TO_HOST) > 0;
    }

    /**
     * Hashes the trimmed name with MD5 and compares registers 0 and 3, modulo 128, with the two
     * stored host bytes. TestKey calls it with both the local IP text and the host name.
     */
    public boolean matchToHost(String name) {
        MD5 md5 = new MD5(name.trim());
        md5.calc();

        byte[] ipHashValue = new byte[2];

        ipHashValue[0] = (byte) (md5.getregs()[0] % 128);
        ipHashValue[1] = (byte) (md5.getregs()[3] % 128);

        return (ipHashValue[0] == ipHash[0]) && (ipHashValue[1] == ipHash[1]);
    }

    @Override
    public String toString() {
        return keyStringCopy;
    }

    public boolean isEvaluationVersion() {
        return isOnlyDemo();
    }

    /**
     * A key with both the demo and SSL bits counts as evaluation and professional at once, but
     * never as enhanced.
     */
    public boolean isEnhancedEdition() {
        return !isOnlyDemo() && !isSslEnabled();
    }

    public boolean isProfessionalEdition() {
        return isSslEnabled();
    }

}
