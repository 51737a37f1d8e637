package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Stand-in for iaik.utils.Base64OutputStream of the IAIK crypto library (not obtainable): writes
 * the bytes Base64 encoded, handing on to java.util.Base64. close() writes the final block.
 */
public class Base64OutputStream extends FilterOutputStream
{
 public Base64OutputStream(OutputStream out)
 {
  super(Base64.getMimeEncoder().wrap(out));
 }

 public void write(byte[] b, int off, int len) throws IOException
 {
  out.write(b, off, len);
 }
}
