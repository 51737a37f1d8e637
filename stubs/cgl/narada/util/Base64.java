package cgl.narada.util;

/**
 * Stand-in for cgl.narada.util.Base64 of the NaradaBrokering utilities (not obtainable), only the
 * members called here. Hands on to jcifs.util.Base64.
 */
public class Base64
{
 /**
  * breakLines: whether the result is broken into lines of 76 characters.
  */
 public static String encodeBytes(byte[] source, boolean breakLines)
 {
  String encoded = jcifs.util.Base64.encode(source);
  if (!breakLines) return encoded;
  StringBuffer sb = new StringBuffer();
  for (int pos = 0; pos < encoded.length(); pos += 76)
  {
   if (pos > 0) sb.append("\n");
   sb.append(encoded.substring(pos, Math.min(pos + 76, encoded.length())));
  }
  return sb.toString();
 }

 public static byte[] decode(String source)
 {
  return jcifs.util.Base64.decode(source.trim());
 }
}
