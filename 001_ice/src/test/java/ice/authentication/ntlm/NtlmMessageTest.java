/*
 * Checks the NTLM message classes against a published challenge sample and by round trips: a
 * message built in code, turned into bytes and parsed again must equal the original. A cut-off
 * sample must be rejected. TYPE2 is also the challenge that NtlmHttpTest's server sends.
 */
package ice.authentication.ntlm;

import static ice.authentication.ntlm.ResponseCalculatorTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

public class NtlmMessageTest {

    /** The CHALLENGE_MESSAGE of MS-NLMP section 4.2.4.3. */
    static final byte[] TYPE2 = hex("4e544c4d53535000020000000c000c003800000033828ae20123456789abcdef"
        + "00000000000000002400240044000000060070170000000f53006500720076006500720002000c0044006f00"
        + "6d00610069006e0001000c0053006500720076006500720000000000");

    @Test
    public void parsedChallengeGivesFlagsChallengeAndTargetInformation() throws Exception {
        ChallengeMessage message = ChallengeMessage.parse(TYPE2, false);

        assertEquals(0xe28a8233, message.getFlags());
        assertEquals("Server", message.getTargetName());
        assertArrayEquals(hex("0123456789abcdef"), message.getChallenge());
        TargetInformation targetInformation = message.getTargetInformation();
        assertEquals(2, targetInformation.size());
        // The target information must keep the exact bytes it was parsed from, not a re-encoding
        // of its entries.
        assertArrayEquals(Arrays.copyOfRange(TYPE2, 0x44, 0x44 + 0x24), targetInformation.getBytes());

        // Rebuilt from the parsed parts; parsing its own bytes must give an equal message, so
        // getBytes and parse agree.
        ChallengeMessage rebuilt = new ChallengeMessage("Server", message.getFlags(),
            message.getChallenge(), null, targetInformation);
        assertEquals(rebuilt, ChallengeMessage.parse(rebuilt.getBytes(), false));
    }

    @Test
    public void negotiationAndAuthenticationMessagesSurviveGetBytesAndParse() throws Exception {
        NegotiationMessage negotiation = new NegotiationMessage(0xa0088207, "DOMAIN", "WS");
        assertEquals(negotiation, NegotiationMessage.parse(negotiation.getBytes(), false));

        AuthenticationMessage authentication = new AuthenticationMessage(
            hex("98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13"),
            hex("67c43011f30298a2ad35ece64f16331c44bdbed927841f94"),
            "Domain", "User", "COMPUTER", hex("00112233445566778899aabbccddeeff"), 0xa2088201);
        // The authentication message is parsed with a connection context, as the HTTP test's
        // server does.
        assertEquals(authentication, AuthenticationMessage.parse(authentication.getBytes(), false,
            new NtlmAuthentication(new URL("http://127.0.0.1/"))));
    }

    @Test
    public void truncatedChallengeIsInvalid() {
        try {
            // Keeping only the first 60 bytes leaves the message shorter than its header
            // describes, so parse must throw.
            ChallengeMessage.parse(Arrays.copyOf(TYPE2, 60), false);
            fail("a cut-off Type 2 must not parse");
        }
        catch (InvalidNtlmMessageException expected) {
        }
    }
}
