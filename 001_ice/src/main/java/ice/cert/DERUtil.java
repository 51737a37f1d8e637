/*
 * Decodes DER elements one at a time and builds DER encodings from already encoded parts.
 * readHeader parses the identifier and the definite length of the first element. decode copies the
 * content into a DERValue, whose set method turns it into typed data by calling back into
 * decodeOID, decodeTime and decodeString. decode then returns the remaining bytes, so callers can
 * walk a sequence element by element. The encoding side concatenates finished encodings and
 * prefixes an identifier and length through encode.
 */
package ice.cert;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reads and writes DER encoded data.
 * <p>
 * The <code>decode</code> forms read the first element of <code>data</code> into
 * <code>val</code> and return the bytes that follow it. With a <code>tag</code> (a type code of
 * DERValue) the element must be of that type. With a <code>count</code>, data must hold at least
 * that many elements, this one included: 2 means that another element must follow, 1 or 0 check
 * nothing more. Any mismatch throws CertificateParsingException.
 *
 * @see DERValue
 */
public class DERUtil {

  private DERUtil() {
  }

  public static byte[] decode(byte[] data, DERValue val)
      throws CertificateParsingException {
    // A tag of -1 turns off the type check, and a count of 0 turns off the check for following
    // data.
    return decode(data, val, -1, (byte) 0);
  }

  public static byte[] decode(byte[] data, DERValue val, int tag)
      throws CertificateParsingException {
    return decode(data, val, tag, (byte) 0);
  }

  public static byte[] decode(byte[] data, DERValue val, byte count)
      throws CertificateParsingException {
    return decode(data, val, -1, count);
  }

  public static byte[] decode(byte[] data, DERValue val, int tag, byte count)
      throws CertificateParsingException {
    // head holds the class, the constructed flag, the tag number, the content offset and the
    // content length, in that order.
    int[] head = readHeader(data);
    int start = head[3];
    int len = head[4];
    byte[] content = new byte[len];
    System.arraycopy(data, start, content, 0, len);
    // set can itself throw for content that does not fit the type, before the tag is compared.
    val.set(head[0], head[1] != 0, head[2], content);
    // The tag is compared with the package's type code from DERValue, not with the raw tag number.
    if(tag >= 0 && val.getTag() != tag)
      throw new CertificateParsingException("unexpected data type ("
          + DERValue.getTagName(tag) + ") in certificate.");
    // For example, data 02 01 05 30 00 gives start 2 and len 1, which leaves rest 30 00.
    byte[] rest = new byte[data.length - start - len];
    System.arraycopy(data, start + len, rest, 0, rest.length);
    // count only checks that rest is not empty, so counts above 2 behave like 2.
    if(count >= 2 && rest.length == 0)
      throw new CertificateParsingException("missing data after "
          + DERValue.getTagName(val.getTag()) + " in certificate.");
    return rest;
  }

  /** Returns the complete encoding (identifier, length and content) of the first element. */
  public static byte[] getFirst(byte[] data) throws CertificateParsingException {
    int[] head = readHeader(data);
    // The copy is the header size plus the content length, so it stops at the end of the first
    // element and ignores what follows.
    byte[] first = new byte[head[3] + head[4]];
    System.arraycopy(data, 0, first, 0, first.length);
    return first;
  }

