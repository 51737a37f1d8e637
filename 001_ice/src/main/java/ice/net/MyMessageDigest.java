package ice.net;

import ice.util.ByteUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MyDigest over java.security.MessageDigest. Authentication loads it by name; without it Digest
 * authentication is off.
 */
public class MyMessageDigest implements MyDigest {

    private MessageDigest messageDigest;

    private byte[] lastDigest;

    /**
     * Built this way it holds no MessageDigest, so update, digest and toString need an instance
     * from getInstance.
     */
    public MyMessageDigest() {
    }

    /**
     * An unknown algorithm is an IllegalArgumentException.
     */
    public MyDigest getInstance(String algorithm) {
        MyMessageDigest digest = new MyMessageDigest();
        try {
            digest.messageDigest = MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException ex) {
            // Turns the checked exception into an unchecked one, so callers need no throws clause.
            throw new IllegalArgumentException(ex.getMessage());
        }
        return digest;
    }

    public void update(byte[] input) {
        messageDigest.update(input);
    }

    public byte[] digest() {
        // Kept for toString. MessageDigest.digest also resets the digest for new input.
        lastDigest = messageDigest.digest();
        return lastDigest;
    }

    /**
     * The algorithm and the lower-case hex of the last digest, as in "MD5 &lt;9e10...&gt;".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(messageDigest.getAlgorithm()).append(" <");
        if (lastDigest != null) {
            sb.append(ByteUtil.toHexadecimalString(lastDigest));
        }
        return sb.append(">").toString();
    }
}
