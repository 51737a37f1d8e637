package ice.ssl;

import ice.cert.CertificateException;
import ice.cert.X509Certificate;
import ice.cert.X509CertificateFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Constants and helpers of the SSL engine: record and handshake types, versions, byte handling,
 * randomness, the TLS PRF, the record MACs, RSA PKCS #1 encryption, the cipher suite parameters
 * and the treatment of the server's certificates.
 */
final class Util {

    static final int type_ChangeCipherSpec = 20;
    static final int type_Alert = 21;
    static final int type_Handshake = 22;
    static final int type_ApplicationData = 23;

    static final int handshake_HelloRequest = 0;

    /** The SSL 3.0 MAC and Finished pads: 48 times 0x36 and 48 times 0x5c. */
    static final byte[] pad1 = fill(0x36);
    static final byte[] pad2 = fill(0x5c);

    /** The highest protocol SSLSocket offers, copied by init(); used by V2ClientHello. */
    static int highestProto = SSLSocket.SSL_3_0;

    private static RandomAdapter random;

    private Util() {
    }

    private static byte[] fill(int value) {
        byte[] b = new byte[48];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) value;
        }
        return b;
    }

    /**
     * Called by each new SSLSocket: sets up the random source (seeded from SSLSocket.storage when
     * one is set) and takes the highest enabled protocol.
     */
    static synchronized void init() {
        highestProto = SSLSocket.highestProto;
        if (random == null) {
            RandomAdapter r = new RandomAdapter();
            if (SSLSocket.storage != null && SSLSocket.useSecureRandom) {
                r.setSeed(new SecureRandom().generateSeed(20));
            } else {
                r.init();
            }
            random = r;
        }
    }

    private static synchronized RandomAdapter random() {
        if (random == null) {
            random = new RandomAdapter();
            random.init();
        }
        return random;
    }

    static void secureRandom(byte[] b) {
        random().nextBytes(b);
    }

    static void secureRandom(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        random().nextBytes(r);
        System.arraycopy(r, 0, b, off, len);
    }

    static SecureRandom getSecureRandom() {
        return random().getSecureRandom();
    }

    /** Major version byte: 0 for SSL 2.0 (version 0.2), 3 for SSL 3.0 and TLS 1.0. */
    static int majorVersion(int proto) {
        return proto == SSLSocket.SSL_2_0 ? 0 : 3;
    }

    /** Minor version byte: 2 for SSL 2.0, 0 for SSL 3.0, 1 for TLS 1.0. */
    static int minorVersion(int proto) {
        return proto == SSLSocket.SSL_2_0 ? 2 : proto == SSLSocket.SSL_3_0 ? 0 : 1;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static int[] concat(int[] a, int[] b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** The low len bytes of value, big-endian. */
    static byte[] toByteArray(int value, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (value >>> (8 * (len - 1 - i)));
        }
        return b;
    }

    /** Reads len bytes at off as a big-endian unsigned number. */
    static int byteArrayToInt(byte[] b, int off, int len) {
        int v = 0;
        for (int i = 0; i < len; i++) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    /**
     * The TLS 1.0 pseudo-random function (RFC 2246, 5): P_MD5 over the first half of the secret
     * XOR P_SHA-1 over the second half, of label + seed.
     */
    static byte[] prf(int len, byte[] secret, String label, byte[] seed) {
        int half = (secret.length + 1) / 2;
        byte[] s1 = new byte[half];
        byte[] s2 = new byte[half];
        System.arraycopy(secret, 0, s1, 0, half);
        System.arraycopy(secret, secret.length - half, s2, 0, half);
        byte[] labelSeed = concat(label.getBytes(), seed);
        byte[] md5 = pHash("HmacMD5", s1, labelSeed, len);
        byte[] sha = pHash("HmacSHA1", s2, labelSeed, len);
        for (int i = 0; i < len; i++) {
            md5[i] ^= sha[i];
        }
        return md5;
    }

    private static byte[] pHash(String alg, byte[] secret, byte[] seed, int len) {
        try {
            Mac mac = Mac.getInstance(alg);
            // an empty secret (the export IV block) is a key of zero bytes, which HMAC pads
            mac.init(secret.length > 0 ? (Key) new SecretKeySpec(secret, alg) : new EmptyKey(alg));
            byte[] out = new byte[len];
            byte[] a = seed;
            int pos = 0;
            while (pos < len) {
                a = mac.doFinal(a);
                mac.update(a);
                byte[] block = mac.doFinal(seed);
                int n = Math.min(block.length, len - pos);
                System.arraycopy(block, 0, out, pos, n);
                pos += n;
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new SecurityException(alg + ": " + e.getMessage());
        }
    }

    /** A secret key of no bytes, which SecretKeySpec does not allow. */
    private static final class EmptyKey implements javax.crypto.SecretKey {
        private static final long serialVersionUID = 1L;
        private final String alg;

        EmptyKey(String alg) {
            this.alg = alg;
        }

        public String getAlgorithm() {
            return alg;
        }

        public String getFormat() {
            return "RAW";
        }

        public byte[] getEncoded() {
            return new byte[0];
        }
    }

    /** RSA PKCS #1 v1.5: block type 2 with a public key, block type 1 with a private key. */
    static byte[] encryptRSAPKCS1(byte[] data, Key key) throws IOException {
        try {
            javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, key, getSecureRandom());
            return rsa.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException("RSA encryption failed: " + e.getMessage());
        }
    }

    private static MessageDigest digest(int macAlgorithm) {
        try {
            return MessageDigest.getInstance(macAlgorithm == 1 ? "MD5" : "SHA");
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("Algorithm not found : "
                    + (macAlgorithm == 1 ? "MD5" : "SHA") + " digest");
        }
    }

    /**
     * The MAC of an SSL 3.0 or TLS 1.0 record, for the server's (server true) or the client's
     * direction, with that direction's current sequence number.
     * SSL 3.0: hash(secret + pad2 + hash(secret + pad1 + seq + type + length + data));
     * TLS 1.0: HMAC(secret, seq + type + version + length + data).
     */
    static byte[] v3generateHash(boolean server, SessionState ss, ConnectionState cs,
                                 int contentType, byte[] data) {
        byte[] secret = server ? cs.serverWriteMACSecret : cs.clientWriteMACSecret;
        long seq = server ? cs.serverSeqNum : cs.clientSeqNum;
        byte[] seqBytes = concat(toByteArray((int) (seq >>> 32), 4), toByteArray((int) seq, 4));
        if (ss.nowProto == SSLSocket.TLS_1_0) {
            String alg = ss.MACAlgorithm == 1 ? "HmacMD5" : "HmacSHA1";
            try {
                Mac mac = Mac.getInstance(alg);
                mac.init(new SecretKeySpec(secret, alg));
                mac.update(seqBytes);
                mac.update((byte) contentType);
                mac.update((byte) majorVersion(ss.nowProto));
                mac.update((byte) minorVersion(ss.nowProto));
                mac.update(toByteArray(data.length, 2));
                return mac.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new SecurityException(alg + ": " + e.getMessage());
            }
        }
        MessageDigest md = digest(ss.MACAlgorithm);
        int padLen = ss.MACAlgorithm == 1 ? 48 : 40;
        md.update(secret);
        md.update(pad1, 0, padLen);
        md.update(seqBytes);
        md.update((byte) contentType);
        md.update(toByteArray(data.length, 2));
        md.update(data);
        byte[] inner = md.digest();
        md.update(secret);
        md.update(pad2, 0, padLen);
        md.update(inner);
        return md.digest();
    }

    /**
     * The MAC of an SSL 2.0 record: MD5(write key + data with padding + 4-byte sequence number),
     * with the server's or the client's write key and sequence number.
     */
    static byte[] v2generateHash(boolean server, SessionState ss, ConnectionState cs, byte[] data) {
        MessageDigest md = digest(1);
        md.update(server ? cs.serverWriteKey : cs.clientWriteKey);
        md.update(data);
        md.update(toByteArray((int) (server ? cs.serverSeqNum : cs.clientSeqNum), 4));
        return md.digest();
    }

    /**
     * Sets the parameters of a cipher suite (an SSL 3.0/TLS suite, or an SSL 2.0 cipher kind of
     * three bytes) in the session, and its key exchange in the handshake. Returns false for an
     * unknown suite.
     */
    static boolean setCipherSuite(SessionState ss, HandshakeState hs, int suite) {
        // kx, bulk cipher, block, key material, expanded key, IV, exportable, MAC
        int[] p;
        switch (suite) {
            case 0x00: p = new int[] {0, 0, 0, 0, 0, 0, 0, 0}; break;
            case 0x01: p = new int[] {1, 0, 0, 0, 0, 0, 0, 1}; break;
            case 0x02: p = new int[] {1, 0, 0, 0, 0, 0, 0, 2}; break;
            case 0x03: p = new int[] {1, 1, 0, 5, 16, 0, 1, 1}; break;
            case 0x04: p = new int[] {1, 1, 0, 16, 16, 0, 0, 1}; break;
            case 0x05: p = new int[] {1, 1, 0, 16, 16, 0, 0, 2}; break;
            case 0x06: p = new int[] {1, 2, 1, 5, 16, 8, 1, 1}; break;
            case 0x08: p = new int[] {1, 3, 1, 5, 8, 8, 1, 2}; break;
            case 0x09: p = new int[] {1, 3, 1, 8, 8, 8, 0, 2}; break;
            case 0x0A: p = new int[] {1, 4, 1, 24, 24, 8, 0, 2}; break;
            // SSL 2.0 cipher kinds; the export kinds send 11 of the 16 key bytes in the clear
            case 0x010080: p = new int[] {1, 1, 0, 16, 16, 0, 0, 1}; break;
            case 0x020080: p = new int[] {1, 1, 0, 16, 16, 0, 1, 1}; break;
            case 0x030080: p = new int[] {1, 2, 1, 16, 16, 8, 0, 1}; break;
            case 0x040080: p = new int[] {1, 2, 1, 16, 16, 8, 1, 1}; break;
            case 0x060040: p = new int[] {1, 3, 1, 8, 8, 8, 0, 1}; break;
            case 0x0700C0: p = new int[] {1, 4, 1, 24, 24, 8, 0, 1}; break;
            default: return false;
        }
        String[] names = {null, "RC4", "RC2", "DES", "DESede"};
        ss.cipherSuite = suite;
        hs.keyExchange = p[0];
        ss.bulkCipherAlgorithm = p[1];
        ss.bulkCipherAlgorithmName = names[p[1]];
        ss.blockCipher = p[2] != 0;
        ss.keyMaterial = p[3];
        ss.keySize = p[4];
        ss.IVSize = p[5];
        ss.isExportable = p[6] != 0;
        ss.MACAlgorithm = p[7];
        ss.hashSize = p[7] == 0 ? 0 : p[7] == 1 ? 16 : 20;
        return true;
    }

    /**
     * Takes the server's certificates: data holds the first certificate, then each further one
     * after its 3-byte length. Keeps the chain and the server's public key, and makes the
     * certificate event with the problems the certificate manager (or, without one, the
     * trusted lists of SSLSocket) finds.
     */
    static void treatCert(byte[] data, SSLSocket socket, SessionState ss, ConnectionState cs,
                          HandshakeState hs) throws IOException {
        X509CertificateFactory factory = new X509CertificateFactory();
        Vector chain = new Vector();
        int pos = 0;
        try {
            while (pos < data.length) {
                int len = data.length - pos;
                if (chain.size() > 0) {
                    len = byteArrayToInt(data, pos, 3);
                    pos += 3;
                }
                X509Certificate cert = factory.generateCertificate(
                        new ByteArrayInputStream(data, pos, Math.min(len, data.length - pos)));
                chain.addElement(cert);
                pos += cert.getEncoded().length;
            }
        } catch (CertificateException e) {
            throw new IOException("Bad server certificate: " + e.getMessage());
        }
        X509Certificate[] certs = new X509Certificate[chain.size()];
        chain.copyInto(certs);
        if (certs.length == 0) {
            throw new IOException("The server sent no certificate");
        }
        hs.serverCerts = certs;
        ss.serverPublicKey = certs[0].getPublicKey();

        CertificateManager manager = socket.getCertificateManager();
        if (manager == null) {
            manager = new CertificateManager();
            manager.setCAList(SSLSocket.getTrustedCACertList());
            manager.setTrustedSites(SSLSocket.getTrustedSiteCertList());
        }
        hs.certEvent = new CertificateEvent(socket, certs[0], manager.getErrorInfo(certs, socket));
    }
}
