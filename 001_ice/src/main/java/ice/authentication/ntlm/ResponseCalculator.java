/*
 * Computes the LM, NTLM, NTLM2 session, LMv2 and NTLMv2 responses of a Type 3 message from the
 * password, the challenges and, for the v2 forms, the user and domain. NtlmAuthenticationHandler
 * picks which ones to call from the LM compatibility level and the negotiated flags.
 */
package ice.authentication.ntlm;

/**
 * Computes the responses of an NTLM Type 3 message.
 *
 * @see ice.authentication.ntlm.jdk14.ResponseCalculator
 */
public interface ResponseCalculator {

    /**
     * 8 random bytes.
     */
    public byte[] generateClientChallenge();

    public byte[] calculateLmResponse(String password, byte[] challenge);

    public byte[] calculateNtlmResponse(String password, byte[] challenge);

    /**
     * Takes the server challenge first and the password last, unlike the other methods.
     */
    public byte[] calculateNtlm2SessionResponse(byte[] serverChallenge, byte[] clientChallenge,
                                                String password);

    public byte[] calculateLmV2Response(String password, String user, String domain,
                                        byte[] clientChallenge, byte[] serverChallenge);

    public byte[] calculateNtlmV2Response(String password, String user, String domain,
                                          byte[] clientChallenge, byte[] targetInfo,
                                          byte[] serverChallenge);
}
