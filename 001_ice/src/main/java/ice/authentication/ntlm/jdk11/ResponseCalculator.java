/*
 * Computes NTLM challenge responses (LM, LMv2, NTLM, NTLM2 session and NTLMv2) with cryptix DES,
 * HMAC-MD5, MD4 and MD5 objects. Each public method first derives a password hash through a
 * private helper (lmHash, ntlmHash or ntlmV2Hash, the last built on ntlmHash). It then either
 * DES-encrypts an 8-byte block under three keys cut from that hash, or HMACs the challenges with
 * it. The helpers and their callers re-key the same per-instance cipher and MAC objects in turn,
 * so the public methods are synchronized and the helpers are called only from inside them. A
 * failed DES key setup is logged and yields an empty array, not an exception.
 */
package ice.authentication.ntlm.jdk11;

import cryptix.provider.cipher.DES;
import cryptix.provider.key.RawSecretKey;
import cryptix.provider.mac.HMAC;
import cryptix.provider.mac.HMAC_MD5;
import cryptix.provider.md.MD4;
import cryptix.provider.md.MD5;

import ice.authentication.ntlm.AbstractResponseCalculator;
import ice.authentication.ntlm.NtlmUtils;
import ice.debug.Debug;
import ice.util.ByteUtil;
import ice.util.Defs;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.MessageDigest;

import xjava.security.WeakKeyException;

/**
 * The two-argument createDesKey(bytes, offset) and CONSTANT_ASCII_STRING are not declared here, so
 * they come from the supertypes.
 */
