/*
 * Builds the bytes of the handshake message of type 11 from the chain held in the handshake state.
 * Each certificate is encoded into a buffer first, because the header and list lengths must be
 * known before they are written.
 */
package ice.ssl;

import ice.cert.CertificateEncodingException;
import ice.cert.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The client's Certificate message: the client certificate chain, the client's own certificate
 * first, each certificate after its 3-byte length.
 */
final class ClientCertificate extends ClientHandshake {

    private HandshakeState handshakeState;

    ClientCertificate(SessionState sesState, ConnectionState conState, HandshakeState hs) {
        super(11, sesState, conState);
        handshakeState = hs;
    }

    byte[] toByteArray() throws IOException {
        ByteArrayOutputStream certs = new ByteArrayOutputStream();
        X509Certificate[] chain = handshakeState.clientCertificateChain;
        for (int i = 0; chain != null && i < chain.length; i++) {
            byte[] enc;
            try {
                enc = chain[i].getEncoded();
            } catch (CertificateEncodingException e) {
                throw new IOException("Cannot encode the client certificate");
            }
            certs.write(Util.toByteArray(enc.length, 3));
            certs.write(enc);
        }
        // The body is the 3-byte list length plus the list, and it must be set before
        // super.toByteArray copies length into the header. For example, one 500-byte certificate
        // gives a 503-byte list and a length of 506, while a null chain gives a length of 3.
        length = certs.size() + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(super.toByteArray());
        out.write(Util.toByteArray(certs.size(), 3));
        certs.writeTo(out);
        return out.toByteArray();
    }
}
