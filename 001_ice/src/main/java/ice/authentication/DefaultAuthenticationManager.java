/*
 * Supplies challenge dispatch for the manager: the first whitespace-separated token of a raw
 * challenge selects the handler, and the rest is handed to it. Only the NTLM scheme is registered
 * here, and only when the ice.authentication.ntlm.enabled property is true; other schemes need
 * their own addAuthenticationHandler calls.
 */
package ice.authentication;

import ice.debug.Debug;
import ice.util.Defs;

import java.net.URL;
import java.util.StringTokenizer;

/**
 * Default implementation of the AuthenticationManager interface.
 *
 */
public class DefaultAuthenticationManager
   extends AbstractAuthenticationManager
   implements AuthenticationManager
{
   public DefaultAuthenticationManager()
   {
      if (Defs.sysPropertyBoolean
          ("ice.authentication.ntlm.enabled",
           false))
      {
         addAuthenticationHandler ("NTLM",
                                   "ice.authentication.ntlm.NtlmAuthenticationHandler");
      }
   }
   
   /** 
    * @see ice.authentication.AuthenticationManager#handleChallenge(java.lang.String, java.net.URL, boolean)
    */
   public synchronized Authentication handleChallenge (String raw, 
                                                       URL url, 
                                                       boolean goingThroughProxy)
   {
      Authentication authentication = null;

      // For example, "Basic realm=x" gives the scheme "Basic" and the challenge "realm=x", taken
      // as everything after the scheme and one separator character; a bare "NTLM" leaves the
      // challenge null.
      StringTokenizer st = new StringTokenizer (raw);

      if (st.hasMoreTokens())
      {
         String scheme = st.nextToken();

         AuthenticationHandler authenticationHandler =
            getAuthenticationHandler (scheme);

         if (authenticationHandler == null)
         {
            if (Defs.sysPropertyBoolean
                ("ice.authentication.debug",
                 Defs.sysPropertyBoolean
                 ("ice.debug.debug",
                  false)))
            {
               Debug.trace ("No handler found for " +
                            scheme + " " +
                            "authentication");
            }

            // An unknown scheme yields null, as does a raw string with no tokens.
            return null;
         }

         String challenge = null;

         if (st.hasMoreTokens())
         {
            challenge = raw.substring (scheme.length() + 1);
         }

         authentication = 
            authenticationHandler.handleChallenge (challenge, url, goingThroughProxy);
      }

      return authentication;
   }
}
