package syteto.generator;

// -----------------------------------------------

/**
 * Convert a char to the text of a Java char constant (the part between the single quotes).
 */
public class CharToJava {

  /**
   * Convert a char to the text of a Java char constant.
   * 
   * @param ch
   *            The char to convert.
   * @return The java text, e.g. "\\'" for a single quote or "\\u00a0" for a no-break space.
   */
  public static String convert(final char ch) {
    switch (ch) {
    case '\t':
      return "\\t";
    case '\n':
      return "\\n";
    case '\r':
      return "\\r";
    // Single quote and backslash get a leading backslash. A double quote needs none in a char
    // constant and stays as it is.
    case '\'':
    case '\\':
      return "\\" + ch;
    default:
      // ASCII printable characters stay as they are, everything else is coded as unicode escape
      if (ch >= ' ' && ch <= '~') {
        return "" + ch;
      }
      // The char code is written in lower-case hex and padded to four digits: 0xA0 gives "a0",
      // then "00a0".
      String hex = Integer.toString(ch, 16);
      while (hex.length() < 4) {
        hex = "0" + hex;
      }
      return "\\u" + hex;
    }
  }

  /**
   * Get the spaces that fill the converted char up to a column width, so that the text
   * following the constant stays aligned.
   * 
   * @param ch
   *            The char that is converted.
   * @param width
   *            The column width.
   * @return One space per column the converted char leaves free; an empty string if it is as
   *         wide or wider.
   */
  public static String getFillingSpaces(final char ch, final int width) {
    final StringBuffer buffer = new StringBuffer();
    for (int ii = convert(ch).length(); ii < width; ii++) {
      buffer.append(' ');
    }
    return buffer.toString();
  }
}
