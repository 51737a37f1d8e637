package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Stand-in for iaik.utils.ASN1InputStream of the IAIK crypto library (not obtainable): here only
 * the stream that hands the DER bytes of a PKCS#12 file on to iaik.pkcs.pkcs12.PKCS12.
 */
public class ASN1InputStream extends FilterInputStream
{
 public ASN1InputStream(InputStream in)
 {
  super(in);
 }
}
