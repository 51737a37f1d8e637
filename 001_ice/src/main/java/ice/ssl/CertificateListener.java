package ice.ssl;

/**
 * Decides on a server certificate when no certificate manager is set. The call blocks the
 * handshake until it returns.
 *
 * @see SSLSocket#setBlockingCertificateListener
 */
public interface CertificateListener {

    /** Returns true if the certificate of the event is accepted. */
    boolean certificateReceived(CertificateEvent event);
}
