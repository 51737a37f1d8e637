package ice.ssl;

import java.io.IOException;

/**
 * A handshake message the client sends. Subclasses set the body length and write the body after
 * the 4-byte header this class gives: the message type and the 3-byte length.
 */
abstract class ClientHandshake {

    int type;
    int length;
    SessionState sesState;
    ConnectionState conState;

    ClientHandshake(int type, SessionState sesState, ConnectionState conState) {
        this.type = type;
        this.sesState = sesState;
        this.conState = conState;
    }

    byte[] toByteArray() throws IOException {
        byte[] header = new byte[4];
        header[0] = (byte) type;
        System.arraycopy(Util.toByteArray(length, 3), 0, header, 1, 3);
        return header;
    }
}
