/*
 * Event fired for an SSLSocket that carries a certificate and the errors found in checking it, and
 * a null error array is stored as an empty one.
 */
package ice.ssl;

import ice.cert.X509Certificate;

import java.util.EventObject;

public class CertificateEvent extends EventObject {

    private X509Certificate certificate;

    private CertificateErrorInfo[] errors;
    
    public CertificateEvent(SSLSocket source, X509Certificate certificate, CertificateErrorInfo[] errors) {
        super(source);
        this.certificate = certificate;
        // Replacing null with an empty array means isVerified and getErrors callers never see
        // null.
        this.errors = errors == null ? new CertificateErrorInfo[0] : errors;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public CertificateErrorInfo[] getErrors() {
        return errors;
    }

    public boolean isVerified() {
        return errors.length == 0;
    }
}
