package syteto.execagent;

import cryptix.jce.provider.rsa.RSAKeyPairGenerator;

import syteto.proxysniffer.ObjectTransfer;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.SSLInit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * Methods to generate an RSA public/private key pair.
 * 
 * Using the Cryptix package for rsa key generation.
 */
public class ExecAgentKeyPair {

	//--- private static instance variables ----------------------------
	
	private static KeyPair keyPair = null;

	
	//--- static create methods ----------------------------------------
	
	/**
	 * Create RSA public/private key pair.
	 */	
	public static void init() {
		
		// Repeated calls keep the first key pair; every other method here relies on init having
		// run.
		if (keyPair != null) {
			return;
		}

		try {
			RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
			// 1024-bit RSA key.
			generator.initialize(1024, new SecureRandom());
			keyPair = generator.generateKeyPair();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("unable to create exec agent key pair");
		}
	}
	
	
	//--- public static methods ----------------------------------------

	/**
	 * Encode public key from the key pair to be transfered via http.  
	 */
	public static String getPublicKey() {
		
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			ObjectOutputStream keyOut = new ObjectOutputStream(bao);
			// The key is sent as a Java-serialized object in CGI-safe Base64, which encrypt
			// decodes and deserializes in reverse order.
			keyOut.writeObject(keyPair.getPublic());
			keyOut.flush();
			bao.flush();
			keyOut.close();
			bao.close();
			return Base64Encoder.encodeForCGI(bao.toByteArray());
		}
		catch (Exception ex) {
		
			ex.printStackTrace();
			throw new RuntimeException("unable to encode public key");
		}
	}

	
	/**
	 * Encrypt byte data with decoded public key (from base64 string).
	 */
	public static byte[] encrypt(String publicKey, byte[] bytes) {
	
		// make sure the security providers are registered

		SSLInit.execute();

		try {
			Base64Decoder base64Decoder = new Base64Decoder(publicKey, true);
			ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(base64Decoder.processBytes()));
			PublicKey publicKeyObj = (PublicKey)objectIn.readObject();
			objectIn.close();
			
			// With PKCS#1 v1.5 padding and a 1024-bit key, one block takes at most 128 - 11 = 117
			// bytes. Longer input makes doFinal throw, which surfaces as a RuntimeException.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

			cipher.init(Cipher.ENCRYPT_MODE, publicKeyObj);
			return cipher.doFinal(bytes);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("unable to encrypt data");
		}
	}

	
	/**
	 * Encrypt string with decoded public key (from base64 string).
	 */
	public static byte[] encryptString(String publicKey, String str) {
		
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dao = new DataOutputStream(bao);
			// The string is framed with ObjectTransfer so that decryptString can read it back with
			// readObjectString. The framed bytes must also fit the 117-byte limit.
			ObjectTransfer.writeObjectString(dao, str);
			dao.flush();
			bao.flush();
			dao.close();
			bao.close();

			return encrypt(publicKey, bao.toByteArray());
		}
		catch (Exception ex) {
		
			ex.printStackTrace();
			throw new RuntimeException("unable to encrypt data");
		}
	}


	/**
	 * Decrypt bytes with private key.
	 */
	public static byte[] decrypt(byte[] bytes) {
	
		// make sure the security providers are registered

		SSLInit.execute();

		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			
			// Only ciphertext made with the public key from this same key pair can be decrypted.
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			return cipher.doFinal(bytes);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("unable to decrypt data");
		}
	}

	
	/**
	 * Decrypt bytes with private key into a string.
	 */
	public static String decryptString(byte[] bytes) {
		
		try {
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(decrypt(bytes)));
			String str = ObjectTransfer.readObjectString(din);
			din.close();
			return str;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("unable to decrypt data");
		}
	}
	

	/**
	 * Test method.
	 */
	public static void main(String[] args) {
		
		init();
		String publicKey = getPublicKey();
		System.out.println("public key = " + getPublicKey());
		System.out.println("");
		
		byte[] encrypted = encryptString(publicKey, "hallo du nix");
		System.out.println("encrypt = '" + new String(encrypted) + "'");
		System.out.println("");

		String decrypted = decryptString(encrypted);
		System.out.println("decrypt = '" + decrypted + "'");
		System.out.println("");
	}
}
