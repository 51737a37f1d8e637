package ice.crypto;

import ice.cert.CertificateException;
import ice.cert.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * Description: database-like access to keys and cryptographic information
 */
public final class KeyStore implements Cloneable {

	// the keyStore entries
	private Hashtable entries;
	/**
	 * Every accessor and setter throws KeyStoreException until load has run. Calling load with a
	 * null stream gives an empty store.
	 */
	private boolean initialized = false;
	/**
	 * store writes this first and load compares it byte by byte. Changing it makes earlier stores
	 * unreadable.
	 */
	private static final byte[] header = "ICEKeyStore1.0".getBytes();

	// type
	public final String getType() {
		return "IceKeyStore";
	}

	// getter methods
	public final Key getKey(String alias, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		// check whether the keystore was initialized
		if (!initialized)
			throw new KeyStoreException("Uninitialized keystore");
		// get the keystore entry
		KeyStoreEntry entry = (KeyStoreEntry) entries.get(alias);
		// return the key or null if it doesnt exist
		if ((entry == null) || (entry.encryptedKey == null))
			return null;
		else {
			// A wrong password shows up here as UnrecoverableKeyException from the check in
			// decryptKey.
			return decryptKey(entry.encryptedKey, password);
		}
	}

	public final X509Certificate[] getCertificateChain(String alias) throws KeyStoreException {
		// check whether the keystore was initialized
		if (!initialized)
			throw new KeyStoreException("Uninitialized keystore");
		// get the keystore entry
		KeyStoreEntry entry = (KeyStoreEntry) entries.get(alias);
		// return the chain or null if it doesnt exist
		if ((entry == null) || (entry.certChain == null))
			return null;
		else
			return entry.certChain.clone();
	}

	public final X509Certificate getCertificate(String alias) throws KeyStoreException {
		// check whether the keystore was initialized
		if (!initialized)
			throw new KeyStoreException("Uninitialized keystore");
		// get the keystore entry
		KeyStoreEntry entry = (KeyStoreEntry) entries.get(alias);
		// return the certificate or null if it doesnt exist
		return (entry == null)? null: entry.cert;
	}

	public final Date getCreationDate(String alias) throws KeyStoreException {
		// check whether the keystore was initialized
		if (!initialized)
			throw new KeyStoreException("Uninitialized keystore");
		// get the keystore entry
		KeyStoreEntry entry = (KeyStoreEntry) entries.get(alias);
		// return the date or null if it doesnt exist
		return (entry == null)? null: entry.creationDate;
	}

	// setter methods
	public final void setKeyEntry(String alias, Key key, char[] password,
			X509Certificate[] chain) throws KeyStoreException {
		// check whether the keystore was initialized
		if (!initialized)
			throw new KeyStoreException("Uninitialized keystore");
		// test whether the key is a private one
		if ((key instanceof PrivateKey) && ((chain == null) || (chain.length == 0))) {
			// A private key needs a non-empty chain. Other keys may have none.
			throw new IllegalArgumentException("Private key must be accompanied by certificate chain");
		}
		// put a keyStore entry
		KeyStoreEntry entry = new KeyStoreEntry();
		if (chain != null)
			entry.certChain = chain.clone();
		entry.creationDate = new Date();
		// encrypt the key using the password as it requires
		entry.encryptedKey = encryptKey(key, password);
		// add the entry to the keystore
		entries.put(alias, entry);
	}

	public final void setKeyEntry(String alias, byte[] key, X509Certificate[] chain)
			throws KeyStoreException {
		// check whether the keystore was initialized
		if (!initialized)
			throw new KeyStoreException("Uninitialized keystore");
		// throw an exceptinon since this is not implemented
		throw new IllegalArgumentException("This method is not implemented !");
	}

	public final void setCertificateEntry(String alias, X509Certificate cert)
			throws KeyStoreException {
		// check whether the keystore was initialized
		if (!initialized)
			throw new KeyStoreException("Uninitialized keystore");
		// add a new KeyStoreEntry to the keystore
		KeyStoreEntry entry = new KeyStoreEntry();
		entry.cert = cert;
		entry.creationDate = new Date();
		// put the entry
		entries.put(alias, entry);
	}

