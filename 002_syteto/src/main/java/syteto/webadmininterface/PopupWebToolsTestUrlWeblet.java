/*
 * Builds an HTTP request from form data kept in the shared WebAdminHashtable, runs it on a
 * background thread, and shows the request and, later, the response as a popup HTML page. On the
 * first call (empty action), execute renders the request, creates or reuses a CookieHandler, and
 * starts a PopupWebToolsTestUrlThread, storing both under fixed attribute keys. Every call then
 * draws a progress bar. While the thread is alive, a JavaScript timer reloads the page with
 * action=refresh and an incremented refreshCount. Once the thread ends, the response header and
 * content are rendered. A valid Location header rewrites the stored data so that clicking the link
 * starts a new test of the redirect target.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Base64Encoder;
import syteto.utils.CookieHandler;
import syteto.utils.HttpSocketPool;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;
import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;
import syteto.utils.ParseUrl;
import syteto.utils.ParseUrlCgi;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class PopupWebToolsTestUrlWeblet
		implements HttpdWebletInterface
{


/**
 * Milliseconds handed to window.setTimeout, so the page reloads about every three seconds while
 * the test thread is still running.
 */
private static final long REFRESH_INTERVAL = 3000L;
/**
 * Passed as the timeout argument to the HttpTestURL constructor for the test request.
 */
private static final int URL_TIMEOUT = 60;
/**
 * Arrow images mark direction in the table captions: right for the outgoing request tables, left
 * for the response tables.
 */
private static String ARROW_BLACK_RIGHT = "/syteto/webadmininterface/htdocs/arrowBlackRight.gif";
private static String ARROW_BLACK_LEFT = "/syteto/webadmininterface/htdocs/arrowBlackLeft.gif";


// Web 'Test URL' tool.