  /**
   * Reads identifier and length of the first element: class, constructed (0/1), tag number,
   * content offset and content length.
   */
  private static int[] readHeader(byte[] data) throws CertificateParsingException {
    // Two bytes is the smallest element: one identifier byte and one length byte.
    if(data == null || data.length < 2)
      throw new CertificateParsingException("no DER data");
    int pos = 0;
    int id = data[pos++] & 0xff;
    int tagNumber = id & 0x1f;
    // A value of 31 in the low five bits means the high-tag-number form: base-128 digits follow,
    // and the last one has bit 8 clear. The 0xffffff bound stops the shift from overflowing an
    // int.
    if(tagNumber == 0x1f) {
      tagNumber = 0;
      int b;
      do {
        if(pos >= data.length || tagNumber > 0xffffff)
          throw new CertificateParsingException("bad DER tag");
        b = data[pos++] & 0xff;
        tagNumber = (tagNumber << 7) | (b & 0x7f);
      } while((b & 0x80) != 0);
    }
    if(pos >= data.length)
      throw new CertificateParsingException("truncated DER data");
    int len = data[pos++] & 0xff;
    // In the long form, the low seven bits count the big-endian length bytes that follow; for
    // example, 82 01 2c gives 300. More than 4 length bytes could not fit an int.
    if(len > 0x80) {
      int n = len & 0x7f;
      if(n > 4 || pos + n > data.length)
        throw new CertificateParsingException("bad DER length");
      len = 0;
      for(int i = 0; i < n; i++)
        len = (len << 8) | (data[pos++] & 0xff);
    } else if(len == 0x80) {
      throw new CertificateParsingException("indefinite length not supported");
    }
    // len < 0 catches a four-byte length with its top bit set, which wraps to a negative int. The
    // content must also fit in the remaining data.
    if(len < 0 || len > data.length - pos)
      throw new CertificateParsingException("truncated DER data");
    // The class is the top two identifier bits; for example, 0xa0 gives class 2, constructed, tag
    // 0.
    return new int[] {id >> 6, (id & 0x20) != 0 ? 1 : 0, tagNumber, pos, len};
  }

  static String decodeOID(byte[] content) throws CertificateParsingException {
    if(content.length == 0)
      throw new CertificateParsingException("empty OBJECT IDENTIFIER");
    StringBuffer sb = new StringBuffer();
    BigInteger value = BigInteger.ZERO;
    boolean first = true;
    for(int i = 0; i < content.length; i++) {
      // Each byte adds seven bits, and a clear high bit ends the current arc.
      value = value.shiftLeft(7).or(BigInteger.valueOf(content[i] & 0x7f));
      if((content[i] & 0x80) == 0) {
        if(first) {
          // The first subidentifier packs two arcs as 40*a+b, with a at most 2. For example, 2a 86
          // 48 gives 42 = 1.2, then 6*128+72 = 840, so "1.2.840". Every value of 80 and up belongs
          // to arc 2.
          int a = value.compareTo(BigInteger.valueOf(80)) >= 0 ? 2
              : value.intValue() / 40;
          sb.append(a).append('.').append(value.subtract(BigInteger.valueOf(a * 40)));
          first = false;
        } else {
          sb.append('.').append(value);
        }
        value = BigInteger.ZERO;
      } else if(i == content.length - 1) {
        throw new CertificateParsingException("truncated OBJECT IDENTIFIER");
      }
    }
    return sb.toString();
  }

  /** Reads UTCTime (YYMMDDhhmm[ss]) or GeneralizedTime (YYYYMMDDhhmm[ss[.f]]), with Z or +-hhmm. */
  static Date decodeTime(byte[] content, boolean generalized)
      throws CertificateParsingException {
    String s = decodeString(content, "ISO-8859-1");
    try {
      int pos = 0;
      int year;
      if(generalized) {
        year = Integer.parseInt(s.substring(0, 4));
        pos = 4;
      } else {
        year = Integer.parseInt(s.substring(0, 2));
        // Two-digit years below 50 become 20xx and the rest 19xx; for example, 49 gives 2049 and
        // 50 gives 1950.
        year += year < 50 ? 2000 : 1900;
        pos = 2;
      }
      // The calendar works in GMT, and clear removes the current time so that unset fields are
      // zero.
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      cal.clear();
      int month = Integer.parseInt(s.substring(pos, pos + 2));
      int day = Integer.parseInt(s.substring(pos + 2, pos + 4));
      int hour = Integer.parseInt(s.substring(pos + 4, pos + 6));
      int minute = Integer.parseInt(s.substring(pos + 6, pos + 8));
      pos += 8;
      int second = 0;
      int millis = 0;
      // Seconds are optional: only two digits right after the minutes are read as seconds.
      if(pos < s.length() && Character.isDigit(s.charAt(pos))) {
        second = Integer.parseInt(s.substring(pos, pos + 2));
        pos += 2;
      }
      if(pos < s.length() && (s.charAt(pos) == '.' || s.charAt(pos) == ',')) {
        int end = ++pos;
        while(end < s.length() && Character.isDigit(s.charAt(end)))
          end++;
        // The fraction digits are read as a decimal fraction and truncated to milliseconds; for
        // example, ".5" gives 500.
        millis = (int)(Double.parseDouble("0." + s.substring(pos, end)) * 1000);
        pos = end;
      }
      cal.set(year, month - 1, day, hour, minute, second);
      cal.set(Calendar.MILLISECOND, millis);
      long time = cal.getTime().getTime();
      // A numeric offset moves local time to GMT; for example, "+0130" subtracts 90 minutes. "Z",
      // or no suffix, leaves the time as GMT.
      if(pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
        int offset = Integer.parseInt(s.substring(pos + 1, pos + 3)) * 60
            + Integer.parseInt(s.substring(pos + 3, pos + 5));
        time -= (s.charAt(pos) == '+' ? 1 : -1) * offset * 60000L;
      }
      return new Date(time);
    } catch(RuntimeException e) {
      throw new CertificateParsingException("bad time value: " + s);
    }
  }

