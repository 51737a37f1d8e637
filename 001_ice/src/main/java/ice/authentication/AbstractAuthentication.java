/*
 * Holds the state shared by ICE client authentications: user name, password, realm, target URL,
 * proxy flag and the cancelled and confirmed flags. It exposes this state through both the
 * ice.authentication.Authentication interface and the ice.net.Authentication superclass. Several
 * methods are aliases that route to one field: getAuthString to getCredentials, getUrl to
 * getRequestUri, giveUp and setGiveUp to the cancelled flag, and isProxyAuth and setIsProxyAuth to
 * the proxy flag. Subclasses supply the scheme name and the credentials string.
 */
package ice.authentication;

import java.io.Serializable;
import java.net.URL;

/**
 * An abstract base class for Authentications provided as part of the ICE
 * client.
 *
 */
public abstract class AbstractAuthentication extends ice.net.Authentication
   implements ice.authentication.Authentication, Serializable
{
   protected AbstractAuthentication (URL requestUri)
   {
      super (requestUri);
      // Also stores the URL in this class's own requestUri field, which getRequestUri, getUrl and
      // getLocation read.
      setRequestUri (requestUri);
   }

   public String getAuthString() { return getCredentials(); }

   public abstract String getCredentials();

   public String getLocation() { return getRequestUri().toString(); }

   public String getPassword() { return password; }

   public String getRealm() { return realm; }

   public URL getRequestUri() { return requestUri; }

   public URL getUrl() { return getRequestUri(); }

   public String getUserName() { return userName; }

   public boolean giveUp() { return isCancelled(); }

   /**
    * Always false here; subclasses with a multi-step exchange can override it.
    */
   public boolean inProgress() { return false; }

   public boolean isCancelled() { return cancelled; }

   public boolean isConfirmed() { return confirmed; }

   public boolean isProxyAuth() { return isProxyAuthentication(); }

   public boolean isProxyAuthentication() { return isProxyAuthentication; }

   public abstract String getScheme();

   public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

   public void setConfirmed(boolean confirmed) { this.confirmed = confirmed; }

   public void setGiveUp(boolean giveUp) { setCancelled(giveUp); }

   public void setIsProxyAuth(boolean isProxyAuth) { setIsProxyAuthentication(isProxyAuth); }

   public void setIsProxyAuthentication(boolean isProxyAuthentication) { this.isProxyAuthentication = isProxyAuthentication; }

   public void setPassword(String password) { this.password = password; }

   public void setRealm(String realm) { this.realm = realm; }

   public void setRequestUri(URL requestUri) { this.requestUri = requestUri; }

   public void setUserName(String userName) { this.userName = userName; }

   protected boolean cancelled;

   protected boolean confirmed;

   protected String password;

   protected String realm;

   protected URL requestUri;

   protected String userName;

   protected boolean isProxyAuthentication;
}
