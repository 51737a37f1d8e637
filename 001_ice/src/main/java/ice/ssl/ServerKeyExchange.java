/*
 * Reads the body after the 4-byte header and builds the exchange key: an RSA key from modulus and
 * exponent when keyExchange is 1, otherwise a Diffie-Hellman key from p, g and y. When the session
 * already holds a server public key from the certificate, the signature after the parameters is
 * checked against it, covering client random, server random and the parameter bytes. Only after
 * that check is the session's key replaced. CertificateRequest or ServerHelloDone may come next.
 */
package ice.ssl;

import cryptix.provider.rsa.CryptixRSAPublicKeyPatch;
import cryptix.provider.rsa.RawRSAPublicKey;

import ice.crypto.DHParameterSpec;
import ice.crypto.DHPublicKey;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

/**
 * The ServerKeyExchange message: a temporary RSA key (export suites with a long server key) or
 * the server's Diffie-Hellman parameters and value. It becomes the key the client encrypts to or
 * agrees with. A signed message is checked against the server certificate's key.
 */
final class ServerKeyExchange extends ServerHandshake {

    private static final int[] NEXT_STATES = {13, 14};

    ServerKeyExchange(SSLSocket socket, SessionState ss, ConnectionState cs, HandshakeState hs)
            throws IOException {
        super(socket, ss, cs, hs);
        int start = hs.offset;
        // A one-element array, so that readNumber can move the shared read position forward.
        int[] pos = {start};
        PublicKey key;
        if (hs.keyExchange == 1) {
            BigInteger modulus = readNumber(hs.data, pos);
            BigInteger exponent = readNumber(hs.data, pos);
            key = new CryptixRSAPublicKeyPatch(new RawRSAPublicKey(modulus, exponent));
        } else {
            BigInteger p = readNumber(hs.data, pos);
            BigInteger g = readNumber(hs.data, pos);
            BigInteger y = readNumber(hs.data, pos);
            key = new DHPublicKey(y, new DHParameterSpec(p, g));
        }
        int paramsEnd = pos[0];
        // length counts the 4-byte header, so a length of 140 gives a body of 136 bytes, ending at
        // start + 136.
        int end = start + length - 4;
        PublicKey signer = ss.serverPublicKey;
        // A signing key means at least the 2-byte signature length must follow the parameters.
        if (signer != null && paramsEnd + 2 > end) {
            throw new IOException("Missing signature on the server key exchange");
        }
        if (signer != null && "RSA".equals(signer.getAlgorithm())) {
            int sigLen = Util.byteArrayToInt(hs.data, paramsEnd, 2);
            byte[] params = new byte[paramsEnd - start];
            System.arraycopy(hs.data, start, params, 0, params.length);
            // 36 bytes: the 16-byte MD5 hash, then the 20-byte SHA-1 hash, each over randoms +
            // params.
            byte[] expected = new byte[36];
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                MessageDigest sha = MessageDigest.getInstance("SHA");
                byte[] randoms = Util.concat(cs.clientRandom, cs.serverRandom);
                md5.update(randoms);
                System.arraycopy(md5.digest(params), 0, expected, 0, 16);
                sha.update(randoms);
                System.arraycopy(sha.digest(params), 0, expected, 16, 20);
                javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(javax.crypto.Cipher.DECRYPT_MODE, signer);
                // Decrypting with the public key undoes the server's block-type-1 private-key
                // operation and yields the signed hashes.
                byte[] signed = rsa.doFinal(hs.data, paramsEnd + 2, sigLen);
                if (!Arrays.equals(expected, signed)) {
                    throw new IOException("Bad signature on the server key exchange");
                }
            } catch (GeneralSecurityException e) {
                throw new IOException("Bad signature on the server key exchange: " + e.getMessage());
            }
        } else if (signer != null) {
            int sigLen = Util.byteArrayToInt(hs.data, paramsEnd, 2);
            try {
                Signature dsa = Signature.getInstance("SHA1withDSA");
                dsa.initVerify(signer);
                dsa.update(Util.concat(cs.clientRandom, cs.serverRandom));
                dsa.update(hs.data, start, paramsEnd - start);
                if (!dsa.verify(hs.data, paramsEnd + 2, sigLen)) {
                    throw new IOException("Bad signature on the server key exchange");
                }
            } catch (GeneralSecurityException e) {
                throw new IOException("Bad signature on the server key exchange: " + e.getMessage());
            }
        }
        // Set last, because both checks above need the certificate key in this field; from here on
        // it holds the key the client encrypts to or agrees with.
        ss.serverPublicKey = key;
        hs.next = NEXT_STATES;
        // Any bytes left after the signature, up to the message end, are skipped.
        hs.offset = end;
    }

    /**
     * Reads a 2-byte length, then that many bytes as an unsigned big-endian number. For example,
     * 00 03 followed by three bytes moves pos on by 5.
     */
    private static BigInteger readNumber(byte[] data, int[] pos) {
        int len = Util.byteArrayToInt(data, pos[0], 2);
        byte[] b = new byte[len];
        System.arraycopy(data, pos[0] + 2, b, 0, len);
        pos[0] += 2 + len;
        return new BigInteger(1, b);
    }
}
