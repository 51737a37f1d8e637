package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdSssiInterface;
import syteto.proxysniffer.ProxyDataDumpInfo;
import syteto.utils.Lib;

/**
 * Show the name of the Proxy Sniffer project.
 */

public class SssiShowProject implements HttpdSssiInterface
{

public SssiShowProject()
{
}

/**
 * Show the project name and the recorded file name.
 * 
 * @param parameters Optional parameters from the html file.
 * @param httpRequest The user request. May be used for other information
 * from the request, e.g. parameters or headers.
 * @param httpdProperties The server properties.
 * @return String The text to be included in the page.
 */
public String execute (String[] parameters, HttpRequest httpRequest,
	HttpdProperties httpdProperties)
	throws Exception
{
return (getRecordedFilename ());
}

public static String getRecordedFilename ()
{
ProxyDataDumpInfo proxyDataDumpInfo = WebAdmin.getProxyDataDumpInfo ();
String answer = "";
// Before the dump info exists the page gets an empty string rather than an error.
if (proxyDataDumpInfo == null) return (answer); // Not yet initialized
String projectName = proxyDataDumpInfo.getProjectName ();
if (projectName != null && projectName.length () > 0)
   {
   answer = projectName;
   }
String filename = proxyDataDumpInfo.getFilename ();
if (filename != null && filename.length () > 0)
   {
   // With no project name the result starts with a space, e.g. " (a.prxdat)".
   answer += " (" + filename + ")";
   }
// The combined text is escaped because project and file names are user input placed into HTML.
return (Lib.toHtmlText (answer, true));
}

public static String getComment ()
{
ProxyDataDumpInfo proxyDataDumpInfo = WebAdmin.getProxyDataDumpInfo ();
if (proxyDataDumpInfo == null) return (""); // Not yet initialized
String cmt = proxyDataDumpInfo.getComment ();
if (cmt == null) cmt = "";
return (cmt);
}

public static String getRecordedPlainFilename ()
{
ProxyDataDumpInfo proxyDataDumpInfo = WebAdmin.getProxyDataDumpInfo ();
if (proxyDataDumpInfo == null) return (""); // Not yet initialized
String filename = proxyDataDumpInfo.getFilename ();
if (filename == null) return ("");
if (filename.length () == 0) return ("");
// pos > 0 keeps a name starting with a dot, e.g. ".cfg", whole; "rec.v1.prxdat" becomes "rec.v1".
int pos = filename.lastIndexOf (".");
if (pos > 0) return (filename.substring (0, pos));
return (filename);
}
}
