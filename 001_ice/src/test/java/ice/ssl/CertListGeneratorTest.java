/*
 * Runs CertListGenerator in a child JVM on two certificates copied from test resources and checks
 * that it writes a non-empty cacerts.cel. It then runs the tool with -d in the same directory and
 * parses each dumped file. Each dump's subject and issuer lines must match the certificate it
 * holds, and exactly the two input subjects must come back.
 */
package ice.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs CertListGenerator as a user would, in a child JVM with a temporary working directory. */
public class CertListGeneratorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Reads until read reports no bytes, then closes the stream.
   */
  static byte[] readAll(InputStream in) throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while((n = in.read(buf)) > 0)
      out.write(buf, 0, n);
    in.close();
    return out.toByteArray();
  }

  /**
   * Starts the same java with the same classpath, working in dir, and reads all merged output
   * before waitFor so a full pipe cannot stall the child.
   */
  String run(File dir, String[] args) throws Exception {
    String[] cmd = new String[4 + args.length];
    cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = "ice.ssl.CertListGenerator";
    System.arraycopy(args, 0, cmd, 4, args.length);
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    String out = new String(readAll(p.getInputStream()));
    // A non-zero exit fails with the child's output as the message.
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  @Test
  public void writesAndDumpsCaList() throws Exception {
    File dir = tmp.getRoot();
    String[] names = {"ca.crt", "rsa-sha1.crt"};
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    Set subjects = new HashSet();
    for(int i = 0; i < names.length; i++) {
      byte[] data = readAll(getClass().getResourceAsStream("/ice/cert/" + names[i]));
      FileOutputStream out = new FileOutputStream(new File(dir, names[i]));
      out.write(data);
      out.close();
      // Subjects of the inputs, as principals, for the set comparison at the end.
      subjects.add(((X509Certificate)cf.generateCertificate(new ByteArrayInputStream(data)))
          .getSubjectX500Principal());
    }
    // With file names as arguments, the output is expected to start with the first one, ca.crt.
    assertTrue(run(dir, names).startsWith("ca.crt"));
    assertTrue(new File(dir, "cacerts.cel").length() > 0);

    // With -d, the tool is expected to write cert1, cert2 and so on into the working directory.
    assertTrue(run(dir, new String[] {"-d"}).startsWith("-d"));
    Set dumped = new HashSet();
    for(int i = 1; i <= 2; i++) {
      File f = new File(dir, "cert" + i);
      BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
      // Each dump starts with a subject line and an issuer line, followed by PEM text.
      String subjectLine = r.readLine();
      String issuerLine = r.readLine();
      r.close();
      byte[] all = readAll(new FileInputStream(f));
      // ISO-8859-1 maps each byte to one char and back, so the PEM part cut from "-----BEGIN"
      // keeps its exact bytes.
      String text = new String(all, "ISO-8859-1");
      X509Certificate c = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(
          text.substring(text.indexOf("-----BEGIN")).getBytes("ISO-8859-1")));
      assertEquals(c.getSubjectX500Principal().toString(), subjectLine);
      assertEquals(c.getIssuerX500Principal().toString(), issuerLine);
      dumped.add(c.getSubjectX500Principal());
    }
    assertEquals(subjects, dumped);
    // No cert3 means only two certificates were dumped.
    assertTrue(!new File(dir, "cert3").exists());
  }
}
