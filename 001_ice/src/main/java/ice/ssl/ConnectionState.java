package ice.ssl;

/**
 * The state of one SSL connection: the randoms of both sides (for SSL 2.0 the challenge and the
 * connection id), the record sequence numbers, and the write keys and MAC secrets.
 */
final class ConnectionState {

    byte[] clientRandom = new byte[0];
    byte[] serverRandom = new byte[0];
    long clientSeqNum;
    long serverSeqNum;
    byte[] clientWriteKey = new byte[0];
    byte[] serverWriteKey = new byte[0];
    byte[] clientWriteMACSecret = new byte[0];
    byte[] serverWriteMACSecret = new byte[0];
}
