package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The SSL 2.0 CLIENT-MASTER-KEY: a new master key for the chosen cipher kind, its secret part
 * encrypted to the server's RSA key (the export kinds send 11 of 16 bytes in the clear), and for
 * block ciphers the IV as key argument. The master key becomes the session's master secret.
 */
final class V2ClientMasterKey {

    private SessionState sesState;

    V2ClientMasterKey(SessionState sesState, ConnectionState conState, HandshakeState hs) {
        this.sesState = sesState;
    }

    byte[] toByteArray() throws IOException {
        byte[] master = new byte[sesState.keySize];
        Util.secureRandom(master);
        int clearLen = sesState.isExportable ? master.length - 5 : 0;
        byte[] secret = new byte[master.length - clearLen];
        System.arraycopy(master, clearLen, secret, 0, secret.length);
        byte[] encrypted = Util.encryptRSAPKCS1(secret, sesState.serverPublicKey);
        byte[] keyArg = new byte[sesState.IVSize];
        Util.secureRandom(keyArg);
        sesState.masterSecret = master;
        sesState.clientWriteIV = keyArg;
        sesState.serverWriteIV = keyArg;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(Util.toByteArray(sesState.cipherSuite, 3));
        out.write(Util.toByteArray(clearLen, 2));
        out.write(Util.toByteArray(encrypted.length, 2));
        out.write(Util.toByteArray(keyArg.length, 2));
        out.write(master, 0, clearLen);
        out.write(encrypted);
        out.write(keyArg);
        return out.toByteArray();
    }
}
