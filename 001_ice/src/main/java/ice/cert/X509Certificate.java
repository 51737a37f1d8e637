package ice.cert;

import ice.cryptix.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Date;

/**
 * X.509 certificate. Its fields are package-private and are filled in by
 * X509CertificateFactory while parsing.
 *
 * @see X509CertificateFactory
 */
public class X509Certificate implements Serializable {

  X500Name issuerDN;

  boolean[] issuerUniqueID;

  Date notAfter;

  Date notBefore;

  BigInteger serialNumber;

  OID sigOID;

  byte[] sigAlgParams;

  byte[] signature;

  X500Name subjectDN;

  boolean[] subjectUniqueID;

  byte[] tbsCertificate;

  int version;

  X509Certificate() {}

  byte[] encoded;

  PublicKey publicKey;

  /**
   * -1 means no basic constraints are recorded. The factory also stores -1 when basic constraints
   * say the subject is not a CA, and Integer.MAX_VALUE for a CA without a path length.
   */
  int basicConstraints = -1;

  boolean[] keyUsage = null;

  /**
   * Checks against the current clock. Both bounds are inclusive: a time equal to notBefore or
   * notAfter passes, because only strict before/after throw.
   */
  public void checkValidity()
      throws CertificateExpiredException, CertificateNotYetValidException {
    Date date = new Date();
    if(date.before(notBefore))
      throw new CertificateNotYetValidException("Certificate not valid before "
          + notBefore);
    if(date.after(notAfter))
      throw new CertificateExpiredException("Certificate not valid after "
          + notAfter);
  }

  /**
   * Same check as checkValidity(), but against a time the caller supplies. Both bounds are
   * inclusive.
   */
  public void checkValidity(Date date)
      throws CertificateExpiredException, CertificateNotYetValidException {
    if(date.before(notBefore))
      throw new CertificateNotYetValidException("Certificate not valid before "
          + notBefore);
    if(date.after(notAfter))
      throw new CertificateExpiredException("Certificate not valid after "
          + notAfter);
  }

  public int getBasicConstraints() {
    return basicConstraints;
  }

  public Principal getIssuerDN() {
    return issuerDN;
  }

  public boolean[] getIssuerUniqueID() {
    return issuerUniqueID;
  }

  public boolean[] getKeyUsage() {
    return keyUsage;
  }

  public Date getNotAfter() {
    return notAfter;
  }

  public Date getNotBefore() {
    return notBefore;
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  public String getSigAlgName() {
    return sigOID.oidName;
  }

  public String getSigAlgOID() {
    return sigOID.oidString;
  }

  public byte[] getSigAlgParams() {
    return sigAlgParams;
  }

  public byte[] getSignature() {
    return signature;
  }

  public Principal getSubjectDN() {
    return subjectDN;
  }

  public boolean[] getSubjectUniqueID() {
    return subjectUniqueID;
  }

  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return tbsCertificate;
  }

  public int getVersion() {
    return version;
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    return encoded;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  public X500Name getSubject()
  {
      return subjectDN;
  }

  public X500Name getIssuer()
  {
      return issuerDN;
  }


  public void verify(PublicKey pk)
      throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    verify(pk, null);
  }

