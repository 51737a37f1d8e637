package ice.crypto;

/**
 * Thrown by KeyStore when it is used before being loaded or cannot handle an entry.
 */
public class KeyStoreException extends java.security.KeyStoreException {

	private static final long serialVersionUID = 1L;

	public KeyStoreException(String msg) {
		super(msg);
	}

} // END OF CLASS
