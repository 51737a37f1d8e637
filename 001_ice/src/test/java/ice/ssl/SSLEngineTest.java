/*
 * Each test builds SessionState, ConnectionState and HandshakeState fields by hand, runs one
 * engine class, and recomputes the expected bytes independently with MessageDigest, Cipher and the
 * helpers below. Tests that branch on the protocol use value 2 with the SSL 3.0 formulas and value
 * 4 with the PRF-based formulas; the record test also uses value 1 for its SSL 2.0 kinds. The
 * areas covered are Util.prf, the RSA ClientKeyExchange and master secret, the Finished and
 * CertificateVerify hashes, message parsing and ordering in ServerHandshake.makeChild, and
 * encrypt/decrypt round trips for each cipher suite. Keys and certificates come from the leaf.crt
 * and leaf.p8 resources.
 */
package ice.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ice.cert.PKCS8PrivateKeyFactory;
import ice.cert.X509CertificateFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;

import org.junit.Test;

/**
 * The SSL engine's parts, tested against the JDK's primitives and the RFC formulas. SSLSocket
 * itself is never loaded: its static initialiser holds the trial check.
 */
public class SSLEngineTest {

    /**
     * Colons are dropped and each pair of hex digits becomes one byte, so "0A:ff" gives {0x0A,
     * (byte) 0xFF}. An odd trailing digit is ignored.
     */
    static byte[] hex(String s) {
        s = s.replace(":", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Consecutive values cast to byte, which wrap past 255. For example, seq(0xa0, 32) gives A0 to
     * BF, and seq(0, 20000) repeats 0 to 255.
     */
    static byte[] seq(int from, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    /**
     * One digest over all parts, fed in array order.
     */
    static byte[] md(String alg, byte[][] parts) throws Exception {
        MessageDigest d = MessageDigest.getInstance(alg);
        for (int i = 0; i < parts.length; i++) {
            d.update(parts[i]);
        }
        return d.digest();
    }

    /**
     * len copies of one byte, as in pad(0x36, 48) for the MD5 pad1; the SHA pads are 40 bytes
     * long.
     */
    static byte[] pad(int value, int len) {
        byte[] b = new byte[len];
        java.util.Arrays.fill(b, (byte) value);
        return b;
    }

    /** SSL 3.0 (RFC 6101 5.6.9): MD5(ms + pad2 + MD5(msgs + sender + ms + pad1)) + SHA(...). */
    static byte[] ssl3Finished(byte[] msgs, String sender, byte[] ms) throws Exception {
        byte[] s = sender.getBytes("ISO-8859-1");
        byte[] m = md("MD5", new byte[][] {ms, pad(0x5c, 48),
            md("MD5", new byte[][] {msgs, s, ms, pad(0x36, 48)})});
        byte[] h = md("SHA", new byte[][] {ms, pad(0x5c, 40),
            md("SHA", new byte[][] {msgs, s, ms, pad(0x36, 40)})});
        return Util.concat(m, h);
    }

    /**
     * Twelve bytes of PRF output over the master secret and label, seeded with MD5 of the
     * transcript followed by SHA-1 of it.
     */
    static byte[] tlsFinished(byte[] msgs, String label, byte[] ms) throws Exception {
        return Util.prf(12, ms, label, Util.concat(md("MD5", new byte[][] {msgs}),
            md("SHA", new byte[][] {msgs})));
    }

    @Test
    public void prfMatchesOpensslVectors() {
        // openssl kdf -kdfopt digest:MD5-SHA1 ... TLS1-PRF (OpenSSL 3.0)
        byte[] keyBlock = Util.prf(104, seq(0, 48), "key expansion", seq(0xa0, 32));
        assertArrayEquals(hex("DCFF6ED3A1B3B8FA78FEB1EDA8F219D5A18D67347348DD20539CAA5FF7B0AB8A"
            + "AC1627F38F429E3ADDDA93A641916034" + "14CBE2631FEBFD259B40D593BE6427FDDA628B190156B5F8"
            + "CE2FC4F3C11C5260DE4EE33FDE4F067D82EBD9BCE8A1062BF8F6361B3BF2A8B8"), keyBlock);
        // an odd-length secret: the halves share the middle byte
        assertArrayEquals(hex("83C2DF7C38CB9CDED82BA124"),
            Util.prf(12, seq(1, 5), "client finished", new byte[0]));
    }

    @Test
    public void rsaClientKeyExchangeAndMasterSecret() throws Exception {
        PrivateKey serverKey = new PKCS8PrivateKeyFactory().parsePrivateKey(
            getClass().getResourceAsStream("/ice/cert/leaf.p8"));
        // Both protocol values run through the same steps; only the pre-master version byte and
        // the master-secret formula differ.
        int[] protos = {2, 4};
        for (int p = 0; p < protos.length; p++) {
            SessionState ss = new SessionState();
            ss.nowProto = protos[p];
            ss.serverPublicKey = new X509CertificateFactory().generateCertificate(
                getClass().getResourceAsStream("/ice/cert/leaf.crt")).getPublicKey();
            ConnectionState cs = new ConnectionState();
            cs.clientRandom = seq(1, 32);
            cs.serverRandom = seq(101, 32);
            HandshakeState hs = new HandshakeState();
            hs.keyExchange = 1;
            byte[] msg = new ClientKeyExchange(ss, cs, hs).toByteArray();
            // Handshake header: the type byte 16, then a three-byte body length. For both
            // protocols the body is the bare RSA block with no further length prefix, which is why
            // decryption starts at offset 4.
            assertEquals(16, msg[0]);
            assertEquals(msg.length - 4, Util.byteArrayToInt(msg, 1, 3));

            javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(javax.crypto.Cipher.DECRYPT_MODE, serverKey);
            byte[] pre = rsa.doFinal(msg, 4, msg.length - 4);
            // The pre-master secret is 48 bytes and starts with version bytes 3,0 under value 2 or
            // 3,1 under value 4.
            assertEquals(48, pre.length);
            assertEquals(3, pre[0]);
            assertEquals(protos[p] == 2 ? 0 : 1, pre[1]);

            byte[] expected;
            if (protos[p] == 2) {
                // RFC 6101 6.1: MD5(pre + SHA('A' + pre + cr + sr)) + ... for 'BB' and 'CCC'
                ByteArrayOutputStream ms = new ByteArrayOutputStream();
                String[] salts = {"A", "BB", "CCC"};
                for (int i = 0; i < 3; i++) {
                    ms.write(md("MD5", new byte[][] {pre, md("SHA", new byte[][] {
                        salts[i].getBytes(), pre, cs.clientRandom, cs.serverRandom})}));
                }
                expected = ms.toByteArray();
            } else {
                expected = Util.prf(48, pre, "master secret",
                    Util.concat(cs.clientRandom, cs.serverRandom));
            }
            // Building the message also derives ss.masterSecret from that pre-master secret; here
            // it is checked against the formula for each protocol.
            assertArrayEquals(expected, ss.masterSecret);
        }
    }

    @Test
    public void finishedMessagesFollowTheRfcs() throws Exception {
        int[] protos = {2, 4};
        for (int p = 0; p < protos.length; p++) {
            boolean ssl3 = protos[p] == 2;
            SessionState ss = new SessionState();
            ss.nowProto = protos[p];
            ss.masterSecret = seq(7, 48);
            ConnectionState cs = new ConnectionState();
            HandshakeState hs = new HandshakeState();
            byte[] earlier = seq(30, 200);
            // The 200 arbitrary bytes act as the earlier handshake transcript that both Finished
            // hashes cover.
            hs.messages.write(earlier);

            byte[] client = new ClientFinished(ss, cs, hs).toByteArray();
            byte[] body = ssl3 ? ssl3Finished(earlier, "CLNT", ss.masterSecret)
                : tlsFinished(earlier, "client finished", ss.masterSecret);
            // Header 20, 0, 0, length, then the body. The body is 36 bytes for SSL 3.0 (MD5 16
            // plus SHA 20) and 12 for the PRF, so one length byte is enough.
            assertArrayEquals(Util.concat(new byte[] {20, 0, 0, (byte) body.length}, body), client);

            // The client Finished must be added to the transcript before the server's expected
            // Finished is computed.
            hs.messages.write(client);
            byte[] all = hs.messages.toByteArray();
            byte[] server = ssl3 ? ssl3Finished(all, "SRVR", ss.masterSecret)
                : tlsFinished(all, "server finished", ss.masterSecret);
            byte[] message = Util.concat(new byte[] {20, 0, 0, (byte) server.length}, server);
            // Step is length/2+1. For 36 bytes, changed takes the values -1 and 18; for 12 bytes,
            // -1 and 6. Each protocol thus checks one intact message and one altered one.
            for (int changed = -1; changed < server.length; changed += server.length / 2 + 1) {
                HandshakeState h = new HandshakeState();
                h.messages.write(all);
                h.data = message.clone();
                if (changed >= 0) {
                    // Offset 4 skips the header; flipping one bit of the body must make verified
                    // false.
                    h.data[4 + changed] ^= 1;
                }
                h.next = new int[] {20};
                ServerFinished f = (ServerFinished) ServerHandshake.makeChild(null, ss, cs, h);
                assertEquals(changed < 0, f.verified());
                // The offset moves past the whole message whether or not verification succeeds.
                assertEquals(message.length, h.offset);
            }
        }
    }

    @Test
    public void certificateVerifySignsMd5ThenSha() throws Exception {
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        pem.write(LegacyServerMain.read("leaf.crt"));
        pem.write(LegacyServerMain.read("leaf.p8"));
        CertificateManager manager = new CertificateManager();
        // The leaf certificate followed by its key becomes the manager's sign list.
        manager.setSignList(ClientCertificateList.restoreListFromPEM(
            new ByteArrayInputStream(pem.toByteArray()), null));
        ice.cert.X509Certificate leaf = new X509CertificateFactory().generateCertificate(
            getClass().getResourceAsStream("/ice/cert/leaf.crt"));
        int[] protos = {2, 4};
        for (int p = 0; p < protos.length; p++) {
            SessionState ss = new SessionState();
            ss.nowProto = protos[p];
            ss.masterSecret = seq(7, 48);
            HandshakeState hs = new HandshakeState();
            hs.keyExchange = 1;
            byte[] msgs = seq(30, 200);
            hs.messages.write(msgs);
            // as CertificateRequest keeps the manager's choice
            hs.clientCertificateChain = manager.selectName(
                new ice.cert.X500Name[] {(ice.cert.X500Name) leaf.getIssuerDN()});
            hs.clientCertificate = hs.clientCertificateChain[0];
            hs.clientCertificateCallback = manager;
            byte[] msg = new CertificateVerify(ss, new ConnectionState(), hs).toByteArray();
            assertEquals(15, msg[0]);
            // After the four-byte header comes a two-byte signature length at offset 4, then the
            // signature from offset 6.
            assertEquals(msg.length - 6, Util.byteArrayToInt(msg, 4, 2));

            javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(javax.crypto.Cipher.DECRYPT_MODE, leaf.getPublicKey());
            // Decrypting with the public key recovers the signed hashes. Under SSL 3.0 they come
            // from the Finished formula with an empty sender; otherwise they are plain MD5 then
            // SHA-1 of the transcript, with no master secret.
            byte[] expected = protos[p] == 2 ? ssl3Finished(msgs, "", ss.masterSecret)
                : Util.concat(md("MD5", new byte[][] {msgs}), md("SHA", new byte[][] {msgs}));
            assertArrayEquals(expected, rsa.doFinal(msg, 6, msg.length - 6));
        }
    }

    @Test
    public void makeChildReadsServerHelloAndDone() throws Exception {
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        // ServerHello body: version 3,1; 32 random bytes; a session-id length of 4 and its four
        // bytes; cipher suite 0x000A; and the final 0.
        hello.write(new byte[] {3, 1});
        hello.write(seq(50, 32));
        hello.write(4);
        hello.write(new byte[] {9, 8, 7, 6});
        hello.write(new byte[] {0, 0x0A, 0});
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[] {2, 0, 0, (byte) hello.size()});
        hello.writeTo(data);
        // A ServerHelloDone follows: type 14 with a zero length.
        data.write(new byte[] {14, 0, 0, 0});

        SessionState ss = new SessionState();
        ConnectionState cs = new ConnectionState();
        HandshakeState hs = new HandshakeState();
        hs.data = data.toByteArray();
        // next lists the message types accepted at this point; each makeChild call reads one
        // message and replaces the list.
        hs.next = new int[] {2};
        assertTrue(ServerHandshake.makeChild(null, ss, cs, hs) instanceof ServerHello);
        assertArrayEquals(seq(50, 32), cs.serverRandom);
        assertArrayEquals(new byte[] {9, 8, 7, 6}, ss.sessionID);
        assertEquals(0x0A, ss.cipherSuite);
        assertEquals("DESede", ss.bulkCipherAlgorithmName);
        assertEquals(1, hs.keyExchange);
        assertTrue(ServerHandshake.makeChild(null, ss, cs, hs) instanceof ServerHelloDone);
        assertEquals(0, hs.next.length);
        assertEquals(hs.data.length, hs.offset);
        // Every consumed message, header included, is appended to the transcript.
        assertArrayEquals(hs.data, hs.messages.toByteArray());

        HandshakeState unknown = new HandshakeState();
        unknown.data = new byte[] {99, 0, 0, 0};
        // Type 99 is rejected with IOException even though next lists it.
        unknown.next = new int[] {2, 11, 12, 13, 14, 99};
        try {
            ServerHandshake.makeChild(null, ss, cs, unknown);
            fail("unknown handshake type accepted");
        } catch (IOException expected) {
        }
        // Rewinding to the ServerHello while only type 11 is allowed must throw.
        hs.offset = 0;
        hs.next = new int[] {11};
        try {
            ServerHandshake.makeChild(null, ss, cs, hs);
            fail("ServerHello accepted where a certificate was expected");
        } catch (IOException expected) {
        }
    }

    @Test
    public void recordsRoundTripPerCipherFamily() throws Exception {
        // SSL 3.0 and TLS suites: NULL-MD5, NULL-SHA, RC4-40, RC4-MD5, RC4-SHA, RC2-40, DES40,
        // DES, 3DES; SSL 2.0 kinds: RC4, RC4-40, RC2, RC2-40, DES, 3DES
        int[] v3 = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x08, 0x09, 0x0A};
        // Each SSL 2.0 kind is a three-byte value.
        int[] v2 = {0x010080, 0x020080, 0x030080, 0x040080, 0x060040, 0x0700C0};
        // The 20000-byte payload exceeds the 16384-byte plaintext limit of an SSL 3.0 or TLS
        // record, so those protocols must split it; the one-byte payload gives a minimal record.
        byte[][] payloads = {"first record".getBytes(), seq(0, 20000), new byte[] {42}};
        for (int k = 0; k < v3.length * 2 + v2.length; k++) {
            // Values of k from 0 to 8 run the nine suites under protocol 2, 9 to 17 run them again
            // under 4, and the last six use the SSL 2.0 kinds under 1.
            int proto = k < v3.length ? 2 : k < 2 * v3.length ? 4 : 1;
            int suite = proto == 1 ? v2[k - 2 * v3.length] : v3[k % v3.length];
            String what = "proto " + proto + " suite " + Integer.toHexString(suite);
            SessionState ss = new SessionState();
            ss.nowProto = proto;
            assertTrue(Util.setCipherSuite(ss, new HandshakeState(), suite));
            ss.clientWriteIV = seq(90, ss.IVSize);
            ss.serverWriteIV = ss.clientWriteIV;
            ConnectionState writeState = new ConnectionState();
            writeState.clientWriteKey = seq(3, ss.keySize);
            writeState.clientWriteMACSecret = seq(60, ss.hashSize);
            ConnectionState readState = new ConnectionState();
            // The reader plays the server end, so its server-side key and MAC secret equal the
            // writer's client-side ones, and both IVs are the same bytes.
            readState.serverWriteKey = writeState.clientWriteKey;
            readState.serverWriteMACSecret = writeState.clientWriteMACSecret;

            ByteArrayOutputStream wire = new ByteArrayOutputStream();
            // The writer starts with empty states; its protocol is set before setStates installs
            // the prepared ones. The reader below follows the same order.
            WriteRecord writer = new WriteRecord(wire, new SessionState(), new ConnectionState());
            writer.getSessionState().nowProto = proto;
            writer.setStates(writeState, ss);
            for (int i = 0; i < payloads.length; i++) {
                writer.write(payloads[i]);
            }
            byte[] sent = wire.toByteArray();
            // The plaintext shows on the wire exactly when bulkCipherAlgorithm is 0, that is, with
            // no encryption.
            assertEquals(what, ss.bulkCipherAlgorithm == 0,
                new String(sent, "ISO-8859-1").contains("first record"));

            ReadRecord reader = new ReadRecord(new ByteArrayInputStream(sent), new SessionState(),
                new ConnectionState(), null);
            reader.getSessionState().nowProto = proto;
            reader.setStates(readState, ss);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            byte[] buf = new byte[3000];
            int n;
            // The 3000-byte buffer is smaller than the large payload, so reading takes several
            // calls and stops at a result of 0 or less.
            while ((n = reader.read(buf, 0, buf.length)) > 0) {
                got.write(buf, 0, n);
            }
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            for (int i = 0; i < payloads.length; i++) {
                expected.write(payloads[i]);
            }
            assertArrayEquals(what, expected.toByteArray(), got.toByteArray());
            // After all records, the write and read sequence numbers must agree.
            assertEquals(what, writeState.clientSeqNum, readState.serverSeqNum);
        }
    }
}
