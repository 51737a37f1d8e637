/*
 * Turns raw certificate bytes into X509Certificate objects by walking their DER structure and
 * filling the certificate's package-private fields. Both generate methods buffer the whole stream
 * first: generateCertificate passes the bytes straight to addElement, while generateCertificates
 * goes through parseCertificates, which accepts bare concatenated certificates, a PKCS7
 * signed-data container, or a container with oidID 92. parseCertificateSequence splits the
 * certificate list into elements and calls addElement on each one. addElement checks the outer
 * structure, reads the signature and each TBS field in order, stores the basic-constraints
 * extension, and calls parsePublicKey to build an RSA, DSA or Diffie-Hellman key. The factory
 * keeps no state between calls.
 */
package ice.cert;

import cryptix.provider.rsa.CryptixRSAPublicKeyPatch;
import cryptix.provider.rsa.RawRSAPublicKey;

import ice.cryptix.Base64;
import ice.crypto.DHParameterSpec;
import ice.crypto.DHPublicKey;
import ice.crypto.DSAParams;
import ice.crypto.DSAPublicKeyImpl;
import ice.crypto.ICEsoft;
import ice.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Provider;
import java.security.PublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Parses X.509 certificates and certificate chains from DER or base64
 * encoded data.
 *
 * @see X509Certificate
 */
public class X509CertificateFactory {

  /** Creates a new instance of X509CertificateFactory. */
  public X509CertificateFactory() {
   }

