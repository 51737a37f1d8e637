package syteto.utils;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An HTTP request header as a load test sends it: the request line plus the header fields, and the
 * target (protocol, host, port) the request goes to.
 */
public class HttpRequestHeader
{
 private String protocol = null;
 private String targetHost = null;
 private int targetPort = -1;

 private String httpRequestMethod = null;
 private String targetPath = null;
 private String httpVersion = null;

 // header lines without the request line, each "Name: value"
 private Vector headerFields = new Vector();

 // -----------------------------------------------------------------------------

 /**
  * @param requestHeader the request line plus header fields, lines ended by CRLF (or LF), for
  *                      example "GET /x HTTP/1.0\r\nHost: a\r\n\r\n"
  */
 public HttpRequestHeader(String protocol, String host, int port, String requestHeader)
 {
  this.protocol = protocol;
  this.targetHost = host;
  this.targetPort = port;

  // Any run of CR and LF separates lines, so LF alone works too, and blank lines, including the
  // one that ends the header, are not kept.
  StringTokenizer lineTokenizer = new StringTokenizer(requestHeader, "\r\n");
  if (lineTokenizer.hasMoreTokens())
  {
   // "GET /x HTTP/1.0" gives method, path and version. Parts that are missing stay null.
   StringTokenizer requestLine = new StringTokenizer(lineTokenizer.nextToken(), " \t");
   if (requestLine.hasMoreTokens()) httpRequestMethod = requestLine.nextToken();
   if (requestLine.hasMoreTokens()) targetPath = requestLine.nextToken();
   if (requestLine.hasMoreTokens()) httpVersion = requestLine.nextToken();
  }
  while (lineTokenizer.hasMoreTokens())
  {
   String line = lineTokenizer.nextToken();
   // Lines of only whitespace are dropped.
   if (line.trim().length() > 0)
    headerFields.addElement(line);
  }
 }
 // -----------------------------------------------------------------------------

 public String getHttpRequestMethod()
 {
  return httpRequestMethod;
 }

 public String getTargetHost()
 {
  return targetHost;
 }

 public int getTargetPort()
 {
  return targetPort;
 }

 public String getTargetPath()
 {
  return targetPath;
 }

 public boolean useSSL()
 {
  return protocol != null && protocol.equalsIgnoreCase("https");
 }
 // -----------------------------------------------------------------------------

 /**
  * Returns the request target as an absolute URL.
  */
 public ParseUrl getParsedUrl()
 {
  return new ParseUrl(getAbsoluteUrl());
 }
 // -----------------------------------------------------------------------------

 String getAbsoluteUrl()
 {
  String path = targetPath;
  if (path == null || path.length() == 0)
   path = "/";
  // A path that is already an absolute URL, as in a request to a proxy, is returned unchanged.
  if (path.toLowerCase().startsWith("http://") || path.toLowerCase().startsWith("https://"))
   return path;
  // protocol must not be null here.
  return protocol.toLowerCase() + "://" + ParseUrl.reconstructHostHeaderField(protocol.toLowerCase(), targetHost, targetPort) + path;
 }
 // -----------------------------------------------------------------------------

 /**
  * Returns the value of the first header field with this name (ignoring case), or null.
  */
 public String getHeaderField(String name)
 {
  int index = findHeaderField(name);
  if (index < 0)
   return null;
  String line = (String) headerFields.elementAt(index);
  // The value is the text after the first colon, trimmed: "Host:  a " gives "a".
  return line.substring(line.indexOf(':') + 1).trim();
 }
 // -----------------------------------------------------------------------------

 private int findHeaderField(String name)
 {
  for (int i = 0; i < headerFields.size(); i++)
  {
   String line = (String) headerFields.elementAt(i);
   int colon = line.indexOf(':');
   // A line without a name before the colon never matches. The name is trimmed and compared
   // ignoring case.
   if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
    return i;
  }
  return -1;
 }
 // -----------------------------------------------------------------------------

 /**
  * Replaces the first field with this name, or adds it at the end. A null value removes it.
  */
 void setHeaderField(String name, String value)
 {
  // Only the first field with this name is replaced or removed. Later duplicates stay.
  int index = findHeaderField(name);
  if (value == null)
  {
   if (index >= 0) headerFields.removeElementAt(index);
   return;
  }
  if (index >= 0)
   headerFields.setElementAt(name + ": " + value, index);
  else
   headerFields.addElement(name + ": " + value);
 }
 // -----------------------------------------------------------------------------

 /**
  * Replaces every occurrence of textPattern in the header fields (not the request line).
  */
 void replaceHeaderFieldTextPattern(String textPattern, String replaceValue)
 {
  // An empty pattern is refused because indexOf("") would find it at every position and the loop
  // would not end.
  if (textPattern == null || textPattern.length() == 0 || replaceValue == null)
   return;
  for (int i = 0; i < headerFields.size(); i++)
  {
   String line = (String) headerFields.elementAt(i);
   StringBuffer newLine = new StringBuffer();
   int start = 0;
   int found = line.indexOf(textPattern);
   while (found >= 0)
   {
    newLine.append(line.substring(start, found)).append(replaceValue);
    // The search goes on in the original line after the match, so a replacement that contains the
    // pattern is not replaced again. Replacing "a" with "aa" in "xa" gives "xaa".
    start = found + textPattern.length();
    found = line.indexOf(textPattern, start);
   }
   newLine.append(line.substring(start));
   headerFields.setElementAt(newLine.toString(), i);
  }
 }
 // -----------------------------------------------------------------------------

 /**
  * The header as sent: request line, fields, blank line. With absoluteUri the request line
  * carries the full URL (as a request to an HTTP proxy does).
  */
 String toHeaderString(boolean absoluteUri)
 {
  StringBuffer header = new StringBuffer(512);
  header.append(httpRequestMethod).append(' ');
  // The absolute form is for requests through a proxy; otherwise the path is sent as received.
  header.append(absoluteUri ? getAbsoluteUrl() : targetPath);
  if (httpVersion != null)
   header.append(' ').append(httpVersion);
  header.append("\r\n");
  for (int i = 0; i < headerFields.size(); i++)
   header.append((String) headerFields.elementAt(i)).append("\r\n");
  // The empty line ends the header, as HTTP requires.
  header.append("\r\n");
  return header.toString();
 }
 // -----------------------------------------------------------------------------

}
