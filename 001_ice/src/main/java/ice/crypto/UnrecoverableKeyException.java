package ice.crypto;

/**
 * Thrown by KeyStore when a stored key cannot be recovered, e.g. with a wrong password.
 */
public class UnrecoverableKeyException extends java.security.UnrecoverableKeyException {

	private static final long serialVersionUID = 1L;

	public UnrecoverableKeyException(String msg) {
		super(msg);
	}

} // END OF CLASS
