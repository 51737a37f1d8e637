/*
 * Parses a server's certificate request body from hs.data, starting at hs.offset: a list of
 * certificate type codes with a one-byte length, then a block of distinguished names with a
 * two-byte length, which is parsed into hs.acceptedIssuers. It marks the handshake as asked for a
 * certificate. It then asks the socket's certificate manager, and if that gives no certificate,
 * the class-wide callback, to pick a chain for those issuers. The first chain entry becomes the
 * client certificate, and the callback that chose it is kept so its private key can be fetched
 * later. Last, it sets the next allowed states and moves the shared offset past the message.
 */
package ice.ssl;

import ice.cert.CertificateParsingException;
import ice.cert.X500Name;
import ice.cert.X509Certificate;
import ice.debug.Debug;

import java.util.Hashtable;

final class CertificateRequest extends ServerHandshake {

    private static Hashtable table = new Hashtable();

    // Server hello done
    private static final int[] NEXT_STATES = {14};

    // =======================================================================
    // The message consists of lists
    //   ClientCertificateType certificate_types<1..2 ^ 8 - 1>;
    //   DistinguishedName certificate_authorities<0..2 ^ 16 - 1>;
    // =======================================================================

    static final int RSA_SIGN = 1;

    static final int DSS_SIGN = 2;

    static final int RSA_FIXED_DH = 3;

    static final int DSS_FIXED_DH = 4;

    static final int RSA_EPHEMERAL_DH = 5;

    static final int DSS_EPHEMERAL_DH = 6;

    CertificateRequest(
        SSLSocket socket,
        SessionState sesState,
        ConnectionState conState,
        HandshakeState hs) {

        super(socket, sesState, conState, hs);

        hs.askedCert = true;

        int ofs = hs.offset;
        int cert_types_len = hs.data[ofs++] & 0xFF;

        byte[] cert_types_raw = new byte[cert_types_len];

        System.arraycopy(hs.data, ofs, cert_types_raw, 0, cert_types_len);
        ofs += cert_types_len;

        // Big-endian two-byte length, e.g. bytes 0x01 0x02 give 258.
        int issuers_len = ((hs.data[ofs++] & 0xFF) << 8) + (hs.data[ofs++] & 0xFF);

        byte[] issuers_raw = new byte[issuers_len];

        System.arraycopy(hs.data, ofs, issuers_raw, 0, issuers_len);
        ofs += issuers_len;

        // If parsing fails, the exception is only logged and hs.acceptedIssuers keeps its earlier
        // value.
        try {
            hs.acceptedIssuers = X500Name.parseNames(issuers_raw);
        } catch (CertificateParsingException ce) {
            if (Debug.ex) {
               Debug.ex(ce);
            }
        }

        X509Certificate chain[] = null;

        if (socket.getCertificateManager() != null) {
            hs.clientCertificateChain = socket.getCertificateManager().selectName(hs.acceptedIssuers);
            if (hs.clientCertificateChain != null) {
                hs.clientCertificate = hs.clientCertificateChain[0];
                hs.clientCertificateCallback = socket.getCertificateManager();
            }
        }

        // The global callback is asked only when the manager gave no certificate, so a manager's
        // choice wins.
        if (hs.clientCertificate == null && SSLSocket.getCertificateCallback() != null) {
            hs.clientCertificateChain = SSLSocket.getCertificateCallback().selectName(hs.acceptedIssuers);
            if (hs.clientCertificateChain != null) {
                hs.clientCertificate = hs.clientCertificateChain[0];
                hs.clientCertificateCallback = SSLSocket.getCertificateCallback();
            }
        }
        hs.next = NEXT_STATES;
        // Moves the shared offset by length minus four, counting length as four bytes larger than
        // the body.
        hs.offset += length - 4;
    }

}
