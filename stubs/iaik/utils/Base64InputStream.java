package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * Stand-in for iaik.utils.Base64InputStream of the IAIK crypto library (not obtainable): decodes
 * Base64 text read from the stream, handing on to java.util.Base64.
 */
public class Base64InputStream extends FilterInputStream
{
 public Base64InputStream(InputStream in)
 {
  super(Base64.getMimeDecoder().wrap(in));
 }
}