  /**
   * Generates a X.509 certificate object from the supplied input stream.
   *
   * @param stream
   *          the input stream carrying X.509 certificate information.
   * @return the X.509 certificate object.
   */
  public X509Certificate generateCertificate(InputStream stream)
      throws CertificateException {
    // The stream is read one byte at a time until end of stream and is not closed here. Any
    // IOException becomes a CertificateParsingException that carries the original message.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      int b;
      while((b = stream.read()) != -1)
        baos.write(b);
      baos.close();
    } catch(IOException e) {
      throw new CertificateParsingException("I/O error while parsing: "
          + e.getMessage());
    }
    // addElement parses only the first DER element, so any bytes after the first certificate are
    // ignored.
    return addElement(baos.toByteArray());
  }

  /**
   * Generates X.509 certificate objects from the supplied input stream.
   *
   * @param stream
   *          the input stream carrying X.509 certificate information.
   * @return the X.509 certificate objects.
   */
  public X509Certificate[] generateCertificates(InputStream stream)
      throws CertificateException {
    // This is the same buffering as in generateCertificate, but the full buffer is parsed as a
    // chain or container rather than as one certificate.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      int b;
      while((b = stream.read()) != -1)
        baos.write(b);
      baos.close();
    } catch(IOException e) {
      throw new CertificateParsingException("I/O error while parsing: "
          + e.getMessage());
    }
    // An input holding no certificates can return an empty array instead of throwing.
    return parseCertificates(baos.toByteArray());
  }

  /**
   * Each call creates a new provider instance.
   */
  public Provider getProvider() {
    return new ICEsoft();
  }

  /**
   * Returns the name of the coding used for the certificate.
   *
   * @return the name of the coding used for the certificate.
   */
  public String getType()
  {
    return "X.509";
  }

  // Private helper methods

  private X509Certificate[] parseCertificates(byte[] data)
      throws CertificateParsingException {
    // Base64 input has its text markers removed and is then replaced by the decoded bytes, so
    // every later step works on DER only.
    if(Base64.isBase64(data)) {
      // attempt decoding base64 data
      try {
        data = Base64.decode(Base64.removeMarkers(data));
      } catch(IllegalArgumentException e) {
        throw new CertificateParsingException("Wrong base64 encoding: "
            + e.getMessage());
      }
    }
    // DER encoded data
    DERValue val = new DERValue();
    // The outer element must have tag 1. Its content is then examined by decoding its first
    // element.
    DERUtil.decode(data, val, 1);
    // attempt determining if it's PKCS7 Signed Data
    DERValue oid = new DERValue();
    byte[] remainder = DERUtil.decode((byte[])val.getData(), oid);
    // A bare certificate starts with its TBS sequence, so in that case the whole input (not the
    // outer content) is split into top-level certificates.
    if(oid.getTag() == 1) {
      // Is a sequence of certificates
      return parseCertificateSequence(data);
    } else if(oid.getTag() == 3
        && ((OID)oid.getData()).oidID == 102) {
      // is PKCS7 Signed Data
      val = new DERValue();
      // The element after the content-type OID is unwrapped. Its content is then decoded into val
      // again to reach the signed-data sequence.
      DERUtil.decode(remainder, val, 0);
      DERUtil.decode((byte[])val.getData(), val);
      DERValue version = new DERValue();
      // The version, the element read into sigAlgs and the encapsulated content info are consumed
      // in that order. Only the last one is examined further.
      remainder = DERUtil.decode((byte[])val.getData(), version, 7, (byte) 2);
      DERValue sigAlgs = new DERValue();
      remainder = DERUtil.decode(remainder, sigAlgs, 2, (byte) 2);
      DERValue encapsulatedData = new DERValue();
      remainder = DERUtil.decode(remainder, encapsulatedData, 1, (byte) 2);
      DERValue encapsulatedOID = new DERValue();
      DERUtil.decode((byte[])encapsulatedData.getData(), encapsulatedOID, 3);
      // Only an encapsulated content type with oidID 101 is accepted.
      if(((OID)encapsulatedOID.getData()).oidID != 101)
        // cannot handle this
        throw new CertificateParsingException(
            "Wrong data or encoding not supported.");
      encapsulatedData = new DERValue();
      // The element that follows the content info is expected to hold the certificates.
      DERUtil.decode(remainder, encapsulatedData);

      // The element is accepted when either its tag or its tag number is 0. Otherwise the
      // container is treated as having no certificates and an empty array is returned rather than
      // an error.
      if(encapsulatedData.getTag() != 0 && encapsulatedData.getTagNumber() != 0)
        return new X509Certificate[0];

      // A present but empty certificate field also yields an empty array.
      if (encapsulatedData.getLength() == 0)
          return new X509Certificate[0];


      return parseCertificateSequence((byte[])encapsulatedData.getData());

    } else if (oid.getTag() == 3
                && ((OID)oid.getData()).oidID == 92) {
        // For oidID 92, the element after the OID must have tag number 0; otherwise parsing fails
        // with no message.
        val = new DERValue();
        DERUtil.decode(remainder , val, 0);
        if(val.getTagNumber() != 0)
          throw new CertificateParsingException();

        // Its content must begin with a sequence, and that sequence's content is the list of
        // certificates.
        DERUtil.decode((byte[])val.getData(), val, 1);

        if (val.getLength() == 0)
            return new X509Certificate[0];

        return parseCertificateSequence((byte[])val.getData());
    } else {
      throw new CertificateParsingException(
          "Wrong data or encoding not supported.");
    }
  }

  private X509Certificate[] parseCertificateSequence(byte[] data)
      throws CertificateParsingException {
    Vector vec = new Vector();
    DERValue val = new DERValue();
    // Each pass hands the first element to addElement, then skips past it by decoding with
    // expected tag 1, so every top-level element must be a sequence. Example: two certificates
    // back to back give two passes and an array of length 2; empty data gives an empty array.
    while(data.length > 0) {
      vec.addElement(addElement(DERUtil.getFirst(data)));
      data = DERUtil.decode(data, val, 1);
    }
    // The Vector is copied into a typed array, keeping the order in which certificates were found.
    X509Certificate[] array = new X509Certificate[vec.size()];
    Enumeration en = vec.elements();
    int i = 0;
    while(en.hasMoreElements())
      array[i++] = (X509Certificate)en.nextElement();
    return array;
  }

  private X509Certificate addElement(byte[] crt)
      throws CertificateParsingException {
    // Each element is checked for base64 again, so a single PEM certificate passed directly to
    // generateCertificate is decoded here.
    if(Base64.isBase64(crt)) {
      // attempt decoding base64 data
      try {
        crt = Base64.decode(Base64.removeMarkers(crt));
      } catch(IllegalArgumentException e) {
        throw new CertificateParsingException("Wrong base64 encoding: "
            + e.getMessage());
      }
    }
    X509Certificate newCert = new X509Certificate();
    DERValue value = new DERValue();
    // Bytes left after the outer sequence are excluded from encoded. Example: 1200 input bytes
    // with 200 trailing bytes give an encoded length of 1000.
    byte[] rest = DERUtil.decode(crt, value, 1);
    newCert.encoded = new byte[crt.length - rest.length];
    System.arraycopy(crt, 0, newCert.encoded, 0, newCert.encoded.length);
    DERValue derTBSCertificate = new DERValue();

    // The raw bytes of the first inner element are kept unchanged because verify feeds exactly
    // these bytes to Signature.
    newCert.tbsCertificate = DERUtil.getFirst((byte[])value.getData());

    rest = DERUtil.decode((byte[])value.getData(), derTBSCertificate, 1, (byte) 2);
    DERValue derSigAlgo = new DERValue();
    rest = DERUtil.decode(rest, derSigAlgo, 1, (byte) 2);

    // signature algorithm
    DERValue AlgID = new DERValue();
    // The algorithm OID becomes sigOID. Any bytes after the OID are kept undecoded as
    // sigAlgParams, or null when there are none.
    byte[] data = DERUtil.decode((byte[])derSigAlgo.getData(), AlgID, 3);
    newCert.sigOID = (OID)AlgID.getData();
    newCert.sigAlgParams = data.length > 0 ? data : null;

    DERValue signature = new DERValue();
    DERUtil.decode(rest, signature, 4, (byte) 1);
    BigInteger BI_signature = (BigInteger)signature.getData();

    byte[] rawBI = BI_signature.toByteArray();
    // The signature BIT STRING is read as an integer. The stored array holds its bytes after the
    // unused-bits byte: the integer right-aligned, leading zeros kept, sign byte dropped.
    byte []realSignature = new byte[signature.getLength() - 1];
    // Example: a 256-byte signature whose first byte is 0x80 gives a 257-byte rawBI with a leading
    // sign byte, and the last 256 bytes are copied. A signature whose first byte is 0x00 gives a
    // 255-byte rawBI that is copied at offset 1, leaving realSignature[0] as zero.
    int sigLen = Math.min(rawBI.length, realSignature.length);
    System.arraycopy(rawBI, rawBI.length - sigLen, realSignature, realSignature.length - sigLen, sigLen);
    newCert.signature = realSignature;

    //i.e version
    value = new DERValue();
    // No expected tag is given here, so the optional explicit version can be detected.
    data =  DERUtil.decode((byte[])derTBSCertificate.getData(), value, (byte) 2);
    // If the element is not class 2 with tag number 0, there is no version field. The version then
    // defaults to 1, and the element must already be the serial number integer (tag 7).
    if(value.getDerClass() != 2 || value.getTagNumber() != 0) {  // not version present
        newCert.version = 1;
        if(value.getTag() != 7)
          throw new CertificateParsingException("unexpected data type ("
              + DERValue.getTagName(7) + ") in certificate.");
    } else {
        DERValue tmp = new DERValue();
        DERUtil.decode((byte[])value.getData(),tmp,7,(byte) 1);
        // The stored version is the encoded value plus one, so an encoded 2 gives version 3. The
        // serial number is read after it.
        newCert.version = 1 + ((BigInteger)tmp.getData()).intValue();
        data = DERUtil.decode(data, value, (byte) 2);
    }
    newCert.serialNumber = (BigInteger) value.getData();

    value = new DERValue();
    data = DERUtil.decode(data, value, 1, (byte) 2);
    // The signature algorithm inside the TBS data must equal the outer one under DERValue.equals,
    // or the certificate is rejected.
    if(!value.equals(derSigAlgo))
      throw new CertificateParsingException("signature algorithms inside and "
          + "outside certificate data don't match.");

    value = new DERValue();
    data = DERUtil.decode(data, value, 1, (byte) 2);
    newCert.issuerDN = X500Name.parseName((byte[])value.getData());
    value = new DERValue();
    data = DERUtil.decode(data, value, 1, (byte) 2);
    DERValue sub = new DERValue();
    // The validity sequence holds two tag-8 dates, read as notBefore and then notAfter.
    byte[] validity = DERUtil.decode((byte[])value.getData(), sub, 8, (byte) 2);
    newCert.notBefore = (Date)sub.getData();
    sub = new DERValue();
    DERUtil.decode(validity, sub, 8, (byte) 1);
    newCert.notAfter = (Date)sub.getData();
    value = new DERValue();
    data = DERUtil.decode(data, value, 1, (byte) 2);
    newCert.subjectDN = X500Name.parseName((byte[])value.getData());
    value = new DERValue();
    data = DERUtil.decode(data, value, 1);
    // parsePublicKey returns null for an unknown key algorithm, so publicKey can be null. Anything
    // left in data after this point is treated as the extensions wrapper.
    newCert.publicKey = parsePublicKey((byte[])value.getData());

    // Extensions: the explicit [3] holds their sequence, each one is read in turn
    if(data != null && data.length > 0) {
      value = new DERValue();
      // The wrapper is unwrapped and its content must be a sequence, so data becomes the list of
      // extensions.
      DERUtil.decode(data, value);
      DERUtil.decode((byte[])value.getData(), value, 1, (byte) 1);
      data = (byte[])value.getData();
    }
    // Each pass removes one extension from data and reads its OID. The bytes after the OID go to
    // the switch below.
    while(data != null && data.length > 0) {
      DERValue extension = new DERValue();
      data = DERUtil.decode(data, extension);

      DERValue extensionId = new DERValue();
      // the rest after the extension OID holds the critical flag, if any, and the extension value
      byte extenBytes[] = DERUtil.decode((byte[])extension.getData(), extensionId, 3, (byte) 2);

      // Only case 19 changes the certificate; the other cases only write a trace message.
      switch (((OID) extensionId.getData()).oidID) {
          case 14:
              Debug.trace("subject key id");
              break;
          case 15:
              Debug.trace("Key usage");
              break;
          case 19:
              // basic constraints
              try {
                  DERValue value5 = new DERValue();
                  // The first element after the OID is read. If it has tag 10, it is taken as the
                  // critical flag and the next element is read instead.
                  extenBytes = DERUtil.decode(extenBytes, value5);
                  if(value5.getTag() == 10) // critical flag
                      extenBytes = DERUtil.decode(extenBytes, value5);

                  DERValue value6;
                  // When that element has tag 5, its content is decoded again. An empty inner
                  // element means no constraints are given, and -1 is stored.
                  if(value5.getTag() == 5)
                  {
                      DERValue value7 = new DERValue();
                      DERUtil.decode((byte []) value5.getData(), value7);
                      value6 = new DERValue();
                      if (((byte[]) value7.getData()).length == 0) {
                          newCert.setBasicConstraints( -1);
                          break;
                      }
                      // The cA boolean is read, and extenBytes keeps whatever follows it: the
                      // optional path length.
                      extenBytes = DERUtil.decode((byte[]) value7.getData(), value6, 10, (byte) 0);
                  }
                  else value6 = value5;

                  // When cA is true, the path length integer that follows is stored as
                  // basicConstraints; without one there is no limit.
                  if ( ((Boolean)value6.getData()).booleanValue() )
                  {
                      // When cA is true and nothing follows it, there is no path length limit, so
                      // Integer.MAX_VALUE is stored.
                      if (extenBytes.length == 0) {
                          newCert.setBasicConstraints(Integer.MAX_VALUE);
                          break;
                      }
                      DERValue value7 = new DERValue();
                      DERUtil.decode(extenBytes, value7, (byte) 1);

                      DERValue value8 = null;
                      // If the next element has tag 1, the boolean at its start decides whether a
                      // path length is read. Otherwise the element itself is taken as the path
                      // length.
                      if(value7.getTag() == 1) {
                        DERValue value9 = new DERValue();
                        DERUtil.decode((byte[])value7.getData(), value9, 10, (byte) 0);

                        if (((Boolean)value9.getData()).booleanValue())
                        {
                            value8 = new DERValue();
                            DERUtil.decode((byte[])value7.getData(), value8, 7, (byte) 1);
                        }
                      }
                      else value8 = value7;

                      // Example: cA true followed by the integer 0 stores 0. A cA value of false
                      // stores -1.
                      newCert.setBasicConstraints(((BigInteger) value8.getData()).intValue());
                  }
                  else
                      newCert.setBasicConstraints(-1); // not a CA certificate
              }
              catch (Exception e) {
                  // A malformed basic-constraints extension only prints a stack trace. The
                  // certificate is still returned, with basicConstraints as last set.
                  e.printStackTrace();
              }
              break;
          case 35:
              Debug.trace("object id");
              break;
          default:
              Debug.trace("unsupported extension");
              break;
      }

    } // while remaining data != null
    return newCert;
  }

  private PublicKey parsePublicKey(byte[] data)
      throws CertificateParsingException {

    DERValue value = new DERValue();
    // The key info holds an algorithm sequence followed by the key bit string.
    data = DERUtil.decode(data, value, 1, (byte) 2);

    DERValue algId = new DERValue();
    // Bytes after the algorithm OID are decoded as parameters; when there are none, params stays
    // null.
    byte[] algoParams = DERUtil.decode((byte[])value.getData(), algId, 3);

    DERValue params = null;

    if(algoParams.length != 0)
    {
        params = new DERValue();
        DERUtil.decode(algoParams, params, (byte) 1);
    }

    value = new DERValue();
    DERUtil.decode(data, value, 4, (byte) 1);

    // encoded public key
    byte[] rest = ((BigInteger)value.getData()).toByteArray();

    // The key bit string was read as an integer, and its toByteArray bytes are decoded again as
    // DER for each algorithm below.
    int algId_id = ((OID)algId.getData()).oidID;
    if (algId_id == 21)
    {
       // RSA
       DERValue derEntries = new DERValue();
       // For RSA, the key bytes form a sequence of two integers: the modulus and then the
       // exponent.
       DERUtil.decode(rest, derEntries, 1, (byte) 1);
       DERValue value1 = new DERValue();
       rest = DERUtil.decode((byte[]) derEntries.getData(), value1, 7, (byte) 2);
       DERValue value2 = new DERValue();
       DERUtil.decode(rest, value2, 7, (byte) 1);
       PublicKey pkey = new CryptixRSAPublicKeyPatch(new RawRSAPublicKey ((BigInteger)value1.getData(),
                                                (BigInteger)value2.getData()));
       return pkey;
    }
    else if (algId_id == 22)
    {
        // DSA
        DERValue p = null, q = null, g = null, y;
        // For DSA, parameters are optional, but when present they must be a sequence of p, q and
        // g. Without them, DSAParams is built from null values.
        if(params != null && params.getTag() != 1)
          throw new CertificateParsingException("unexpected data type ("
              + DERValue.getTagName(1) + ") in certificate.");
    if (params != null) {
        p = new DERValue();
        byte[] paramRest = DERUtil.decode((byte[])params.getData(), p, 7, (byte) 2);
        q = new DERValue();
        paramRest = DERUtil.decode(paramRest, q, 7, (byte) 2);
        g = new DERValue();
        DERUtil.decode(paramRest, g, 7, (byte) 1);
      }
    y = new DERValue();
    // The public value y is the single integer in the key bytes. The re-encoded key bytes are also
    // passed to DSAPublicKeyImpl.
    DERUtil.decode(rest, y, 7, (byte) 1);
    DSAParams param = null;
    if(params != null) {
      param = new DSAParams((BigInteger)p.getData(),
          (BigInteger)q.getData(), (BigInteger)g.getData());
    } else {
      param = new DSAParams(null, null, null);
    }
    return new DSAPublicKeyImpl((BigInteger)y.getData(), param, rest, "X.509");
    }
    else if (algId_id == 23)
    {
        // Diffie-Hellman
        if(params.getTag() != 1)
          throw new CertificateParsingException("unexpected data type ("
            + DERValue.getTagName(1) + ") in certificate.");
     // For Diffie-Hellman, p and g are read from the parameter sequence, and the public value is
     // read from the key bytes.
     DERValue p = new DERValue();
     byte[] paramRest = DERUtil.decode((byte[])params.getData(), p, 7, (byte) 2);
     DERValue g = new DERValue();
     DERUtil.decode(paramRest, g, 7, (byte) 2);
     value = new DERValue();
     DERUtil.decode(rest, value, 7, (byte) 1);

     DHParameterSpec dhparam = new DHParameterSpec(
                                        (BigInteger) p.getData(),
				    (BigInteger) g.getData());
     return new DHPublicKey((BigInteger)value.getData(), dhparam);
    }
    else
    {
        // An unrecognised algorithm yields null rather than an exception, and addElement stores
        // that null.
        return null; // unknown key algorithm
    }

  }

} // class X509CertificateFactory
