package ice.cert;

/**
 * Thrown when a certificate's notBefore date has not yet come.
 */
public class CertificateNotYetValidException extends CertificateException {

  private static final long serialVersionUID = 1L;

  /**
   * This form leaves the detail message null; the other form takes one.
   */
  public CertificateNotYetValidException() {
  }

  public CertificateNotYetValidException(String msg) {
    super(msg);
  }

} // class CertificateNotYetValidException
