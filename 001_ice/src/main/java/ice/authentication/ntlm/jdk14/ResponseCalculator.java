/*
 * Computes NTLM responses (LM, LMv2, NTLM, NTLM2 session and NTLMv2) through the JCE, using a
 * DES/ECB/NoPadding Cipher, an HmacMD5 Mac and MD4 and MD5 digests; BouncyCastle, registered at
 * class load, supplies MD4. These four engines are static and shared by every instance, so each
 * public method holds the class lock for its whole body, and the private hash helpers run only
 * inside that lock. Each response method derives a password hash, then either DES-encrypts a block
 * under three keys cut from the hash, or HMACs the challenges with it, and traces the result when
 * debugging is on. Key and block-size failures in the DES paths are logged and produce an empty
 * array.
 */
package ice.authentication.ntlm.jdk14;

import ice.authentication.ntlm.AbstractResponseCalculator;
import ice.authentication.ntlm.NtlmUtils;
import ice.debug.Debug;
import ice.util.ByteUtil;
import ice.util.Defs;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The two-argument createDesKey(bytes, offset) and CONSTANT_ASCII_STRING are not declared here, so
 * they come from the supertypes.
 */
public class ResponseCalculator extends AbstractResponseCalculator implements
        ice.authentication.ntlm.ResponseCalculator {

    static {
        // Static initializers run in textual order, so BouncyCastle (for MD4, which the JDK lacks)
        // is registered before the getInstance lookups in the block below.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Shared static engines. If a lookup in the static block below fails, it is only logged and
     * the field stays null.
     */
    private static Cipher cipher;

    private static Mac mac;

    private static MessageDigest md4;

    private static MessageDigest md5;

    static {

        try {
            // With NoPadding, doFinal accepts only inputs whose length is a multiple of 8; a
            // 7-byte challenge throws IllegalBlockSizeException, and the caller then returns an
            // empty array.
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            Debug.ex(e);
        } catch (NoSuchPaddingException e) {
            Debug.ex(e);
        }

        try {
            // Shared by ntlmV2Hash and both v2 response methods, each of which calls init with its
            // own key before use.
            mac = Mac.getInstance("HmacMD5");
        } catch (NoSuchAlgorithmException e) {
            Debug.ex(e);
        }

        try {
            md4 = MessageDigest.getInstance("MD4");
        } catch (NoSuchAlgorithmException e) {
            Debug.ex(e);
        }

        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Debug.ex(e);
        }

    }

    public ResponseCalculator() {
        super();
    }

    /**
     * Locks on the class rather than the instance because cipher is static: without the lock,
     * another thread could re-key it between this thread's init and doFinal. Gives 24 bytes for an
     * 8-byte challenge: three 8-byte blocks.
     */
    public byte[] calculateLmResponse(String password, byte[] challenge) {
        synchronized (ResponseCalculator.class) {

        byte[] lmHash = lmHash(password);

        // Encrypt the challenge with DES (ECB mode) under three keys taken from the padded LM hash.
        byte[] desKey = ByteUtil.padOrTruncate(lmHash, 21);
        byte[] answer;
        try {
            // Each init discards the previous key; the outputs are joined in key order 0, 7, 14,
            // which fixes the response layout.
            cipher.init(Cipher.ENCRYPT_MODE, createDesKey(desKey, 0));
            byte[] answer1 = cipher.doFinal(challenge);
            cipher.init(Cipher.ENCRYPT_MODE, createDesKey(desKey, 7));
            byte[] answer2 = cipher.doFinal(challenge);
            cipher.init(Cipher.ENCRYPT_MODE, createDesKey(desKey, 14));
            byte[] answer3 = cipher.doFinal(challenge);
            answer = concatenate(concatenate(answer1, answer2), answer3);
        } catch (InvalidKeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (IllegalBlockSizeException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (BadPaddingException e) {
            Debug.ex(e);
            answer = new byte[0];
        }

        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("LM response: 0x" + ByteUtil.toHexadecimalString(answer));
        }

        return answer;
        }
    }

    /**
     * Re-keys mac with the NTLMv2 hash, MACs serverChallenge followed by clientChallenge, and
     * appends clientChallenge: 16 + 8 = 24 bytes for an 8-byte client challenge. An
     * InvalidKeyException yields an empty array.
     */
    public byte[] calculateLmV2Response(String password, String user, String domain,
            byte[] clientChallenge, byte[] serverChallenge) {
        synchronized (ResponseCalculator.class) {

        // Must come before mac.init below, because ntlmV2Hash itself initialises the shared mac
        // with the NTLM hash.
        byte[] ntlmv2Hash = ntlmV2Hash(password, user, domain);

        byte[] lmv2Response;
        try {

            mac.init(new SecretKeySpec(ntlmv2Hash, "HmacMD5"));
            lmv2Response = concatenate(mac.doFinal(concatenate(serverChallenge,
                    clientChallenge)), clientChallenge);

        } catch (InvalidKeyException e) {
            Debug.ex(e);
            lmv2Response = new byte[0];
        }

        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("LMv2 response: 0x" + ByteUtil.toHexadecimalString(lmv2Response));
        }

        return lmv2Response;
        }
    }

    /**
     * Keys three DES operations from the NTLM hash, as calculateNtlmResponse does, but encrypts
     * the 8-byte session hash of both challenges instead of a single challenge.
     */
    public byte[] calculateNtlm2SessionResponse(byte[] serverChallenge, byte[] clientChallenge,
            String password) {
        synchronized (ResponseCalculator.class) {

        // ntlm2SessionHash uses the static md5 and ntlmHash uses the static md4, which is why they
        // also run inside the lock.
        byte[] ntlm2SessionHash = ntlm2SessionHash(serverChallenge, clientChallenge);

        byte[] ntlmHash = ntlmHash(password);

        // Encrypt the session hash with DES (ECB mode) under three keys taken from the padded NTLM hash.
        byte[] desKey = ByteUtil.padOrTruncate(ntlmHash, 21);
        byte[] answer;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, createDesKey(desKey, 0));
            byte[] answer1 = cipher.doFinal(ntlm2SessionHash);
            cipher.init(Cipher.ENCRYPT_MODE, createDesKey(desKey, 7));
            byte[] answer2 = cipher.doFinal(ntlm2SessionHash);
            cipher.init(Cipher.ENCRYPT_MODE, createDesKey(desKey, 14));
            byte[] answer3 = cipher.doFinal(ntlm2SessionHash);
            answer = concatenate(concatenate(answer1, answer2), answer3);
        } catch (InvalidKeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (IllegalBlockSizeException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (BadPaddingException e) {
            Debug.ex(e);
            answer = new byte[0];
        }

        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("NTLM2 session response: 0x" + ByteUtil.toHexadecimalString(answer));
        }

        return answer;
        }
    }

    /**
     * Same scheme as the LM response, but the keys come from the MD4 NTLM hash of the
     * case-preserved password.
     */
    public byte[] calculateNtlmResponse(String password, byte[] challenge) {
        synchronized (ResponseCalculator.class) {

        byte[] ntlmHash = ntlmHash(password);

        // Encrypt the challenge with DES (ECB mode) under three keys taken from the padded NTLM hash.
        byte[] desKey = ByteUtil.padOrTruncate(ntlmHash, 21);
        byte[] answer;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, createDesKey(desKey, 0));
            byte[] answer1 = cipher.doFinal(challenge);
            cipher.init(Cipher.ENCRYPT_MODE, createDesKey(desKey, 7));
            byte[] answer2 = cipher.doFinal(challenge);
            cipher.init(Cipher.ENCRYPT_MODE, createDesKey(desKey, 14));
            byte[] answer3 = cipher.doFinal(challenge);
            answer = concatenate(concatenate(answer1, answer2), answer3);
        } catch (InvalidKeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (IllegalBlockSizeException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (BadPaddingException e) {
            Debug.ex(e);
            answer = new byte[0];
        }

        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("NTLM response: 0x" + ByteUtil.toHexadecimalString(answer));
        }

        return answer;
        }
    }

    /**
     * Returns the 16-byte MAC of the server challenge followed by the blob, then the blob itself,
     * so the length is 16 plus the blob length. Key failures here are printed with
     * printStackTrace, not Debug.ex, and do not turn the result into an empty array.
     */
    public byte[] calculateNtlmV2Response(String password, String user, String domain,
            byte[] clientChallenge, byte[] targetInfo, byte[] serverChallenge) {
        synchronized (ResponseCalculator.class) {

        byte[] ntlmv2Hash = ntlmV2Hash(password, user, domain);

        try {

            mac.init(new SecretKeySpec(ntlmv2Hash, "HmacMD5"));

        } catch (InvalidKeyException e) {
            e.printStackTrace(System.err);
        }

        // The blob bytes are taken once, so the MAC input and the appended tail are the same
        // bytes.
        Blob b = new Blob(clientChallenge, targetInfo);
        byte[] temp = b.getBytes();

        byte[] ntlmv2Response;
        ntlmv2Response = concatenate(mac.doFinal(concatenate(serverChallenge, temp)), temp);

        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("NTLMv2 response: 0x" + ByteUtil.toHexadecimalString(ntlmv2Response));
        }

        return ntlmv2Response;
        }
    }

    /**
     * Wraps the bytes unchanged as a DES SecretKeySpec; SecretKeySpec rejects only a null or empty
     * array and does no DES parity or length check.
     */
    protected Key createDesKey(byte[] bytes) {
        return new SecretKeySpec(bytes, "DES");
    }

    /**
     * Uppercases the password, encodes it in the OEM charset, or the platform default if that is
     * unsupported, and sizes it to 14 bytes. Keys at offsets 0 and 7 then each encrypt
     * CONSTANT_ASCII_STRING, and the two outputs are joined. "Secret" and "SECRET" therefore give
     * the same hash.
     */
    private byte[] lmHash(String password) {
        
        byte[] oemPassword;
        try {
            oemPassword = password.toUpperCase().getBytes(NtlmUtils.getOemEncoding());
        } catch (UnsupportedEncodingException e) {
            oemPassword = password.toUpperCase().getBytes();
        }

        byte[] desKey = ByteUtil.padOrTruncate(oemPassword, 14);

        byte[] answer;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, createDesKey(desKey, 0));
            byte[] answer1 = cipher.doFinal(CONSTANT_ASCII_STRING);

            cipher.init(Cipher.ENCRYPT_MODE, createDesKey(desKey, 7));
            byte[] answer2 = cipher.doFinal(CONSTANT_ASCII_STRING);

            answer = concatenate(answer1, answer2);
        } catch (InvalidKeyException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (IllegalBlockSizeException e) {
            Debug.ex(e);
            answer = new byte[0];
        } catch (BadPaddingException e) {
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

        // MD5 of the server challenge followed by the client challenge; the 16-byte digest is cut
        // to 8 bytes, one DES block, for the session response.
        byte[] answer = ByteUtil.padOrTruncate(md5.digest(concatenate(serverChallenge,
                clientChallenge)), 8);

        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("NTLM2 session hash: 0x" + ByteUtil.toHexadecimalString(answer));
        }

        return answer;
    }

    /**
     * The 16-byte MD4 digest of the case-preserved password in the Unicode encoding from
     * NtlmUtils, or in the platform default encoding if that charset is unsupported.
     */
    private byte[] ntlmHash(String password) {
        
        byte[] answer;
        try {
            answer = md4.digest(password.getBytes(NtlmUtils.getUnicodeEncoding()));
        } catch (UnsupportedEncodingException e) {
            answer = md4.digest(password.getBytes());
        }

        // The hash is password-equivalent, so only its length is traced.
        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("NTLM hash: " + answer.length + " bytes");
        }

        return answer;
    }

    /**
     * Keys the shared mac with the NTLM hash, then MACs the user name and domain, giving 16 bytes.
     * It leaves mac keyed with the NTLM hash, and both callers re-initialise it with this result
     * before their own MAC.
     */
    private byte[] ntlmV2Hash(String password, String user, String domain) {

        try {
            mac.init(new SecretKeySpec(ntlmHash(password), "HmacMD5"));
        } catch (InvalidKeyException e) {
            Debug.ex(e);
        }

        byte[] answer;
        try {

            // The uppercased user followed by the domain as given, MACed to 16 bytes.
            answer = mac.doFinal(concatenate(user.toUpperCase().getBytes(
                    NtlmUtils.getUnicodeEncoding()), domain.getBytes(
                    NtlmUtils.getUnicodeEncoding())));

        } catch (UnsupportedEncodingException e) {

            // Platform-default charset fallback, with the same byte layout: the user name, then
            // the domain.
            answer = mac.doFinal(concatenate((user.toUpperCase()).getBytes(), domain
                    .getBytes()));

        }

        // The hash is password-equivalent, so only its length is traced.
        if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false)
                || Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
            Debug.trace("NTLMv2 hash: " + answer.length + " bytes");
        }

        return answer;
    }

}
