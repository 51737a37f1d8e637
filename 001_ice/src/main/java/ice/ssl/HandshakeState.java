package ice.ssl;

import ice.cert.X500Name;
import ice.cert.X509Certificate;

import java.io.ByteArrayOutputStream;

/**
 * The state of a handshake in progress: the received handshake bytes and the read position, the
 * message types expected next, all handshake messages so far (for the Finished hashes), and what
 * was learnt about key exchange and certificates.
 */
final class HandshakeState {

    byte[] data = new byte[0];
    int offset;
    /** Handshake types that may come next; empty when the server is done, -1 when finished. */
    int[] next = new int[0];
    ByteArrayOutputStream messages = new ByteArrayOutputStream();

    /**
     * Key exchange: 1 RSA; 2 DH_DSS_EXPORT, 3 DH_DSS, 4 DH_RSA_EXPORT, 5 DH_RSA; 6 DHE_DSS_EXPORT,
     * 7 DHE_DSS, 8 DHE_RSA_EXPORT, 9 DHE_RSA; 0 none.
     */
    int keyExchange;

    boolean askedCert;
    X500Name[] acceptedIssuers;
    X509Certificate clientCertificate;
    X509Certificate[] clientCertificateChain;
    CertificateCallback clientCertificateCallback;
    X509Certificate[] serverCerts;
    CertificateEvent certEvent;
}
