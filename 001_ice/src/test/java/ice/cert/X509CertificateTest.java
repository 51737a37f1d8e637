/*
 * Compares the engine's own X.509 parser with the JDK's CertificateFactory on a set of stored
 * certificates, then checks signature verification, validity bounds, chain containers, saving and
 * damaged input. res() loads each file from /ice/cert on the class path and fails at once if it is
 * missing. load() parses through X509CertificateFactory and jdk() through the JDK, so a test can
 * set the two results side by side. The chain tests rely on the stored containers listing the leaf
 * before the CA.
 */
package ice.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.junit.Test;

/**
 * The test certificates under ice/cert were made once with openssl 3.0 (all CN=127.0.0.1,
 * -days 36500): req -x509 with -sha256, -sha1 and -md5 on one RSA key (rsa.p8 is that key after
 * pkcs8 -topk8 -nocrypt), a DSA one, a CA and a leaf it signed (leaf.p8), chain.p7b from
 * crl2pkcs7 -nocrl -outform DER with leaf and CA, chain.nseq from nseq -toseq with the same two.
 * inter.crt (basicConstraints=critical,CA:TRUE,pathlen:0 first, then subject and authority key
 * ids) is signed by the rsa-sha256.crt key, inter-leaf.crt (key ids only) by inter.crt's key.
 */
public class X509CertificateTest {

  /**
   * Each name here is parsed both as stored and as the JDK re-encodes it, so adding a file adds it
   * to the field comparison.
   */
  static final String[] CERTS = {
    "rsa-sha256.crt", "rsa-sha1.crt", "rsa-md5.crt", "dsa.crt", "ca.crt", "leaf.crt", "inter.crt",
    "inter-leaf.crt"};

  static InputStream res(String name) {
    InputStream in = X509CertificateTest.class.getResourceAsStream("/ice/cert/" + name);
    // The name is the failure message, so a missing resource is reported by file name rather than
    // as a later NullPointerException.
    assertNotNull(name, in);
    return in;
  }

  static X509Certificate load(String name) throws Exception {
    // A new factory on each call, so no state carries over between loads.
    return new X509CertificateFactory().generateCertificate(res(name));
  }

  static java.security.cert.X509Certificate jdk(String name) throws Exception {
    return (java.security.cert.X509Certificate)CertificateFactory.getInstance("X.509")
        .generateCertificate(res(name));
  }

  @Test
  public void parsedFieldsMatchJdk() throws Exception {
    for(int i = 0; i < CERTS.length; i++) {
      String name = CERTS[i];
      java.security.cert.X509Certificate j = jdk(name);
      // PEM as stored, and DER as the JDK gives it back
      X509Certificate[] both = {load(name), new X509CertificateFactory()
          .generateCertificate(new ByteArrayInputStream(j.getEncoded()))};
      for(int k = 0; k < both.length; k++) {
        X509Certificate c = both[k];
        // The encoded and TBS bytes are compared first, so any byte drift shows before the
        // individual fields.
        assertArrayEquals(name, j.getEncoded(), c.getEncoded());
        assertArrayEquals(name, j.getTBSCertificate(), c.getTBSCertificate());
        assertArrayEquals(name, j.getSignature(), c.getSignature());
        assertEquals(name, j.getVersion(), c.getVersion());
        assertEquals(name, j.getSerialNumber(), c.getSerialNumber());
        assertEquals(name, j.getNotBefore(), c.getNotBefore());
        assertEquals(name, j.getNotAfter(), c.getNotAfter());
        assertEquals(name, j.getSigAlgName(), c.getSigAlgName());
        assertEquals(name, j.getSigAlgOID(), c.getSigAlgOID());
        // The engine's DN text must match X500Principal's toString form exactly, spacing and order
        // included.
        assertEquals(name, j.getSubjectX500Principal().toString(), c.getSubjectDN().toString());
        assertEquals(name, j.getIssuerX500Principal().toString(), c.getIssuerDN().toString());
        // Every stored certificate has this CN, so one value serves the whole set.
        assertEquals(name, "127.0.0.1", c.getSubject().getElement("CN"));
        // The JDK returns -1 for a certificate that is not a CA, so the engine must follow the
        // same convention.
        assertEquals(name, j.getBasicConstraints(), c.getBasicConstraints());
        PublicKey jk = j.getPublicKey();
        PublicKey ck = c.getPublicKey();
        // Any key that is not RSA is taken as DSA, which holds for the stored set.
        if(jk instanceof RSAPublicKey) {
          assertEquals(name, ((RSAPublicKey)jk).getModulus(), ((RSAPublicKey)ck).getModulus());
          assertEquals(name, ((RSAPublicKey)jk).getPublicExponent(),
              ((RSAPublicKey)ck).getPublicExponent());
        } else {
          DSAPublicKey jd = (DSAPublicKey)jk;
          DSAPublicKey cd = (DSAPublicKey)ck;
          assertEquals(name, jd.getY(), cd.getY());
          assertEquals(name, jd.getParams().getP(), cd.getParams().getP());
          assertEquals(name, jd.getParams().getQ(), cd.getParams().getQ());
          assertEquals(name, jd.getParams().getG(), cd.getParams().getG());
        }
      }
    }
  }

