package ice.ssl;

import java.io.IOException;

/**
 * The SSL 2.0 SERVER-HELLO, read from HandshakeState.data. It says whether the session id was
 * found (a hit), else brings the server certificate and the cipher kinds, of which the first
 * known one is taken. The connection id becomes the server random.
 */
final class V2ServerHello {

    private boolean hit;

    V2ServerHello(SSLSocket socket, SessionState ss, ConnectionState cs, HandshakeState hs)
            throws IOException {
        byte[] d = hs.data;
        // The fixed part is 11 bytes. The 2-byte lengths at offsets 5, 7 and 9 give the
        // certificate, the cipher kinds and the connection id, which follow in that order.
        if (d.length < 11 || d[0] != 4) {
            throw new IOException("Expected an SSL 2.0 server hello");
        }
        hit = d[1] != 0;
        int certLen = Util.byteArrayToInt(d, 5, 2);
        int specsLen = Util.byteArrayToInt(d, 7, 2);
        int idLen = Util.byteArrayToInt(d, 9, 2);
        // This is checked before any copy, so arraycopy never reads past the data. For example, a
        // 500-byte certificate, 9 bytes of kinds and a 16-byte id need 536 bytes.
        if (11 + certLen + specsLen + idLen > d.length) {
            throw new IOException("Truncated SSL 2.0 server hello");
        }
        cs.serverRandom = new byte[idLen];
        System.arraycopy(d, 11 + certLen + specsLen, cs.serverRandom, 0, idLen);
        // A hit brings no certificate or kinds to use, so the cipher of the stored session is set
        // again.
        if (hit) {
            if (!Util.setCipherSuite(ss, hs, ss.cipherSuite)) {
                throw new IOException("Unsupported cipher kind in resumed session");
            }
            return;
        }
        byte[] cert = new byte[certLen];
        System.arraycopy(d, 11, cert, 0, certLen);
        Util.treatCert(cert, socket, ss, cs, hs);
        boolean found = false;
        // Each kind is 3 bytes, and a partial kind at the end is ignored. Kinds whose first byte
        // is 0 are skipped.
        for (int i = 0; !found && i + 3 <= specsLen; i += 3) {
            int kind = Util.byteArrayToInt(d, 11 + certLen + i, 3);
            found = kind >= 0x10000 && Util.setCipherSuite(ss, hs, kind);
        }
        if (!found) {
            throw new IOException("No common SSL 2.0 cipher with the server");
        }
        ss.sessionID = new byte[0];
    }

    boolean isHit() {
        return hit;
    }
}