  /**
   * The algorithm name comes from the parsed signature OID. The chosen provider, or any installed
   * provider when provider is null, must know it, or getInstance throws NoSuchAlgorithmException.
   */
  public void verify(PublicKey pk, String provider)
      throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    Signature sign;
    if (provider != null)
        sign = Signature.getInstance(sigOID.oidName, provider);
    else
        sign = Signature.getInstance(sigOID.oidName);
    sign.initVerify(pk);
    // Only the to-be-signed bytes are fed in, not the whole encoding. They are the exact bytes
    // captured while parsing, so re-encoding them could change what is verified.
    sign.update(tbsCertificate);
    if(!sign.verify(signature))
      throw new SignatureException("the signature is not valid");
  }

  // Package-private setters used by the factory

  void setBasicConstraints(int basicConstraints) {
    this.basicConstraints = basicConstraints;
  }

  void setKeyUsage(boolean[] keyUsage) {
    this.keyUsage = keyUsage;
  }

  /** Saving a single certificate, as a binary DER encoded certificate. */
  public void save(OutputStream out) throws IOException {
      // Writes only the certificate element captured at parse time, never input bytes that
      // followed it.
      out.write(encoded);
  }

  /** Dumps certificate in the standard textual PEM certificate format. */
  public void saveAsText(OutputStream out) throws IOException {
    // Markers end in LF here, while saveChainAsText uses CRLF.
    out.write(Base64.isoLatin1ToByteArray("-----BEGIN CERTIFICATE-----\n"));
    out.write(Base64.encodeAsByteArray(encoded));
    out.write(Base64.isoLatin1ToByteArray("-----END CERTIFICATE-----\n"));
  }

  /**
   * Saves array of certificates as PKCS7 encoded data (as PKCS7 chain of
   * certificates).
   *
   * @param crts
   *          array of certificates to be stored in the certificate chain.
   * @param out
   *          the OutputStream to which certificate chain is written.
   * @exception IOException
   *                when I/O error during writer operation occurs.
   */
  public static void saveChain(X509Certificate[] crts, OutputStream out)
      throws IOException {
    // layer 4..3
    byte[][] signerInfo = new byte[5][];
    // SignedData fields go in order: version, digestAlgorithms, contentInfo, certificates,
    // signerInfos. Index 4 is an empty signerInfos set, so no signature is produced.
    signerInfo[4] = DERUtil.encodeSet(new byte[0][]);
    if(crts.length != 0) {
      byte[][] certs = new byte[crts.length][];
      for(int i = 0; i < crts.length; i++)
        certs[i] = crts[i].encoded;
      signerInfo[3] = DERUtil.encodeImplicit(0, DERUtil.encodeSequence(certs));
    } else {
      // With no certificates the array is replaced by a 4-element one. This leaves out the
      // optional [0] certificates field, and index 3 becomes the empty signerInfos set; the index
      // 4 value set above is discarded.
      signerInfo = new byte[4][];
      signerInfo[3] = DERUtil.encodeSet(new byte[0][]);
    }
    // The content type is PKCS #7 data with no content, so the structure carries certificates
    // only.
    signerInfo[2] = DERUtil.encodeSequence(
        new byte[][] {DERUtil.encodeOID("1.2.840.113549.1.7.1")});
    signerInfo[1] = DERUtil.encodeSet(new byte[0][]);
    signerInfo[0] = DERUtil.encodeInteger(1);
    // layer 2..1
    byte[][] result = new byte[2][];
    result[1] = DERUtil.encodeExplicit(0, DERUtil.encodeSequence(signerInfo));
    // The outer ContentInfo holds the signedData type, with the SignedData sequence under explicit
    // [0].
    result[0] = DERUtil.encodeOID("1.2.840.113549.1.7.2");
    out.write(DERUtil.encodeSequence(result));
  }

  /**
   * Saves a chain of certificates as PKCS7 signed data without signature
   * part, base64 encoded between text markers.
   *
   * @param crts
   *          array of certificates to be stored in the certificate chain.
   * @param out
   *          the OutputStream to which certificate chain is written.
   * @exception IOException
   *                when I/O error during writer operation occurs.
   */
  public static void saveChainAsText(X509Certificate[] crts, OutputStream out)
      throws IOException {
    out.write("-----BEGIN PKCS #7 SIGNED DATA-----\r\n".getBytes());
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    saveChain(crts, baos);
    out.write(Base64.encodeAsByteArray(baos.toByteArray()));
    baos.close();
    out.write("-----END PKCS #7 SIGNED DATA-----\r\n".getBytes());
  }

  public String getType()
  {
    return "X.509";
  }

  /**
  * Compares this certificate against another for equality.
  * @param obj the object to compare with this certificate.
  * @return <code>true</code> if the objects are considered equal,
  *  else <code>false</code>.
  */
  public boolean equals(Object obj)
  {
    if (this == obj)
        return true;

    if (!(obj instanceof X509Certificate))
        return false;

    // Two certificates are equal only when their stored DER encodings match byte for byte; parsed
    // fields are not compared.
    byte[] objEncoded = ((X509Certificate)obj).encoded;

    if (encoded.length != objEncoded.length)
       return false;


    for (int i = 0; i < encoded.length; i++)
    {
        if (encoded[i] != objEncoded[i])
            return false;
    }

    return true;
  }

  /**
   * Returns a hash code value for this certificate.
   * @return a hash code value for this certificate.
   */
  public int hashCode()
  {
    int retval = 0;
    try
    {
        byte[] enc = this.getEncoded();
        // Starts at index 1, so the first byte never counts, and bytes are signed. Example:
        // encoding {0x30, 0x03, 0x02} gives 3*1 + 2*2 = 7. It depends only on the encoding,
        // matching equals.
        for (int i = 1; i < enc.length; i++)
            retval += enc[i] * i;
    }
    catch (CertificateException e)
    {
        //do nothing
    }
    return(retval);

  }

  /**
   * Returns a string representation of this certificate.
   * @return a string representation of this certificate.
   */
  public String toString()
  {
    // Array fields print as identity strings, not their contents.
    return (getClass().getName() + "[" +
    "\n\tissuerDN " + this.issuerDN +
    "\n\tissuerUniqueID " + this.issuerUniqueID +
    "\n\tnotAfter " + this.notAfter +
    "\n\tnotBefore " + this.notBefore +
    "\n\tserialNumber " + this.serialNumber +
    "\n\tsigOID " + this.sigOID +
    "\n\tsigAlgParams " + this.sigAlgParams +
    "\n\tsignature " + this.signature +
    "\n\tsubjectDN " + this.subjectDN +
    "\n\tsubjectUniqueID " + this.subjectUniqueID +
    "\n\ttbsCertificate " + this.tbsCertificate +
    "\n\tversion " + this.version +
    "\n\tencoded " + this.encoded +
    "\n\tpublicKey " + this.publicKey +
    "\n]");
  }

  static final long serialVersionUID = 4460491224171687916L;

} // class X509Certificate
