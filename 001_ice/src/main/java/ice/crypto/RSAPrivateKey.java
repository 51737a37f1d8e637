package ice.crypto;

/**
 * RSA private key as the ICE classes see it. It is also a JDK RSA private key, so that
 * java.security.Signature and javax.crypto.Cipher take it.
 */
public interface RSAPrivateKey extends xjava.security.interfaces.RSAPrivateKey,
		java.security.interfaces.RSAPrivateKey {
}
