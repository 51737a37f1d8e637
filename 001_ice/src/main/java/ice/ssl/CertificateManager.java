/*
 * Decides whether a server's certificate chain is accepted and which client certificates and
 * private keys are offered. getErrorInfo checks the leaf's dates and host name, each issuer link
 * and signature in the chain, and whether a certificate in the CA list signed the last one. It
 * returns null only when none of these checks fail. acceptCertificate accepts on null, or falls
 * back to the trusted-sites list. selectName, matchIssuers and supplyPrivateKey serve client
 * authentication from the sign and client lists, and all four lists can be swapped through
 * setters.
 */
package ice.ssl;

import ice.cert.CertificateExpiredException;
import ice.cert.CertificateNotYetValidException;
import ice.cert.X500Name;
import ice.cert.X509Certificate;
import ice.debug.Debug;

import java.security.PrivateKey;
import java.util.Enumeration;
import java.util.Vector;

public class CertificateManager implements CertificateCallback {

    /**
     * One process-wide instance; getCertificateManager returns null until setCertificateManager
     * has stored one.
     */
    public static CertificateManager theInstance = null;

    static final int CERT_REJECT = 0;

    static final int CERT_SESSIONACCEPT = 1;

    static final int CERT_ALWAYSACCEPT = 2;

    /**
     * CA certificates that the last certificate of a chain must be signed by.
     */
    private ServerCertificateList caList = new ServerCertificateList();

    /**
     * Leaf certificates accepted even when getErrorInfo reports errors.
     */
    private ServerCertificateList trustedSites = new ServerCertificateList();

    private ClientCertificateList clientCertificates = new ClientCertificateList();

    private ClientCertificateList signList = new ClientCertificateList();

    public static void setCertificateManager(CertificateManager manager) {
        theInstance = manager;
    }

    public static CertificateManager getCertificateManager() {
        return theInstance;
    }

    // This method compares Issuer and Subject identities and computes
    // if we have to turn back the identity! For this we need to check:
    // * Certificate expired?
    // * Is Chain of certificates wrong?
    // * Are basic constraints violated? (if there is a basic constraint extension)
    // * If root is not in trust list?

    public CertificateErrorInfo[] getErrorInfo(X509Certificate[] chain, SSLSocket socket) {
        // Set to false whenever an error record is added, so it is false exactly when errs is
        // non-empty.
        boolean retval = true;
        String errors = "";

        Vector errs = new Vector();

        try {
            // chain must not be empty, since chain[0] is read first. Expired and not-yet-valid add
            // different records, and checking continues either way.
            chain[0].checkValidity();
        } catch (CertificateExpiredException e) {
            errs.addElement(new CertificateErrorInfo(4, "Certificate is expired\n", null, null));
            retval = false;
        } catch (CertificateNotYetValidException e) {
            errs.addElement(new CertificateErrorInfo(5, "Certificate is not yet valid\n", null, null));
            retval = false;
        }

        // Compare certificate host name with supplied host name if host name supplied
        String certHost = ((X500Name) chain[0].getSubjectDN()).getElement("CN").toLowerCase();
        // Both names are lowercased, so host matching ignores case.
        String targetHost = socket.getTargetHostName().toLowerCase();

        if (!certHost.startsWith("*.")) {
            if (!certHost.equals(targetHost)) {
                errs.addElement(new CertificateErrorInfo(3, "Certificate is not issued for this host\n", null, null));
                retval = false;
            }
        } else if (!targetHost.endsWith(certHost.substring(1))) {
            errs.addElement(new CertificateErrorInfo(3, "Certificate is not issued for this host\n", null, null));
            retval = false;
        }

        //
        // For each certificate compare its issuer with the subject of the next one,
        // then check that the signature chain is correct.
        //
        for (int i = 1; i < chain.length; i++) {
            // Expects the chain ordered leaf-first, with each entry issued by the next one; one
            // bad link can add several records in the same pass.
            if (!chain[i - 1].getIssuerDN().equals(chain[i].getSubjectDN())) {
                errs.addElement(new CertificateErrorInfo(1, "Issuer and subject dont match in chain \n", null, null));
                retval = false;
            }
            try {
                // Any exception from verifying chain[i-1] with its issuer's public key is recorded
                // as a broken signature chain.
                chain[i - 1].verify(chain[i].getPublicKey());
            } catch (Exception e) {
                errs.addElement(new CertificateErrorInfo(1, "Signature chain is incorrect\n", null, null));
                retval = false;
            }
            // The certificate at position i must report at least i-1, so at i=1 it needs 0 or more
            // and at i=2 it needs 1 or more.
            if (chain[i].getBasicConstraints() < i - 1) {
                errs.addElement(new CertificateErrorInfo(1, "Basic constraints are violated\n", null, null));
                retval = false;
            }
        }

        // The last certificate of the chain must be signed by a known CA
        Enumeration list = caList.getList();
        X509Certificate cert = null;

        // Stops at the first CA whose subject equals the last certificate's issuer and whose key
        // verifies it. A CA whose name matches but whose key fails verification is skipped, and
        // the search goes on.
        while (list.hasMoreElements()) {
            cert = (X509Certificate) list.nextElement();
            if (cert.getSubjectDN().equals(chain[chain.length - 1].getIssuerDN())) {
                try {
                    chain[chain.length - 1].verify(cert.getPublicKey());
                    break;
                } catch (Exception e) {
                   if (Debug.ex) {
                        Debug.ex(e);
                    }
                }
            }
            // Reached only when no break happened, so cert stays non-null only for a CA that both
            // matched and verified.
            cert = null;
        }

        // An empty CA list also ends up here and marks the chain untrusted.
        if (cert == null) {
            retval = false;
            errs.addElement(new CertificateErrorInfo(1, "Certificate is not trusted \n", null, null));
        }

        CertificateErrorInfo[] errInf = new CertificateErrorInfo[errs.size()];

        // Returns null rather than an empty array when no check failed, and acceptCertificate
        // tests for exactly that.
        if (retval == false) {
            list = errs.elements();

            for (int i = 0; i < errs.size(); i++) {
                errInf[i] = (CertificateErrorInfo) list.nextElement();
            }
            return errInf;
        } else {
            return null;
        }
    }

