package syteto.prxutils;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.keymanager.common.Key;

/**
 * The update notice on the key information of the main page. No update server can be reached
 * from this build, so the notice only says that no update information is available; no network
 * call is made.
 */
public class CheckForUpdate
{
	/**
	 * The key is not used.
	 */
	public CheckForUpdate(Key key)
	{
	}

	/**
	 * @return the update notice as HTML
	 */
	public String toHtml(HttpRequest httpRequest)
	{
		// The same fixed notice is returned for every request.
		return "<DIV class=\"footSmall\">&nbsp;&nbsp;&nbsp;No update information available</DIV>";
	}
}
