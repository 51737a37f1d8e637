package ice.authentication;

import java.net.URL;

/**
 * A utility class that provides static methods that are generally useful to
 * Authentication classes and operations.
 *
 */
public class AuthenticationUtils
{
   /** 
    * Returns the URL as a string object, chopped off after the last "/" in
    * the path of the URL.
    * <p>
    * For example, will convert the URL "http://www.shop.example/today/index.html"
    * to the String "http://www.shop.example/today/"
    */
   public static String getRootPath (URL requestUri)
   {
      URL modifiedRequestUri = null;

      try
      {
         String file = requestUri.getFile();

         if (file == null || file.equals(""))
         {
            file = "/";
         }

         else if (file.length() > 1)
         {
            int index = file.lastIndexOf("/");

            // A path already ending in "/" is kept; otherwise the last segment is cut off, e.g.
            // "/a/b.html" becomes "/a/".
            if (index != file.length() - 1)
            {
               file = file.substring (0, index + 1);
            }
         }

         // The query stays in file only if it has a "/" after it; the port is kept, -1 meaning
         // default.
         modifiedRequestUri = new URL(requestUri.getProtocol(),
                                      requestUri.getHost(),
                                      requestUri.getPort(),
                                      file);
      }

      catch (Exception e)
      {
      }

      // If building the URL failed, modifiedRequestUri is still null and this throws
      // NullPointerException.
      return modifiedRequestUri.toExternalForm();
   }
}
