package ice.net;

import ice.util.encoding.Base64;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;

/**
 * Credentials and challenge data for one protected location. Header text is built here only for
 * BASIC and DIGEST; for NTLM getAuthString returns null.
 */
public class Authentication implements Serializable
{
	public static final int BASIC = 0;

	public static final int DIGEST = 1;

	public static final int NTLM = 2;

	private boolean confirmed;

	private boolean isProxyAuthentication;

	private boolean giveUp;

	private int type = BASIC;

	private String password;

	private String userName;

	private String realm;

	private String method;

	private URL requestUri;

	private String nonce;

	/*
	 * Transient fields - not serialized.
	 */
	private transient boolean append = true;

	/**
	 * Creates a new instance
	 * 
	 * @param requestUri the url associated to the authentication
	 */
	public Authentication(URL requestUri)
	{
		this.requestUri = requestUri;
	}

	/**
	 * Builds the Authorization header value. For DIGEST it returns the literal "Digest disabled"
	 * when digest was switched off through setDigestEnabled.
	 */
	public String getAuthString()
	{
		String authString = null;
		switch(type)
		{
			case BASIC:
				// Basic credentials are "user:password" encoded with Base64.
				authString = "Basic "+ Base64.encode(userName +":"+ password);
				break;
			case DIGEST:
				if (append)
				{
					// Digest inputs are "user:realm:password" and "method:path", e.g.
					// "bob:home:pw" and "GET:/a/b.html". The response is MD5 of "ha1:nonce:ha2"
					// over their digest texts.
					String ha1 = userName +":"+ realm +":"+ password;
					// URL.getFile keeps the query string, so "/a?x=1" is hashed and sent as the
					// uri exactly as it stands.
					String ha2 = method +":"+ requestUri.getFile();
					MyDigest ha1Digest = null;
					MyDigest ha2Digest = null;
					MyDigest responseDigest = null;
					try
					{
						Class digestClass = Class.forName("ice.net.MyMessageDigest");
						ha1Digest = ((MyDigest)digestClass.newInstance()).getInstance("MD5");
						ha2Digest = ((MyDigest)digestClass.newInstance()).getInstance("MD5");
						responseDigest = ((MyDigest)digestClass.newInstance()).getInstance("MD5");
					}
					catch (Throwable ignore)
					{
					}
					
					ha1Digest.update(ha1.getBytes());

					// The return value is not used. The digest text is read from toString()
					// afterwards, so update, digest and toString must stay in this order.
					ha1Digest.digest();
					ha1 = append(ha1Digest.toString());
					ha2Digest.update(ha2.getBytes());

					ha2Digest.digest();
					ha2 = append(ha2Digest.toString());
					responseDigest.update((ha1 +":"+ nonce +":"+ ha2).getBytes());
					responseDigest.digest();

					return("Digest realm=\""+ realm +"\","+
						"username=\""+ userName +"\","+
						"uri=\""+ requestUri.getFile() +"\","+
						"nonce=\""+ nonce +"\","+
						"response=\""+ append(responseDigest.toString()) +"\"");
				}
				else
				{
					return("Digest disabled");
				}
		}
		return(authString);
	}

	/**
	 * The URL of the authentication's resource
	 * 
	 * @return The authentication's resource location
	 */
	public String getLocation()
	{
		if (requestUri == null)
		{
			return(null);
		}
		return(requestUri.toString());
	}

	/**
	 * The method of the request which caused this authentication to occur.
	 * 
	 * @return The method of the request which caused this authentication to occur.
	 */
	public String getMethod()
	{
		return(method);
	}

	/**
	 * The nonce (for digest authentication only)
	 */
	public String getNonce()
	{
		return(nonce);
	}

	/**
	 * The authentication's password
	 * 
	 * @return The password
	 */
	public String getPassword()
	{
		return(password);
	}

	/**
	 * The authentication's realm
	 * 
	 * @return The realm
	 */
	public String getRealm()
	{
		return(realm);
	}

