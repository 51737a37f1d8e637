/*
 * Command-line tool that builds a serialized list of CA certificates and can dump one back out.
 * Given file paths, it parses each one as an X.509 certificate into a ServerCertificateList and
 * serializes that list to "cacerts.cel". Given "-d", it restores that file and writes each
 * certificate to numbered files. Every method reads or replaces the shared CAList field, and each
 * I/O failure is only logged.
 */
package ice.ssl;

import ice.cert.X509Certificate;
import ice.cert.X509CertificateFactory;
import ice.debug.Debug;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

class CertListGenerator {

    /**
     * Shared by every method; readCertsFiles and loadCerts replace it, while writeCertFiles and
     * saveCerts read it.
     */
    ServerCertificateList CAList = null;

    X509CertificateFactory X509factory = new X509CertificateFactory();

    CertListGenerator() {
        CAList = new ServerCertificateList();
    }

    CertListGenerator(String args[]) {
        readCertsFiles(args);
    }

    public void readCertsFiles(String args[]) {
        // Starts from a fresh list, so certificates from any earlier call are discarded.
        CAList = new ServerCertificateList();
        // Each argument is the path of a certificate file
        for (int i = 0; i < args.length; i++) {
            try {
                InputStream is = new FileInputStream(args[i]);
                X509Certificate cert = X509factory.generateCertificate(is);

                if (cert != null) {
                    CAList.addCertificate(cert);
                }
                is.close();
            } catch (Exception e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
                if (Debug.trace) {
                    Debug.trace("Could not read certificate file: " + args[i]);
                }
            }
        }
    }

    public void writeCertFiles() {
        int i = 0;

        for (Enumeration list = CAList.getList(); list.hasMoreElements(); ) {
            X509Certificate cert = (X509Certificate) list.nextElement();

            try {
                // The counter is incremented before the file is opened, so names start at "cert1"
                // and a failed write still uses up its number.
                i++;
                OutputStream os = new FileOutputStream("cert" + new Integer(i).toString());

                // Each output file holds the subject line, then the issuer line, then the
                // certificate's text form.
                os.write(cert.getSubjectDN().toString().getBytes());
                os.write("\n".getBytes());
                os.write(cert.getIssuerDN().toString().getBytes());
                os.write("\n".getBytes());

                cert.saveAsText(os);
                os.close();

            } catch (Exception e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
                if (Debug.trace) {
                    Debug.trace("Could not write certificate file: ");
                }
            }
        }
    }

    public void saveCerts(String certFileName) {
        try {
            OutputStream os = new FileOutputStream(certFileName);

            CAList.save(os);
            os.close();
        } catch (Exception e) {
            if (ice.debug.Debug.ex) {
                ice.debug.Debug.ex(e);
            }
            if (ice.debug.Debug.trace) {
                ice.debug.Debug.trace("Could not serialize certificates: " + e.getMessage());
            }
        }
    }

    public void loadCerts(String certFileName) {
        try {
            InputStream is = new FileInputStream(certFileName);

            // CAList is assigned only if restoreList returns, so on failure the previous list, for
            // example the empty one from the no-argument constructor, stays in place.
            CAList = ServerCertificateList.restoreList(is);
            is.close();
        } catch (Exception e) {
            if (ice.debug.Debug.ex) {
                ice.debug.Debug.ex(e);
            }
            if (ice.debug.Debug.trace) {
                ice.debug.Debug.trace("Could not serialize certificates: " + e.getMessage());
            }
        }
    }

    public static void main(String[] args) {
        // At least one argument is required, because args[0] is read before any check.
        System.out.println(args[0]);
        if (args[0].equals("-d")) {
            CertListGenerator cl = new CertListGenerator();

            cl.loadCerts("cacerts.cel");
            cl.writeCertFiles();
        } else {
            // Without "-d", every argument including the first is treated as a certificate path.
            CertListGenerator cl = new CertListGenerator(args);

            cl.saveCerts("cacerts.cel");
        }
    }
}