  @Test
  public void verifyWithIssuerKeyOnly() throws Exception {
    X509Certificate leaf = load("leaf.crt");
    X509Certificate ca = load("ca.crt");
    leaf.verify(ca.getPublicKey());
    // ca.crt verifies with its own key, so it is self-signed.
    ca.verify(ca.getPublicKey());
    load("dsa.crt").verify(load("dsa.crt").getPublicKey());
    // rsa-md5 and rsa-sha1 share one key, so verify must work from the public key alone, whichever
    // certificate supplied it.
    load("rsa-md5.crt").verify(load("rsa-sha1.crt").getPublicKey());
    try {
      // A key that did not sign the leaf must fail with SignatureException; any other exception
      // fails the test.
      leaf.verify(load("rsa-sha256.crt").getPublicKey());
      fail("verified with another key");
    } catch(SignatureException expected) {
    }
  }

  @Test
  public void checkValidityBoundsAreInclusive() throws Exception {
    X509Certificate c = load("leaf.crt");
    c.checkValidity();
    // Both ends are accepted, so a date equal to notBefore or notAfter counts as valid.
    c.checkValidity(c.getNotBefore());
    c.checkValidity(c.getNotAfter());
    try {
      // One millisecond before the start must throw the not-yet-valid exception, and one after the
      // end the expired one.
      c.checkValidity(new Date(c.getNotBefore().getTime() - 1));
      fail("valid before notBefore");
    } catch(CertificateNotYetValidException expected) {
    }
    try {
      c.checkValidity(new Date(c.getNotAfter().getTime() + 1));
      fail("valid after notAfter");
    } catch(CertificateExpiredException expected) {
    }
  }

  @Test
  public void containersGiveTheChain() throws Exception {
    X509Certificate leaf = load("leaf.crt");
    X509Certificate ca = load("ca.crt");
    String[] containers = {"chain.p7b", "chain.nseq"};
    for(int i = 0; i < containers.length; i++) {
      // The PKCS#7 and the Netscape sequence forms must both give the same two certificates in the
      // same order.
      X509Certificate[] chain = new X509CertificateFactory().generateCertificates(
          res(containers[i]));
      assertEquals(containers[i], 2, chain.length);
      // Relies on X509Certificate.equals matching a copy that was loaded separately.
      assertEquals(containers[i], leaf, chain[0]);
      assertEquals(containers[i], ca, chain[1]);
    }
    // a bare certificate is a chain of one
    assertEquals(1, new X509CertificateFactory().generateCertificates(res("ca.crt")).length);
  }

  @Test
  public void jdkReadsSavedChainAndPem() throws Exception {
    X509Certificate[] chain = {load("leaf.crt"), load("ca.crt")};
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // saveChain's output must be readable by the JDK as a collection of two certificates in the
    // original order.
    X509Certificate.saveChain(chain, out);
    Collection read = CertificateFactory.getInstance("X.509")
        .generateCertificates(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(2, read.size());
    Iterator it = read.iterator();
    for(int i = 0; i < chain.length; i++)
      assertArrayEquals(chain[i].getEncoded(), ((java.security.cert.Certificate)it.next()).getEncoded());
    // and our own factory reads it back
    assertEquals(chain[1], new X509CertificateFactory().generateCertificates(
        new ByteArrayInputStream(out.toByteArray()))[1]);

    out = new ByteArrayOutputStream();
    // The text form must also parse with the JDK, which accepts PEM.
    X509Certificate.saveChainAsText(chain, out);
    assertEquals(2, CertificateFactory.getInstance("X.509")
        .generateCertificates(new ByteArrayInputStream(out.toByteArray())).size());

    out = new ByteArrayOutputStream();
    chain[0].saveAsText(out);
    assertArrayEquals(chain[0].getEncoded(), CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(out.toByteArray())).getEncoded());
  }

  @Test
  public void damagedDataGivesParsingException() throws Exception {
    byte[] der = load("ca.crt").getEncoded();
    // Half of the DER ends the outer sequence early; the parser must report
    // CertificateParsingException rather than return a partial certificate.
    byte[] cut = new byte[der.length / 2];
    System.arraycopy(der, 0, cut, 0, cut.length);
    try {
      new X509CertificateFactory().generateCertificate(new ByteArrayInputStream(cut));
      fail("parsed a truncated certificate");
    } catch(CertificateParsingException expected) {
    }
  }
}
