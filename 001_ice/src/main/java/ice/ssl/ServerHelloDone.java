package ice.ssl;

/**
 * The ServerHelloDone message: the server has sent its part, the client's messages come next.
 */
final class ServerHelloDone extends ServerHandshake {

    private static final int[] NEXT_STATES = {};

    ServerHelloDone(SSLSocket socket, SessionState ss, ConnectionState cs, HandshakeState hs) {
        super(socket, ss, cs, hs);
        hs.next = NEXT_STATES;
        hs.offset += length - 4;
    }
}