	/**
	 * The type of authentication
	 * 
	 * @return a String identifying the authentication scheme "Basic", "Digest" or "NTLM"
	 */
	public String getType()
	{
		switch(type)
		{
			case BASIC:
				return("Basic");
			case DIGEST:
				return("Digest");
			case NTLM:
				return("NTLM");
			default:
				return("Basic");
		}
	}

	/**
	 * @return The url
	 */
	public URL getUrl()
	{
		return(requestUri);
	}

	/**
	 * The authentication's user name
	 * 
	 * @return The user name
	 */
	public String getUserName()
	{
		return(userName);
	}

	/**
	 * @return true if authentication informations are not longer necessary
	 */
	public boolean giveUp()
	{
		return(giveUp);
	}

	/**
	 * @return always false
	 */
	public boolean inProgress()
	{
		return(false);
	}

	/**
	 * @return true if this authentication is confirmed. An authentication is identified by its location and its realm
	 */
	public boolean isConfirmed()
	{
		return(confirmed);
	}

	/**
	 * @return true if this authentication is for HTTP proxy.
	 */
	public boolean isProxyAuth()
	{
		return(isProxyAuthentication);
	}

	/**
	 * @return true if this authentication is not stored. By default no authentication is volatile
	 */
	public boolean isVolatile()
	{
		return(false);
	}

	/**
	 * Confirms this authentication. An authentication is identified by its location and its realm
	 * 
	 * @param confirmed A boolean flag
	 */
	public void setConfirmed(boolean confirmed)
	{
		this.confirmed = confirmed;
	}

	/**
	 * @param giveUp true if authentication informations are not longer necessary
	 */
	public void setGiveUp(boolean giveUp)
	{
		this.giveUp = giveUp;
	}

	/**
	 * Informs if this authentication is for HTTP proxy.
	 * 
	 * @param isProxyAuthentication Flag
	 */
	public void setIsProxyAuth(boolean isProxyAuthentication)
	{
		this.isProxyAuthentication = isProxyAuthentication;
	}

	/**
	 * @param method The method of the request which caused this authentication to occur.
	 */
	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * @param nonce The nonce (for digest authentication only)
	 */
	public void setNonce(String nonce)
	{
		this.nonce = nonce;
	}

	/**
	 * @param password A String
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * @param realm A String
	 */
	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	/**
	 * Sets the type of authentication (BASIC, DIGEST, or NTLM). The default value is BASIC.
	 * 
	 * @param i BASIC, DIGEST, or NTLM
	 */
	public void setType(int i)
	{
		// Any value outside 0..2, e.g. 7 or -1, falls back to BASIC. So type only ever holds one
		// of the three constants.
		switch(i >= 0 && i <= 2 ? i : BASIC)
		{
			case BASIC:
				type = BASIC;
				break;
			case DIGEST:
				type = DIGEST;
				break;
			case NTLM:
				type = NTLM;
				break;
		}
	}

	/**
	 * @param userName A String
	 */
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	 * Returns a string displaying its behavior and state
	 * 
	 * @return A String describing the authentication
	 */
	public String toString()
	{
		return("Authentication "+ realm +" "+ requestUri +" "+ userName);
	}

	/**
	 * Package-private. AuthenticationManager sets this from whether the digest class could be
	 * loaded.
	 */
	void setDigestEnabled(boolean append)
	{
		this.append = append;
	}

	/**
	 * Field initialisers do not run on deserialisation, so the transient flag would come back
	 * false. It is reset here so digest stays enabled.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		append = true;
	}
	
	/**
	 * Returns the text between the first '<' and the first '>', e.g. "x<9f3a>" gives "9f3a".
	 * Throws if the string has no '>'.
	 */
	private String append(String digest)
	{
		return(digest.substring(digest.indexOf('<') + 1, digest.indexOf('>')));
	}
}
