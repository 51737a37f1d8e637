package ice.authentication;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An abstract base class for handling authentications.  A sub-class of this
 * class should be responsible for returning appropriate Authentication objects
 * based on raw authentication strings.
 *
 */
public abstract class AbstractAuthenticationHandler
   implements AuthenticationHandler
{
   protected AbstractAuthenticationHandler ()
   {
   };

   /**
    * Returns any Authentication object from the authenticationMap that
    * matches the path passed in.  The authenticationClass argument is used to
    * help determine the class of Authentication wanted (for example, an HTTP
    * Basic or Digest authentication class).
    */
   protected Authentication findAuthentication (String path,
                                                Class authenticationClass)
   {
      // Keys are root paths from getRootPath, so a prefix match finds an authentication stored for
      // any parent directory of the path.
      Enumeration keys = authenticationMap.keys();

      int numKeys = authenticationMap.size();

      // Hashtable order is unspecified, so if several stored root paths prefix the path, which
      // match is returned is not defined.
      for (int i = 0; i < numKeys; i++)
      {
         String key = (String)keys.nextElement();

         if (path.startsWith (key))
         {
            Authentication authentication =
               (Authentication)authenticationMap.get (key);

            // A prefix match of the wrong authentication class is skipped rather than returned.
            if (authenticationClass.isInstance (authentication))
            {
               return authentication;
            }
         }
      }

      return null;
   }

   public abstract Authentication handleChallenge (String raw,
                                                   URL url, 
                                                   boolean goingThroughProxy);
   /** 
    * @see ice.authentication.AuthenticationHandler#addAuthentication(ice.authentication.Authentication)
    */
   public void addAuthentication (Authentication authentication)
   {
      if (authentication != null)
      {
         // Keyed by root path, so adding a second authentication under the same directory replaces
         // the first.
         authenticationMap.put 
            (AuthenticationUtils.
             getRootPath (authentication.getRequestUri()), 
             authentication);
      }
   }

   /** 
    * @see ice.authentication.AuthenticationHandler#clearAuthentications()
    */
   public void clearAuthentications()
   {
      authenticationMap.clear();
   }

   /**
    * @see ice.authentication.AuthenticationHandler#getAllAuthentications()
    */
   public Authentication[] getAllAuthentications()
   {
      Authentication[] list = new Authentication[ authenticationMap.size() ];
      
      Enumeration e = authenticationMap.elements();
      
      // The array is sized from the map first; a concurrent change between size and enumeration
      // would leave it out of step.
      for (int i = 0; i < list.length; ++i)
      {
         list[i] = (Authentication) e.nextElement();
      }

      return list;
   }

   public AuthenticationManager getAuthenticationManager()
   {
      return authenticationManager;
   }

   /** 
    * @see ice.authentication.AuthenticationHandler#removeAuthentication(ice.authentication.Authentication)
    */
   public void removeAuthentication(Authentication authentication)
   {
      if (authentication != null)
      {
         // Removes whatever is stored at this root path, which may be a different object that
         // replaced the one passed in.
         authenticationMap.remove
            (AuthenticationUtils.
             getRootPath (authentication.getRequestUri()));
      }
   }

   /**
    * @see ice.authentication.AuthenticationHandler#setAuthenticationManager(ice.authentication.AuthenticationManager)
    */
   public void setAuthenticationManager
      (AuthenticationManager authenticationManager)
   {
      this.authenticationManager = authenticationManager;
   }

   protected Hashtable authenticationMap = new Hashtable();
   
   protected AuthenticationManager authenticationManager;
}
