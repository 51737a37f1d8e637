/*
 * Builds the client's certificate verify handshake message, type 15, from the state gathered
 * earlier in the handshake. toByteArray hashes the accumulated handshake messages. Under SSL 3.0
 * it makes two passes over the messages, the master secret and the pads; otherwise it hashes only
 * the messages. For RSA signing it joins the MD5 and SHA results and encrypts them with the
 * private key from the callback recorded when the certificate request was parsed. The body is a
 * two-byte length followed by that signature, and the header from the superclass is placed before
 * it.
 */
package ice.ssl;

import ice.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class CertificateVerify extends ClientHandshake {

    private HandshakeState handshakeState;

    // =======================================================================
    // About signature computation:
    //
    // SSL 3.0:
    //   hash = H(master_secret + pad2 + H(handshake_messages + master_secret + pad1))
    // otherwise:
    //   hash = H(handshake_messages)
    //
    // The MD5 and SHA hashes are encrypted with the client private key.
    // =======================================================================


    CertificateVerify(
        SessionState sesState,
        ConnectionState conState,
        HandshakeState hs) {

        super(15, sesState, conState);

        // Stays zero until toByteArray works out the body size.
        super.length = 0;

        handshakeState = hs;
    }

    byte[] toByteArray() {
        byte[] retval = new byte[0];

        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // Only an RSA_SIGN key exchange produces a signed body; in every other case the body
            // is empty.
            boolean sign = handshakeState.keyExchange == CertificateRequest.RSA_SIGN;
            MessageDigest digest_md5 = null;
            MessageDigest digest_sha = null;

            try {
                digest_md5 = MessageDigest.getInstance("MD5");
                digest_sha = MessageDigest.getInstance("SHA");
            } catch (NoSuchAlgorithmException nsae) {
                // Names MD5 when the MD5 lookup itself failed, otherwise SHA.
                throw new SecurityException(
                    "Algorithm not found : " +
                        (digest_md5 == null ? "MD5" : "SHA") + " digest");
            }
            // SSL 3.0
            if (sesState.nowProto == SSLSocket.SSL_3_0) {

                MessageDigest[] digests = new MessageDigest[2];

                digests[0] = digest_md5;
                digests[1] = digest_sha;

                // Two passes run MD5 then SHA for RSA; in every other case only MD5 is computed.
                int to = sign ? 2 : 1;

                for (int i = 0; i < to; i++) {
                    digests[i].update(handshakeState.messages.toByteArray());
                    digests[i].update(sesState.masterSecret);
                    // The SSL 3.0 pads are 48 bytes for MD5 and 40 bytes for SHA.
                    digests[i].update(Util.pad1, 0, i == 0 ? 48 : 40);
                    byte digestValue[] = digests[i].digest();

                    digests[i].reset();
                    // Outer pass over the master secret, pad2 and the inner hash just computed.
                    digests[i].update(sesState.masterSecret);
                    digests[i].update(Util.pad2, 0, i == 0 ? 48 : 40);
                    digests[i].update(digestValue);
                    // For RSA, out ends up holding 16 MD5 bytes followed by 20 SHA bytes, 36 in
                    // all.
                    out.write(digests[i].digest());
                }

            } else { // TLS1_VERSION

                if (sign) {
                    digest_md5.reset();
                    digest_md5.update(handshakeState.messages.toByteArray());
                    out.write(digest_md5.digest());
                }
                digest_sha.reset();
                digest_sha.update(handshakeState.messages.toByteArray());

                out.write(digest_sha.digest());
            }
            // This writes the body
            if (sign) {
                // With the private key of outgoing certificate
                // crypt the contents of md5_digest and sha
                byte[] digest = out.toByteArray();

                // The private key comes from the callback that chose the certificate while the
                // certificate request was parsed.
                byte[] decryptedData = Util.encryptRSAPKCS1(digest,
                    handshakeState.clientCertificateCallback.supplyPrivateKey(handshakeState.clientCertificate));

                // Two-byte length prefix, e.g. a 128-byte signature is written as 0x00 0x80.
                bo.write(Util.toByteArray(decryptedData.length, 2));
                bo.write(decryptedData);

            } else if (Debug.trace) {
                Debug.trace("WARNING: Certificate verify message not yet implemented for DSA");
            }
            retval = bo.toByteArray();
            bo.close();

            // Set to the body size before the superclass writes the header.
            length = retval.length;

            // This writes the header
            bout.write(super.toByteArray());
            // Write the rest
            bout.write(retval);
            // The result is the header followed by the body.
            retval = bout.toByteArray();
            bout.close();
        } catch (IOException ioe) {
        }
        return retval;
    }
}
