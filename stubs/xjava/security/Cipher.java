/*
 * Stand-in for xjava.security.Cipher of the IJCE/Cryptix provider API (see the
 * README), with the members the SSL record layer calls. The work is handed on to the JDK's
 * javax.crypto.Cipher: "RC4" is ARCFOUR; "DES/CBC", "DESede/CBC" and "RC2/CBC" are the JDK's
 * CBC/NoPadding ciphers, RC2 with its effective key bits set to the key's length (40 for a 5-byte
 * key) through RC2ParameterSpec. crypt() runs update(), so the cipher state goes on from one call
 * to the next, as an SSL connection needs.
 */
package xjava.security;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class Cipher {

    /** Returns the cipher of the given name: "RC4", or "DES", "DESede" or "RC2" with "/CBC". */
    public static Cipher getInstance(String name) throws NoSuchAlgorithmException {
        String algorithm = name.endsWith("/CBC") ? name.substring(0, name.length() - 4) : name;
        boolean cbc = algorithm != name;
        if (!cbc && algorithm.equals("RC4")) {
            return new Jdk("ARCFOUR", "ARCFOUR", false);
        }
        if (cbc && (algorithm.equals("DES") || algorithm.equals("DESede") || algorithm.equals("RC2"))) {
            return new Jdk(algorithm + "/CBC/NoPadding", algorithm, true);
        }
        throw new NoSuchAlgorithmException(name);
    }

    public abstract void initEncrypt(Key key) throws KeyException;

    public abstract void initDecrypt(Key key) throws KeyException;

    public abstract byte[] crypt(byte[] data);

    private static final class Jdk extends Cipher implements FeedbackCipher {
        private final String transformation;
        private final String keyAlgorithm;
        private final boolean cbc;
        private byte[] iv;
        private javax.crypto.Cipher cipher;

        Jdk(String transformation, String keyAlgorithm, boolean cbc) {
            this.transformation = transformation;
            this.keyAlgorithm = keyAlgorithm;
            this.cbc = cbc;
        }

        public void setInitializationVector(byte[] iv) {
            this.iv = (byte[]) iv.clone();
        }

        public void initEncrypt(Key key) throws KeyException {
            init(javax.crypto.Cipher.ENCRYPT_MODE, key);
        }

        public void initDecrypt(Key key) throws KeyException {
            init(javax.crypto.Cipher.DECRYPT_MODE, key);
        }

        private void init(int mode, Key key) throws KeyException {
            byte[] raw = key.getEncoded();
            AlgorithmParameterSpec params = null;
            if (cbc) {
                byte[] vector = iv != null ? iv : new byte[8];
                params = keyAlgorithm.equals("RC2") ? new RC2ParameterSpec(raw.length * 8, vector)
                        : (AlgorithmParameterSpec) new IvParameterSpec(vector);
            }
            try {
                cipher = javax.crypto.Cipher.getInstance(transformation);
                cipher.init(mode, new SecretKeySpec(raw, keyAlgorithm), params);
            } catch (GeneralSecurityException e) {
                throw new KeyException(e.getMessage());
            }
        }

        public byte[] crypt(byte[] data) {
            byte[] out = cipher.update(data);
            return out != null ? out : new byte[0];
        }
    }
}
