package ice.authentication;

import java.net.URL;

/**
 * An interface for Authentication objects.  Objects that implement this
 * interface represent an authenticated or about-to-be-authenticated user on
 * the Internet.
 * <p>
 * This interface is used in ICE to hide the use of the
 * ice.net.Authentication class.
 *
 */
public interface Authentication
{
   /**
    * Returns the 'raw' challenge or response string for this Authentication.
    */
   public String getCredentials();

   /**
    * Returns the password associated with this Authentication object.
    */
   public String getPassword();

   /**
    * Returns the realm associated with this Authentication object.
    */
   public String getRealm();

   /**
    * Returns that URL that this Authentication object applies to.
    */
   public URL getRequestUri();

   /**
    * Returns the authentication scheme that this Authentication object uses.
    * <p>
    * Implementing classes should use a constant that defines the scheme in the
    * implementing class.
    */
   public String getScheme();

   /**
    * Returns the user name associated with this Authentication object.
    */
   public String getUserName();

   /**
    * Returns true if the authentication is in progress.
    * <p>
    * For example, returns true if a new challenge has been received but the
    * authentication headers have not yet been added.
    */
   public boolean inProgress();

   /**
    * Returns true if the authentication has been cancelled.
    */
   public boolean isCancelled();

   /**
    * Returns true if the authentication has been confirmed and is ready to use.
    */
   public boolean isConfirmed();

   /**
    * Returns true if this represents a proxy authentication.
    */
   public boolean isProxyAuthentication();

   /**
    * Returns true if this authentication should be discarded after use.
    */
   public boolean isVolatile();

   /** 
    * Sets whether or not this authentication has been cancelled.
    */
   public void setCancelled(boolean cancelled);

   /** 
    * Sets whether or not this authentication has been confirmed.
    */
   public void setConfirmed(boolean confirmed);

   /** 
    * Sets whether or not this represents a proxy authentication.
    */
   public void setIsProxyAuthentication(boolean isProxyAuthentication);

   /** 
    * Sets the password that this authentication uses.
    */
   public void setPassword(String password);

   /** 
    * Sets the realm that this authentication applies to.
    */
   public void setRealm(String realm);

   /** 
    * Sets the URL that this authentication applies to.
    */
   public void setRequestUri(URL requestUri);
   
   /** 
    * Sets the user name that this authentication uses.
    */
   public void setUserName(String userName);
}
