package ice.authentication;

import java.net.URL;

/**
 * An interface implemented by classes that handle Authentications.  Classes
 * that implement this interface should be the only classes that create and
 * actually directly reference an Authentication object.
 * <p>
 * Other classes should only need to work with the Authentication interface.
 *
 */
public interface AuthenticationHandler
{
   /**
    * Handlers own the Authentication objects; the manager routes calls to them by scheme.
    */
   public void addAuthentication (Authentication authentication);

   public void clearAuthentications();

   public Authentication[] getAllAuthentications();

   public AuthenticationManager getAuthenticationManager();

   /**
    * The raw string passed here is the challenge with its scheme token removed, or null when
    * nothing follows the scheme.
    */
   public Authentication handleChallenge (String raw, 
                                          URL url, 
                                          boolean goingThroughProxy);

   public void removeAuthentication (Authentication authentication);

   public void setAuthenticationManager (AuthenticationManager 
                                          authenticationManager);
}
