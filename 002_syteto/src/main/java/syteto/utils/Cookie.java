package syteto.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * One HTTP cookie as set by a "Set-Cookie" response header field, with the attributes a client
 * needs to send it back: domain, path, secure flag and expiry.
 */
public class Cookie
{
 /**
  * The formats are tried in order, with English names and GMT, and the first that parses wins. The
  * last one has no time zone field.
  */
 private static final String[] EXPIRES_FORMATS = {
  "EEE, dd-MMM-yyyy HH:mm:ss zzz",
  "EEE, dd MMM yyyy HH:mm:ss zzz",
  "EEEE, dd-MMM-yy HH:mm:ss zzz",
  "EEE, dd-MMM-yy HH:mm:ss zzz",
  "EEE MMM d HH:mm:ss yyyy"
 };

 private String name = null;
 private String value = null;
 private String domain = null;
 private String path = null;
 private boolean secure = false;
 private long expires = -1;    // -1 = session cookie

 // -----------------------------------------------------------------------------

 /**
  * Parses the value of a Set-Cookie header field. Domain and path default to the host and the
  * directory of the request that received it.
  */
 public Cookie(String setCookieValue, String requestHost, String requestPath)
 {
  // Expires dates contain commas but no ';', so they stay one token.
  StringTokenizer st = new StringTokenizer(setCookieValue, ";");
  boolean first = true;
  while (st.hasMoreTokens())
  {
   String token = st.nextToken().trim();
   String attrName = token;
   String attrValue = "";
   int eq = token.indexOf('=');
   // A token without '=' is a name with an empty value, as in "secure".
   if (eq >= 0)
   {
    attrName = token.substring(0, eq).trim();
    attrValue = token.substring(eq + 1).trim();
   }
   // The first token is always the cookie's name and value, whatever it is called.
   if (first)
   {
    name = attrName;
    value = attrValue;
    first = false;
   }
   else if (attrName.equalsIgnoreCase("domain") && attrValue.length() > 0)
   {
    domain = attrValue.toLowerCase();
    // A leading dot is dropped, so ".b.c" and "b.c" are the same domain.
    if (domain.startsWith("."))
     domain = domain.substring(1);
   }
   else if (attrName.equalsIgnoreCase("path") && attrValue.length() > 0)
    path = attrValue;
   else if (attrName.equalsIgnoreCase("secure"))
    secure = true;
   else if (attrName.equalsIgnoreCase("max-age"))
   {
    try
    {
     // Max-Age counts seconds from now, so 3600 is one hour, and 0 or a negative value expires the
     // cookie at once. Max-Age wins over Expires in either order, and a bad number is ignored.
     expires = System.currentTimeMillis() + 1000L * Long.parseLong(attrValue);
    }
    catch (NumberFormatException e) { }
   }
   else if (attrName.equalsIgnoreCase("expires") && expires == -1)
    expires = parseExpires(attrValue);
  }

  if (domain == null && requestHost != null)
   domain = requestHost.toLowerCase();
  if (path == null)
  {
   path = "/";
   if (requestPath != null)
   {
    // The default is the request's directory: "/a/b/c" gives "/a/b" and "/c" gives "/".
    int slash = requestPath.lastIndexOf('/');
    if (slash > 0)
     path = requestPath.substring(0, slash);
   }
  }
 }
 // -----------------------------------------------------------------------------

 private static long parseExpires(String text)
 {
  for (int i = 0; i < EXPIRES_FORMATS.length; i++)
  {
   try
   {
    // A new format is made each time because SimpleDateFormat is not thread-safe.
    SimpleDateFormat format = new SimpleDateFormat(EXPIRES_FORMATS[i], Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    Date date = format.parse(text);
    return date.getTime();
   }
   catch (ParseException e) { }
  }
  // An unreadable date leaves a session cookie.
  return -1;
 }
 // -----------------------------------------------------------------------------

 public String getName()
 {
  return name;
 }

 public String getDomain()
 {
  return domain;
 }

 public String getPath()
 {
  return path;
 }

 // -----------------------------------------------------------------------------

 /**
  * True if the cookie carries an expiry date that has passed (this is how a server deletes it).
  */
 public boolean isExpired()
 {
  return expires != -1 && expires <= System.currentTimeMillis();
 }
 // -----------------------------------------------------------------------------

 /**
  * True if this cookie replaces the other one (same name, domain and path).
  */
 public boolean sameKey(Cookie other)
 {
  // Names and paths compare case-sensitively; domains do not.
  return name.equals(other.name) && domain.equalsIgnoreCase(other.domain) && path.equals(other.path);
 }
 // -----------------------------------------------------------------------------

 /**
  * True if the cookie is to be sent with a request to the given host and path.
  */
 public boolean matches(String host, String requestPath, boolean isSsl)
 {
  if (secure && !isSsl)
   return false;
  if (isExpired())
   return false;
  host = host.toLowerCase();
  // "x.b.c" matches domain "b.c", but "xb.c" does not.
  if (!host.equals(domain) && !host.endsWith("." + domain))
   return false;
  if (requestPath == null || requestPath.length() == 0)
   requestPath = "/";
  // This is a plain prefix test, so path "/a" also matches "/ab".
  return requestPath.startsWith(path);
 }
 // -----------------------------------------------------------------------------

 public String toString()
 {
  // Only name and value, the form sent in the Cookie header.
  return name + "=" + value;
 }
 // -----------------------------------------------------------------------------

}
