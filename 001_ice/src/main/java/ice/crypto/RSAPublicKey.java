package ice.crypto;

/**
 * RSA public key as the ICE classes see it. It is also a JDK RSA public key, so that
 * java.security.Signature and javax.crypto.Cipher take it.
 */
public interface RSAPublicKey extends xjava.security.interfaces.RSAPublicKey,
		java.security.interfaces.RSAPublicKey {
}
