package ice.cert;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * One DER element read by DERUtil.decode. getTag() gives this package's own type code:
 * <pre>
 *  0 context-specific   1 SEQUENCE      2 SET            3 OBJECT IDENTIFIER
 *  4 BIT STRING         5 OCTET STRING  6 NULL           7 INTEGER
 *  8 UTCTime or GeneralizedTime         9 character string
 * 10 BOOLEAN           11 any other type
 * </pre>
 * getData() gives the value: BigInteger for INTEGER and for BIT STRING (the bits after the
 * unused-bits byte, as a non-negative number), Boolean, OID, Date, String, null for NULL, and
 * the content bytes for everything else.
 *
 * @see DERUtil
 */
public class DERValue {

  private static final String[] TAG_NAMES = {
    "CONTEXT SPECIFIC", "SEQUENCE", "SET", "OBJECT IDENTIFIER", "BIT STRING",
    "OCTET STRING", "NULL", "INTEGER", "TIME", "STRING", "BOOLEAN", "OTHER"
  };

  /**
   * -1 until set is called, which getTagName shows as "UNKNOWN".
   */
  int tag = -1;

  int derClass;

  int tagNumber;

  boolean constructed;

  byte[] content = new byte[0];

  Object data;

  public DERValue() {
  }

  /** Returns the type code (see the class description). */
  public int getTag() {
    return tag;
  }

  /** Returns the tag number of the identifier octets, e.g. 0 for [0], 16 for SEQUENCE. */
  public int getTagNumber() {
    return tagNumber;
  }

  /** Returns the tag class: 0 universal, 1 application, 2 context-specific, 3 private. */
  public int getDerClass() {
    return derClass;
  }

  /** Returns the number of content bytes. */
  public int getLength() {
    return content.length;
  }

  public Object getData() {
    return data;
  }

  /** Returns the name of a type code. */
  public static String getTagName(int tag) {
    return tag >= 0 && tag < TAG_NAMES.length ? TAG_NAMES[tag] : "UNKNOWN";
  }

  /** Two values are equal when identifier and content bytes are equal. */
  public boolean equals(Object obj) {
    // Compares the identifier parts and content bytes, not the type code or decoded data.
    if(!(obj instanceof DERValue))
      return false;
    DERValue v = (DERValue)obj;
    return derClass == v.derClass && tagNumber == v.tagNumber
        && constructed == v.constructed && Arrays.equals(content, v.content);
  }

  public int hashCode() {
    // Leaves out the constructed bit, which equals also checks. This keeps equal values at equal
    // hashes.
    return (derClass * 31 + tagNumber) * 31 + Arrays.hashCode(content);
  }

  public String toString() {
    return getTagName(tag) + " " + (data instanceof byte[] ? content.length + " bytes" : data);
  }

  /** Sets the identifier and content, and works out type code and data. */
  void set(int derClass, boolean constructed, int tagNumber, byte[] content)
      throws CertificateParsingException {
    // All fields are set before any check. After a throw, the value holds the new content, with
    // data still the raw bytes.
    this.derClass = derClass;
    this.constructed = constructed;
    this.tagNumber = tagNumber;
    this.content = content;
    data = content;
    // Context-specific elements keep raw content whatever their tag number. Application and
    // private ones become type 11.
    if(derClass == 2) {
      tag = 0;
      return;
    }
    if(derClass != 0) {
      tag = 11;
      return;
    }
    switch(tagNumber) {
      case 1:
        tag = 10;
        if(content.length != 1)
          throw new CertificateParsingException("bad BOOLEAN length");
        data = Boolean.valueOf(content[0] != 0);
        break;
      case 2:
        tag = 7;
        if(content.length == 0)
          throw new CertificateParsingException("empty INTEGER");
        // Two's complement: content ff gives -1.
        data = new BigInteger(content);
        break;
      case 3:
        tag = 4;
        if(content.length == 0)
          throw new CertificateParsingException("empty BIT STRING");
        // The first byte is the unused-bit count, and it is dropped. Unused bits stay in the
        // number: 07 80 gives 128.
        byte[] bits = new byte[content.length - 1];
        System.arraycopy(content, 1, bits, 0, bits.length);
        data = new BigInteger(1, bits);
        break;
      case 4:
        tag = 5;
        break;
      case 5:
        tag = 6;
        // NULL content is not checked for length.
        data = null;
        break;
      case 6:
        tag = 3;
        data = new OID(DERUtil.decodeOID(content));
        break;
      case 16:
        tag = 1;
        break;
      case 17:
        tag = 2;
        break;
      case 23:
      case 24:
        tag = 8;
        // Tag number 24 is GeneralizedTime and 23 is UTCTime.
        data = DERUtil.decodeTime(content, tagNumber == 24);
        break;
      case 12: // UTF8String
        tag = 9;
        data = DERUtil.decodeString(content, "UTF-8");
        break;
      case 18: // NumericString
      case 19: // PrintableString
      case 20: // T61String
      case 21: // VideotexString
      case 22: // IA5String
      case 25: // GraphicString
      case 26: // VisibleString
      case 27: // GeneralString
        tag = 9;
        data = DERUtil.decodeString(content, "ISO-8859-1");
        break;
      case 28: // UniversalString
        tag = 9;
        data = DERUtil.decodeString(content, "UTF-32BE");
        break;
      case 30: // BMPString
        tag = 9;
        data = DERUtil.decodeString(content, "UTF-16BE");
        break;
      default:
        tag = 11;
        break;
    }
  }

} // class DERValue
