package ice.ssl;

import java.io.IOException;

/**
 * The SSL 3.0/TLS ServerHello: version, server random, session id, the chosen cipher suite and
 * compression. When the server takes up the session id offered, the session is resumed and the
 * Finished messages come next.
 */
final class ServerHello extends ServerHandshake {

    private static final int[] NEXT_STATES = {11, 12, 13, 14};
    private static final int[] RESUMED = {-1};

    ServerHello(SSLSocket socket, SessionState ss, ConnectionState cs, HandshakeState hs)
            throws IOException {
        super(socket, ss, cs, hs);
        int pos = hs.offset + 2;
        cs.serverRandom = new byte[32];
        System.arraycopy(hs.data, pos, cs.serverRandom, 0, 32);
        pos += 32;
        byte[] id = new byte[hs.data[pos++] & 0xFF];
        System.arraycopy(hs.data, pos, id, 0, id.length);
        pos += id.length;
        int suite = Util.byteArrayToInt(hs.data, pos, 2);
        pos += 2;
        if (hs.data[pos] != 0) {
            throw new IOException("Unsupported compression method: " + hs.data[pos]);
        }
        boolean resumed = id.length > 0 && java.util.Arrays.equals(id, ss.sessionID)
                && suite == ss.cipherSuite;
        if (!Util.setCipherSuite(ss, hs, suite)) {
            throw new IOException("Unsupported cipher suite: " + suite);
        }
        ss.sessionID = id;
        hs.next = resumed ? RESUMED : NEXT_STATES;
        hs.offset += length - 4;
    }
}
