package syteto.generator;

// -----------------------------------------------

/**
 * Convert a String to a Java string constant.
 */
public class StringToJava {

  /**
   * Convert a String to a Java string constant.
   * 
   * @param theString
   *            The string to convert.
   * @return The java string.
   */
  public static String convert(final String theString) {
    // Null input returns null. The same holds for both convertFull variants.
    if (theString == null) {
      return null;
    }

    final StringBuffer buffer = new StringBuffer(theString.length() + 64);
    for (int ii = 0; ii < theString.length(); ii++) {
      final char ch = theString.charAt(ii);
      // Tab, CR, LF, quote and backslash are escaped. Other control characters are coded
      // as unicode escapes; everything else passes through raw.
      switch (ch) {
      case '\n': {
        buffer.append("\\n");
        break;
      }
      case '\r': {
        buffer.append("\\r");
        break;
      }
      case '\t': {
        buffer.append("\\t");
        break;
      }
      case '\"':
      case '\\': {
        buffer.append('\\');
        buffer.append(ch);
        break;
      }
      default:
        if (ch < ' ') {
          buffer.append("\\u00");
          buffer.append(toHex(ch));
        } else {
          buffer.append(ch);
        }
      }
    }
    return buffer.toString();
  }

  /**
   * Convert a String to a Java string constant.
   * 
   * @param theString
   *            The string to convert.
   * @return The java string.
   */
  static public String convertFull(final String theString) {
    if (theString == null) {
      return null;
    }

    final StringBuffer buffer = new StringBuffer(theString.length() + 128);
    for (int ii = 0; ii < theString.length(); ii++) {
      final char ch = theString.charAt(ii);
      switch (ch) {
      case '\n': {
        buffer.append("\\n");
        break;
      }
      case '\r': {
        buffer.append("\\r");
        break;
      }
      case '\t': {
        buffer.append("\\t");
        break;
      }
      case '\"':
      case '\\': {
        buffer.append('\\');
        buffer.append(ch);
        break;
      }
      default: {
        // Decode ASCII printable characters
        if (ch >= ' ' && ch <= '~') {
          buffer.append(ch);
          break;
        } else {
          // Code everything else as unsigned numeric
          int iCh = (int) ch;
          // A char is never negative, so this only takes effect in the byte variant.
          if (iCh < 0) {
            iCh = iCh + 256;
          }

          buffer.append("\\u");
          buffer.append(toHex(iCh >> 8));
          buffer.append(toHex(iCh));
        }
      }
      }
    }
    return buffer.toString();
  }

  static public String convertFull(final byte[] theString) {
    if (theString == null) {
      return null;
    }

    final StringBuffer buffer = new StringBuffer(theString.length + 128);
    for (int ii = 0; ii < theString.length; ii++) {
      final byte ch = theString[ii];
      switch (ch) {
      case '\n': {
        buffer.append("\\n");
        break;
      }
      case '\r': {
        buffer.append("\\r");
        break;
      }
      case '\"':
      case '\\': {
        buffer.append('\\');
        buffer.append((char) ch);
        break;
      }
      default: {
        // Decode ASCII printable characters
        if (ch >= ' ' && ch <= '~') {
          buffer.append((char) ch);
          break;
        } else {
          // Code everything else as unsigned numeric
          int iCh = (int) ch;
          // Bytes are signed. Adding 256 maps -128..-1 to 128..255, e.g. -1 gives 255.
          if (iCh < 0) {
            iCh = iCh + 256;
          }

          buffer.append("\\u00");
          buffer.append(toHex(iCh));
        }
      }
      }
    }
    return buffer.toString();
  }

  //
  // Help utility to convert a (unsigned) char to a hex string
  //
  private static String toHex(int c) {
    String h = "";
    int hvalue;
    // Runs once: two lowercase hex digits of the low byte, e.g. 10 gives "0a".
    for (int ii = 0; ii < 1; ii++) {
      hvalue = (c >> 4) & 0x0f;
      h = h + Integer.toString(hvalue, 16);
      hvalue = c & 0x0f;
      h = h + Integer.toString(hvalue, 16);
      c >>= 8;
    }
    return h;
  }
}
