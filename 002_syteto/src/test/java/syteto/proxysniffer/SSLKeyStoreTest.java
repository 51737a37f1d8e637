package syteto.proxysniffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.Test;

/**
 * The server key store of the proxy's SSL servers: made once with keytool when the file is missing,
 * holding an RSA key whose certificate is issued by the next certificate of its chain.
 */
public class SSLKeyStoreTest {

	@Test
	public void missingStoreIsMadeOnceWithKeyAndIssuedChain() throws Exception {
		// Deleting the new temp file leaves a unique path with no file, so getCredentials has to
		// make the store.
		File file = File.createTempFile("sslkeystore", ".p12");
		file.delete();
		try {
			SSLKeyStore store = new SSLKeyStore();
			KeyStore.PrivateKeyEntry credentials = store.getCredentials(SSLKeyStore.TYPE_RSA, 0, file.getPath());
			assertTrue(file.exists());
			byte[] made = Files.readAllBytes(file.toPath());

			X509Certificate[] chain = store.getCertificateChain(SSLKeyStore.TYPE_RSA, 0, file.getPath());
			// The second call reads the store and must not make it again: the file bytes stay the
			// same.
			assertArrayEquals(made, Files.readAllBytes(file.toPath()));
			assertEquals(2, chain.length);
			assertEquals(chain[1].getSubjectX500Principal(), chain[0].getIssuerX500Principal());
			chain[0].verify(chain[1].getPublicKey());
			// The top certificate signs itself.
			chain[1].verify(chain[1].getPublicKey());

			// the key belongs to the server certificate
			Signature signer = Signature.getInstance("SHA256withRSA");
			// Signing with the private key and verifying with chain[0] proves the key belongs to
			// that certificate.
			signer.initSign(credentials.getPrivateKey());
			signer.update(new byte[] { 1, 2, 3 });
			byte[] signature = signer.sign();
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(chain[0]);
			verifier.update(new byte[] { 1, 2, 3 });
			assertTrue(verifier.verify(signature));

			// Only an RSA entry at index 0 is made, so another type or index gives null.
			assertNull(store.getCredentials(SSLKeyStore.TYPE_EC, 0, file.getPath()));
			assertNull(store.getCertificateChain(SSLKeyStore.TYPE_RSA, 1, file.getPath()));
		} finally {
			// Deleting in finally means a failed run leaves no key store behind.
			file.delete();
		}
	}
}
