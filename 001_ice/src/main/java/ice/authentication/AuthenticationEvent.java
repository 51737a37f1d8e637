package ice.authentication;

import java.util.EventObject;

/**
 * AuthenticationEvent represents an event fired either before or after an
 * authentication attempt has been made on behalf of a user.
 * <p>
 *
 */
public class AuthenticationEvent extends EventObject
{
   /**
    * Rejects a null authentication so listeners never need to check getAuthentication for null.
    */
   public AuthenticationEvent (Object source, Authentication authentication)
      throws IllegalArgumentException
   {
      super (source);

      if (authentication == null)
      {
         throw new IllegalArgumentException ("authentication is null");
      }

      this.authentication = authentication;
   }

   public Authentication getAuthentication() { return authentication; }

   private Authentication authentication;
}
