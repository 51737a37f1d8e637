package ice.crypto;

import java.security.Provider;

/**
 * The ICEsoft security provider. It offers the Diffie-Hellman key pair generator.
 */
public final class ICEsoft extends Provider {

	private static final long serialVersionUID = 1L;

	public ICEsoft() {
		super("ICEsoft", 1.0, "ICEsoft provider (Diffie-Hellman key pair generator)");
		put("KeyPairGenerator.DH", "ice.crypto.DHKeyPairGenerator");
	}

} // END OF CLASS
