/*
 * Renders, inside an iframe, a numbered list of hyperlinks from one recorded response body, each
 * with a link for extracting a variable from it. The record is found by index through the admin
 * network command, or else by displayIndex from the session display list cache. HtmlContentParser
 * reads the decompressed body and supplies the hyperlinks. getUniqueHttpCgiHyperlinks reduces the
 * list and sortByIndex orders it before the rows are written.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferVarExtractorDataInstance;
import syteto.utils.Base64Encoder;
import syteto.utils.HtmlContentParser;
import syteto.utils.HtmlParserHyperlink;
import syteto.utils.HtmlParserHyperlinkTable;
import syteto.utils.Lib;

/*******************************************************************************
 * Displays list of hyperlinks of recorded page in iframe
 ******************************************************************************/

public class DataRecordResponseHyperlinkIframeWeblet implements
    HttpdWebletInterface
{

  /**
   * Icon used as the anchor of each extraction link.
   */
  private static String VAR_HANDLER = "/syteto/webadmininterface/htdocs/varHandlerExtract12x12.gif";

  @SuppressWarnings("unused")
private static String nullToBlank (String arg)
  {
    return arg != null ? arg : "";
  }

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
    // displayIndex is used only when index is absent, so index takes precedence.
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

    // generate sorted & unique arrays with hyperlink data:
    HtmlContentParser htmlContentParser = new HtmlContentParser(
        httpResponse.getDecompressedContent(), null);
    HtmlParserHyperlinkTable hyperlinkTable = htmlContentParser
        .getHyperlinkTable();
    HtmlParserHyperlink hyperlinks[] = hyperlinkTable.getHyperlinks();
    // The reduced array replaces the full one and is then sorted in place. The row labels U1, U2
    // and so on count positions in this sorted array, not parser indexes.
    hyperlinks = HtmlParserHyperlinkTable
        .getUniqueHttpCgiHyperlinks(hyperlinks);
    HtmlParserHyperlinkTable.sortByIndex(hyperlinks);

    String uniqueHyperlinkB64;
    response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>");
    for (int i = 0; i < hyperlinks.length; i++)
    {
      // The whole hyperlink travels Base64-encoded for CGI, so its own query characters cannot mix
      // with the handler URL's parameters.
      uniqueHyperlinkB64 = Base64Encoder.encodeForCGI(hyperlinks[i]
          .getHyperlink());
      String ref = "DataRecordVarHandlerIframeWeblet?"
          + "action=extractVarMenu&varExtractorType="
          + ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_UNIQUE_HYPERLINK + "&uniqueHyperlinkB64="
          + uniqueHyperlinkB64;
      // Passes on the same record locator so the handler opens the same record.
      if (index != -1)
        ref += "&index=" + index;
      else
        ref += "&displayIndex=" + displayIndex;
      response.print("<TR BGCOLOR=\"#EEEEEE\">");
      response.print("<TD NOWRAP ALIGN=RIGHT>U" + (i + 1) + "</TD>");

      response.print("<TD NOWRAP WIDTH=100%>&nbsp;");
      response.print("<A HREF=\"" + ref + "\" TARGET=\""
          + "DataRecordVarHandlerIframe" + "\"><IMG SRC=\"" + VAR_HANDLER
          + "\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\""
          + "Extract Var from CGI Parameter\"></A>&nbsp;");

      // The visible link text is HTML-escaped; the anchor carries only the encoded copy.
      response.print(Lib.toHtmlText(hyperlinks[i].getHyperlink()));

      response.print("&nbsp;</TD>");
      response.println("</TR>");
    }
    // An empty array yields an empty table.
    response.println("</TABLE>");
    response.println("</BODY>");
    response.println("</HTML>");
  }
}
