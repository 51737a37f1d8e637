/*
 * Checks the server and client certificate lists against certificate and key files loaded from
 * classpath resources under /ice/cert/. Server lists are read from concatenated PEM, saved in
 * their own format and as PEM, and read back. Client lists pair each certificate with the private
 * key that follows it; they are also checked for dropping a pair whose key does not match and for
 * surviving a password-protected save. Results are compared as sets, so list order never matters.
 */
package ice.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ice.cert.X509Certificate;
import ice.cert.X509CertificateFactory;
import ice.crypto.RSAPublicKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CertificateListTest {

  /**
   * Loops until read returns 0 or -1. A missing resource fails the assertion, with the file name
   * as the message.
   */
  static byte[] read(String name) throws Exception {
    InputStream in = CertificateListTest.class.getResourceAsStream("/ice/cert/" + name);
    assertNotNull(name, in);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while((n = in.read(buf)) > 0)
      out.write(buf, 0, n);
    return out.toByteArray();
  }

  static X509Certificate cert(String name) throws Exception {
    return new X509CertificateFactory().generateCertificate(new ByteArrayInputStream(read(name)));
  }

  /**
   * Drains the enumeration into a set so that two lists can be compared without regard to order.
   */
  static Set set(Enumeration e) {
    Set s = new HashSet();
    while(e.hasMoreElements())
      s.add(e.nextElement());
    return s;
  }

  /**
   * Joins the files' bytes in the given order into one bundle, as a single multi-entry PEM file
   * would look.
   */
  static byte[] concat(String[] names) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for(int i = 0; i < names.length; i++)
      out.write(read(names[i]));
    return out.toByteArray();
  }

  @Test
  public void serverListReadsPemBundleAndPersists() throws Exception {
    Set expected = new HashSet();
    expected.add(cert("leaf.crt"));
    expected.add(cert("ca.crt"));
    ServerCertificateList list = ServerCertificateList.restoreListFromPEM(
        new ByteArrayInputStream(concat(new String[] {"leaf.crt", "ca.crt"})));
    assertEquals(expected, set(list.getList()));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Round trip: save, then restoreList, then saveAsPEM, then restoreListFromPEM; the same two
    // certificates must come out at each step.
    list.save(out);
    ServerCertificateList back = ServerCertificateList.restoreList(
        new ByteArrayInputStream(out.toByteArray()));
    assertEquals(expected, set(back.getList()));

    out = new ByteArrayOutputStream();
    back.saveAsPEM(out);
    assertEquals(expected, set(ServerCertificateList.restoreListFromPEM(
        new ByteArrayInputStream(out.toByteArray())).getList()));
  }

  @Test
  public void serverListReadsPemWithoutFinalNewline() throws Exception {
    // trim removes the trailing newline, so the END line is the last thing in the input.
    String pem = new String(read("ca.crt"), "ISO-8859-1").trim();
    Set expected = new HashSet();
    expected.add(cert("ca.crt"));
    assertEquals(expected, set(ServerCertificateList.restoreListFromPEM(
        new ByteArrayInputStream(pem.getBytes("ISO-8859-1"))).getList()));
  }

  @Test
  public void clientListSkipsKeyThatDoesNotMatch() throws Exception {
    X509Certificate leaf = cert("leaf.crt");
    // leaf with its key, then a certificate of another key with the leaf's key
    ClientCertificateList list = ClientCertificateList.restoreListFromPEM(
        new ByteArrayInputStream(concat(new String[] {"leaf.crt", "leaf.p8",
            "rsa-sha256.crt", "leaf.p8"})), null);
    Set certs = set(list.getList());
    assertEquals(1, certs.size());
    assertTrue(certs.contains(leaf));

    // the key is one the JDK signs with
    PrivateKey key = list.getPrivateKey(leaf);
    // Equal moduli tie the returned key to the leaf certificate. The following sign and verify run
    // through the JDK's Signature.
    assertEquals(((RSAPublicKey)leaf.getPublicKey()).getModulus(),
        ((ice.crypto.RSAPrivateKey)key).getModulus());
    Signature sig = Signature.getInstance("SHA256withRSA");
    sig.initSign(key);
    sig.update("hello".getBytes());
    byte[] signature = sig.sign();
    sig.initVerify(leaf.getPublicKey());
    sig.update("hello".getBytes());
    assertTrue(sig.verify(signature));
  }

  @Test
  public void clientListRestoredFromItsSaveListsItsCertificates() throws Exception {
    X509Certificate leaf = cert("leaf.crt");
    ClientCertificateList list = ClientCertificateList.restoreListFromPEM(
        new ByteArrayInputStream(concat(new String[] {"leaf.crt", "leaf.p8"})), null);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Saved under the password pw and restored with the same password.
    list.save(out, "pw".toCharArray());
    ClientCertificateList back = ClientCertificateList.restoreList(
        new ByteArrayInputStream(out.toByteArray()), "pw".toCharArray());
    assertEquals(set(list.getList()), set(back.getList()));
    assertTrue(set(back.getList()).contains(leaf));
  }
}
