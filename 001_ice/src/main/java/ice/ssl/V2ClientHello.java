package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The SSL 2.0 CLIENT-HELLO. With SSL 3.0 or TLS suites among the ciphers (as 3-byte kinds
 * 0x00XXXX) it is the compatible hello of SSL 3.0/TLS servers and offers version 3.x, else 0.2.
 * The 16-byte challenge becomes the client random.
 */
final class V2ClientHello {

    private SessionState sesState;
    private ConnectionState conState;
    private int[] ciphers;

    V2ClientHello(SessionState sesState, ConnectionState conState, int[] ciphers) {
        this.sesState = sesState;
        this.conState = conState;
        this.ciphers = ciphers;
    }

    byte[] toByteArray() throws IOException {
        int proto = SSLSocket.SSL_2_0;
        for (int i = 0; i < ciphers.length; i++) {
            if (ciphers[i] < 0x10000) {
                proto = Util.highestProto == SSLSocket.SSL_2_0 ? SSLSocket.SSL_3_0 : Util.highestProto;
            }
        }
        byte[] challenge = new byte[16];
        Util.secureRandom(challenge);
        conState.clientRandom = challenge;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(Util.majorVersion(proto));
        out.write(Util.minorVersion(proto));
        out.write(Util.toByteArray(ciphers.length * 3, 2));
        out.write(Util.toByteArray(sesState.sessionID.length, 2));
        out.write(Util.toByteArray(challenge.length, 2));
        for (int i = 0; i < ciphers.length; i++) {
            out.write(Util.toByteArray(ciphers[i], 3));
        }
        out.write(sesState.sessionID);
        out.write(challenge);
        return out.toByteArray();
    }
}
