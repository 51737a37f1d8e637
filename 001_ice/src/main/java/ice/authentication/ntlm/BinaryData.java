package ice.authentication.ntlm;

/**
 * Data that has a binary form, such as an NTLM message or a response blob.
 */
public interface BinaryData {

    /**
     * The binary form of the data, as sent or as received.
     */
    public byte[] getBytes();
}
