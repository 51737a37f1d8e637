package ice.cert;

/**
 * Thrown when certificate data cannot be parsed.
 */
public class CertificateParsingException extends CertificateException {

  /**
   * DERUtil and DERValue throw this for every malformed DER input.
   */
  private static final long serialVersionUID = 1L;

  public CertificateParsingException() {
  }

  public CertificateParsingException(String msg) {
    super(msg);
  }

} // class CertificateParsingException
