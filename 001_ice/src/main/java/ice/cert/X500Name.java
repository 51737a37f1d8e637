package ice.cert;

import ice.util.ByteUtil;

import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An X.500 distinguished name, such as a certificate's subject or issuer. Its attributes are
 * read by keyword: CN, O, OU, C, L, ST, EMAILADDRESS, ... (the dotted OID for unknown types).
 * toString() gives the name as "CN=127.0.0.1, O=Example, C=DE", the most specific part first.
 */
public class X500Name implements Principal, Serializable {

  private static final long serialVersionUID = 1L;

  /** Attribute keywords, in encoded order. */
  private String[] names;

  /** Attribute values, parallel to names. */
  private String[] values;

  /** The index of the relative distinguished name each attribute belongs to. */
  private int[] rdns;

  private X500Name(String[] names, String[] values, int[] rdns) {
    this.names = names;
    this.values = values;
    this.rdns = rdns;
  }

  /**
   * Parses a name from the content of its DER RDNSequence, the SETs of attribute type and value
   * sequences.
   */
  public static X500Name parseName(byte[] data) throws CertificateParsingException {
    Vector nameList = new Vector();
    Vector valueList = new Vector();
    Vector rdnList = new Vector();
    int rdn = 0;
    while(data.length > 0) {
      DERValue set = new DERValue();
      data = DERUtil.decode(data, set, 2);
      byte[] avas = (byte[])set.getData();
      while(avas.length > 0) {
        DERValue ava = new DERValue();
        avas = DERUtil.decode(avas, ava, 1);
        DERValue type = new DERValue();
        byte[] rest = DERUtil.decode((byte[])ava.getData(), type, 3, (byte) 2);
        DERValue value = new DERValue();
        DERUtil.decode(rest, value);
        nameList.addElement(((OID)type.getData()).oidName);
        if(value.getData() instanceof String) {
          valueList.addElement(value.getData());
        } else {
          // not a character string: "#" and the hex of its encoding
          valueList.addElement("#" + ByteUtil.toHexadecimalString(DERUtil.getFirst(rest)));
        }
        rdnList.addElement(new Integer(rdn));
      }
      rdn++;
    }
    String[] names = new String[nameList.size()];
    String[] values = new String[nameList.size()];
    int[] rdns = new int[nameList.size()];
    for(int i = 0; i < names.length; i++) {
      names[i] = (String)nameList.elementAt(i);
      values[i] = (String)valueList.elementAt(i);
      rdns[i] = ((Integer)rdnList.elementAt(i)).intValue();
    }
    return new X500Name(names, values, rdns);
  }

  /**
   * Parses a list of names, each a DER Name preceded by its 2-byte length, as in the
   * certificate_authorities of an SSL/TLS CertificateRequest.
   */
  public static X500Name[] parseNames(byte[] data) throws CertificateParsingException {
    Vector list = new Vector();
    int pos = 0;
    while(pos < data.length) {
      if(pos + 2 > data.length)
        throw new CertificateParsingException("truncated name list");
      int len = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
      pos += 2;
      if(pos + len > data.length)
        throw new CertificateParsingException("truncated name list");
      byte[] encoded = new byte[len];
      System.arraycopy(data, pos, encoded, 0, len);
      pos += len;
      DERValue name = new DERValue();
      DERUtil.decode(encoded, name, 1);
      list.addElement(parseName((byte[])name.getData()));
    }
    X500Name[] result = new X500Name[list.size()];
    list.copyInto(result);
    return result;
  }

  /** Returns the first value of the named attribute, or null. */
  public String getElement(String name) {
    for(int i = 0; i < names.length; i++) {
      if(names[i].equalsIgnoreCase(name))
        return values[i];
    }
    return null;
  }

  /** Returns all values of the named attribute, in encoded order; empty if there are none. */
  public String[] getElementArray(String name) {
    Vector v = new Vector();
    for(int i = 0; i < names.length; i++) {
      if(names[i].equalsIgnoreCase(name))
        v.addElement(values[i]);
    }
    String[] result = new String[v.size()];
    v.copyInto(result);
    return result;
  }

  /** Returns the keywords of the attributes present, each once, in encoded order. */
  public Enumeration getAllElements() {
    Vector v = new Vector();
    for(int i = 0; i < names.length; i++) {
      if(!v.contains(names[i]))
        v.addElement(names[i]);
    }
    return v.elements();
  }

  public String getName() {
    return toString();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for(int i = names.length - 1; i >= 0; i--) {
      int start = i;
      while(start > 0 && rdns[start - 1] == rdns[i])
        start--;
      if(sb.length() > 0)
        sb.append(", ");
      for(int k = start; k <= i; k++) {
        if(k > start)
          sb.append(" + ");
        sb.append(names[k]).append('=').append(quote(values[k]));
      }
      i = start;
    }
    return sb.toString();
  }

  private static String quote(String value) {
    if(value.startsWith("#"))
      return value;
    boolean special = value.length() > 0
        && (value.charAt(0) == ' ' || value.charAt(value.length() - 1) == ' ');
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if(",+=\n<>#;".indexOf(c) >= 0)
        special = true;
      if(c == '"' || c == '\\')
        sb.append('\\');
      sb.append(c);
    }
    return special ? "\"" + sb + "\"" : sb.toString();
  }

  /** Names are equal when they hold the same attributes in the same order and grouping. */
  public boolean equals(Object obj) {
    if(!(obj instanceof X500Name))
      return false;
    X500Name other = (X500Name)obj;
    if(names.length != other.names.length)
      return false;
    for(int i = 0; i < names.length; i++) {
      if(!names[i].equals(other.names[i]) || !values[i].equals(other.values[i])
          || rdns[i] != other.rdns[i])
        return false;
    }
    return true;
  }

  public int hashCode() {
    int h = 0;
    for(int i = 0; i < names.length; i++)
      h = h * 31 + names[i].hashCode() * 7 + values[i].hashCode();
    return h;
  }

} // class X500Name
