/*
 * Declares what a browser-wide manager offers: registering handler class names per scheme, storing
 * and removing authentications through those handlers, dispatching raw challenges, and keeping
 * listeners that receive authentication events. In the shown implementation handlers are created
 * on demand from their class names, so a scheme must be registered before authentications or
 * challenges for it can be handled.
 */
package ice.authentication;

import java.net.URL;

/**
 * An interface implemented by classes that manage all of the
 * AuthenticationHandlers for a given browser.
 * <p>
 *
 */
public interface AuthenticationManager
{
   public void addAuthentication (Authentication authentication);

   public void addAuthenticationHandler (String scheme, String 
                                         authenticationHandlerClassName);

   public void addAuthenticationListener (AuthenticationListener listener);

   public void clearAuthenticationHandlers();

   public void clearAuthentications();

   public void fireAuthenticationEvent (Authentication authentication);

   public Authentication[] getAllAuthentications();

   public AuthenticationHandler getAuthenticationHandler (String scheme);

   public Authentication handleChallenge (String raw, 
                                          URL url, 
                                          boolean goingThroughProxy);

   public boolean hasAuthenticationListeners();

   public void removeAuthentication (Authentication authentication);

   public void removeAuthenticationHandler (String scheme);

   public void removeAuthenticationListener (AuthenticationListener listener);
}