  static String decodeString(byte[] content, String encoding) {
    try {
      return new String(content, encoding);
    } catch(UnsupportedEncodingException e) {
      return new String(content);
    }
  }

  // Encoding

  public static byte[] encodeSequence(byte[][] elements) {
    return encode(0x30, concat(elements));
  }

  public static byte[] encodeSet(byte[][] elements) {
    return encode(0x31, concat(elements));
  }

  public static byte[] encodeInteger(int value) {
    // toByteArray gives the minimal two's complement form; for example, 128 becomes 00 80.
    return encode(0x02, BigInteger.valueOf(value).toByteArray());
  }

  public static byte[] encodeOID(String oid) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    String[] arcs = oid.split("\\.");
    BigInteger[] values = new BigInteger[arcs.length - 1];
    // The first two arcs merge into one value; for example, "1.2.840" gives 42 and 840.
    values[0] = new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40))
        .add(new BigInteger(arcs[1]));
    for(int i = 2; i < arcs.length; i++)
      values[i - 1] = new BigInteger(arcs[i]);
    for(int i = 0; i < values.length; i++) {
      BigInteger v = values[i];
      // This is the number of seven-bit groups, at least one so that 0 is written as one byte.
      // Every group but the last has bit 8 set; for example, 840 becomes 86 48.
      int groups = Math.max(1, (v.bitLength() + 6) / 7);
      for(int g = groups - 1; g >= 0; g--) {
        int b = v.shiftRight(7 * g).intValue() & 0x7f;
        out.write(g > 0 ? b | 0x80 : b);
      }
    }
    return encode(0x06, out.toByteArray());
  }

  /**
   * Tags an encoded element implicitly with the context tag [tag]: the identifier is replaced,
   * the constructed bit is kept.
   */
  public static byte[] encodeImplicit(int tag, byte[] encoded) {
    byte[] result = encoded.clone();
    // 0x80 is the context-specific class. With the constructed bit kept, [0] over a SEQUENCE gives
    // a0. Only tags below 31 fit the low five bits.
    result[0] = (byte)(0x80 | (encoded[0] & 0x20) | tag);
    return result;
  }

  /** Wraps an encoded element in the explicit context tag [tag]. */
  public static byte[] encodeExplicit(int tag, byte[] encoded) {
    // 0xa0 is context-specific and constructed, and the given encoding becomes the content.
    return encode(0xa0 | tag, encoded);
  }

  private static byte[] concat(byte[][] elements) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for(int i = 0; i < elements.length; i++)
      out.write(elements[i], 0, elements[i].length);
    return out.toByteArray();
  }

  private static byte[] encode(int identifier, byte[] content) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(identifier);
    int len = content.length;
    // The short form is used for lengths below 128. Otherwise the length takes the fewest
    // big-endian bytes; for example, 300 gives 82 01 2c.
    if(len < 0x80) {
      out.write(len);
    } else {
      int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
      out.write(0x80 | n);
      for(int i = n - 1; i >= 0; i--)
        out.write(len >>> (8 * i));
    }
    out.write(content, 0, len);
    return out.toByteArray();
  }

} // class DERUtil
