/*
 * Wraps outgoing bytes into SSL records and writes them to the underlying stream. setStates
 * installs the write cipher and MAC state for the current protocol. write(int, byte[]) cuts data
 * into fragments, and v3Record or v2Record frames each one, while the client sequence number in
 * connectionState counts up once per record. The OutputStream methods send application data only
 * while no handshake is marked. A failed cipher setup or close() makes later record writes throw.
 */
package ice.ssl;

import ice.crypto.SimpleKey;
import ice.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;

import xjava.security.Cipher;
import xjava.security.FeedbackCipher;

/**
 * The <code>OutputStream</code> of <code>SSLSocket</code>, the mirror of ReadRecord: data is cut
 * into records, given its MAC, padded for block ciphers and encrypted with the client's write
 * state. SSL 3.0/TLS records have the 5-byte header; SSL 2.0 records the 2- or 3-byte one, with
 * the MAC in front. Written bytes are sent as application data records.
 */
final class WriteRecord extends OutputStream {

    /**
     * Largest fragment per SSL 3.0/TLS record, 16384 bytes; SSL 2.0 records are cut at 16000.
     */
    private static final int MAX_FRAGMENT = 1 << 14;
    private static final int MAX_V2_FRAGMENT = 16000;

    private OutputStream out;
    private SessionState sessionState;
    private ConnectionState connectionState;
    private Cipher cipher;
    /**
     * While true, the stream methods refuse to write application data.
     */
    private boolean handshake;
    private boolean closed;

    WriteRecord(OutputStream out, SessionState ss, ConnectionState cs) {
        this.out = out;
        this.sessionState = ss;
        this.connectionState = cs;
    }

    void setHandshake(boolean handshake) {
        this.handshake = handshake;
    }

    SessionState getSessionState() {
        return sessionState;
    }

    /** Takes the new write state after a change cipher spec (SSL 2.0: after the master key). */
    void setStates(ConnectionState cs, SessionState ss) {
        // SSLv2 keeps the sequence number across state changes
        if (ss.nowProto == SSLSocket.SSL_2_0) {
            cs.clientSeqNum = this.connectionState.clientSeqNum;
        }
        this.connectionState = cs;
        this.sessionState = ss;
        // Cleared first, so a suite with no bulk cipher, or a failed setup below, keeps no cipher
        // from the previous state.
        cipher = null;
        if (ss.bulkCipherAlgorithm == 0) {
            return;
        }
        try {
            if (!ss.blockCipher) {
                cipher = Cipher.getInstance(ss.bulkCipherAlgorithmName);
            } else {
                // Block ciphers run in CBC mode, starting from the session's client write IV.
                Cipher aux = Cipher.getInstance(ss.bulkCipherAlgorithmName + "/CBC");
                ((FeedbackCipher) aux).setInitializationVector(ss.clientWriteIV);
                cipher = aux;
            }
            cipher.initEncrypt(new SimpleKey(ss.bulkCipherAlgorithmName, cs.clientWriteKey));
        } catch (NoSuchAlgorithmException e) {
            if (Debug.ex) Debug.ex(e);
            cipher = null;
            // Marks the stream closed, so the next write throws instead of sending a record.
            closed = true;
        } catch (KeyException e) {
            if (Debug.ex) Debug.ex(e);
            cipher = null;
            closed = true;
        }
    }

    /** Sends data as records of the given content type. */
    synchronized void write(int type, byte[] data) throws IOException {
        if (closed) {
            throw new IOException("SSL stream closed");
        }
        boolean v2 = sessionState.nowProto == SSLSocket.SSL_2_0;
        if (v2 && type == Util.type_Alert) {
            // SSL 2.0 has no alerts
            return;
        }
        int max = v2 ? MAX_V2_FRAGMENT : MAX_FRAGMENT;
        int pos = 0;
        // A do-while, so an empty array still sends one empty record.
        do {
            int n = Math.min(max, data.length - pos);
            byte[] fragment = new byte[n];
            System.arraycopy(data, pos, fragment, 0, n);
            out.write(v2 ? v2Record(fragment) : v3Record(type, fragment));
            // The next record's MAC is computed with this connection state, so the count must
            // advance once per record.
            connectionState.clientSeqNum++;
            pos += n;
        } while (pos < data.length);
        out.flush();
    }

    private byte[] v3Record(int type, byte[] fragment) throws IOException {
        byte[] body = fragment;
        if (sessionState.MACAlgorithm != 0) {
            body = Util.concat(fragment, Util.v3generateHash(false, sessionState,
                    connectionState, type, fragment));
        }
        if (sessionState.blockCipher) {
            // Pads to a multiple of 8 with padLength+1 bytes, each holding padLength. A 20-byte
            // body gives 20%8=4 and padLength 3, so four bytes of 3 are added, making 24 in all.
            int padLength = 7 - body.length % 8;
            byte[] padded = new byte[body.length + padLength + 1];
            System.arraycopy(body, 0, padded, 0, body.length);
            for (int i = body.length; i < padded.length; i++) {
                padded[i] = (byte) padLength;
            }
            body = padded;
        }
        if (cipher != null) {
            // MAC and padding are encrypted along with the data, and the header length is that of
            // the result.
            body = cipher.crypt(body);
        }
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        rec.write(type);
        rec.write(Util.majorVersion(sessionState.nowProto));
        rec.write(Util.minorVersion(sessionState.nowProto));
        rec.write(Util.toByteArray(body.length, 2));
        rec.write(body);
        return rec.toByteArray();
    }

    private byte[] v2Record(byte[] fragment) throws IOException {
        int padLength = 0;
        byte[] body = fragment;
        if (sessionState.blockCipher && cipher != null) {
            // Pads so that data plus MAC fill whole 8-byte blocks, and the padding bytes stay
            // zero. A 10-byte fragment with a 16-byte hash gives 26%8=2, so 6 bytes are added.
            padLength = (8 - (fragment.length + sessionState.hashSize) % 8) % 8;
            body = new byte[fragment.length + padLength];
            System.arraycopy(fragment, 0, body, 0, fragment.length);
        }
        if (cipher != null) {
            if (sessionState.MACAlgorithm != 0) {
                // SSL 2.0 puts the MAC in front and computes it over the padded body.
                body = Util.concat(Util.v2generateHash(false, sessionState, connectionState, body),
                        body);
            }
            body = cipher.crypt(body);
        }
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        if (padLength > 0) {
            // Three-byte header: the top bit is clear, the length takes 14 bits, and the third
            // byte gives the padding length.
            rec.write((body.length >> 8) & 0x3F);
            rec.write(body.length & 0xFF);
            rec.write(padLength);
        } else {
            // Two-byte header: the set top bit marks no padding and leaves 15 bits for the length.
            rec.write(0x80 | (body.length >> 8));
            rec.write(body.length & 0xFF);
        }
        rec.write(body);
        return rec.toByteArray();
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // Application data must wait until setHandshake(false).
        if (handshake) {
            throw new IOException("SSL handshake not finished");
        }
        byte[] data = new byte[len];
        System.arraycopy(b, off, data, 0, len);
        write(Util.type_ApplicationData, data);
    }

    public void flush() throws IOException {
        if (!closed) {
            out.flush();
        }
    }

    public void close() throws IOException {
        // Only marks the stream. The underlying stream stays open, and flush does nothing from
        // here on.
        closed = true;
    }
}
