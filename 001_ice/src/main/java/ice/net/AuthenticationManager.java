/*
 * Keeps Basic and Digest credentials in two tables, realmsByUrl mapping a directory URL to a realm
 * name and authenticationsByRealm mapping that realm to its Authentication, and hands NTLM and
 * Negotiate to a delegate manager. extractAuthentication reads challenge headers, reuses or
 * creates an Authentication for the realm and fires an event to registered listeners before
 * storing a new one. applyAuthentication later returns the stored Authentication whose directory
 * prefixes a request URL. Proxy authentications are stored by realm only, so URL lookups never
 * return them. Both tables can be written to and read back from object streams, URL table first.
 */
package ice.net;

import ice.authentication.DefaultAuthenticationManager;
import ice.authentication.basic.BasicAuthentication;
import ice.authentication.digest.DigestAuthentication;
import ice.util.net.HeaderMap;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AuthenticationManager implements ice.authentication.AuthenticationListener
{
	private static boolean digestSupported;

	/**
	 * Digest is marked supported only if ice.net.MyMessageDigest loads, instantiates and yields an
	 * MD5 instance; any failure, including errors, leaves the flag false for the life of the
	 * class.
	 */
	static
	{
		try
		{
			Class digestClass = Class.forName("ice.net.MyMessageDigest");
			((MyDigest)digestClass.newInstance()).getInstance("MD5");
			digestSupported = true;
		}
		catch (ClassNotFoundException e)
		{
			digestSupported = false;
		}
		catch (InstantiationException e)
		{
			digestSupported = false;
		}
		catch (IllegalAccessException e)
		{
			digestSupported = false;
		}
		catch (Throwable ignore)
		{
			digestSupported = false;
		}
	}

	/**
	 * Handles NTLM-typed authentications and NTLM or Negotiate challenges; its own events are
	 * relayed to this manager's listeners through onAuthenticationEvent.
	 */
	private ice.authentication.AuthenticationManager delegate;

	private Vector listeners = new Vector();

	/**
	 * Hashtable holding the authentication objects. They are referenced by realm name.
	 */
	private Hashtable authenticationsByRealm = new Hashtable();

	/**
	 * Hashtable mapping authentication paths and realm names. All realm names are unique and they identify an
	 * authentication object.
	 */
	private Hashtable realmsByUrl = new Hashtable();

	public AuthenticationManager()
	{
		delegate = new DefaultAuthenticationManager();
	}

	/**
	 * Adds the specified authentication. If an authentication with the same paramaters already exists, then it is
	 * replaced by the specified one; otherwise the specified authentication is added to the authentications list.
	 * 
	 * @param authentication A ice.net.Authentication
	 * @see ice.net.Authentication
	 */
	public void acknowledgeAuthentication(Authentication authentication)
	{
		if (authentication == null)
		{
			return;
		}
		// NTLM authentications go only to the delegate; the cast requires that such an object also
		// be an ice.authentication.Authentication.
		if (authentication.getType().equals("NTLM"))
		{
			delegate.addAuthentication((ice.authentication.Authentication)authentication);
		}
		else
		{
			String realm = authentication.getRealm();
			if (realm != null)
			{
				// A proxy authentication gets no URL entry, so it can be found by realm but never
				// through applyAuthentication or findRealm.
				if (!authentication.isProxyAuth())
				{
					URL url = authentication.getUrl();
					if (url != null)
					{
						realmsByUrl.put(clear(url), realm);
					}
				}
				authenticationsByRealm.put(realm, authentication);
			}
		}
	}

	public void addAuthenticationListener(AuthenticationListener authenticationListener)
	{
		if (authenticationListener != null)
		{
			// This manager subscribes to the delegate only while it has at least one listener of
			// its own; removeAuthenticationListener undoes it when the count drops back to zero.
			if (listeners.size() == 0)
			{
				delegate.addAuthenticationListener(this);
			}
			listeners.addElement(authenticationListener);
		}
	}

	/**
	 * Used when a port is about to open. Returns the authentication whose registered path prefixes the url.
	 */
	public synchronized Authentication applyAuthentication(URL url)
	{
		String path = url.toString();
		Enumeration realmPathsEnumeration = realmsByUrl.keys();
		while (realmPathsEnumeration.hasMoreElements())
		{
			String realmPath = (String)realmPathsEnumeration.nextElement();
			if (path.startsWith(realmPath))
			{
				String realm = (String)realmsByUrl.get(realmPath);
				if (realm != null)
				{
					return((Authentication)authenticationsByRealm.get(realm));
				}
			}
		}
		return(null);
	}

	/**
	 * Used when a port is about to open.
	 */
	public synchronized Authentication applyAuthentication(URL url, URLConnection connection)
	{
		return(applyAuthentication(url));
	}

	public Enumeration elements()
	{
		// Copies the snapshot array, so later changes to the tables do not alter the returned
		// enumeration.
		Authentication[] ilists = getAllAuthentications();
		Vector vector = new Vector(ilists.length);
		for (int i = 0; i < ilists.length; i++)
		{
			vector.addElement(ilists[i]);
		}
		return(vector.elements());
	}

	public synchronized Authentication extractAuthentication(URL url, URLConnection connection)
	{
		// The cast selects the single-header overload, which then forwards a null array; the
		// connection's own headers are still read.
		return(extractAuthentication(url, connection, (HeaderMap.Header)null));
	}

	public synchronized Authentication extractAuthentication(URL url, URLConnection connection, String header)
	{
		if (header == null)
		{
			return(extractAuthentication(url, connection, (HeaderMap.Header[])null));
		}
		// A bare string header is treated as a WWW-Authenticate challenge, so an authentication
		// created from it is never marked as proxy.
		return(extractAuthentication(url, connection, new HeaderMap.Header[]{new HeaderMap.Header("WWW-Authenticate",
			header)}));
	}

	public synchronized Authentication extractAuthentication(URL url, URLConnection connection, HeaderMap.Header header)
	{
		if (header == null)
		{
			return(extractAuthentication(url, connection, (HeaderMap.Header[])null));
		}
		return(extractAuthentication(url, connection, new HeaderMap.Header[]{header}));
	}

	public synchronized Authentication extractAuthentication(URL url, URLConnection connection, HeaderMap.Header[] headers)
	{
		Authentication authentication = null;
		Vector newHeaders = new Vector();
		String key = null;
		String realm = null;
		int j = 0;
		// Header keys are read by index until getHeaderFieldKey returns null; only
		// WWW-Authenticate and Proxy-Authenticate entries are kept, compared case-insensitively.
		if (connection != null)
		{
			for (j = 0;; ++j)
			{
				key = connection.getHeaderFieldKey(j);
				if (key == null)
				{
					break;
				}
				if (key.equalsIgnoreCase("WWW-Authenticate") || key.equalsIgnoreCase("Proxy-Authenticate"))
				{
					newHeaders.addElement(new HeaderMap.Header(key, connection.getHeaderField(j)));
				}
			}
		}
		// Challenges found on the connection replace any headers passed in; the passed headers are
		// used only when the connection yields none, and with neither the result is null.
		if (newHeaders.size() != 0)
		{
			headers = new HeaderMap.Header[newHeaders.size()];
			newHeaders.copyInto(headers);
		}
		else if (headers == null || headers.length == 0)
		{
			return(null);
		}
		// The first Basic or Digest header with a usable realm ends the loop; a header whose
		// quoted realm is blank is skipped, and an NTLM or Negotiate header stops the search only
		// when the delegate returns an authentication.
		for (j = 0; j < headers.length; j++)
		{
			String str = headers[j].getFieldValue().toLowerCase();
			if (str.startsWith("basic"))
			{
				// When the URL already lies under a registered directory, the stored realm is used
				// and the realm in the header is ignored; the result is whatever that realm maps
				// to, which may be null.
				realm = findRealm(url);
				if (realm != null)
				{
					authentication = (Authentication)authenticationsByRealm.get(realm);
				}
				else
				{
					realm = extractRealm(headers[j].getFieldValue());
					// extractRealm returns an empty string rather than null, so this trim never
					// sees null.
					if (realm.trim().length() == 0)
					{
						continue;
					}
					authentication = (Authentication)authenticationsByRealm.get(realm);
					if (authentication == null)
					{
						authentication = new BasicAuthentication(realm, url);
						authentication.setIsProxyAuth(headers[j].getFieldName().equalsIgnoreCase("Proxy-Authenticate"));
						// Listeners are told about the new authentication before it is put into
						// either table.
						fireAuthenticationEvent(authentication);
						if (!authentication.isProxyAuth())
						{
							realmsByUrl.put(clear(url), realm);
						}
						authenticationsByRealm.put(realm, authentication);
					}
				}
				break;
			}
            else if (str.startsWith("digest"))
			{
				realm = findRealm(url);
				if (realm != null)
				{
					authentication = (Authentication)authenticationsByRealm.get(realm);
				}
				else
				{
					realm = extractRealm(headers[j].getFieldValue());
					if (realm.trim().length() == 0)
					{
						continue;
					}
					authentication = (Authentication)authenticationsByRealm.get(realm);
					if (authentication == null)
					{
						authentication = new DigestAuthentication(realm, url);
						authentication.setIsProxyAuth(headers[j].getFieldName().equalsIgnoreCase("Proxy-Authenticate"));
						// Without digest support the authentication is still stored but marked
						// given up, which also keeps removeBadAuthentication from removing it.
						authentication.setDigestEnabled(digestSupported);
						if (connection != null)
						{
							// The cast requires a non-null connection to be an HttpURLConnection;
							// the request method is needed for the Digest response hash.
							authentication.setMethod(((java.net.HttpURLConnection)connection).getRequestMethod());
						}
						if (digestSupported)
						{
							fireAuthenticationEvent(authentication);
						}
						else
						{
							authentication.setGiveUp(true);
						}
						if (!authentication.isProxyAuth())
						{
							realmsByUrl.put(clear(url), realm);
						}
						authenticationsByRealm.put(realm, authentication);
					}
				}
				// The nonce is refreshed from every Digest challenge, including for an
				// authentication that already existed; it is null when the header has no quoted
				// nonce.
				if (authentication != null)
				{
					authentication.setNonce(extractNonce(headers[j].getFieldValue()));
				}
				break;
			}
			else if (str.startsWith("ntlm") || str.startsWith("negotiate"))
			{
				// The challenge is passed to the delegate together with whether it came from a
				// Proxy-Authenticate header.
				authentication = (Authentication)delegate.handleChallenge(headers[j].getFieldValue(), url, headers[j]
					.getFieldName().equalsIgnoreCase("Proxy-Authenticate"));
				if (authentication != null)
				{
					return(authentication);
				}
			}
		}
		return(authentication);
	}

	public Authentication[] getAllAuthentications()
	{
		// Delegate results are cast to ice.net.Authentication, so each must also be of that type.
		ice.authentication.Authentication[] authentications = delegate.getAllAuthentications();
		Authentication[] delegated = new Authentication[authentications.length];
		for (int i = 0; i < delegated.length; i++)
		{
			delegated[i] = (Authentication)authentications[i];
		}
		// Realm-table entries come first, then the delegate's; the array length is exactly the sum
		// of both counts.
		Authentication[] rawAuthentications = new Authentication[delegated.length + authenticationsByRealm.size()];
		Enumeration authenticationsEnumeration = authenticationsByRealm.elements();
		int i = 0;
		while (authenticationsEnumeration.hasMoreElements())
		{
			rawAuthentications[i++] = (Authentication)authenticationsEnumeration.nextElement();
		}
		for (int z = 0; z < delegated.length; z++)
		{
			rawAuthentications[i++] = delegated[z];
		}
		return(rawAuthentications);
	}

	public Authentication getAuthentication(String realm)
	{
		return((Authentication)authenticationsByRealm.get(realm));
	}

	public void onAuthenticationEvent(ice.authentication.AuthenticationEvent event)
	{
		// Relays delegate events to this manager's listeners through the same UNKNOWN_INCOMING
		// event.
		fireAuthenticationEvent((Authentication)event.getAuthentication());
	}

	public synchronized void readAuthentications(ObjectInput in)
	{
		try
		{
			// Must be read in the order writeAuthentications writes them; both tables are
			// replaced, and deserialised authentications come back with digest enabled because
			// Authentication.readObject resets that flag.
			realmsByUrl = (Hashtable)in.readObject();
			authenticationsByRealm = (Hashtable)in.readObject();
		}
		catch (Exception ignored)
		{
		}
	}

	public void removeAllAuthenticationListeners()
	{
		listeners.removeAllElements();
		delegate.removeAuthenticationListener(this);
	}

	/**
	 * Removes all authentications. All authentication's informations (realm, path, user, etc.) are lost
	 */
	public void removeAllAuthentications()
	{
		delegate.clearAuthentications();
		realmsByUrl.clear();
		authenticationsByRealm.clear();
	}

	/**
	 * Removes the specified authentication, if it is registered
	 * 
	 * @param authentication A ice.net.Authentication
	 * @see ice.net.Authentication
	 */
	public synchronized void removeAuthentication(Authentication authentication)
	{
		if (authentication == null)
		{
			return;
		}
		// Only the URL entry of this authentication's own location is dropped; other URLs pointing
		// at the same realm stay mapped.
		if (authentication.getType().equals("NTLM"))
		{
			delegate.removeAuthentication((ice.authentication.Authentication)authentication);
		}
		else
		{
			String realm = authentication.getRealm();
			if (realm != null)
			{
				if (authenticationsByRealm.containsKey(realm))
				{
					authenticationsByRealm.remove(realm);
				}
			}
			// clear returns null for a null URL, so the check below covers authentications without
			// a location.
			String url = clear(authentication.getUrl());
			if (url != null)
			{
				if (realmsByUrl.containsKey(url))
				{
					realmsByUrl.remove(url);
				}
			}
		}
	}

	/**
	 * Removes the authentication related with the specified realm
	 * 
	 * @param realm The realm to be removed
	 */
	public void removeAuthentication(String realm)
	{
		authenticationsByRealm.remove(realm);
		// Removes every URL entry whose value is this realm, through the live values view of the
		// Hashtable.
		realmsByUrl.values().removeAll(Collections.singleton(realm));
	}

	public void removeAuthenticationListener(AuthenticationListener authenticationListener)
	{
		if (authenticationListener != null)
		{
			listeners.removeElement(authenticationListener);
			if (listeners.size() == 0)
			{
				delegate.removeAuthenticationListener(this);
			}
		}
	}

	/**
	 * Removes the specified authentication unless it has been given up.
	 * 
	 * @param authentication A ice.net.Authentication
	 */
	public void removeBadAuthentication(Authentication authentication)
	{
		// Authentications marked given up, such as Digest ones created without digest support, are
		// kept so the failure is not retried with a fresh prompt.
		if (authentication == null || authentication.giveUp())
		{
			return;
		}
		if (authentication.getType().equals("NTLM"))
		{
			delegate.removeAuthentication((ice.authentication.Authentication)authentication);
		}
		else
		{
			String realm = authentication.getRealm();
			if (realm != null)
			{
				if (authenticationsByRealm.containsKey(realm))
				{
					authenticationsByRealm.remove(authentication.getRealm());
				}
			}
			URL url = authentication.getUrl();
			if (url != null)
			{
				String key = clear(url);
				if (realmsByUrl.containsKey(key))
				{
					realmsByUrl.remove(key);
				}
			}
		}
	}

	/**
	 * Unlike acknowledgeAuthentication, a non-NTLM authentication needs both a location and a
	 * realm, otherwise it is silently ignored.
	 */
	public void setAuthentication(Authentication authentication)
	{
		if (authentication == null)
		{
			return;
		}
		if (authentication.getType().equals("NTLM"))
		{
			delegate.addAuthentication((ice.authentication.Authentication)authentication);
		}
		else if (authentication.getLocation() == null || authentication.getRealm() == null)
		{
			return;
		}
		else
		{
			if (!authentication.isProxyAuth())
			{
				realmsByUrl.put(clear(authentication.getUrl()), authentication.getRealm());
			}
			authenticationsByRealm.put(authentication.getRealm(), authentication);
		}
	}

	/**
	 * The URL table is written first and the realm table second, matching readAuthentications.
	 */
	public synchronized void writeAuthentications(ObjectOutput out)
	{
		try
		{
			out.writeObject(realmsByUrl);
			out.writeObject(authenticationsByRealm);
		}
		catch (Exception ignored)
		{
		}
	}

	private String extractNonce(String value)
	{
		int index = value.indexOf("nonce");
		String nonce = null;
		if (index != -1)
		{
			try
			{
				// Takes the text between the first two quotes after the word nonce; for
				// nonce="abc" this yields abc. Without quotes indexOf gives -1, substring throws
				// and null is returned.
				int begin = value.indexOf("\"", index) + 1;
				int end = value.indexOf("\"", begin);
				nonce = value.substring(begin, end);
			}
			catch (Throwable ignored)
			{
			}
		}
		return(nonce);
	}

	private String extractRealm(String value)
	{
		int index = value.indexOf("realm");
		String realm = "";
		if (index != -1)
		{
			try
			{
				// For Basic realm="Intranet" the first quote after realm sits at index 12, so
				// begin is 13 and the result is Intranet; a missing quote throws inside substring
				// and leaves the empty string.
				int begin = value.indexOf("\"", index) + 1;
				int end = value.indexOf("\"", begin);
				realm = value.substring(begin, end);
			}
			catch (Throwable ignored)
			{
			}
		}
		return(realm);
	}

	private String findRealm(URL url)
	{
		String path = url.toString();

		Enumeration realmPathsEnumeration = realmsByUrl.keys();
		int size = realmsByUrl.size();
		// Loops by the table size taken before iterating, so it reads exactly as many keys as the
		// enumeration holds.
		for (int i = 0; i < size; i++)
		{
			String realmPath = (String)realmPathsEnumeration.nextElement();
			if (path.startsWith(realmPath))
			{
				return((String)realmsByUrl.get(realmPath));
			}
		}
		return(null);
	}

	private void fireAuthenticationEvent(Authentication authentication)
	{
		// The source is this manager; listeners are called in the order they were added.
		AuthenticationEvent e = new AuthenticationEvent(AuthenticationEvent.UNKNOWN_INCOMING, authentication, this);
		for (int i = 0, j = listeners.size(); i < j; i++)
		{
			((AuthenticationListener)listeners.elementAt(i)).onAuthenticationEvent(e);
		}
	}

	/**
	 * Reduces the url to its directory part, which is used as key for the realm lookup.
	 */
	private static String clear(URL url)
	{
		try
		{
			URL newURL = null;
			String file = url.getFile();
			if (file == null || file.indexOf('/') == -1)
			{
				file = "/";
			}
			else if (file.length() > 1)
			{
				int i = file.lastIndexOf("/");

				// For /a/b/c.html the last slash is at index 4, so the file becomes /a/b/; a path
				// already ending in a slash is kept as it is.
				if (i != file.length() - 1)
				{
					file = file.substring(0, i + 1);
				}
			}
			// Keeps protocol, host and port (-1 when unset) and drops any reference; any
			// exception, including a null URL, makes the result null.
			newURL = new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
			return(newURL.toExternalForm());
		}
		catch (Exception ignore)
		{
			return(null);
		}
	}
}
