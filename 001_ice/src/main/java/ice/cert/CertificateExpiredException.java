package ice.cert;

/**
 * Thrown when a certificate's notAfter date has passed.
 */
public class CertificateExpiredException extends CertificateException {

  private static final long serialVersionUID = 1L;

  /**
   * This form leaves the detail message null.
   */
  public CertificateExpiredException() {
  }

  public CertificateExpiredException(String msg) {
    super(msg);
  }

} // class CertificateExpiredException
