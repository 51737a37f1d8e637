package ice.net;

import ice.util.Defs;
import ice.util.Settings;

import java.io.Serializable;

/**
 * Use this class to inspect and alter Cookie Manager settings.
 * 
 */
public class CookieManagerSettings implements Serializable, Settings {

	private boolean cookieExpirationBufferEnabled;
	private boolean persistPrivateCookies;
    
    public CookieManagerSettings() {
    	loadDefaults();
    }
    
    /**
     * Compare only the values of the settings, not of the properties.
     */
    @Override
	public boolean equals(Object compareWith) {
    	// Properties are not compared, so two settings objects with the same flags are equal.
    	// hashCode is not overridden to match.
    	boolean compareSucceeded = false;
    	
    	if (compareWith instanceof CookieManagerSettings) {
    		compareSucceeded =
				((CookieManagerSettings)compareWith).cookieExpirationBufferEnabled == cookieExpirationBufferEnabled &&
				((CookieManagerSettings)compareWith).persistPrivateCookies == persistPrivateCookies;
    	}
    	
    	return compareSucceeded;
    }
    
	/**
	 * Returns true if expired cookies will still be used if
	 * they are less than 2 hours expired.
	 */
	public boolean isCookieExpirationBufferEnabled() {
		return cookieExpirationBufferEnabled;
	}
	
	/**
	 * Returns the default value for the "Buffer Expired Cookies" setting.
	 */
    public static boolean isDefaultCookieExpirationBufferEnabled() {
    	// Off unless the system property turns it on.
    	return Defs.sysPropertyBoolean("ice.net.cookieExpirationBufferEnabled", false);
    }
    
    /**
     * Reset all settings to their default values.
     */
	public void resetToDefault() {
    	loadDefaults();
    }
	
    /**
     * Set whether or not to use expired cookies if they are less than 2 hours expired.
     * @param cookieExpirationBufferEnabled
     */
	public void setCookieExpirationBufferEnabled(boolean cookieExpirationBufferEnabled) {
		this.cookieExpirationBufferEnabled = cookieExpirationBufferEnabled;
	}
	
    /**
     * Sets the default value as to whether or not to buffer expired cookies.
     * @param cookieExpirationBufferEnabled
     */
    public static void setDefaultCookieExpirationBufferEnabled(boolean cookieExpirationBufferEnabled) {
       Defs.setSystemProperty("ice.net.cookieExpirationBufferEnabled", 
    		   new Boolean(cookieExpirationBufferEnabled).toString());
    }
    
    public static void setDefaultPersistPrivateCookies(boolean persist) {
	  Defs.setSystemProperty("ice.net.persistPrivateCookies",
			  new Boolean(persist).toString());
    }
    
    public void setPersistPrivateCookies(boolean persist) {
    	persistPrivateCookies = persist;
    }
    
    public static boolean shouldDefaultPersistPrivateCookies() {
	  // On unless the system property turns it off, so by default private cookies are saved to
	  // disk.
	  return Defs.sysPropertyBoolean("ice.net.persistPrivateCookies", true);
    }
    
    public boolean shouldPersistPrivateCookies() {
    	return persistPrivateCookies;
    }

    /**
     * Debugging tool.
     */
    @Override
	public String toString() {
    	return 
			"CookieManagerSettings [" +
				"cookieExpirationBufferEnabled: " + cookieExpirationBufferEnabled + ", " +
				"persistPrivateCookies: " + persistPrivateCookies +
			"]";
    }

    private void loadDefaults() {
    	// The defaults are read from system properties each time, so a change to the default only
    	// affects settings objects created or reset after it.
    	cookieExpirationBufferEnabled = isDefaultCookieExpirationBufferEnabled();
    	persistPrivateCookies = shouldDefaultPersistPrivateCookies();
    }

}
