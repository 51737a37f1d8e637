package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdSssiInterface;

/**
 * The BODY tag of the web admin pages, in the background colour of the user's personal settings
 * (ServerCookie). Weblets call htmlBody; htdocs pages include it as SSSI, with the tag's further
 * attributes as parameters.
 */
public class SssiGetHtmlBody implements HttpdSssiInterface
{

public SssiGetHtmlBody()
{
}

public String execute (String[] parameters, HttpRequest httpRequest,
	HttpdProperties httpdProperties)
	throws Exception
{
StringBuffer attributes = new StringBuffer ();
// The attributes arrive split into parameters and are joined again with single spaces.
for (int i = 0; i < parameters.length; i++)
   {
   if (i > 0) attributes.append (" ");
   attributes.append (parameters[i]);
   }
return (htmlBody (attributes.toString (), httpRequest));
}

/**
 * @param attributes further attributes of the BODY tag, e.g. LINK="#0000FF"
 * @param httpRequest the request, which carries the settings cookie
 * @return the BODY tag
 */
public static String htmlBody (String attributes, HttpRequest httpRequest)
{
String body = "<BODY BGCOLOR=\"#" + ServerCookie.getBgColor (httpRequest) + "\"";
// Null or blank attributes add nothing, so the tag ends without a trailing space, as in <BODY
// BGCOLOR="#...">.
if (attributes != null && attributes.trim ().length () > 0)
   body += " " + attributes.trim ();
return (body + ">");
}
}
