package ice.net;

/**
 * A message digest for Digest authentication. After digest(), toString() shows the hexadecimal
 * value of that digest between '&lt;' and '&gt;'.
 */
public interface MyDigest {

    /**
     * A new digest of the named algorithm, such as "MD5".
     */
    public MyDigest getInstance(String algorithm);

    public void update(byte[] input);

    /**
     * Finishes the digest and returns its bytes. toString then shows them in hex.
     */
    public byte[] digest();
}
