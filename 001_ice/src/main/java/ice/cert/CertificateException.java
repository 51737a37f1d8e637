package ice.cert;

/**
 * A problem with a certificate. The more specific certificate exceptions of this package extend
 * it.
 */
public class CertificateException extends java.security.cert.CertificateException {

  /**
   * Extends the standard class, so code that catches java.security.cert.CertificateException also
   * gets these.
   */
  private static final long serialVersionUID = 1L;

  public CertificateException() {
  }

  public CertificateException(String msg) {
    super(msg);
  }

} // class CertificateException
