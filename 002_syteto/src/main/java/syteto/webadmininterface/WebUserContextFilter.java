package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdFilter;

import java.io.IOException;
import java.util.StringTokenizer;

/**
* Filter used to store the WebUserContext as Cookie.
* It gets the WebUserContext at the beginning of the request and stores the context back at the end.
* Access the context in weblets via
* <p>HttpRequest.get("webUserContext");</p>
* @see WebUserContext
*/
public class WebUserContextFilter extends HttpdFilter
{
	@Override
	public void filterRequest(HttpRequest httpRequest, HttpResponse httpResponse) throws Exception
	{
		// Always stores a context, a new empty one when the cookie is absent, so the context is
		// present for weblets.
		httpRequest.put("webUserContext", getCookie(httpRequest));
	}
	
	@Override
	public void filterResponse(HttpRequest httpRequest, HttpResponse httpResponse) throws Exception
	{
		// The cookie is rewritten on every response, even when the context did not change.
		setCookie(httpResponse, (WebUserContext)httpRequest.get("webUserContext"));
	}

	/**
	* Returns the WebUserContext.
	* Changes to this context will be applied to the response at the end of the request processing.
	* @param httpRequest the HTTP request on which the WebUserContextFilter has been executed.
	* @return the WebUserContext
	*/
	public static WebUserContext getWebUserContext(HttpRequest httpRequest)
	{
		return (WebUserContext)httpRequest.get("webUserContext");
	}

	/**
	* Sets HTTP response cookie header.
	* @param response the HTTP response
	* @param webUserContext the WebUserContext to be stored in the cookie
	*/
	private static void setCookie(HttpResponse response, WebUserContext webUserContext) throws IOException
	{
		response.setAdditionalHeaderField("set-cookie", "webUserContext=" + webUserContext.getObjectString() + "; path=/");
	}

	/**
	* Returns the WebUserContext as read from HTTP request cookie header.
	* The corresponding cookie will be overwritten at the end of the request.
	* @param request the HTTP request
	* @return the WebUserContext as read from a cookie
	*/
	private static WebUserContext getCookie(HttpRequest request) throws IOException
	{
		String cookie = request.getHeaderField("cookie");
		if (cookie != null)
		{
			// The value is the token right after the name, so it must not contain space, "=" or
			// ";".
			StringTokenizer st = new StringTokenizer(cookie, " =;");
			while (st.hasMoreTokens() == true)
			{
				// The name match ignores case, and the first match is used.
				if (st.nextToken().equalsIgnoreCase("webUserContext"))
				{
					if (st.hasMoreTokens() == true)
					{
						String s = st.nextToken();
						WebUserContext webUserContext = new WebUserContext();
						webUserContext.setObjectString(s);
						return webUserContext;
					}
				}
			}
		}
	
		return new WebUserContext();
	}
}
