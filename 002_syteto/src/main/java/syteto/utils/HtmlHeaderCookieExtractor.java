package syteto.utils;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cookies set in the head of an HTML page by &lt;META HTTP-EQUIV="Set-Cookie" CONTENT="..."&gt;,
 * which a browser treats like Set-Cookie response header fields.
 */
public class HtmlHeaderCookieExtractor
{
 /** only this many (trimmed) lines at the start of a page are searched */
 public static final int MAX_HTML_HEADER_LINES = 100;

 /**
  * http-equiv may appear anywhere in the META tag, in any case, quoted or not.
  */
 private static final Pattern META = Pattern.compile("<meta\\s[^>]*http-equiv\\s*=\\s*[\"']?set-cookie[\"']?[^>]*>", Pattern.CASE_INSENSITIVE);
 private static final Pattern CONTENT = Pattern.compile("content\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE);

 /**
  * Returns the values of the Set-Cookie META tags in these lines.
  */
 private static Vector findCookies(Vector lines)
 {
  Vector cookies = new Vector();
  StringBuffer head = new StringBuffer();
  // Lines are joined with spaces, so that a META tag split over several lines still matches.
  for (int i = 0; i < lines.size() && i < MAX_HTML_HEADER_LINES; i++)
   head.append((String) lines.elementAt(i)).append(' ');
  Matcher meta = META.matcher(head);
  while (meta.find())
  {
   // Only the first content attribute of the tag is used.
   Matcher content = CONTENT.matcher(meta.group());
   if (content.find())
   {
    String value = content.group(1);
    if (value.startsWith("\"") || value.startsWith("'"))
     value = value.substring(1, value.length() - 1);
    // The value is attribute text, so entities such as "&amp;" are decoded.
    cookies.addElement(HtmlContentParser.decodeEntities(value));
   }
  }
  return cookies;
 }

 public static boolean hasHtmlHeaderCookies(Vector lines)
 {
  return findCookies(lines).size() > 0;
 }

 /**
  * Stores the cookies of the META tags of a received page in the cookie handler.
  *
  * @param debug     log each cookie found
  * @param logTarget a LogVectorInterface or null
  */
 public static void extractAndSetCookies(HttpTestURL httpTestURL, CookieHandler cookieHandler, boolean debug, Object logTarget)
 {
  // Nothing is done without a cookie handler or without content.
  if (cookieHandler == null || !httpTestURL.hasContent())
   return;
  Vector cookies = findCookies(httpTestURL.getTrimmedContentStringVector());
  HttpRequestHeader request = httpTestURL.getRequestHeaderObject();
  for (int i = 0; i < cookies.size(); i++)
  {
   String cookie = (String) cookies.elementAt(i);
   // The cookie is stored for the target host and the file of the request URL, as for a Set-Cookie
   // header field.
   cookieHandler.setHttpCookie(cookie, request.getTargetHost(), request.getParsedUrl().getFile());
   if (debug && logTarget != null)
    ((LogVectorInterface) logTarget).log("<<< html header cookie: " + cookie);
  }
 }
}
