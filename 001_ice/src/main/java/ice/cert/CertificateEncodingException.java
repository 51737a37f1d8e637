package ice.cert;

/**
 * Thrown when a certificate cannot be encoded.
 */
public class CertificateEncodingException extends CertificateException {

  /**
   * Extends this package's CertificateException, so catching that also catches this.
   */
  private static final long serialVersionUID = 1L;

  public CertificateEncodingException() {
  }

  public CertificateEncodingException(String msg) {
    super(msg);
  }

} // class CertificateEncodingException
