package syteto.prxutils;

import java.io.IOException;
import java.security.SecureRandom;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

/**
 * NTLM with the LMv2 response only (NTLM protocol 3 of the proxy), sent as Negotiate tokens: the
 * Base64 negotiate message and, for the server's Base64 challenge, the Base64 authenticate
 * message. Built on jcifs.ntlmssp.
 */
public class LmV2
{
    private static final int FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_NTLM | NtlmFlags.NTLMSSP_REQUEST_TARGET
				     | NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE;

    public LmV2()
    {
    }

    public String getType1Message(String domain)
    {
	return Base64.encode(new Type1Message(FLAGS, domain, null).toByteArray());
    }

    public String getType3Message(String token, String domain, String user, String password)
	throws IOException
    {
	// The token is trimmed, so surrounding white space from the header does not break the Base64
	// decoding.
	Type2Message challenge = new Type2Message(Base64.decode(token.trim()));
	// A new random 8-byte client challenge is made for every response.
	byte[] clientChallenge = new byte[8];
	new SecureRandom().nextBytes(clientChallenge);
	byte[] lmResponse = Type3Message.getLMv2Response(challenge, domain, user, password, clientChallenge);
	// Only the LMv2 response is sent. The NTLM response is empty and the workstation name is
	// blank.
	return Base64.encode(new Type3Message(FLAGS, lmResponse, new byte[0], domain, user, "").toByteArray());
    }
}
