package ice.ssl;

/**
 * The SSL 2.0 CLIENT-FINISHED: the connection id the server sent, under the new keys.
 */
final class V2ClientFinished {

    private ConnectionState conState;

    V2ClientFinished(SessionState sesState, ConnectionState conState, HandshakeState hs) {
        this.conState = conState;
    }

    byte[] toByteArray() {
        return Util.concat(new byte[] {3}, conState.serverRandom);
    }
}