public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties)
		throws Exception
{
	// The admin connection supplies the next-proxy settings, the NTLM configuration and the
	// PKCS#12 container; it is created on every call even when none of these are needed.
	ProxyAdminNetCmd adminNetCmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
	NextProxyConfig nextProxyConfig = null;

	String action = request.getParameterString("action");
	int refreshCount = request.getParameterAsInt("refreshCount");
	// Incremented before use, so the progress bar and the next refresh URL both carry this page's
	// count; a refresh with refreshCount=2 renders with 3 and schedules refreshCount=3.
	refreshCount++;

	// The page head is written before any validation, so each early return below only has to call
	// htmlFooter to close a complete page.
	htmlHeader(request, response);

	String httpHost = "";
	String httpProtocol = "";
	int httpPort = -1;
	byte [] httpPostData = null;

	// Form data put into the shared hashtable by another page; if it is absent, nothing was
	// submitted and the page stops here.
	PopupWebToolsTestUrlData data = (PopupWebToolsTestUrlData)WebAdminHashtable.getAttribute("PopupWebToolsTestUrlData");

	if (data == null)
	{
		response.println("<P>[no input data]<P>");
		htmlFooter(response);
		return;
	}


	ParseUrl url = new ParseUrl(data.httpURL);
	if (url.isValid() == false)
	{
		response.println("<P>[invalid URL]<P>");
		htmlFooter(response);
		return;
	}
	if (url.isAbsolute() == false)
	{
		response.println("<P>[URL not absolute]<P>");
		htmlFooter(response);
		return;
	}

	// HTTPS targets are refused when the license key does not enable SSL.
	if (url.getProtocol().equalsIgnoreCase("https") && ProxySnifferSettings.key.isSslEnabled() == false)
	{
		response.println("<P><FONT COLOR=\"RED\">The Proxy Sniffer free edition does not support HTTPS/SSL - fully licensed professional edition required.</FONT><P>");
		htmlFooter(response);
		return;
	}

	String protocol = url.getProtocol();
	String host = url.getHost();
	int port = url.getPort();

	// A body is sent only for POST with content enabled and non-empty. Otherwise httpPostData
	// stays null, which also suppresses the Content-Type, Content-Length and Cache-Control headers
	// and the request content table. getBytes uses the platform default charset.
	if (data.httpMethod.equalsIgnoreCase("POST") == true && data.httpPostDataEnabled == true && data.httpPostData.length() > 0)
		httpPostData = data.httpPostData.getBytes();


	boolean useNextProxy = false;
	if (data.httpNextProxyEnabled == true)
	{
		// The next proxy is used only if the form asks for it and the recorder settings hold a
		// config; isNoNextProxy(host) lets listed hosts bypass it.
		NextProxyConfig config = adminNetCmd.getProxyRecoderSettings().getNextProxyConfig();
		if (config != null)
		{
			nextProxyConfig = config;
			useNextProxy = !nextProxyConfig.isNoNextProxy(host);
		}	
	}


	//
	// build HTTP request header:
	//

	StringBuffer requestBuffer = new StringBuffer(1024);

	requestBuffer.append(data.httpMethod + " ");
	// An empty path becomes "/", so the request line is always well formed.
	String resource = url.getFileOrBlank();
	if (resource.length() == 0) resource = "/";
	requestBuffer.append(resource);
	// httpProtocol 1 selects HTTP/1.1; any other value falls back to HTTP/1.0.
	if (data.httpProtocol == 1)
		requestBuffer.append(" HTTP/1.1");
	else
		requestBuffer.append(" HTTP/1.0");
	requestBuffer.append("\r\n");

	if (data.httpUserAgent.length() > 0)
		requestBuffer.append("User-Agent: " + data.httpUserAgent + "\r\n");

	if (data.httpLanguage.length() > 0)
		requestBuffer.append("Accept-Language: " + data.httpLanguage + "\r\n");

	// Basic authentication sends Base64 of "username:password", and only when a username was
	// entered.
	if (data.httpAuthorizationEnabled == true && data.httpAuthorizationUsername.length() > 0)
	{
		String base64String;
		base64String = data.httpAuthorizationUsername + ":" + data.httpAuthorizationPassword;
		base64String = Base64Encoder.encode(base64String);
		requestBuffer.append("Authorization: Basic " + base64String + "\r\n");
	}

	if (data.httpCookieEnabled == true && data.httpCookie.length() > 0)
		requestBuffer.append("Cookie: " + data.httpCookie + "\r\n");

	requestBuffer.append("Accept: image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, */*\r\n");
	requestBuffer.append("Accept-Encoding: gzip, deflate\r\n");

	// The Host header omits the default port: http on 80 gives the bare host, http on 8080 gives
	// "host:8080", and https on 443 gives the bare host.
	String sHost = host;
	if (protocol.equalsIgnoreCase("http") == true && port != 80)
		sHost += ":" + port;
	if (protocol.equalsIgnoreCase("https") == true && port != 443)
		sHost += ":" + port;
	requestBuffer.append("Host: " + sHost + "\r\n");

	if (httpPostData != null)
	{
		requestBuffer.append("Content-Type: application/x-www-form-urlencoded\r\n");
		// Content-Length counts bytes after getBytes, which can differ from the character count
		// shown in the content table for non-ASCII text.
		requestBuffer.append("Content-Length: " + httpPostData.length + "\r\n");
		requestBuffer.append("Cache-Control: no-cache\r\n");
	}

	// Keep-Alive is requested only together with HTTP/1.1.
	if (data.httpProtocol == 1)
		requestBuffer.append("Connection: Keep-Alive\r\n");

	// The empty line ends the header block; httpRequestHeader is exactly the text handed to
	// HttpTestURL.
	requestBuffer.append("\r\n");
	String httpRequestHeader = requestBuffer.toString();

	//
	// display the HTTP request header:
	//

	response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>");
	response.print("<TR><TD NOWRAP BGCOLOR=#BBBBBB COLSPAN=2>&nbsp;");
	response.print("<B>HTTP Request Header</B>&nbsp;<IMG SRC=\"" + ARROW_BLACK_RIGHT + "\" WIDTH=11 HEIGHT=10>");
	response.print("&nbsp;&nbsp;&nbsp;&nbsp;<B>" + htmlToHtml(host) + ":" + port + "</B>");
	if (protocol.equalsIgnoreCase("https") == true)
		response.println("&nbsp;&nbsp;&nbsp;<B>HTTP<U>S</U></B>");
	if (useNextProxy == true)
	{
		if (protocol.equalsIgnoreCase("http") == true)
			response.println("&nbsp;&nbsp;&nbsp;<B>Proxy " + nextProxyConfig.getHttpHost() + "</B>");
		if (protocol.equalsIgnoreCase("https") == true)
			response.println("&nbsp;&nbsp;&nbsp;<B>Proxy " + nextProxyConfig.getHttpsHost() + "</B>");
	}
	response.println("&nbsp;</TD></TR>");

	boolean first = true;
	int line = 1;
	// With "\r\n" as delimiters, StringTokenizer yields one token per header line and skips empty
	// tokens, so the terminating blank line gets no row; the first token, the request line, is
	// shown in bold.
	StringTokenizer tokenizer = new StringTokenizer(requestBuffer.toString(), "\r\n");
	while (tokenizer.hasMoreTokens() == true)
	{
		response.print("<TR>");
		response.print("<TD NOWRAP BGCOLOR=#EEEEEE ALIGN=RIGHT>&nbsp;" + line + "&nbsp;</TD>");
		line++;

		response.print("<TD NOWRAP BGCOLOR=#EEEEEE>");
		if (first == true)
		{
			response.print("&nbsp;<B>" + htmlToHtml(tokenizer.nextToken()) + "</B>&nbsp;");
			first = false;
		}
		else
		{
			response.print("&nbsp;" + htmlToHtml(tokenizer.nextToken()) + "&nbsp;");
		}
		response.print("</TD>");
		response.println("</TR>");
	}

	//
	// optionally display cookie (if this is a redirected request):
	//
	if (request.getParameterAsInt("reuseCookieHandler") == 1)
	{
		// When following a redirect, cookies held by the stored handler for this host and path are
		// shown as an extra row, since they are not part of requestBuffer.
		CookieHandler cookieHandler = (CookieHandler)WebAdminHashtable.getAttribute("PopupWebToolsTestUrlCookieHandler");
		String urlFile = new String(resource);
		int index;
		// Query and path parameters are stripped before the cookie lookup: "/a/b;x=1?y=2" becomes
		// "/a/b;x=1" and then "/a/b". A match at index 0 is not stripped.
		index = urlFile.indexOf("?");
		if (index > 0) urlFile = urlFile.substring(0, index);
		index = urlFile.indexOf(";");
		if (index > 0) urlFile = urlFile.substring(0, index);

		// A null result means no matching cookie and no row. The row reuses the current line
		// number, which is not incremented afterwards.
		String cookies = cookieHandler.getHttpCookie(host, urlFile, protocol.equalsIgnoreCase("https"));
		if (cookies != null)
		{
			response.print("<TR>");
			response.print("<TD NOWRAP BGCOLOR=#EEEEEE ALIGN=RIGHT>" + line + "</TD>");
			response.print("<TD NOWRAP BGCOLOR=#EEEEEE>" + htmlToHtml(cookies) + "</TD>");
			response.println("</TR>");
		}
	}

	response.println("</TABLE>");



	//
	// display the HTTP request content: (if any)
	//

	if (httpPostData != null)
	{
		response.println("&nbsp;<BR>");
		response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>");
		response.print("<TR><TD NOWRAP BGCOLOR=#BBBBBB>");
		response.print("&nbsp;<B>HTTP Request Content</B>&nbsp;<IMG SRC=\"" + ARROW_BLACK_RIGHT + "\" WIDTH=11 HEIGHT=10>");
		// This shows the string's character count, not the byte count sent as Content-Length.
		response.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B>" + Lib.formatInt(data.httpPostData.length()) + " Bytes</B>&nbsp;");
		response.println("</TD></TR>");

		response.println("<TR><TD NOWRAP BGCOLOR=#EEEEEE>&nbsp;" + htmlToHtml(data.httpPostData) + "&nbsp;</TD></TR>");
		// The warning fires on any space, control character or character above 127; "a=1&b=x y"
		// triggers it, while "a=1&b=x+y" does not.
		boolean urlEscaped = true;
		for (int i = 0; i < data.httpPostData.length(); i++)
		{
			char ch = data.httpPostData.charAt(i);
			if (ch == ' ' || ch < ' ' || ch > 127)
			{
				urlEscaped = false;
				break;
			}
		}
		if (urlEscaped == false)
			response.println("<TR><TD NOWRAP BGCOLOR=#EEA9A9>&nbsp;*** Warning: content not escaped ***&nbsp;</TD></TR>");
		response.println("</TABLE>");
	}



	// Refresh URLs always carry action=refresh, so only the first call of a test reaches this
	// block and starts a thread.
	if (action.length() == 0) // if this is not a 'refresh'
	{
		// Initial action

		CookieHandler cookieHandler = null;
		// A fresh handler replaces the stored one unless this call follows a redirect link. In
		// that case the earlier handler is reused, so cookies set by the previous response travel
		// with the redirected request.
		if (request.getParameterAsInt("reuseCookieHandler") != 1)
		{
			cookieHandler = new CookieHandler();
			WebAdminHashtable.setAttribute("PopupWebToolsTestUrlCookieHandler", cookieHandler);
		}
		else
		{
			cookieHandler = (CookieHandler)WebAdminHashtable.getAttribute("PopupWebToolsTestUrlCookieHandler");
		}


		// The pool is closed here only if setting up the test throws.
		HttpSocketPool socketPool = new HttpSocketPool(true);
		try
		{
			HttpTestURL httpTestURL = new HttpTestURL(protocol, host, port, httpRequestHeader, httpPostData, URL_TIMEOUT, socketPool, cookieHandler, null);

			if (useNextProxy == true)
			{
				httpTestURL.setProxy(nextProxyConfig);
			}

			// Setup NTLM:
			if (data.httpNtlmEnabled == true)
			{
				NtlmConfig config = adminNetCmd.getNtlmAuthentication();
				// NTLM is applied only when the form asks for it and the recorder's NTLM
				// configuration is active.
				if (config.isActive() == true)
				{
					httpTestURL.setNtlmAuthentication(config);
				}
			}

			// Setup a PKCS#12 container with one or more client certificate:
			if (ProxySnifferSettings.key.isSslEnabled() == true)
			{
				// A client certificate container is attached only when SSL is licensed and the
				// form selects the active client certificate.
				if (data.httpUseActiveClientCert == true)
				{
					httpTestURL.setPKCS12Container(adminNetCmd.getPkcs12Container());
				}
			}

			//
			// now create a new thread where the execution shall be processed:
			//

			PopupWebToolsTestUrlThread httpTestUrlThread = new PopupWebToolsTestUrlThread(httpTestURL);
			httpTestUrlThread.start();
			// The thread is stored under a fixed key so that later refresh calls, which skip the
			// block above, can find it and check whether it is still alive.
			WebAdminHashtable.setAttribute("PopupWebToolsTestUrlThread", httpTestUrlThread);
		}
		catch (Exception e)
		{
			socketPool.closePool();
			e.printStackTrace();
			response.println("<P><FONT COLOR=\"RED\">" + htmlToHtml(e.toString()) + "</FONT><P>");
			htmlFooter(response);
			return;
		}
		catch (Error e)
		{
			// An Error is only logged. Execution then falls through and shows whatever thread is
			// stored, which is either one from an earlier run or none.
			e.printStackTrace();
		}
	}


	response.println("<P>");
	// Drawn on every call, both while the test runs and after it finishes.
	displayProgress(response, refreshCount);
	response.println("<P>");


	PopupWebToolsTestUrlThread httpTestUrlThread = (PopupWebToolsTestUrlThread)WebAdminHashtable.getAttribute("PopupWebToolsTestUrlThread");


	// Relies on the thread attribute already existing; a refresh arriving without one leaves
	// this null and the page shows a message instead.
	if (httpTestUrlThread == null)
	{
		response.println("<P>[no test request]<P>");
		htmlFooter(response);
		return;
	}
	if (httpTestUrlThread.isAlive() == true)
	{
		// ------------------------------------
		// Continue with *refresh progress bar*
		// ------------------------------------

		String refreshUrl = request.getRequest() + "?action=refresh&refreshCount=" + refreshCount;
		// location.replace reloads without adding a history entry. reuseCookieHandler is kept in
		// the URL so each refresh still shows the cookie row.
		if (request.getParameterAsInt("reuseCookieHandler") == 1) refreshUrl += "&reuseCookieHandler=1";

		response.println("<script type=\"text/javascript\">");
		response.println("<!--");

		response.println("window.setTimeout(\"location.replace('" + refreshUrl + "')\", " + REFRESH_INTERVAL + ");");

		response.println("//-->");
		response.println("</script>");
	}
	else
	{
		// -------------------------------
		// The result page is ready:
		// -------------------------------

		HttpTestURL httpTestURL = httpTestUrlThread.getResult();
		// Values below 100 are not HTTP status codes but failure codes from HttpTestURL; they are
		// shown as text along with the execution step and any exception.
		int status = httpTestURL.getStatus();
		if (status < 100)
		{
			//
			// Display the URL request error page:
			//

			response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>");

			response.println("<TR BGCOLOR=\"#EEA9A9\">");
			response.println("<TD NOWRAP>&nbsp;<B>Error:</B>&nbsp;</TD>");
			response.println("<TD NOWRAP>&nbsp;<B>" + HttpTestURL.httpStatusToString(status) + "</B>&nbsp;</TD>");
			response.println("</TR>");

			response.println("<TR BGCOLOR=\"#EEA9A9\">");
			response.println("<TD NOWRAP>&nbsp;URL Exec Step:&nbsp;</TD>");
			response.println("<TD NOWRAP>&nbsp;" + HttpTestURL.executionStepToString(httpTestURL.getExecutionStep()) + "&nbsp;</TD>");
			response.println("</TR>");

			Exception e = httpTestURL.getFailureException();
			if (e != null)
			{
				response.println("<TR BGCOLOR=\"#EEA9A9\">");
				response.println("<TD NOWRAP>&nbsp;Exception:&nbsp;</TD>");
				response.println("<TD NOWRAP>&nbsp;" + htmlToHtml(e.toString()) + "&nbsp;</TD>");
				response.println("</TR>");
			}

			response.println("</TABLE>");
		}
		else
		{
			//
			// display HTTP response header:
			//

			response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>");

			response.print("<TR><TD NOWRAP BGCOLOR=#BBBBBB COLSPAN=2>");
			response.print("&nbsp;<B>HTTP Response Header</B>&nbsp;<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>");
			// getTotalTime is divided by 1000 to display seconds with 2 as the digits argument;
			// 1534 becomes 1.534 before formatting.
			response.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B>" + Lib.formatFloat((float)httpTestURL.getTotalTime()/1000, 2) + " Seconds</B>");
			if (httpTestURL.hasContent() == true)
				response.print("&nbsp;&nbsp;&nbsp;(inclusive content receive time)");
			response.println("&nbsp;</TD></TR>");


			Vector header = httpTestURL.getHeader(); // server request code + field list
			for (int i = 0; i < header.size(); i++)
			{
				String headerLine = (String)header.elementAt(i);
				headerLine = htmlToHtml(headerLine);
				String bgColor = "#EEEEEE";

				if (i == 0)  // first row
				{
					// The first header line is the status line: blue for status below 300, red for
					// redirects and errors.
					if (status < 300)
						bgColor = "#59A7FF";
					else
						bgColor = "#EEA9A9";
					headerLine = "<B>" + headerLine + "</B>";
				}

				// The test runs on the escaped, trimmed line, ignoring case. The bold-wrapped
				// first row never matches, so only field lines starting with "location" go to the
				// redirect branch.
				if (headerLine.trim().toLowerCase().startsWith("location") == false)
				{
					response.print("<TR>");
					response.print("<TD NOWRAP BGCOLOR=#EEEEEE ALIGN=RIGHT>&nbsp;" + (i+1) + "&nbsp;</TD>");
					response.print("<TD NOWRAP BGCOLOR=\"" + bgColor + "\">&nbsp;" + headerLine + "&nbsp;</TD>");
					response.println("</TR>");
				}
				else
				{
					// This is a 'Location:' header line.
					String location = httpTestURL.getHeaderField("Location");
					// If the field value cannot be fetched or does not parse, the line is shown as
					// a plain row and the stored data is left unchanged.
					if (location == null)
					{
						response.print("<TR>");
						response.print("<TD NOWRAP BGCOLOR=#EEEEEE ALIGN=RIGHT>&nbsp;" + (i+1) + "&nbsp;</TD>");
						response.print("<TD NOWRAP BGCOLOR=\"" + bgColor + "\">&nbsp;" + headerLine + "&nbsp;</TD>");
						response.println("</TR>");
					}
					else
					{
						ParseUrl redirectUrl = new ParseUrl(location);
						if (redirectUrl.isValid() == false)
						{
							// The redirected URL looks invalid. Ignore this one.
							response.print("<TR>");
							response.print("<TD NOWRAP BGCOLOR=#EEEEEE ALIGN=RIGHT>&nbsp;" + (i+1) + "&nbsp;</TD>");
							response.print("<TD NOWRAP BGCOLOR=\"" + bgColor + "\">&nbsp;" + headerLine + "&nbsp;</TD>");
							response.println("</TR>");
						}
						else
						{
							// Now show the 'redirected location' in a way that the user can click to redirect the 'test URL' execution
							response.print("<TR>");
							response.print("<TD NOWRAP BGCOLOR=#EEEEEE ALIGN=RIGHT>&nbsp;" + (i+1) + "&nbsp;</TD>");
							// The link reloads this weblet with reuseCookieHandler=1 and no
							// action, so the click starts a new test from the data rewritten
							// below.
							response.print("<TD NOWRAP BGCOLOR=\"" + bgColor + "\">&nbsp;Location: <A HREF=\""
									+ request.getRequest() + "?reuseCookieHandler=1" + "\">" + htmlToHtml(location) + "</A>&nbsp;</TD>");
							response.println("</TR>");

							// Now reset the 'test URL' execution:
							data.httpMethod   = "GET";
							data.httpPostData = "";
							data.httpPostDataEnabled = false;
							data.httpCookie   = "";
							data.httpCookieEnabled = false;
							if (redirectUrl.isAbsolute() == true)
							{
								data.httpURL = location;
							}
							else
							{
								String httpRedirectedURL = protocol + "://" + host + ":" + port;
								if (location.startsWith("/") == false) httpRedirectedURL += "/";
								data.httpURL = httpRedirectedURL + location;
							}
						}
					}
				}
			}
			response.println("</TABLE>");


			//
			// display the HTTP response content: (if any)
			//

			response.println("&nbsp;<BR>");
			response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>");
			response.print("<TR><TD NOWRAP BGCOLOR=#BBBBBB COLSPAN=2>&nbsp;");
			response.print("<B>HTTP Response Content</B>&nbsp;<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>");
			if (httpTestURL.hasContent() == true)
			{
				response.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B>" + Lib.formatInt(httpTestURL.getContentLength()) + " Bytes</B>");
				if (httpTestURL.getContentType() != null)
					response.print("&nbsp;&nbsp;&nbsp;<B>" + htmlToHtml(httpTestURL.getContentType()) + "</B>");
				response.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
				// The content is fetched from a separate weblet with download=1; the image and
				// Flash views below use the same weblet without that parameter.
				response.print("<A HREF=\"/syteto/webadmininterface/PopupWebToolsTestUrlDownloadWeblet?download=1\">Download Content</A>");
			}
			response.println("&nbsp;</TD></TR>");

			if (httpTestURL.hasContent() == false)
			{
				response.println("<TR><TD NOWRAP BGCOLOR=#EEEEEE COLSPAN=2>&nbsp;[no response content]&nbsp;</TD></TR>");
			}
			else
			{
				if (httpTestURL.isAsciiContent() == true)
				{
					// Lines that are empty or only whitespace are skipped, but numbering keeps
					// each line's original index, so numbers can jump. Numbers and lines go into
					// two parallel buffers joined by <BR>, so each number sits beside its line in
					// two table cells.
					Vector keepAlive = httpTestURL.getContentStringVector();
					StringBuffer numberBuffer = new StringBuffer(512 + 10 * keepAlive.size());
					StringBuffer lineBuffer = new StringBuffer(2048 + httpTestURL.getContentLength());
					for (int i = 0; i < keepAlive.size(); i++)
					{
						String contentLine = (String)keepAlive.elementAt(i);
						if (contentLine.trim().length() > 0)
						{
							numberBuffer.append("&nbsp;" + (i+1) + "&nbsp;<BR>");
							lineBuffer.append("&nbsp;" + htmlToHtml(contentLine) + "&nbsp;<BR>");
						}
					}
					response.print("<TR>");
					response.print("<TD NOWRAP BGCOLOR=#EEEEEE ALIGN=RIGHT>" + numberBuffer.toString() + "</TD>");
					response.print("<TD NOWRAP BGCOLOR=#EEEEEE>" + lineBuffer.toString() + "</TD>");
					response.println("</TR>");
				}
				else
				{
					// binary content or other content that can NOT be handled as simple text lines:

					boolean showCustomMessage = true;

					String contentType = httpTestURL.getContentType();
					if (contentType != null)
					{
						//
						// Binary content like images or Shockwave Flash files can be displayed here:
						//

						if (contentType.startsWith("IMAGE"))
						{
							// If this is an image, display it:
							response.print("<TR><TD NOWRAP COLSPAN=2>");
							// The image is loaded from the download weblet, which serves the
							// response content of this same test.
							response.print("<IMG SRC=\"/syteto/webadmininterface/PopupWebToolsTestUrlDownloadWeblet\" BORDER=1>");
							response.println("</TD></TR>");

							showCustomMessage = false;
						}

						boolean shockwaveFlashFile = false;
						String file = httpTestURL.getRequestFile();
						ParseUrlCgi cgiUrl = new ParseUrlCgi(file);
						// A request path ending in ".swf" counts as Flash even when the content
						// type does not say so.
						if (cgiUrl.isValid() == true && cgiUrl.getFile().endsWith(".swf") == true)
						{
							shockwaveFlashFile = true;
						}

						if (contentType.startsWith("APPLICATION/X-SHOCKWAVE-FLASH") || shockwaveFlashFile == true)
						{
							response.print("<TR><TD NOWRAP COLSPAN=2>");
							// The object tag covers browsers using the ActiveX control. The script
							// below writes an embed tag only when a plugin for this MIME type
							// reports a version of 4 or higher.
							response.print("<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\">\r\n" +
							               "<param name=\"movie\" value=\"/syteto/webadmininterface/PopupWebToolsTestUrlDownloadWeblet\">\r\n" +
			                               "<param name=\"quality\" value=\"high\">\r\n" +
							               "</object>\r\n");

							response.print("<script language=JavaScript>\r\n" +
								           "<!--\r\n" +
			                               "var plugin = (navigator.mimeTypes && navigator.mimeTypes[\"application/x-shockwave-flash\"]) ? navigator.mimeTypes[\"application/x-shockwave-flash\"].enabledPlugin : 0;\r\n" +
			                               "if (plugin && parseInt(plugin.description.substring(plugin.description.indexOf(\".\")-1)) >= 4 )\r\n" +
			                               "{\r\n" +
			                               "   document.write('<embed src=\"/syteto/webadmininterface/PopupWebToolsTestUrlDownloadWeblet\" quality=high');\r\n" +
			                               "   document.write(' width=300 height=180');\r\n" +
			                               "   document.write(' type=\"application/x-shockwave-flash\" >');\r\n" +
			                               "}\r\n" +
			                               "//-->\r\n" +
					                       "</script>\r\n");

							response.println("</TD></TR>");

							showCustomMessage = false;
						}
					}

					// Any binary content not shown as an image or Flash falls back to this
					// placeholder row.
					if (showCustomMessage == true)
					{
						response.println("<TR><TD NOWRAP BGCOLOR=#EEEEEE COLSPAN=2>&nbsp;[binary content]&nbsp;</TD></TR>");
					}
				}
			}

			response.println("</TABLE>");
		}
	}

	// Closes the page on the normal path; every early return closes it itself.
	htmlFooter(response);
} // execute


