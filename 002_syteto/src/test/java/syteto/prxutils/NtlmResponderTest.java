/*
 * Checks the NTLM messages built by NtlmResponder and LmV2 the way a server would, by parsing them
 * with jcifs and recomputing the responses from the password and a fixed challenge. challenge()
 * builds a type-2 message that carries CHALLENGE. Level 3 must answer with LMv2 and NTLMv2, which
 * assertV2Response verifies by recomputing the HMAC proof. Levels 1 and 2 must answer with the v1
 * responses that jcifs computes.
 */
package syteto.prxutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.util.Base64;

import org.junit.Test;

/**
 * The NTLM answers of the recording proxy (protocols 2 and 3), checked the way a server checks
 * them: the responses are recomputed from the password and the server's challenge.
 */
public class NtlmResponderTest {

	/**
	 * A fixed server challenge, used both in the type-2 message and when recomputing the
	 * responses.
	 */
	static final byte[] CHALLENGE = { 11, 22, 33, 44, 55, 66, 77, 88 };

	static Type2Message challenge() {
		Type2Message type2 = new Type2Message(NtlmFlags.NTLMSSP_NEGOTIATE_NTLM | NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE, CHALLENGE, "DOM");
		type2.setTargetInformation(new byte[] { 2, 0, 6, 0, 'D', 0, 'O', 0, 'M', 0, 0, 0, 0, 0 });
		return type2;
	}

	/**
	 * HMAC-MD5 with the given key over a, then b.
	 */
	static byte[] hmac(byte[] key, byte[] a, byte[] b) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		mac.update(a);
		return mac.doFinal(b);
	}

	/** An LMv2 or NTLMv2 response: HMAC-MD5 of the server challenge and the client part, then the client part. */
	static void assertV2Response(byte[] response, String domain, String user, String password) throws Exception {
		// The first 16 bytes are the proof and the rest is the client part. For LMv2 that is 24
		// bytes in all, 16 plus an 8-byte client challenge.
		byte[] clientPart = Arrays.copyOfRange(response, 16, response.length);
		// The key is the NTLMv2 one-way hash of domain, user and password.
		byte[] proof = hmac(NtlmPasswordAuthentication.nTOWFv2(domain, user, password), CHALLENGE, clientPart);
		assertArrayEquals(proof, Arrays.copyOfRange(response, 0, 16));
	}

	@Test
	public void level3AnswersWithLmV2AndNtlmV2() throws Exception {
		NtlmResponder responder = new NtlmResponder(3, true);
		Type1Message type1 = new Type1Message(responder.getType1Message());
		// The type-1 message must ask for Unicode.
		assertTrue((type1.getFlags() & NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE) != 0);

		Type3Message type3 = new Type3Message(responder.getType3Message(challenge().toByteArray(), "DOM", "tester", "secret", "ws1"));
		assertEquals("tester", type3.getUser());
		assertEquals("DOM", type3.getDomain());
		assertEquals("ws1", type3.getWorkstation());
		assertEquals(24, type3.getLMResponse().length);
		assertV2Response(type3.getLMResponse(), "DOM", "tester", "secret");
		// The NTLMv2 response carries a client blob after the 16-byte proof, so it is longer than
		// the 24-byte v1 form.
		assertTrue(type3.getNTResponse().length > 24);
		assertV2Response(type3.getNTResponse(), "DOM", "tester", "secret");
	}

	@Test
	public void levelsBelow3AnswerWithNtlmV1() throws Exception {
		// The expected v1 NT response is computed directly from the password and the challenge.
		byte[] ntlm = NtlmPasswordAuthentication.getNTLMResponse("secret", CHALLENGE);
		Type3Message level1 = new Type3Message(new NtlmResponder(1, false).getType3Message(challenge().toByteArray(), "DOM", "tester", "secret", "ws1"));
		assertArrayEquals(ntlm, level1.getNTResponse());
		// Level 1 sends the LM response in the LM field. Level 2 sends the NTLM response in both
		// fields.
		assertArrayEquals(NtlmPasswordAuthentication.getPreNTLMResponse("secret", CHALLENGE), level1.getLMResponse());
		Type3Message level2 = new Type3Message(new NtlmResponder(2, true).getType3Message(challenge().toByteArray(), "DOM", "tester", "secret", "ws1"));
		assertArrayEquals(ntlm, level2.getLMResponse());
		assertArrayEquals(ntlm, level2.getNTResponse());
	}

	@Test
	public void lmV2TokensCarryTheDomainAndAnLmV2Response() throws Exception {
		// LmV2 works on Base64 strings: the type-1 message carries the supplied domain, and the
		// type-3 message is built from a Base64 challenge.
		LmV2 lmV2 = new LmV2();
		Type1Message type1 = new Type1Message(Base64.decode(lmV2.getType1Message("DOM")));
		assertEquals("DOM", type1.getSuppliedDomain());

		Type3Message type3 = new Type3Message(Base64.decode(lmV2.getType3Message(Base64.encode(challenge().toByteArray()), "DOM", "tester", "secret")));
		assertEquals("tester", type3.getUser());
		assertV2Response(type3.getLMResponse(), "DOM", "tester", "secret");
	}
}
