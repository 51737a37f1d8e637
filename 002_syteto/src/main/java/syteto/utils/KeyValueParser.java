package syteto.utils;

import java.util.Vector;

/**
 * Parses a list of key=value pairs as they appear in HTTP authentication header fields, for
 * example <code>realm="Private Area", nonce="abc=", algorithm=MD5, qop="auth"</code>.
 * Pairs are separated by commas; quoted values may contain commas and escaped quotes.
 */
public class KeyValueParser
{
 private Vector keys = new Vector();
 private Vector values = new Vector();

 // -----------------------------------------------------------------------------

 public KeyValueParser(String keyValueString)
 {
  // A null string gives no pairs, so getValue then returns null for every key.
  if (keyValueString == null)
   return;

  int length = keyValueString.length();
  int pos = 0;
  while (pos < length)
  {
   // skip separators and blanks before the key
   while (pos < length && (keyValueString.charAt(pos) == ',' || Character.isWhitespace(keyValueString.charAt(pos))))
    pos++;
   if (pos >= length)
    break;

   int keyStart = pos;
   // The key ends at '=' or ','; a key followed directly by ',' or the end of the string gets the
   // value "".
   while (pos < length && keyValueString.charAt(pos) != '=' && keyValueString.charAt(pos) != ',')
    pos++;
   String key = keyValueString.substring(keyStart, pos).trim();

   String value = "";
   if (pos < length && keyValueString.charAt(pos) == '=')
   {
    pos++;
    while (pos < length && Character.isWhitespace(keyValueString.charAt(pos)))
     pos++;
    if (pos < length && keyValueString.charAt(pos) == '"')
    {
     // quoted value: read up to the closing quote, \" stands for a quote
     pos++;
     StringBuffer valueBuffer = new StringBuffer();
     while (pos < length && keyValueString.charAt(pos) != '"')
     {
      // The backslash itself is dropped and the next character is taken as it is; a backslash that
      // is the last character is kept.
      if (keyValueString.charAt(pos) == '\\' && pos + 1 < length)
       pos++;
      valueBuffer.append(keyValueString.charAt(pos));
      pos++;
     }
     // Without a closing quote, the value runs to the end of the string and pos ends past length,
     // which still ends the outer loop.
     pos++; // closing quote
     value = valueBuffer.toString();
    }
    else
    {
     int valueStart = pos;
     while (pos < length && keyValueString.charAt(pos) != ',')
      pos++;
     value = keyValueString.substring(valueStart, pos).trim();
    }
   }

   // Pairs with an empty key, such as "=x", are dropped.
   if (key.length() > 0)
   {
    keys.addElement(key);
    values.addElement(value);
   }
  }
 }
 // -----------------------------------------------------------------------------

 /**
  * Returns the value of the first pair with the given key (compared ignoring case), or null.
  */
 public String getValue(String key)
 {
  for (int i = 0; i < keys.size(); i++)
  {
   if (((String) keys.elementAt(i)).equalsIgnoreCase(key))
    return (String) values.elementAt(i);
  }
  return null;
 }
 // -----------------------------------------------------------------------------

}