private void displayProgress(HttpResponse response, int refreshCount)
{
	response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0><TR><TD>");

	response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0><TR>");
	// Always 32 cells. Cells with index at least refreshCount show the full image and the rest
	// show the empty one; refreshCount 3 gives 3 empty and 29 full, and from 32 on all cells are
	// empty.
	for (int i = 0; i < 32; i++)
	{
		if (refreshCount <= i)
			response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/progress8x8full.gif\" WIDTH=8 HEIGHT=8></TD>");
		else
			response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/progress8x8empty.gif\" WIDTH=8 HEIGHT=8></TD>");
	}
	response.println("</TR></TABLE>");

	response.println("</TD></TR></TABLE>");
}


private void htmlHeader(HttpRequest request, HttpResponse response)
		throws IOException
{
	response.println("<HTML>");
	response.println("<HEAD>");
	response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
	response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
	response.println("<TITLE>PRX: Test HTTP(S) Request</TITLE>");
	response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
	response.println("</HEAD>");
	// The BODY tag, with the link colours given here, comes from SssiGetHtmlBody.
	response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));

	// ------------
	// JavaScript:
	// ------------
	response.println("<script type=\"text/javascript\">");
	response.println("<!--");
	// Brings the popup to the front on every load, including the timed refreshes.
	response.println("window.focus();");
	response.println("function PopupWindowAboutProxySniffer() {");
	response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
	response.println("}");
	response.println("function PopupHelp() {");
	response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpWebTools.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
	response.println("}");
	response.println("function PopupNotImplemented() {");
	response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
	response.println("}");
	// Returns focus to the opener window, if one is still open, before closing the popup.
	response.println("function PopupWindowClose() {");
	response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
	response.println("window.close();");
	response.println("return false;");
	response.println("}");
	response.println("");
	response.println("// -->");
	response.println("</script>");
	// ------------

	// H1
	response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
	response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
	response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
	response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Web Tools - Test HTTP(S) Request</B></FONT></TD>");
	// 'Close' and 'Help' buttons:
	response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
	response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
	response.println("<TR>");
	response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
	response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
	response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
	response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
	response.println("</TR>");
	// labels:
	response.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
	response.println("<TR>");
	response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Help</FONT></TD>");
	response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
	response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
	response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
	response.println("</TR>");
	response.println("</TABLE>");
	response.println("</TD>");
	response.println("</TR></TABLE>");

	response.println("<HR SIZE=1>");
	response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");
} // htmlHeader


private void htmlFooter(HttpResponse response)
{
	response.println("</BODY>");
	response.println("</HTML>");
} // htmlFooter


/**
 * Every piece of user or server text passes through here before it is inserted into the page; the
 * false flag is passed unchanged to SssiGetDataRecordDetails.htmlToHtml.
 */
private static String htmlToHtml(String text)
{
	return SssiGetDataRecordDetails.htmlToHtml(text, false);
}


} // class PopupWebToolsTestUrlWeblet
