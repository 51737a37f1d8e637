/*
 * Renders, inside an iframe, the header lines of one recorded HTTP response as a numbered table.
 * The record is found by index through the admin network command, or else by displayIndex from the
 * session display list cache. The first entry is bold and gets a reddish background when the
 * status is not 200. A Location line gets links to DataRecordVarHandlerIframeWeblet: one that
 * extracts a variable from the redirect URL's CGI parameters, shown only when there are any, and
 * one that uses a redirection pattern.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferVarExtractorDataInstance;
import syteto.utils.Lib;
import syteto.utils.ParseUrlCgi;

import java.util.Vector;

/*******************************************************************************
 * Displays header of http response in iframe
 ******************************************************************************/

public class DataRecordResponseHeaderIframeWeblet implements
    HttpdWebletInterface
{

  private static String ARROW_BLACK_RIGHT = "/syteto/webadmininterface/htdocs"
      + "/arrowBlackRight.gif";

  private static String ARROW_BLACK_LEFT = "/syteto/webadmininterface/htdocs"
      + "/arrowBlackLeft.gif";

  /**
   * Icon used as the anchor of each extraction link.
   */
  private static String VAR_HANDLER = "/syteto/webadmininterface/htdocs/varHandlerExtract12x12.gif";

  public void execute (HttpRequest request, HttpResponse response,
      HttpdProperties webletProperties) throws Exception
  {
    // retrieve http response
    syteto.proxysniffer.HttpResponse httpResponse;
    ProxyDataRecord record = null;

    // get index parameter from request line
    int index = request.getParameterAsInt("index");
    // -1 means the index parameter was not given.
    if (index != -1)
    { // index parameter in request line is set
      // get <ProxyDataRecord> object from server's database
      ProxyAdminNetCmd proxyAdminNetCmd = new ProxyAdminNetCmd(
          WebAdmin.adminHost, WebAdmin.adminPort);
      record = proxyAdminNetCmd.getRecordVectorElement(index);
    }

    // get displayIndex parameter from request line
    int displayIndex = request.getParameterAsInt("displayIndex");
    // index takes precedence; displayIndex is read from the session cache only when index is
    // absent.
    if (index == -1 && displayIndex != -1)
    { // displayIndex parameter in request line is set
      // get <ProxyDataRecord> object from session cache
      DisplayListCache displayCache = new DisplayListCache();
      displayCache.getFromSession(request);
      record = displayCache.get(displayIndex).getProxyDataRecord();
    }

    // get http response from <ProxyDataRecord> object
    httpResponse = record.getHttpResponse();

    response.println("<HTML>");
    response.println("<HEAD>");
    response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;"
        + "charset=iso-8859-1\">");
    response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\""
        + "/syteto/webadmininterface/htdocs" + "/format.css\">");
    response.println("</HEAD>");

    response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\""
        + " VLINK=\"#0000FF\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\""
        + " TOPMARGIN=\"0\" LEFTMARGIN=\"0\" ", request));

    // generate table with all header lines:
    String firstRowBgColor = "#EEEEEE";
    // Only the entry at i == 0 uses this colour, so a status such as 302 or 404 tints just that
    // first cell.
    if (httpResponse.getStatus() != 200)
      firstRowBgColor = "#EEA9A9";

    Vector header = httpResponse.getHeader();
    // With no header vector no table is written, only the closing body and html tags.
    if (header != null)
    {
      response
          .println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1 WIDTH=100%>");
      for (int i = 0; i < header.size(); i++)
      {
        response.println("<TR>");
        // Row numbers shown start at 1 while i starts at 0.
        response.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\" ALIGN=RIGHT>&nbsp;"
            + (i + 1) + "&nbsp;</TD>");
        response.print("<TD NOWRAP ");
        if (i == 0)
          response.print("BGCOLOR=\"" + firstRowBgColor + "\">&nbsp;<B>");
        else
          response.print("BGCOLOR=#EEEEEE>&nbsp;");
        int httpCgiLocationLength = 0;
        ParseUrlCgi url = null;
        // Location is detected by a case-insensitive prefix match after trimming, so a line like "
        // LOCATION: /a?b=1" matches. Its displayed value is then read again with getHeaderField
        // rather than taken from the line itself.
        if (((String) header.elementAt(i)).toLowerCase().trim()
            .startsWith("location"))
        {
          response.print("Location: ");
          String location = httpResponse.getHeaderField("location");
          url = new ParseUrlCgi(location);
          // The CGI link is added only when the location has query parameters. The pattern link
          // below is added for every Location line.
          if (url.hasCgiParameter())
          {
            String ref = "DataRecordVarHandlerIframeWeblet?"
                + "action=extractVarMenu&varExtractorType="
                + ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_URL_REDIRECTION;
            // The handler receives only the extractor type and the record locator, not the
            // location text, so it must reopen the record to read it.
            if (index != -1)
              ref += "&index=" + index;
            else
              ref += "&displayIndex=" + displayIndex;
            response.print("<A HREF=\"" + ref + "\" TARGET=\""
                + "DataRecordVarHandlerIframe" + "\"><IMG SRC=\"" + VAR_HANDLER
                + "\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\""
                + "Extract Var from CGI Parameter\"></A> ");
          }

          String ref = "DataRecordVarHandlerIframeWeblet?"
              + "action=extractVarMenu&varExtractorType="
              + ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_REDIRECTION_PATTERN;
          if (index != -1)
            ref += "&index=" + index;
          else
            ref += "&displayIndex=" + displayIndex;
          response.print("<A HREF=\"" + ref + "\" TARGET=\""
              + "DataRecordVarHandlerIframe" + "\"><IMG SRC=\"" + VAR_HANDLER
              + "\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\""
              + "Extract Var from Redirection Pattern\"></A> ");
          // the header value comes from the recorded server, escape it
          response.print(location != null ? Lib.toHtmlText(location) : location);
        }
        else
        {
          // Any other line is printed whole, HTML-escaped.
          response.print(Lib.toHtmlText((String) header.elementAt(i), true));
        }

        if (i == 0)
          response.print("</B>");

        response.println("&nbsp;</TD>");
        response.println("</TR>");
      } // for
      response.println("</TABLE>");
    } // if (header != null)

    response.println("</BODY>");
    response.println("</HTML>");
  }
}
