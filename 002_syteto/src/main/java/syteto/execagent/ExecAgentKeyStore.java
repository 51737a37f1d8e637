/*
 * Loads the https key store named by the standard JSSE system properties. Each call reads those
 * properties again rather than caching them.
 */
package syteto.execagent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The server key of the exec agent over https, taken the JSSE way from the key store given by
 * -Djavax.net.ssl.keyStore, -Djavax.net.ssl.keyStorePassword and -Djavax.net.ssl.keyStoreType.
 */
public class ExecAgentKeyStore {

	public String getKeyStoreFile() {
		return System.getProperty("javax.net.ssl.keyStore");
	}

	public char[] getKeyStorePassword() {
		String password = System.getProperty("javax.net.ssl.keyStorePassword");
		// Null reaches KeyStore.load as the password, which then loads the store without checking
		// its integrity.
		if (password == null) return null;
		return password.toCharArray();
	}

	public KeyStore getKeyStore() throws IOException, GeneralSecurityException {
		String keyStoreFile = getKeyStoreFile();
		if (keyStoreFile == null) {
			throw new IOException("no key store for https: set -Djavax.net.ssl.keyStore=<file> and -Djavax.net.ssl.keyStorePassword=<password>");
		}
		// When keyStoreType is unset, the platform default type is used; an unknown type throws
		// KeyStoreException.
		KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
		InputStream in = new FileInputStream(keyStoreFile);
		try {
			keyStore.load(in, getKeyStorePassword());
		} finally {
			// Closes the file even when load fails on a wrong password or unreadable data.
			in.close();
		}
		return keyStore;
	}
}
