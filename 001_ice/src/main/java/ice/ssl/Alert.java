/*
 * Holds one SSL alert as a level and a description code, built either from a received plaintext
 * record or from two given values. toByteArray writes the pair back as two bytes in the same order
 * the record constructor reads it, level first. getLevelString, getDescriptionString and toString
 * turn the codes into readable text, and any code without a matching constant is printed as its
 * decimal value.
 */
package ice.ssl;

final class Alert {

    /**
     * Level codes for the first alert byte; the getters and the string methods recognise only
     * these two.
     */
    public static final int L_WARNING = 1;

    public static final int L_FATAL = 2;

    /**
     * Description codes for the second alert byte; every value declared here is at most 100, so
     * each one fits in a signed Java byte unchanged.
     */
    public static final int D_CLOSE_NOTIFY = 0;

    public static final int D_UNEXPECTED_MESSAGE = 10;

    public static final int D_BAD_RECORD_MAC = 20;

    public static final int D_DECOMPRESSION_FAILURE = 30;

    public static final int D_HANDSHAKE_FAILURE = 40;

    public static final int D_NO_CERTIFICATE = 41;

    public static final int D_BAD_CERTIFICATE = 42;

    public static final int D_UNSUPPORTED_CERTIFICATE = 43;

    public static final int D_CERTIFICATE_REVOKED = 44;

    public static final int D_CERTIFICATE_EXPIRED = 45;

    public static final int D_CERTIFICATE_UNKNOWN = 46;

    public static final int D_ILLEGAL_PARAMETER = 47;

    /**
     * These two codes sit between D_BAD_RECORD_MAC (20) and D_DECOMPRESSION_FAILURE (30) in value,
     * even though they are declared later.
     */
    public static final int D_DECRYPTION_FAILED = 21;

    public static final int D_RECORD_OVERFLOW = 22;

    public static final int D_UNKNOWN_CA = 48;

    public static final int D_ACCESS_DENIED = 49;

    public static final int D_DECODE_ERROR = 50;

    public static final int D_DECRYPT_ERROR = 51;

    public static final int D_EXPORT_RESTRICTION = 60;

    public static final int D_PROTOCOL_VERSION = 70;

    public static final int D_INSUFFICIENT_SECURITY = 71;

    public static final int D_INTERNAL_ERROR = 80;

    public static final int D_USER_CANCELED = 90;

    public static final int D_NO_RENEGOTIATION = 100;

    private int level;

    private int description;

    /**
    @param plainText record whose first two bytes hold the level and the description
    */
    public Alert(SSLPlaintext plainText) {
        // The record's data must hold at least two bytes. Java bytes are signed, so a stored byte
        // of 0xC8 arrives here as -56, which matches no constant and is later printed as "-56".
        level = plainText.data[0];
        description = plainText.data[1];
    }

    /**
    @param level the level might be L_WARNING or L_FATAL
    @param description the description of the alert
    */
    public Alert(int level, int description) {
        // Any int is accepted without a range check; only the low 8 bits survive toByteArray.
        this.level = level;
        this.description = description;
    }

    public int getLevel() {
        return level;
    }

    public int getDescription() {
        return description;
    }

    /**
    @return byte representation of an alert
    */
    public byte[] toByteArray() {
        byte[] data = new byte[2];

        // The byte cast keeps the low 8 bits, so 100 stays 100 while a level of 300 would be
        // written as 44.
        data[0] = (byte) level;
        data[1] = (byte) description;
        return data;
    }

    /**
    @return String description of the alert
    */
    public String getDescriptionString() {
        // Each known code maps to a phrase; any other code falls through to its decimal text, so
        // 99 gives "99".
        switch (description) {
            case D_BAD_RECORD_MAC:
                return "bad record mac";

            case D_CLOSE_NOTIFY:
                return "close notify";

            case D_DECOMPRESSION_FAILURE:
                return "decompression failure";

            case D_DECRYPTION_FAILED:
                return "decryption failed";

            case D_HANDSHAKE_FAILURE:
                return "handshake failure";

            case D_INSUFFICIENT_SECURITY:
                return "insufficient security";

            case D_INTERNAL_ERROR:
                return "internal error";

            case D_NO_RENEGOTIATION:
                return "no renegotiation";

            case D_PROTOCOL_VERSION:
                return "protocol version";

            case D_RECORD_OVERFLOW:
                return "record overflow";

            case D_UNEXPECTED_MESSAGE:
                return "unexpected message";

            case D_USER_CANCELED:
                return "user canceled";

            case D_BAD_CERTIFICATE:
                return "bad certificate";

            case D_CERTIFICATE_UNKNOWN:
                return "certificate unknown";

            case D_CERTIFICATE_EXPIRED:
                return "certificate expired";

            case D_CERTIFICATE_REVOKED:
                return "certificate revoked";

            case D_DECODE_ERROR:
                return "decode error";

            case D_DECRYPT_ERROR:
                return "decrypt error";

            case D_UNSUPPORTED_CERTIFICATE:
                return "unsupported certificate";

            case D_ILLEGAL_PARAMETER:
                return "illegal parameter";

            case D_UNKNOWN_CA:
                return "unknown ca";

            case D_ACCESS_DENIED:
                return "access denied";

            case D_EXPORT_RESTRICTION:
                return "export restriction";
        }
        return "" + description;
    }

    /**
    @return String representation of the level
    */
    public String getLevelString() {
        // A level other than the two constants is printed as a number, so 3 gives "3".
        switch (level) {
            case L_WARNING:
                return "warning";

            case L_FATAL:
                return "fatal error";
        }
        return "" + level;
    }

    /**
    @return a descriptive String of the alert.
    @see #getDescriptionString
    @see #getLevelString
    */
    public String toString() {
        // For example, new Alert(L_FATAL, D_HANDSHAKE_FAILURE) prints "fatal error: handshake
        // failure".
        return getLevelString() + ": " + getDescriptionString();
    }
}