	public final void deleteEntry(String alias) throws KeyStoreException {
		// check whether the keystore was initialized
		if (!initialized)
			throw new KeyStoreException("Uninitialized keystore");
		// remove the according entry
		entries.remove(alias);
	}

	public final Enumeration aliases() throws KeyStoreException {
		// check whether the keystore was initialized
		if (!initialized)
			throw new KeyStoreException("Uninitialized keystore");
		return entries.keys();
	}

	// testing methods
	public final boolean containsAlias(String alias) throws KeyStoreException {
		// check whether the keystore was initialized
		if (!initialized)
			throw new KeyStoreException("Uninitialized keystore");
		return entries.containsKey(alias);
	}

	public final int size() throws KeyStoreException {
		// check whether the keystore was initialized
		if (!initialized)
			throw new KeyStoreException("Uninitialized keystore");
		return entries.size();
	}

	public final boolean isKeyEntry(String alias) throws KeyStoreException {
		// check whether the keystore was initialized
		if (!initialized)
			throw new KeyStoreException("Uninitialized keystore");
		// test for existance of entry and existance of a key		
		KeyStoreEntry entry = (KeyStoreEntry) entries.get(alias);
		return ((entry != null) && (entry.encryptedKey != null));
	}

	public final boolean isCertificateEntry(String alias) throws KeyStoreException {
		// check whether the keystore was initialized
		if (!initialized)
			throw new KeyStoreException("Uninitialized keystore");
		// test for existance of entry and existance of a certificate
		KeyStoreEntry entry = (KeyStoreEntry) entries.get(alias);
		return ((entry != null) && (entry.cert != null));
	}

	/**
	 * Matches certificate entries and the first element of each chain. If several aliases match,
	 * the one returned follows Hashtable order.
	 */
	public final String getCertificateAlias(X509Certificate cert) throws KeyStoreException {
		// check whether the keystore was initialized
		if (!initialized)
			throw new KeyStoreException("Uninitialized keystore");
		// search for the according certificate
		Enumeration vEnum = entries.keys();
		KeyStoreEntry entry;
		String alias;
		// search in the keystore
		while (vEnum.hasMoreElements()) {
			alias = (String) vEnum.nextElement();
			entry = (KeyStoreEntry) entries.get(alias);
			// check for a simple certificate
			if ((entry != null) && (entry.cert != null) && (entry.cert.equals(cert)))
				return alias;
			// check for the chain of certificates
			else if ((entry != null) && (entry.certChain != null) && (entry.certChain.length > 0)
					&& (entry.certChain[0].equals(cert)))
				return alias;
		}
		return null;
	}
	// I / O methods

	public final void store(OutputStream output, char[] password)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		// check whether the keystore was initialized
		if (!initialized)
			throw new KeyStoreException("Uninitialized keystore");
		// the bytes keeped from the char array
		byte[] passwordBytes = new byte[password.length * 2];
		// The low bytes of all chars come first, then all the high bytes. "ab" becomes 61 62 00
		// 00. store, load, encryptKey and decryptKey must build this identically.
		for (int i = 0; i < password.length; i++) {
			passwordBytes[i] = (byte) password[i];
			passwordBytes[i + password.length] = (byte) (password[i] >> 8);
		}						
		MessageDigest digest = null;
		try {
			// "SHA" is SHA-1, with a 20-byte digest.
			digest = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
			// cannot occur
			throw new KeyStoreException(e.getMessage());
		}
		// write the entries table to a byte array
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		// The whole entry table becomes one byte array, written as the third object after the
		// header and digest.
		ObjectOutputStream objOut = new ObjectOutputStream(bOut);
		objOut.writeObject(entries);
		objOut.flush();
		// compute the final data and the digest
		byte[] fileData = bOut.toByteArray();
		objOut.close();
		bOut.close();

