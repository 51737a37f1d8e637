/*
 * Builds a frameset page whose single frame loads a page from the htdocs directory, with both the
 * window title and the file name taken from Base64 encoded CGI parameters and decoded by
 * Base64Decoder.decodeForCGI.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.utils.Lib;

/**
 * Shows a page of the htdocs directory under a window title (both passed Base64 encoded); opened by
 * the script function PopupExternalHtml of the About page.
 */
public class PopupExternalHtml implements HttpdWebletInterface
{
  public PopupExternalHtml () {}

  public void execute (HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception
  {
    String windowTitle = Base64Decoder.decodeForCGI (request.getParameterString ("windowTitleB64"));
    String htmlFile = Base64Decoder.decodeForCGI (request.getParameterString ("htmlFileB64"));

    response.println ("<HTML>");
    response.println ("<HEAD>");
    response.println ("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    response.println ("<TITLE>" + Lib.toHtmlText (windowTitle) + "</TITLE>");
    response.println ("</HEAD>");
    // One row at 100% height lets the single frame fill the whole window.
    response.println ("<FRAMESET ROWS=\"100%\" BORDER=0>");
    // The decoded file name is appended to the fixed htdocs path, so the browser requests it
    // relative to that directory.
    response.println ("<FRAME SRC=\"/syteto/webadmininterface/htdocs/" + Lib.toHtmlText (htmlFile) + "\" NAME=\"ExternalHtml\">");
    response.println ("</FRAMESET>");
    response.println ("</HTML>");
  }
}