    private boolean isTrustedSite(X509Certificate[] chain) {
        Enumeration list = trustedSites.getList();
        // Only the leaf, chain[0], is compared by equals with each trusted entry.
        X509Certificate trusted = chain[0];

        while (list.hasMoreElements()) {
            X509Certificate selected = (X509Certificate) list.nextElement();

            if (trusted.equals(selected)) {
                return true;
            }
        }
        return false;
    }

    public boolean acceptCertificate(X509Certificate[] chain, SSLSocket socket) {
        // Errors are computed first; the trusted-sites list is consulted only when some check
        // failed.
        if (getErrorInfo(chain, socket) == null) {
            return true;
        } else if (isTrustedSite(chain)) {
            return true;
        } else {
            return false;
        }
    }

    public X509Certificate[] selectName(X500Name[] names) {
        // Signing certificates are picked by issuer name from signList, and an empty match becomes
        // null.
        X509Certificate[] chain = filterCertificates(names, signList);

        if (chain.length > 0) {
            return chain;
        }
        return null;
    }

    /**
     * The key is looked up in signList, the same list that selectName draws from.
     */
    public PrivateKey supplyPrivateKey(X509Certificate chain) {
        return signList.getPrivateKey(chain);
    }


    public void setCAList(ServerCertificateList s) {
        caList = s;
    }

    public ServerCertificateList getCAList() {
        return caList;
    }

    public void setTrustedSites(ServerCertificateList s) {
        trustedSites = s;
    }

    public ServerCertificateList getTrustedSites() {
        return trustedSites;
    }

    // The certificates to show to the server in case for client side verification
    public void setClientCertificates(ClientCertificateList s) {
        clientCertificates = s;
    }

    public ClientCertificateList getClientCertificates() {
        return clientCertificates;
    }

    // The certificates and private keys to sign with
    public void setSignList(ClientCertificateList s) {
        signList = s;
    }

    public ClientCertificateList getSignList() {
        return signList;
    }

    private X509Certificate[] filterCertificates(X500Name[] names, ClientCertificateList certList) {
        Enumeration list = certList.getList();
        Vector issuerCertList = new Vector();

        // The whole list is scanned once per name, so a certificate is added once for each entry
        // of names equal to its issuer, and an empty names array yields an empty result.
        for (int i = 0; i < names.length; i++) {
            X500Name x500Name = names[i];

            list = certList.getList();
            while (list.hasMoreElements()) {
                X509Certificate c = (X509Certificate) list.nextElement();

                if (c != null) {
                    if (x500Name.equals(c.getIssuerDN())) {
                        issuerCertList.addElement(c);
                    }
                }
            }
        }

        X509Certificate rv[] = new X509Certificate[issuerCertList.size()];

        for (int i = 0; i < issuerCertList.size(); i++) {
            rv[i] = (X509Certificate) issuerCertList.elementAt(i);
        }
        return rv;
    }

    public X509Certificate[] matchIssuers(X500Name[] names) {
        // Returns null only when the client list was set to null; when nothing matches it returns
        // an empty array, unlike selectName.
        if (clientCertificates != null) {
            return filterCertificates(names, clientCertificates);
        }
        return null;
    }
}