		// write the file data to the output
		ObjectOutputStream oos = new ObjectOutputStream(output);
		// write the header
		oos.writeObject(header);
		// write the digest and the file data
		digest.reset();
		// Digest over the password bytes then the data, in the same order that load recomputes.
		digest.update(passwordBytes);
		digest.update(fileData);
		oos.writeObject(digest.digest());
		oos.writeObject(fileData);
		oos.flush();
		// Closing the object stream also closes the caller's output.
		oos.close();
	}

	/**
	 * With a stream, entries are replaced only after the header, digest and table all read
	 * correctly. Any failure throws and leaves the earlier state.
	 */
	public final void load(InputStream input, char[] password)
			throws IOException, NoSuchAlgorithmException {
		// check for an uninitialized keystore
		if (input == null) {
			entries = new Hashtable();
			initialized = true;
			return;
		}
		// read the data from the inputStream
		ObjectInputStream objIn;
		byte[] digest;
		byte[] fileData;
		// read the digest and the file data			
		try {
			objIn = new ObjectInputStream(input) {
				// The outer stream may hold only byte arrays. Any other class becomes the
				// "Corrupted data" IOException.
				protected Class resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// the outer stream holds only byte arrays
					if (!"[B".equals(desc.getName()))
						throw new ClassNotFoundException(desc.getName());
					return super.resolveClass(desc);
				}

				protected Class resolveProxyClass(String[] interfaces)
						throws IOException, ClassNotFoundException {
					throw new ClassNotFoundException("proxy");
				}
			};
			// read and check the header
			byte[] rHeader = (byte[]) objIn.readObject();
			// A length mismatch and a content mismatch give the same error.
			if (rHeader.length == header.length) {
				for (int i = 0; i < rHeader.length; i++) {
					if (rHeader[i] != header[i])
						throw new IOException("Wrong data version, cannot load.");
				}
			} else
				throw new IOException("Wrong data version, cannot load.");

			digest = (byte[]) objIn.readObject();
			fileData = (byte[]) objIn.readObject();
			objIn.close();

		} catch (ClassNotFoundException e) {
			throw new IOException("Corrupted data, cannot load.");
		}
		
		// get the bytes from the password
		byte[] passwordBytes = new byte[2 * password.length];
		for (int i = 0; i < password.length; i++) {
			passwordBytes[i] = (byte) password[i];
			passwordBytes[i + password.length] = (byte) (password[i] >> 8);
		}				
		// get the digest to check the file data
		MessageDigest tester = MessageDigest.getInstance("SHA");
		tester.reset();
		tester.update(passwordBytes);
		tester.update(fileData);
		byte[] testDigest = tester.digest();
		// compare the 2 digests
		if (digest.length != testDigest.length) {
			throw new IOException("Corrupted data or wrong password.");
		}

		for (int i = 0; i < digest.length; i++) {
			if (digest[i] != testDigest[i]) {
				throw new IOException("Corrupted data or wrong password.");
			}

		}
		// deserialize the key entries
		try {
			// Reached only when the digest matched.
			ByteArrayInputStream bIn = new ByteArrayInputStream(fileData);
			objIn = new ObjectInputStream(bIn);
			entries = (Hashtable) objIn.readObject();
			objIn.close();
			bIn.close();

		} catch (ClassNotFoundException cnfe) {
			throw new IOException("Corrupted data, cannot load.");
		}
		// the method was sucessful
		initialized = true;
		return;
	}

	// private methods
	private byte[] encryptKey(Key key, char[] password) throws KeyStoreException {
		// Output is keyData XOR keystream, followed by the SHA-1 of the plain keyData. For 45
		// bytes of keyData: 3 iterations, 60 keystream bytes, and a 65-byte result.
		byte[] passwordBytes;
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
			// cannot occur
			throw new KeyStoreException(e.getMessage());
		}
		// encode the initial key to byte array
		byte[] keyData;
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(bOut);
			objOut.writeObject(key);
			objOut.flush();
			keyData = bOut.toByteArray();
			objOut.close();
			bOut.close();
		} catch (IOException e) {
			throw new KeyStoreException("Cannot encrypt the key " + e.getMessage());
		}
		// the bytes keeped from the char array
		passwordBytes = new byte[password.length * 2];
		for (int i = 0; i < password.length; i++) {
			passwordBytes[i] = (byte) password[i];
			passwordBytes[i + password.length] = (byte) (password[i] >> 8);
		}												
		// xor the plain text and cipher it in several iterations
		digest.update(passwordBytes);
		byte[] digestBlock = digest.digest();
		// the byte array kept in ofb mode
		byte[] ofbBlock = new byte[digestBlock.length + keyData.length];
		// the number of digest iterations required
		int iterations = keyData.length / digestBlock.length + 1;
		// iterate the digest iterations
		for (int i = 0; i < iterations; i++) {
			// Each block is SHA of the previous block plus the password. The first block, SHA of
			// the password alone, is never used directly.
			digest.reset();
			digest.update(digestBlock);

			digest.update(passwordBytes);

			digestBlock = digest.digest();
			// place the digest block in place
			System.arraycopy(digestBlock, 0, ofbBlock, i * digestBlock.length, digestBlock.length);
		}
		// encrypt the data using the xor strategy
		byte[] toReturn = new byte[ofbBlock.length];
		for (int i = 0; i < keyData.length; i++) {
			toReturn[i] = (byte) (keyData[i] ^ ofbBlock[i]);
		}
		// add the mac of the data in plain text
		digest.reset();
		digest.update(keyData);
		byte[] mac = digest.digest();
		// write the mac after the cipher
		System.arraycopy(mac, 0, toReturn, keyData.length, mac.length);
		return toReturn;
	}

	private Key decryptKey(byte[] keyData, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		// Inverse of encryptKey. Input length is plain length plus 20, and 65 / 20 = 3 iterations,
		// the same count encryptKey used for 45 bytes. Input shorter than 20 bytes makes a
		// negative array size.
		MessageDigest digest = MessageDigest.getInstance("SHA");
		// the bytes keeped from the char array
		byte[] passwordBytes = new byte[password.length * 2];
		for (int i = 0; i < password.length; i++) {
			passwordBytes[i] = (byte) password[i];
			passwordBytes[i + password.length] = (byte) (password[i] >> 8);
		}
		// rebuild the key stream in several iterations
		digest.update(passwordBytes);
		byte[] digestBlock = digest.digest();
		// the byte array kept in ofb mode
		byte[] ofbBlock = new byte[keyData.length];
		// the number of digest iterations required
		int iterations = keyData.length / digestBlock.length;
		// iterate the digest iterations
		for (int i = 0; i < iterations; i++) {
			digest.reset();
			digest.update(digestBlock);

			digest.update(passwordBytes);

			digestBlock = digest.digest();
			// place the digest block in place
			System.arraycopy(digestBlock, 0, ofbBlock, i * digestBlock.length, digestBlock.length);
		}
		// decrypt the data using the xor strategy
		byte[] toReturn = new byte[keyData.length - digestBlock.length];
		for (int i = 0; i < toReturn.length; i++) {
			toReturn[i] = (byte) (keyData[i] ^ ofbBlock[i]);
		}
		// verify the mac of the data in plain text
		digest.reset();
		digest.update(toReturn);
		byte[] mac = digest.digest();

		// The MAC is checked before anything is deserialized. A mismatch means a wrong password or
		// altered data.
		for (int i = 0; i < mac.length; i++) {
			if (keyData[i + toReturn.length] != mac[i]) {
				throw new UnrecoverableKeyException("Invalid key or incorrect password.");
			}
		}
		// the key
		Key key = null;
		// deserialize the object
		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream(toReturn);
			ObjectInputStream objIn = new ObjectInputStream(bIn);
			key = (Key) objIn.readObject();
			objIn.close();
			bIn.close();

		} catch (IOException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (ClassNotFoundException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		}
		return key;
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		try {
			// The copy gets its own table but shares the KeyStoreEntry objects. An uninitialized
			// store gives an uninitialized copy.
			KeyStore copy = (KeyStore) super.clone();
			if (entries != null)
				copy.entries = (Hashtable) entries.clone();
			return copy;

		} catch (CloneNotSupportedException e) {
			// this should never happen, since we allow cloning
			throw new InternalError();
		}
	}

} // END OF CLASS
