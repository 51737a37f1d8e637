/*
 * Checks ResponseCalculator's LM, NTLM, NTLM2 session, LMv2 and NTLMv2 responses against fixed
 * expected bytes for one user, domain, password and pair of challenges. The NTLMv2 response
 * carries the current time, so instead of a fixed value its proof is recomputed here with HMAC-MD5
 * from the known v2 hash and the blob the calculator produced. The hex, hmacMd5 and concat helpers
 * and the constants are package-visible because the other NTLM tests import them statically.
 */
package ice.authentication.ntlm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ice.authentication.ntlm.jdk14.ResponseCalculator;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The test vectors of MS-NLMP section 4.2: user "User", domain "Domain", password "Password".
 */
public class ResponseCalculatorTest {

    static final byte[] SERVER_CHALLENGE = hex("0123456789abcdef");

    static final byte[] CLIENT_CHALLENGE = hex("aaaaaaaaaaaaaaaa");

    /** NTOWFv2("Password", "User", "Domain") */
    static final byte[] NTLMV2_HASH = hex("0c868a403bfd7a93a3001ef22ef02e3f");

    private final ResponseCalculator calculator = new ResponseCalculator();

    /**
     * Turns each pair of hex digits into one byte; a trailing odd digit is dropped since length /
     * 2 rounds down, so "0a1" gives one byte 0x0a.
     */
    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static byte[] hmacMd5(byte[] key, byte[] data) throws Exception {
        // A fresh Mac on each call, so the helper keeps no state between uses.
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads a with zeros up to the joined length, and b then overwrites that zero tail.
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test
    public void lmAndNtlmResponses() {
        assertArrayEquals(hex("98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13"),
                          calculator.calculateLmResponse("Password", SERVER_CHALLENGE));
        assertArrayEquals(hex("67c43011f30298a2ad35ece64f16331c44bdbed927841f94"),
                          calculator.calculateNtlmResponse("Password", SERVER_CHALLENGE));
    }

    @Test
    public void ntlm2SessionResponse() {
        assertArrayEquals(hex("7537f803ae367128ca458204bde7caf81e97ed2683267232"),
                          calculator.calculateNtlm2SessionResponse(SERVER_CHALLENGE, CLIENT_CHALLENGE, "Password"));
    }

    @Test
    public void lmV2Response() {
        assertArrayEquals(hex("86c35097ac9cec102554764a57cccc19aaaaaaaaaaaaaaaa"),
                          calculator.calculateLmV2Response("Password", "User", "Domain",
                                                           CLIENT_CHALLENGE, SERVER_CHALLENGE));
    }

    /** The blob holds the current time, so the proof is checked against the blob sent. */
    @Test
    public void ntlmV2ResponseProvesTheBlob() throws Exception {
        byte[] targetInfo = hex("02000c0044006f006d00610069006e0001000c0053006500720076006500720000000000");

        byte[] response = calculator.calculateNtlmV2Response("Password", "User", "Domain",
                                                             CLIENT_CHALLENGE, targetInfo, SERVER_CHALLENGE);

        // The first 16 bytes are the proof; the rest is the blob that it covers.
        byte[] blob = Arrays.copyOfRange(response, 16, response.length);
        assertArrayEquals(hmacMd5(NTLMV2_HASH, concat(SERVER_CHALLENGE, blob)),
                          Arrays.copyOfRange(response, 0, 16));
        // Inside the blob the client challenge sits at offset 16, after the header and the 8-byte
        // timestamp.
        assertArrayEquals(CLIENT_CHALLENGE, Arrays.copyOfRange(blob, 16, 24));
        // The blob is a 28-byte fixed part, then the target information, then 4 more bytes.
        assertEquals(blob.length - targetInfo.length - 4, 28);
    }

    /** The blob's timestamp counts 100 ns ticks since 1601, little-endian. */
    @Test
    public void ntlmV2BlobHoldsTheCurrentTime() {
        byte[] response = calculator.calculateNtlmV2Response("Password", "User", "Domain",
                                                             CLIENT_CHALLENGE, new byte[0], SERVER_CHALLENGE);
        long ticks = 0;
        // Bytes 24 to 31 are the timestamp (blob offset 8); reading from the last byte back
        // assembles it as little-endian.
        for (int i = 31; i >= 24; i--) {
            ticks = ticks << 8 | (response[i] & 0xff);
        }
        // Dividing by 10000 gives milliseconds; the subtraction moves the origin from 1601 to that
        // of currentTimeMillis.
        long millis = ticks / 10000L - 11644473600000L;
        // A minute of slack allows for a slow run, and the message shows the decoded time if it
        // fails.
        assertTrue(String.valueOf(millis), Math.abs(System.currentTimeMillis() - millis) < 60000L);
    }
}
