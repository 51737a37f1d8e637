/*
 * Builds an in-memory key store with one trusted certificate and one RSA key entry whose chain is
 * leaf, then CA. It stores the store under one password and loads the bytes into a new store. The
 * test checks the entry count, lookups by alias and by certificate, and that the recovered key
 * fits the leaf. It also checks how a wrong key password and a wrong store password fail.
 */
package ice.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ice.cert.PKCS8PrivateKeyFactory;
import ice.cert.X509Certificate;
import ice.cert.X509CertificateFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;

import org.junit.Test;

public class KeyStoreTest {

  /**
   * Reads a certificate from the test classpath under /ice/cert/.
   */
  static X509Certificate cert(String name) throws Exception {
    return new X509CertificateFactory().generateCertificate(
        KeyStoreTest.class.getResourceAsStream("/ice/cert/" + name));
  }

  @Test
  public void storeLoadAndWrongPassword() throws Exception {
    X509Certificate ca = cert("ca.crt");
    X509Certificate leaf = cert("leaf.crt");
    PrivateKey key = new PKCS8PrivateKeyFactory().parsePrivateKey(
        KeyStoreTest.class.getResourceAsStream("/ice/cert/leaf.p8"));
    KeyStore ks = new KeyStore();
    // The store is loaded with a null stream and a null password before any entry is set, so it
    // starts empty.
    ks.load(null, null);
    ks.setCertificateEntry("ca", ca);
    ks.setKeyEntry("leaf", key, "keypw".toCharArray(), new X509Certificate[] {leaf, ca});
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ks.store(out, "storepw".toCharArray());

    KeyStore back = new KeyStore();
    back.load(new ByteArrayInputStream(out.toByteArray()), "storepw".toCharArray());
    assertEquals(2, back.size());
    assertEquals(ca, back.getCertificate("ca"));
    assertEquals(leaf, back.getCertificateChain("leaf")[0]);
    assertEquals("leaf", back.getCertificateAlias(leaf));
    // The key is recovered with the key password, not the store password.
    RSAPrivateKey k = (RSAPrivateKey)back.getKey("leaf", "keypw".toCharArray());
    // A matching modulus shows the stored private key belongs to the leaf certificate.
    assertEquals(((RSAPublicKey)leaf.getPublicKey()).getModulus(), k.getModulus());
    // A certificate-only alias yields null rather than an exception.
    assertNull(back.getKey("ca", "keypw".toCharArray()));
    try {
      back.getKey("leaf", "other".toCharArray());
      fail("key read with a wrong password");
    } catch(UnrecoverableKeyException expected) {
    }
    try {
      // A wrong store password must fail the whole load with an IOException whose message contains
      // "password".
      new KeyStore().load(new ByteArrayInputStream(out.toByteArray()), "wrong".toCharArray());
      fail("store loaded with a wrong password");
    } catch(IOException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().indexOf("password") >= 0);
    }
  }
}
