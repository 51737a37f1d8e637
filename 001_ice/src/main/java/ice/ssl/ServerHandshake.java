package ice.ssl;

import java.io.IOException;

/**
 * A handshake message from the server, read from HandshakeState.data at its offset. The
 * constructor takes the 4-byte header: <code>length</code> is the whole message length, header
 * included; the message goes to HandshakeState.messages and the offset moves to the body.
 * Subclasses read the body, move the offset past it and set the types that may follow.
 */
abstract class ServerHandshake {

    int type;
    int length;
    SSLSocket socket;
    SessionState sesState;
    ConnectionState conState;

    ServerHandshake(SSLSocket socket, SessionState sesState, ConnectionState conState,
                    HandshakeState hs) {
        this.socket = socket;
        this.sesState = sesState;
        this.conState = conState;
        type = hs.data[hs.offset] & 0xFF;
        length = getNextLength(hs);
        hs.messages.write(hs.data, hs.offset, length);
        hs.offset += 4;
    }

    /** The length of the next message in the data, header included. */
    static int getNextLength(HandshakeState hs) {
        return Util.byteArrayToInt(hs.data, hs.offset + 1, 3) + 4;
    }

    /**
     * Reads the next server handshake message. It must be complete in the data and of a type
     * the handshake expects now.
     */
    static ServerHandshake makeChild(SSLSocket socket, SessionState ss, ConnectionState cs,
                                     HandshakeState hs) throws IOException {
        if (hs.offset + 4 > hs.data.length || hs.offset + getNextLength(hs) > hs.data.length) {
            throw new IOException("Incomplete handshake message from the server");
        }
        int type = hs.data[hs.offset] & 0xFF;
        boolean expected = false;
        for (int i = 0; i < hs.next.length; i++) {
            expected |= hs.next[i] == type;
        }
        if (!expected) {
            throw new IOException("Unexpected handshake message from the server: " + type);
        }
        switch (type) {
            case 2:
                return new ServerHello(socket, ss, cs, hs);
            case 11:
                return new ServerCertificate(socket, ss, cs, hs);
            case 12:
                return new ServerKeyExchange(socket, ss, cs, hs);
            case 13:
                return new CertificateRequest(socket, ss, cs, hs);
            case 14:
                return new ServerHelloDone(socket, ss, cs, hs);
            case 20:
                return new ServerFinished(socket, ss, cs, hs);
            default:
                throw new IOException("Unknown handshake message from the server: " + type);
        }
    }
}
