package ice.crypto;

import ice.cert.X509Certificate;

import java.io.Serializable;
import java.util.Date;

/**
 * One KeyStore entry: a trusted certificate, or an encrypted key with its certificate chain.
 */
final class KeyStoreEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	X509Certificate cert;
	X509Certificate[] certChain;
	Date creationDate;
	byte[] encryptedKey;

} // END OF CLASS
