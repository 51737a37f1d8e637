package ice.cert;

import java.io.Serializable;

/**
 * An ASN.1 object identifier with the internal id and the name this package knows it by.
 * <ul>
 * <li><code>oidString</code>: the dotted form, e.g. "1.2.840.113549.1.1.11";
 * <li><code>oidID</code>: the internal id (21 RSA, 22 DSA, 23 Diffie-Hellman, 101 PKCS #7 data,
 * 102 PKCS #7 signed data, 92 the Netscape certificate sequence, and for the certificate
 * extensions 2.5.29.n the number n), 0 when unknown;
 * <li><code>oidName</code>: for signature algorithms the name java.security.Signature knows,
 * for name attributes the keyword (CN, O, ...), else a short name; the dotted form when unknown.
 * </ul>
 */
public class OID implements Serializable {

  private static final long serialVersionUID = 1L;

  public final int oidID;

  public final String oidName;

  public final String oidString;

  /**
   * The first exact match of the dotted form wins. Ids 43 and 51 each appear for two forms, so an
   * id does not always identify one OID.
   */
  private static final Object[][] TABLE = {
    // public key algorithms
    {"1.2.840.113549.1.1.1", new Integer(21), "RSA"},
    {"1.2.840.10040.4.1", new Integer(22), "DSA"},
    {"1.2.840.10046.2.1", new Integer(23), "DH"},
    // signature algorithms
    {"1.2.840.113549.1.1.2", new Integer(41), "MD2withRSA"},
    {"1.2.840.113549.1.1.4", new Integer(42), "MD5withRSA"},
    {"1.2.840.113549.1.1.5", new Integer(43), "SHA1withRSA"},
    {"1.3.14.3.2.29", new Integer(43), "SHA1withRSA"},
    {"1.2.840.113549.1.1.11", new Integer(44), "SHA256withRSA"},
    {"1.2.840.113549.1.1.12", new Integer(45), "SHA384withRSA"},
    {"1.2.840.113549.1.1.13", new Integer(46), "SHA512withRSA"},
    {"1.2.840.113549.1.1.14", new Integer(47), "SHA224withRSA"},
    {"1.2.840.10040.4.3", new Integer(51), "SHA1withDSA"},
    {"1.3.14.3.2.27", new Integer(51), "SHA1withDSA"},
    {"2.16.840.1.101.3.4.3.1", new Integer(52), "SHA224withDSA"},
    {"2.16.840.1.101.3.4.3.2", new Integer(53), "SHA256withDSA"},
    // PKCS #7 content types and the Netscape certificate sequence
    {"1.2.840.113549.1.7.1", new Integer(101), "data"},
    {"1.2.840.113549.1.7.2", new Integer(102), "signedData"},
    {"2.16.840.1.113730.2.5", new Integer(92), "netscape-cert-sequence"},
    // certificate extensions
    {"2.5.29.14", new Integer(14), "SubjectKeyIdentifier"},
    {"2.5.29.15", new Integer(15), "KeyUsage"},
    {"2.5.29.17", new Integer(17), "SubjectAlternativeName"},
    {"2.5.29.18", new Integer(18), "IssuerAlternativeName"},
    {"2.5.29.19", new Integer(19), "BasicConstraints"},
    {"2.5.29.31", new Integer(31), "CRLDistributionPoints"},
    {"2.5.29.32", new Integer(32), "CertificatePolicies"},
    {"2.5.29.35", new Integer(35), "AuthorityKeyIdentifier"},
    {"2.5.29.37", new Integer(37), "ExtendedKeyUsage"},
    // name attributes
    {"2.5.4.3", new Integer(203), "CN"},
    {"2.5.4.4", new Integer(204), "SURNAME"},
    {"2.5.4.5", new Integer(205), "SERIALNUMBER"},
    {"2.5.4.6", new Integer(206), "C"},
    {"2.5.4.7", new Integer(207), "L"},
    {"2.5.4.8", new Integer(208), "ST"},
    {"2.5.4.9", new Integer(209), "STREET"},
    {"2.5.4.10", new Integer(210), "O"},
    {"2.5.4.11", new Integer(211), "OU"},
    {"2.5.4.12", new Integer(212), "T"},
    {"2.5.4.42", new Integer(242), "GIVENNAME"},
    {"2.5.4.43", new Integer(243), "INITIALS"},
    {"2.5.4.44", new Integer(244), "GENERATION"},
    {"2.5.4.46", new Integer(246), "DNQUALIFIER"},
    {"1.2.840.113549.1.9.1", new Integer(250), "EMAILADDRESS"},
    {"0.9.2342.19200300.100.1.25", new Integer(251), "DC"},
    {"0.9.2342.19200300.100.1.1", new Integer(252), "UID"},
  };

  /**
   * Creates the object identifier of the given dotted form.
   */
  public OID(String oidString) {
    this.oidString = oidString;
    for(int i = 0; i < TABLE.length; i++) {
      // The dotted forms are compared as strings, so a form written with leading zeros in an arc
      // matches no entry.
      if(TABLE[i][0].equals(oidString)) {
        oidID = ((Integer)TABLE[i][1]).intValue();
        oidName = (String)TABLE[i][2];
        return;
      }
    }
    // An unknown identifier gets id 0 and uses the dotted form as its name.
    oidID = 0;
    oidName = oidString;
  }

  public boolean equals(Object obj) {
    // Equality uses the dotted form only. Two OIDs that share an id and name but have different
    // forms are not equal.
    return obj instanceof OID && oidString.equals(((OID)obj).oidString);
  }

  public int hashCode() {
    return oidString.hashCode();
  }

  public String toString() {
    // Gives the name, which for an unknown identifier is its dotted form.
    return oidName;
  }

} // class OID
