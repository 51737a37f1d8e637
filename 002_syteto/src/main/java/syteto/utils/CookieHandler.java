package syteto.utils;

import java.util.Vector;

/**
 * The cookie store of one (virtual) user: keeps the cookies the servers set and returns the
 * "Cookie" request header value for the next request to a host and path.
 */
public class CookieHandler
{
 private Vector cookieVector = new Vector();
 /**
  * Held as Object and cast to LogVectorInterface only when logging.
  */
 private Object logVectorInterface = null;

 // -----------------------------------------------------------------------------

 public CookieHandler()
 {
 }
 // -----------------------------------------------------------------------------

 /**
  * Logs each stored and each sent cookie to the given LogVectorInterface.
  */
 public void setLogVectorInterface(Object logVectorInterface)
 {
  this.logVectorInterface = logVectorInterface;
 }
 // -----------------------------------------------------------------------------

 /**
  * Stores a cookie from the value of a Set-Cookie header field received for host and path. A
  * cookie with the same name, domain and path is replaced; an expired one is removed.
  */
 public void setHttpCookie(String setCookieValue, String host, String path)
 {
  if (setCookieValue == null || setCookieValue.trim().length() == 0)
   return;
  Cookie cookie = new Cookie(setCookieValue, host, path);
  // A first token such as "=x" gives no name and is ignored.
  if (cookie.getName() == null || cookie.getName().length() == 0)
   return;
  // a Domain attribute must be the host itself, or a domain of at least two labels holding a named host
  String domain = cookie.getDomain();
  if (host != null && !domain.equals(host.toLowerCase()) && (domain.indexOf('.') < 0
    || !host.toLowerCase().endsWith("." + domain) || Character.isDigit(host.charAt(host.length() - 1))))
   return;

  // One lock covers both remove and add, so two threads cannot store two cookies with one key.
  synchronized (cookieVector)
  {
   for (int i = 0; i < cookieVector.size(); i++)
   {
    if (((Cookie) cookieVector.elementAt(i)).sameKey(cookie))
    {
     cookieVector.removeElementAt(i);
     // At most one cookie per key is stored, because each store removes the old one first.
     break;
    }
   }
   // An expired cookie only deletes the one it replaces.
   if (!cookie.isExpired())
    cookieVector.addElement(cookie);
  }

  if (logVectorInterface != null)
   ((LogVectorInterface) logVectorInterface).log("<<< cookie set: " + cookie + " (domain=" + cookie.getDomain() + ", path=" + cookie.getPath() + ")");
 }
 // -----------------------------------------------------------------------------

 /**
  * Returns the value of the Cookie request header field for a request to host and path,
  * or null if no cookie matches. Cookies with longer paths come first.
  */
 public String getHttpCookie(String host, String path, boolean isSsl)
 {
  Vector matching = new Vector();
  synchronized (cookieVector)
  {
   for (int i = 0; i < cookieVector.size(); i++)
   {
    Cookie cookie = (Cookie) cookieVector.elementAt(i);
    if (cookie.matches(host, path, isSsl))
    {
     int pos = 0;
     // Sorted by path length, longest first. Equal lengths keep the store order.
     while (pos < matching.size() && ((Cookie) matching.elementAt(pos)).getPath().length() >= cookie.getPath().length())
      pos++;
     matching.insertElementAt(cookie, pos);
    }
   }
  }
  if (matching.size() == 0)
   return null;

  StringBuffer header = new StringBuffer();
  for (int i = 0; i < matching.size(); i++)
  {
   if (i > 0)
    header.append("; ");
   header.append(matching.elementAt(i).toString());
  }

  // Logged after the lock is released.
  if (logVectorInterface != null)
   ((LogVectorInterface) logVectorInterface).log(">>> cookie sent: " + header);

  return header.toString();
 }
 // -----------------------------------------------------------------------------


}
