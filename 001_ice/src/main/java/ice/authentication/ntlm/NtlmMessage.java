package ice.authentication.ntlm;

/**
 * An NTLM SSP message. Its binary form starts with the signature "NTLMSSP\0".
 */
public interface NtlmMessage {

    /**
     * Eight bytes: seven ASCII letters and a zero byte.
     */
    public static final byte[] NTLM_SSP_SIGNATURE = {
        'N', 'T', 'L', 'M', 'S', 'S', 'P', 0
    };

    public byte[] getBytes();
}
