package ice.ssl;

import ice.cert.X500Name;
import ice.cert.X509Certificate;

import java.security.PrivateKey;

/**
 * Decides on server certificates and supplies client certificates and their keys.
 *
 * @see SSLSocket#setCertificateCallback
 * @see CertificateManager
 */
public interface CertificateCallback {

    /** Returns true if the server's certificate chain is accepted for the socket. */
    boolean acceptCertificate(X509Certificate[] chain, SSLSocket socket);

    /** Returns the client certificate chain to send for the accepted issuers, or null. */
    X509Certificate[] selectName(X500Name[] names);

    /** Returns the private key of a client certificate. */
    PrivateKey supplyPrivateKey(X509Certificate cert);
}
