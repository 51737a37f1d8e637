package ice.ssl;

import java.security.PublicKey;

/**
 * The state of an SSL session: protocol, session id, cipher suite with its parameters, and the
 * master secret. A resumable session is cached by SSLSocket and copied for the next connection.
 */
final class SessionState {

    /** 1 SSL 2.0, 2 SSL 3.0, 4 TLS 1.0 (SSLSocket.SSL_2_0, SSL_3_0, TLS_1_0). */
    int nowProto;
    byte[] sessionID = new byte[0];
    int cipherSuite = -1;
    byte[] masterSecret = new byte[48];

    /** MAC: 0 none, 1 MD5, 2 SHA; hashSize is its length in bytes. */
    int MACAlgorithm;
    int hashSize;

    /** Bulk cipher: 0 none, 1 RC4, 2 RC2, 3 DES, 4 3DES; the name is the xjava Cipher's. */
    int bulkCipherAlgorithm;
    String bulkCipherAlgorithmName;
    boolean blockCipher;
    boolean isExportable;
    /** Key bytes taken from the key block, and (for export suites) the expanded key length. */
    int keyMaterial;
    int keySize;
    int IVSize;
    byte[] clientWriteIV = new byte[0];
    byte[] serverWriteIV = new byte[0];

    PublicKey serverPublicKey;
    boolean isResumable;

    SessionState() {
    }

    SessionState(SessionState s) {
        nowProto = s.nowProto;
        sessionID = s.sessionID;
        cipherSuite = s.cipherSuite;
        masterSecret = s.masterSecret.clone();
        MACAlgorithm = s.MACAlgorithm;
        hashSize = s.hashSize;
        bulkCipherAlgorithm = s.bulkCipherAlgorithm;
        bulkCipherAlgorithmName = s.bulkCipherAlgorithmName;
        blockCipher = s.blockCipher;
        isExportable = s.isExportable;
        keyMaterial = s.keyMaterial;
        keySize = s.keySize;
        IVSize = s.IVSize;
        clientWriteIV = s.clientWriteIV;
        serverWriteIV = s.serverWriteIV;
        serverPublicKey = s.serverPublicKey;
        isResumable = s.isResumable;
    }
}
