package syteto.prxutils;

import java.io.IOException;
import java.security.SecureRandom;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;

/**
 * Answers an NTLM challenge (NTLM protocol 2 of the proxy): the negotiate message (type 1) and, for
 * the server's challenge (type 2), the authenticate message (type 3). The level chooses the
 * responses as the LAN Manager compatibility level does: 0 and 1 send the LM and NTLM responses,
 * 2 the NTLM response in both fields, 3 and above LMv2 and NTLMv2. Built on jcifs.ntlmssp.
 */
public class NtlmResponder
{
    /**
     * The offset between the Java time epoch and the epoch of the NTLMv2 time stamp.
     */
    private static final long MILLISECONDS_BETWEEN_1970_AND_1601 = 11644473600000L;

    private int level;
    private int flags;

    public NtlmResponder(int level, boolean useUnicode)
    {
	this.level = level;
	// Unicode or OEM strings are chosen once and used in every message.
	flags = NtlmFlags.NTLMSSP_NEGOTIATE_NTLM | NtlmFlags.NTLMSSP_REQUEST_TARGET
		| (useUnicode ? NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE : NtlmFlags.NTLMSSP_NEGOTIATE_OEM);
    }

    public byte[] getType1Message()
    {
	return new Type1Message(flags, null, null).toByteArray();
    }

    public byte[] getType3Message(byte[] type2, String domain, String user, String password, String host)
	throws IOException
    {
	Type2Message challenge = new Type2Message(type2);
	byte[] lmResponse;
	byte[] ntResponse;
	if (level < 3)
	{
	    ntResponse = Type3Message.getNTResponse(challenge, password);
	    // Level 2 also puts the NTLM response in the LM field.
	    lmResponse = (level == 2) ? ntResponse : Type3Message.getLMResponse(challenge, password);
	}
	else
	{
	    SecureRandom random = new SecureRandom();
	    byte[] clientChallenge = new byte[8];
	    random.nextBytes(clientChallenge);
	    lmResponse = Type3Message.getLMv2Response(challenge, domain, user, password, clientChallenge);
	    // LMv2 and NTLMv2 each get their own client challenge.
	    byte[] clientChallenge2 = new byte[8];
	    random.nextBytes(clientChallenge2);
	    // The NTLMv2 time stamp counts 100-nanosecond units, so milliseconds are multiplied by
	    // 10,000: 1 ms gives 10,000.
	    long nanos1601 = (System.currentTimeMillis() + MILLISECONDS_BETWEEN_1970_AND_1601) * 10000L;
	    byte[] targetInformation = challenge.getTargetInformation();
	    // A challenge without target information is given an empty block rather than null.
	    ntResponse = NtlmPasswordAuthentication.getNTLMv2Response(
		    NtlmPasswordAuthentication.nTOWFv2(domain, user, password), challenge.getChallenge(),
		    clientChallenge2, nanos1601, targetInformation == null ? new byte[0] : targetInformation);
	}
	return new Type3Message(flags, lmResponse, ntResponse, domain, user, host).toByteArray();
    }
}