public class ResponseCalculator extends AbstractResponseCalculator implements
        ice.authentication.ntlm.ResponseCalculator {

    /**
     * These DES, HMAC-MD5, MD4 and MD5 objects belong to each instance and are used only inside
     * its synchronized methods. Each method re-keys them immediately before use, so no key
     * carries over from an earlier call.
     */
    private DES des = new DES();

    /**
     * Used twice for each v2 response: ntlmV2Hash keys it with the NTLM hash, then the caller
     * re-keys it with the resulting NTLMv2 hash.
     */
    private HMAC_MD5 hmacMd5 = new HMAC_MD5();

    private MD4 md4 = new MD4();

    private MD5 md5 = new MD5();

    /**
     * DES-encrypts the challenge three times, under keys at offsets 0, 7 and 14 of the LM hash
     * sized to 21 bytes, and concatenates the three outputs. With an 8-byte challenge, each output
     * is one 8-byte DES block, so the response is 24 bytes. If any key step throws, the whole
     * response is an empty array rather than a partial one.
     */
    public synchronized byte[] calculateLmResponse(String password, byte[] challenge) {

        byte[] lmHash = lmHash(password);

        // The 16-byte LM hash is brought to 21 bytes so that all three key offsets, 0, 7 and 14,
        // fall inside it.
        byte[] desKey = ByteUtil.padOrTruncate(lmHash, 21);
        byte[] answer;
        try {
            // initEncrypt replaces the previous key before each crypt; the join order answer1,
            // answer2, answer3 fixes the byte layout of the response.
            des.initEncrypt(createDesKey(desKey, 0));
            byte[] answer1 = des.crypt(challenge);
            des.initEncrypt(createDesKey(desKey, 7));
            byte[] answer2 = des.crypt(challenge);
            des.initEncrypt(createDesKey(desKey, 14));
            byte[] answer3 = des.crypt(challenge);
            answer = concatenate(concatenate(answer1, answer2), answer3);
        } catch (InvalidKeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (WeakKeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (KeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        }

        // Tracing is on when either the NTLM-specific or the general authentication debug property
        // is true; responses are printed in hex, while hashes only have their length printed.
        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("LM response: 0x" + ByteUtil.toHexadecimalString(answer));
        }

        return answer;
    }

    /**
     * MACs serverChallenge followed by clientChallenge under the NTLMv2 hash, then appends
     * clientChallenge. Example: an 8-byte client challenge gives 16 MAC bytes plus 8, so the
     * response is 24 bytes.
     */
    public synchronized byte[] calculateLmV2Response(String password, String user, String domain,
            byte[] clientChallenge, byte[] serverChallenge) {

        // ntlmV2Hash itself keys hmacMd5 with the NTLM hash, so it must finish before the next
        // statement replaces that key with the NTLMv2 hash.
        byte[] ntlmv2Hash = ntlmV2Hash(password, user, domain);

        ((HMAC) hmacMd5).setParameter("key", ntlmv2Hash);

        byte[] lmv2Response = concatenate(((MessageDigest) hmacMd5).digest(concatenate(
                serverChallenge, clientChallenge)), clientChallenge);

        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("LMv2 response: 0x" + ByteUtil.toHexadecimalString(lmv2Response));
        }

        return lmv2Response;
    }

    /**
     * Uses the same three-key DES scheme as calculateNtlmResponse, but the encrypted block is the
     * 8-byte session hash of both challenges, not the raw server challenge. Its parameter order,
     * server challenge first and password last, differs from the other methods.
     */
    public synchronized byte[] calculateNtlm2SessionResponse(byte[] serverChallenge, byte[] clientChallenge,
            String password) {

        byte[] ntlm2SessionHash = ntlm2SessionHash(serverChallenge, clientChallenge);

        byte[] ntlmHash = ntlmHash(password);

        // The 16-byte MD4 hash is sized to 21 bytes, so that keys at offsets 0, 7 and 14 all fit.
        byte[] desKey = ByteUtil.padOrTruncate(ntlmHash, 21);
        byte[] answer;
        try {
            des.initEncrypt(createDesKey(desKey, 0));
            byte[] answer1 = des.crypt(ntlm2SessionHash);
            des.initEncrypt(createDesKey(desKey, 7));
            byte[] answer2 = des.crypt(ntlm2SessionHash);
            des.initEncrypt(createDesKey(desKey, 14));
            byte[] answer3 = des.crypt(ntlm2SessionHash);
            answer = concatenate(concatenate(answer1, answer2), answer3);
        } catch (InvalidKeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (WeakKeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (KeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        }

        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("NTLM2 session response: 0x" + ByteUtil.toHexadecimalString(answer));
        }

        return answer;
    }

    /**
     * Identical to the LM response, except the key material is the MD4 NTLM hash of the
     * case-preserved password. The output is three concatenated DES blocks: 24 bytes for an 8-byte
     * challenge, or empty on a key failure.
     */
    public synchronized byte[] calculateNtlmResponse(String password, byte[] challenge) {

        byte[] ntlmHash = ntlmHash(password);

        byte[] desKey = ByteUtil.padOrTruncate(ntlmHash, 21);
        byte[] answer;
        try {
            des.initEncrypt(createDesKey(desKey, 0));
            byte[] answer1 = des.crypt(challenge);
            des.initEncrypt(createDesKey(desKey, 7));
            byte[] answer2 = des.crypt(challenge);
            des.initEncrypt(createDesKey(desKey, 14));
            byte[] answer3 = des.crypt(challenge);
            answer = concatenate(concatenate(answer1, answer2), answer3);
        } catch (InvalidKeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (WeakKeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (KeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        }

        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("NTLM response: 0x" + ByteUtil.toHexadecimalString(answer));
        }

        return answer;
    }

    /**
     * MACs the server challenge followed by the blob built from clientChallenge and targetInfo,
     * and returns the 16-byte MAC followed by that same blob. The response length is therefore 16
     * plus the blob length.
     */
    public synchronized byte[] calculateNtlmV2Response(String password, String user, String domain,
            byte[] clientChallenge, byte[] targetInfo, byte[] serverChallenge) {

        // Must run before the re-key below, since ntlmV2Hash leaves hmacMd5 keyed with the NTLM
        // hash.
        byte[] ntlmv2Hash = ntlmV2Hash(password, user, domain);

        ((HMAC) hmacMd5).setParameter("key", ntlmv2Hash);

        // The blob bytes are produced once and used both inside the MAC input and as the tail of
        // the response, so the two copies are identical.
        Blob b = new Blob(clientChallenge, targetInfo);
        byte[] temp = b.getBytes();

        byte[] ntlmv2Response = concatenate(((MessageDigest) hmacMd5).digest(concatenate(
                serverChallenge, temp)), temp);

        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("NTLMv2 response: 0x" + ByteUtil.toHexadecimalString(ntlmv2Response));
        }

        return ntlmv2Response;
    }

    /**
     * Wraps the given bytes unchanged in a cryptix RawSecretKey labelled DES.
     */
    protected Key createDesKey(byte[] bytes) {
        return new RawSecretKey("DES", bytes);
    }

    /**
     * Uppercases the password, encodes it in the OEM charset, sizes it to 14 bytes and uses
     * offsets 0 and 7 as two DES keys to encrypt CONSTANT_ASCII_STRING, then joins the two
     * outputs. Because of the uppercasing, "Secret" and "SECRET" give the same LM hash.
     */
    private byte[] lmHash(String password) {

        byte[] oemPassword;
        try {
            oemPassword = password.toUpperCase().getBytes(NtlmUtils.getOemEncoding());
        } catch (UnsupportedEncodingException e) {
            // If NtlmUtils names a charset the JVM lacks, the platform default encoding is used
            // instead.
            oemPassword = password.toUpperCase().getBytes();
        }

        byte[] desKey = ByteUtil.padOrTruncate(oemPassword, 14);

        byte[] answer;
        try {
            des.initEncrypt(createDesKey(desKey, 0));
            byte[] answer1 = des.crypt(CONSTANT_ASCII_STRING);

            des.initEncrypt(createDesKey(desKey, 7));
            byte[] answer2 = des.crypt(CONSTANT_ASCII_STRING);

            answer = concatenate(answer1, answer2);
        } catch (InvalidKeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (WeakKeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (KeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        }

        // The hash is password-equivalent, so only its length is traced.
        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("LM hash: " + answer.length + " bytes");
        }

        return answer;
    }

    private byte[] ntlm2SessionHash(byte[] serverChallenge, byte[] clientChallenge) {

        // MD5 of the server challenge followed by the client challenge, with the 16-byte digest
        // cut to 8 bytes so it fills exactly one DES block.
        byte[] answer = ByteUtil.padOrTruncate(((MessageDigest) md5).digest(concatenate(
                serverChallenge, clientChallenge)), 8);

        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("NTLM2 session hash: 0x" + ByteUtil.toHexadecimalString(answer));
        }

        return answer;
    }

    /**
     * MD4 digest, always 16 bytes, of the password without case folding, in the Unicode encoding
     * from NtlmUtils, or in the platform default encoding if that charset is unsupported.
     */
    private byte[] ntlmHash(String password) {

        byte[] answer;
        try {
            answer = ((MessageDigest) md4).digest(password.getBytes(NtlmUtils.getUnicodeEncoding()));
        } catch (UnsupportedEncodingException e) {
            answer = ((MessageDigest) md4).digest(password.getBytes());
        }

        // The hash is password-equivalent, so only its length is traced.
        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("NTLM hash: " + answer.length + " bytes");
        }

        return answer;
    }

    /**
     * HMAC-MD5 keyed by the NTLM hash over the uppercased user name followed by the uppercased
     * domain, both Unicode-encoded; the result is 16 bytes. It leaves hmacMd5 keyed with the NTLM
     * hash, so every caller re-keys it before its own MAC.
     */
    private byte[] ntlmV2Hash(String password, String user, String domain) {

        ((HMAC) hmacMd5).setParameter("key", ntlmHash(password));

        byte[] answer;
        try {

            answer = ((MessageDigest) hmacMd5).digest(concatenate(user.toUpperCase().getBytes(
                    NtlmUtils.getUnicodeEncoding()), domain.toUpperCase().getBytes(
                    NtlmUtils.getUnicodeEncoding())));

        } catch (UnsupportedEncodingException e) {

            answer = ((MessageDigest) hmacMd5).digest(concatenate(
                    (user.toUpperCase()).getBytes(), domain.toUpperCase().getBytes()));

        }

        // The hash is password-equivalent, so only its length is traced.
        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("NTLMv2 hash: " + answer.length + " bytes");
        }

        return answer;
    }

}
