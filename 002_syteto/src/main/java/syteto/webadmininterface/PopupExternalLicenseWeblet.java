/*
 * Answers with an HTML page holding a licence text read line by line from a class resource, or a
 * not-found notice. The license parameter both selects the resource and appears in the title and
 * heading.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Shows the licence of a component that the About page (PopupAboutProxySniffer) names, e.g.
 * ?license=JZlib or ?license=Apache/Xerces. The texts are the resources licenses/*.txt beside this
 * class (a '/' of the name stands as '_' in the file name).
 */
public class PopupExternalLicenseWeblet implements HttpdWebletInterface
{
  public PopupExternalLicenseWeblet () {}

  public void execute (HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception
  {
    String license = request.getParameterString ("license");

    InputStream in = null;
    // Only letters, digits and '/' pass, so a name with dots or any other character never reaches
    // getResourceAsStream and ends in the not-found message; e.g. Apache/Xerces becomes
    // licenses/Apache_Xerces.txt.
    if (license.matches ("[A-Za-z0-9/]+"))
      in = PopupExternalLicenseWeblet.class.getResourceAsStream ("licenses/" + license.replace ('/', '_') + ".txt");

    response.println ("<HTML>");
    response.println ("<HEAD>");
    response.println ("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    response.println ("<TITLE>PRX: " + Lib.toHtmlText (license) + " License</TITLE>");
    response.println ("<STYLE TYPE=\"text/css\">");
    response.println ("<!--");
    response.println ("body,p,a,table,tr,td { font-size: 9pt; font-family: Arial, Helvetica, sans-serif }");
    response.println ("//-->");
    response.println ("</STYLE>");
    response.println ("</HEAD>");
    response.println ("<BODY BGCOLOR=\"#FFFFFF\">");
    // A null stream covers both a rejected name and a resource that does not exist.
    if (in == null)
    {
      response.println ("<P>License \"" + Lib.toHtmlText (license) + "\" not found.</P>");
    }
    else
    {
      response.println ("<P><B>" + Lib.toHtmlText (license) + " License</B></P>");
      response.println ("<P>");
      // The resource is read as UTF-8, and each line is followed by <BR> so the text keeps its
      // line breaks in the page.
      BufferedReader reader = new BufferedReader (new InputStreamReader (in, "UTF-8"));
      try
      {
        String line;
        while ((line = reader.readLine ()) != null)
          response.println (Lib.toHtmlText (line) + "<BR>");
      }
      finally
      {
        // Closing the reader also closes the resource stream, and the finally block does so even
        // when writing a line fails.
        reader.close ();
      }
      response.println ("</P>");
    }
    response.println ("<P><A HREF=\"javascript:window.close()\">Close</A></P>");
    response.println ("</BODY>");
    response.println ("</HTML>");
  }
}
